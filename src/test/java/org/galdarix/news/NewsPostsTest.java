/*
 * Tests publishing, viewing, liking and replying to news through the screens against the backend,
 * checking stored results with Server HTTP calls as a separate user would. publish opens
 * PublishNewsActivity, submits the text and waits for the success toast; tapLike waits first for
 * the button's new label and then for the reloaded count. later idles the main looper a second so
 * work the screens post with a delay runs, and shown collects every text in a window.
 */
package org.galdarix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.NewsVolunteerManageActivity;
import org.galdarix.activitys.PublishNewsActivity;
import org.galdarix.activitys.ViewNewsActivity;
import org.galdarix.activitys.tool.ReplyWindowActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.help.Server;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** News posts: publishing one in a group and in my trends, viewing, liking and replying. */
@RunWith(RobolectricTestRunner.class)
public class NewsPostsTest {

	@Test
	public void publishNewsInAGroupAndInMyTrends() throws Exception {
		String mine = Session.register(Session.newMobile(), "secret1");
		// A fresh mobile number in the name keeps each run's group distinct.
		long group = Server.group(mine, "读书会" + Session.newMobile());
		long me = Session.signIn(mine).getId();

		Intent fromGroup = new Intent(RuntimeEnvironment.getApplication(), PublishNewsActivity.class);
		// A communityId with ownerType 1 publishes into that group.
		fromGroup.putExtra("communityId", Long.valueOf(group));
		fromGroup.putExtra("ownerType", 1);
		PublishNewsActivity inGroup = publish(fromGroup, "本周读《边城》");
		assertEquals(Activity.RESULT_OK, shadowOf(inGroup).getResultCode());
		// With no extras the post goes to my trends, and publish also first checks the empty-text
		// rejection.
		PublishNewsActivity inTrends = publish(new Intent(RuntimeEnvironment.getApplication(), PublishNewsActivity.class),
				"今天天气很好");
		assertEquals(Activity.RESULT_OK, shadowOf(inTrends).getResultCode());

		// targetType 1 is a group's feed and 0 a user's trends: the group post shows in both, the
		// trends post only in mine.
		String groupFeed = Server.get(mine, "getUserMessageUrl", "targetType=1&targetId=" + group);
		assertTrue(groupFeed, groupFeed.contains("本周读《边城》") && !groupFeed.contains("今天天气很好"));
		String myTrends = Server.get(mine, "getUserMessageUrl", "targetType=0&targetId=" + me);
		assertTrue(myTrends, myTrends.contains("本周读《边城》") && myTrends.contains("今天天气很好"));
	}

	@Test
	public void viewNewsLikeItSeeWhoLikedAndReply() throws Exception {
		String author = Session.register(Session.newMobile(), "secret1");
		// The author publishes over HTTP, without a screen.
		long news = new JSONObject(Server.call(author, "post", "publishNewsUrl", 0, "content="
				+ URLEncoder.encode("新开了一家面包店", "UTF-8"))).getLong("id");
		String fan = Session.register(Session.newMobile(), "secret1");
		// The fan likes before the screen opens, so it starts at a count of 1.
		Server.call(fan, "post", "getNewsAgreeUrl", 0, "newsId=" + news);
		String fanName = "user" + Server.id(fan);
		UserInfo me = Session.signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewNewsActivity.class);
		intent.putExtra("newsId", Long.valueOf(news));
		ViewNewsActivity view = Robolectric.buildActivity(ViewNewsActivity.class, intent).setup().get();
		Ui.until(() -> shown(view).contains("新开了一家面包店"));
		// The count loads later than the content, so delayed work must run first.
		later();
		assertEquals("(1)", text(view, R.id.newsGoodNum));
		assertEquals(view.getString(R.string.action_good), text(view, R.id.newsBtnGoodText));

		// Liking turns the button into its cancel label and raises the count to 2.
		tapLike(view, R.string.action_cancel_good, "(2)");
		view.findViewById(R.id.newsGoodNumContainer).performClick();
		Intent likers = shadowOf(view).getNextStartedActivity();
		// The liker list shows both the fan and the signed-in user.
		NewsVolunteerManageActivity who = Robolectric.buildActivity(NewsVolunteerManageActivity.class, likers).setup().get();
		Ui.until(() -> shown(who).contains(fanName) && shown(who).contains(me.getUserName()));

		// Unliking restores the label and the count of 1.
		tapLike(view, R.string.action_good, "(1)");

		view.findViewById(R.id.newsBtnMessage).performClick();
		Intent request = shadowOf(view).getNextStartedActivity();
		ReplyWindowActivity window = Robolectric.buildActivity(ReplyWindowActivity.class, request).setup().get();
		((EditText) window.findViewById(R.id.sendContent)).setText("周末去尝尝");
		window.findViewById(R.id.sendBtn).performClick();
		Ui.until(window::isFinishing);
		// The reply window's result is handed back to the news screen by hand.
		shadowOf(view).receiveResult(request, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		ListView list = view.findViewById(R.id.newsListView);
		// Scrolling to the second row lays out the reply row, whose text only then exists in the
		// list's views.
		list.setSelection(1);
		Ui.until(() -> Ui.texts(list, new ArrayList<String>()).contains("周末去尝尝"));
		// The server has stored the reply under this news.
		String replies = Server.get(author, "web_reply", "type=NEWS&relateId=" + news);
		assertTrue(replies, replies.contains("周末去尝尝"));
	}

	/** Opens the publish screen with the intent and publishes the text. */
	static PublishNewsActivity publish(Intent intent, String text) {
		PublishNewsActivity screen = Robolectric.buildActivity(PublishNewsActivity.class, intent).setup().get();
		Ui.until(() -> true);
		// Only a plain intent checks that empty text is refused before publishing.
		if (intent.getExtras() == null) {
			screen.findViewById(R.id.publish_news_ok_btn).performClick();
			assertEquals("正文不能为空", ShadowToast.getTextOfLatestToast());
		}
		((EditText) screen.findViewById(R.id.news_content)).setText(text);
		screen.findViewById(R.id.publish_news_ok_btn).performClick();
		// The screen finishes once publishing succeeds.
		Ui.until(screen::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		return screen;
	}

	/** Taps like (or unlike) and waits for the button's new label and the reloaded count. */
	static void tapLike(ViewNewsActivity view, int label, String count) {
		view.findViewById(R.id.newsBtnGood).performClick();
		Ui.until(() -> view.getString(label).equals(text(view, R.id.newsBtnGoodText)));
		// later always returns true, so each poll first idles the looper a second and then
		// compares the count.
		Ui.until(() -> later() && count.equals(text(view, R.id.newsGoodNum)));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs what the screens post with a delay. */
	static boolean later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return true;
	}

	static List<String> shown(Activity a) {
		return Ui.texts(a.getWindow().getDecorView(), new ArrayList<String>());
	}
}
