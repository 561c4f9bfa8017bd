// Stand-in for the app's server (stubs/server): the care catalogue, help themes, the web pages and the chat location map image.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class MiscApi {

	static void register() {
		Backend.on("web_care_info", "GET", q -> new Obj().with("systemTime", Store.now()).with("list", cares()));
		Backend.on("web_get_themes", "GET", MiscApi::themes);
		Backend.on("web_page_activity_detail", "GET", q -> page(q, Store.activities.need(q.pathId, "活动"), "subject", "description"));
		Backend.on("viewActivityDetailUrl", "GET", q -> page(q, Store.activities.need(q.pathId, "活动"), "subject", "description"));
		Backend.on("web_page_help_detail", "GET", q -> page(q, Store.helps.need(q.pathId, "求助"), "topic", "body"));
		Backend.on("viewGroupDetailUrl", "GET", q -> page(q, Store.groups.need(q.pathId, "群组"), "name", "description"));
		Backend.on("web_baidu_static_map", "GET", MiscApi::map);
	}

	/** The care subjects the server offers (its catalogue): 1 爱心悬赏, 2 入学帮帮忙. */
	static List<Obj> cares() {
		return Arrays.asList(
				new Obj().with("subjectId", 1).with("subject", "爱心悬赏").with("description", "为需要的人悬赏爱心")
						.with("icon", "ic_home_reward").with("hint", "").with("removeAble", false).with("validCertified", false)
						.with("messageNumber", Store.rewards.size()),
				new Obj().with("subjectId", 2).with("subject", "入学帮帮忙").with("description", "新生入学互助")
						.with("icon", "ic_school").with("hint", "").with("removeAble", true).with("validCertified", false)
						.with("messageNumber", 0));
	}

	/** Topics used in help bodies (#topic#), optionally filtered by name. */
	static Object themes(Req q) throws Backend.Fail {
		q.me();
		List<String> seen = new ArrayList<String>();
		List<Obj> list = new ArrayList<Obj>();
		for (Obj h : Store.helps.newest()) {
			String t = h.str("topic");
			if (t != null && !seen.contains(t) && (q.str("name") == null || t.contains(q.str("name")))) {
				seen.add(t);
				list.add(new Obj().with("name", t));
			}
		}
		return list;
	}

	static Object page(Req q, Obj o, String titleKey, String textKey) {
		return new Backend.Page(o.str(titleKey), o.str(textKey));
	}

	/** A plain map tile of the asked size with a marker in the middle. */
	static Object map(Req q) throws IOException {
		// Only width and height are read here, clamped to 1 to 1024 pixels, and the picture is a
		// flat background with one red dot in the middle. Baidu's static map service instead draws
		// real map tiles around the requested location.
		int w = (int) Math.max(1, Math.min(1024, q.dbl("width", 200)));
		int h = (int) Math.max(1, Math.min(1024, q.dbl("height", 150)));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.RED);
		g.fillOval(w / 2 - 4, h / 2 - 4, 8, 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
