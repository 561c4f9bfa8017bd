// Stand-in for the app's server (stubs/server): shared resources (lending) and borrowing.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BorrowApi {

	static void register() {
		Backend.on("web_borrow_query", "GET", BorrowApi::query);
	}

	/** ShareResource seen by me. */
	static Obj resource(Obj b, long me, Req q) {
		Obj u = Store.users.get(b.l("userId"));
		return b.pick("id", "name", "description", "category", "credits", "count", "publishAt", "images", "needCertified",
				"lat", "lng", "address", "poiName").with("trendCreateTime", b.d("publishAt"))
				.with("distance", q == null ? 0 : Store.distance(q, b, "lat", "lng")).with("shareUserId", u.l("id"))
				.with("shareUserName", u.s("userName")).with("shareUserSex", u.i("sex")).with("shareUserFlag", u.i("flag"))
				.with("shareUserIcon", u.s("iconId"));
	}

	/** Resources free to borrow, nearest first; lng, lat, page. */
	static Object query(Req q) throws Backend.Fail {
		long me = q.me();
		List<Obj> list = new ArrayList<Obj>();
		for (Obj b : Store.borrows.newest()) {
			if ("FREE".equals(b.s("status"))) {
				list.add(resource(b, me, q));
			}
		}
		list.sort(Comparator.comparingInt((Obj o) -> o.i("distance")));
		return Store.page(list, (int) q.lng("page", 1), 10);
	}
}
