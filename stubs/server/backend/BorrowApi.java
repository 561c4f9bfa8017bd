// Stand-in for the app's server (stubs/server): shared resources (lending) and borrowing.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A resource goes FREE → (owner picks an applicant) WAIT_CONFIRM → (borrower confirms receipt) OUT →
 * (owner confirms the return) FREE; the owner may freeze a FREE one and revoke a WAIT_CONFIRM one.
 * Applications (Store.borrowApplies) go APPLY → AGREE → OUT → DONE.
 */
public class BorrowApi {

	static void register() {
		Backend.on("web_borrow_query", "GET", BorrowApi::query);
		Backend.on("web_borrow_add", "POST", BorrowApi::add);
		Backend.on("web_borrow_detail", "GET", BorrowApi::detail);
		Backend.on("web_borrow_apply", "POST", BorrowApi::apply);
		Backend.on("web_borrow_apply", "GET", BorrowApi::applicants);
		Backend.on("web_borrow_cancel_apply", "DELETE", BorrowApi::cancelApply);
		Backend.on("web_borrow_shareResource_url", "PUT", BorrowApi::frozen);
		Backend.on("web_borrow_myLend", "POST", BorrowApi::lend);
		Backend.on("web_borrow_query_myBorrow", "GET", BorrowApi::myBorrow);
		Backend.on("web_borrow_query_myBorrow", "POST", BorrowApi::confirmReceipt);
		Backend.on("web_borrow_query_myLend", "GET", BorrowApi::myLend);
		Backend.on("web_borrow_query_myLend_url", "DELETE", BorrowApi::confirmReturn);
		Backend.on("web_borrow_query_myLend_url", "PUT", BorrowApi::reselect);
	}

	/** ShareResource seen by me. */
	static Obj resource(Obj b, long me, Req q) {
		Obj u = Store.users.get(b.longNum("userId"));
		return b.pick("id", "name", "description", "category", "credits", "count", "publishAt", "images", "needCertified",
				"lat", "lng", "address", "poiName").with("trendCreateTime", b.date("publishAt"))
				.with("distance", q == null ? 0 : Store.distance(q, b, "lat", "lng")).with("shareUserId", u.longNum("id"))
				.with("shareUserName", u.str("userName")).with("shareUserSex", u.intNum("sex")).with("shareUserFlag", u.intNum("flag"))
				.with("shareUserIcon", u.str("iconId"));
	}

	/** Resources free to borrow, nearest first; lng, lat, page. */
	static Object query(Req q) throws Backend.Fail {
		long me = q.me();
		List<Obj> list = new ArrayList<Obj>();
		for (Obj b : Store.borrows.newest()) {
			if ("FREE".equals(b.str("status"))) {
				list.add(resource(b, me, q));
			}
		}
		list.sort(Comparator.comparingInt((Obj o) -> o.intNum("distance")));
		return Store.page(list, (int) q.longNum("page", 1), 10);
	}

	static Obj borrow(long id) throws Backend.Fail {
		return Store.borrows.need(id, "物品");
	}

	/** The applications on a resource that are not finished (APPLY, AGREE, OUT), oldest first. */
	static List<Obj> active(Obj b) {
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.borrowApplies.values()) {
			if (a.longNum("shareResourceId") == b.longNum("id") && !"DONE".equals(a.str("status"))) {
				list.add(a);
			}
		}
		return list;
	}

	static Obj myApply(Obj b, long me) {
		for (Obj a : active(b)) {
			if (a.longNum("userId") == me) {
				return a;
			}
		}
		return null;
	}

	static Obj owned(Req q, String key) throws Backend.Fail {
		Obj b = borrow(q.longNum(key));
		if (b.longNum("userId") != q.me()) {
			throw new Backend.Fail(403, "只有物主可以操作");
		}
		return b;
	}

	static void status(Obj b, String expected) throws Backend.Fail {
		if (!expected.equals(b.str("status"))) {
			throw new Backend.Fail(400, "物品当前状态不能进行此操作");
		}
	}

	static void notice(long to, String type, Obj b, Obj from, String text) {
		Xmpp.notice(to, type, b.longNum("id"), from.str("userName"), text, from.longNum("id"), from.str("iconId"));
	}

	/** Multipart category, name, description, lat, lng, point, address, poiName, needCertified, files.upload*. */
	static Object add(Req q) throws Backend.Fail {
		long me = q.me();
		String description = q.need("description");
		int credits = (int) q.longNum("point");
		if (description.length() < 5 || credits < 1 || credits > 20) {
			throw new Backend.Fail(400, "描述或积分不正确");
		}
		Obj b = Store.borrows.add(new Obj().with("userId", me).with("name", q.need("name"))
				.with("description", description).with("category", q.str("category")).with("credits", credits)
				.with("count", 0).with("publishAt", new Date()).with("images", new ArrayList<String>(q.list("files.upload")))
				.with("needCertified", "true".equals(q.str("needCertified"))).with("lat", q.dbl("lat", 0))
				.with("lng", q.dbl("lng", 0)).with("address", q.str("address")).with("poiName", q.str("poiName"))
				.with("status", "FREE"));
		return new Obj().with("id", b.longNum("id")).with("status", b.str("status"));
	}

	/** BorrowDetail seen by me. */
	static Obj detail(Obj b, long me, Req q) {
		Obj mine = myApply(b, me);
		return new Obj().with("resource", resource(b, me, q)).with("status", b.str("status"))
				.with("borrowUserId", b.get("borrowUserId")).with("agreeAt", b.get("agreeAt"))
				.with("confirmAt", b.get("confirmAt")).with("applyUserCount", active(b).size())
				.with("isApplied", mine != null).with("applyAt", mine == null ? null : mine.get("applyAt"));
	}

	static Object detail(Req q) throws Backend.Fail {
		return detail(borrow(q.pathId), q.me(), q);
	}

	/** shareResourceId, reason. */
	static Object apply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj b = borrow(q.longNum("shareResourceId"));
		Obj user = q.meUser();
		if (b.longNum("userId") == me) {
			throw new Backend.Fail(400, "不能借用自己的物品");
		}
		status(b, "FREE");
		if (myApply(b, me) != null) {
			throw new Backend.Fail(400, "已申请");
		}
		if (b.bool("needCertified") && user.get("certifiedType") == null) {
			throw new Backend.Fail(400, "该物品只借给认证用户");
		}
		Store.borrowApplies.add(new Obj().with("shareResourceId", b.longNum("id")).with("userId", me)
				.with("reason", q.str("reason")).with("applyAt", new Date()).with("status", "APPLY"));
		notice(b.longNum("userId"), "BORROW_APPLY", b, user, user.str("userName") + " 申请借用 " + b.str("name"));
		return null;
	}

	/** shareResourceId, page (from 0): BorrowDetail with the applicants. */
	static Object applicants(Req q) throws Backend.Fail {
		long me = q.me();
		Obj b = borrow(q.longNum("shareResourceId"));
		List<Obj> users = new ArrayList<Obj>();
		for (Obj a : active(b)) {
			users.add(UserApi.briefOf(a.longNum("userId")).with("applyReason", a.str("reason")).with("applyAt", a.date("applyAt"))
					.with("agreeApply", !"APPLY".equals(a.str("status"))));
		}
		return detail(b, me, q).with("applyUsers", Store.page(users, (int) q.longNum("page", 0) + 1, 10));
	}

	/** shareResourceId: I withdraw my application (the chosen borrower too, before receipt). */
	static Object cancelApply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj b = borrow(q.longNum("shareResourceId"));
		Obj a = myApply(b, me);
		if (a == null || "OUT".equals(a.str("status"))) {
			throw new Backend.Fail(400, "没有可以取消的申请");
		}
		if ("AGREE".equals(a.str("status"))) {
			b.with("status", "FREE").with("borrowUserId", null).with("agreeAt", null);
		}
		Store.borrowApplies.remove(a.longNum("id"));
		Obj user = q.meUser();
		notice(b.longNum("userId"), "BORROW_CANCEL_APPLY", b, user, user.str("userName") + " 取消了借用申请");
		return null;
	}

	/** 1$ = resource, frozen=true|false. */
	static Object frozen(Req q) throws Backend.Fail {
		Obj b = borrow(q.pathId);
		if (b.longNum("userId") != q.me()) {
			throw new Backend.Fail(403, "只有物主可以操作");
		}
		boolean freeze = "true".equals(q.str("frozen"));
		status(b, freeze ? "FREE" : "FROZEN");
		b.put("status", freeze ? "FROZEN" : "FREE");
		if (freeze) {
			for (Obj a : active(b)) {
				notice(a.longNum("userId"), "BORROW_FROZEN", b, q.meUser(), b.str("name") + " 已停止借出");
			}
		}
		return null;
	}

	/** shareResourceId, borrowUserId: the owner lends to one applicant. */
	static Object lend(Req q) throws Backend.Fail {
		Obj b = owned(q, "shareResourceId");
		status(b, "FREE");
		Obj a = myApply(b, q.longNum("borrowUserId"));
		if (a == null) {
			throw new Backend.Fail(400, "该用户没有申请借用");
		}
		Date now = new Date();
		a.with("status", "AGREE").with("agreeAt", now);
		b.with("status", "WAIT_CONFIRM").with("borrowUserId", a.longNum("userId")).with("agreeAt", now);
		notice(a.longNum("userId"), "BORROW_AGREE_LEND", b, q.meUser(), "物主同意借给你 " + b.str("name"));
		return null;
	}

	/** shareResourceId: the chosen borrower confirms receipt. */
	static Object confirmReceipt(Req q) throws Backend.Fail {
		long me = q.me();
		Obj b = borrow(q.longNum("shareResourceId"));
		status(b, "WAIT_CONFIRM");
		if (b.longNum("borrowUserId") != me) {
			throw new Backend.Fail(403, "你不是借用人");
		}
		Date now = new Date();
		myApply(b, me).with("status", "OUT").with("confirmAt", now);
		b.with("status", "OUT").with("confirmAt", now).with("count", b.intNum("count") + 1);
		notice(b.longNum("userId"), "BORROW_SUCCESS", b, q.meUser(), "借用人已收到 " + b.str("name"));
		return null;
	}

	/** shareResourceId: the owner confirms the item came back. */
	static Object confirmReturn(Req q) throws Backend.Fail {
		Obj b = owned(q, "shareResourceId");
		status(b, "OUT");
		Obj a = myApply(b, b.longNum("borrowUserId"));
		a.with("status", "DONE").with("returnAt", new Date());
		b.with("status", "FREE").with("borrowUserId", null).with("agreeAt", null).with("confirmAt", null);
		notice(a.longNum("userId"), "BORROW_CONFIRM_RETURN", b, q.meUser(), "物主已确认收到归还的 " + b.str("name"));
		return null;
	}

	/** shareResourceId: the owner revokes the lend before receipt; the applicant stays an applicant. */
	static Object reselect(Req q) throws Backend.Fail {
		Obj b = owned(q, "shareResourceId");
		status(b, "WAIT_CONFIRM");
		Obj a = myApply(b, b.longNum("borrowUserId"));
		a.with("status", "APPLY").with("agreeAt", null);
		b.with("status", "FREE").with("borrowUserId", null).with("agreeAt", null);
		notice(a.longNum("userId"), "BORROW_RESELECT", b, q.meUser(), "物主撤销了借给你的 " + b.str("name"));
		return null;
	}

	/** {data:[ShareResource]}: the resources I share, newest first. */
	static Object myLend(Req q) throws Backend.Fail {
		long me = q.me();
		List<Obj> list = new ArrayList<Obj>();
		for (Obj b : Store.borrows.newest()) {
			if (b.longNum("userId") == me) {
				list.add(resource(b, me, q));
			}
		}
		return new Obj().with("data", list);
	}

	/** [BorrowDetail]: my applications, newest first; a returned one reads DONE. */
	static Object myBorrow(Req q) throws Backend.Fail {
		long me = q.me();
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.borrowApplies.newest()) {
			if (a.longNum("userId") == me) {
				Obj b = Store.borrows.get(a.longNum("shareResourceId"));
				boolean done = "DONE".equals(a.str("status"));
				list.add(new Obj().with("resource", resource(b, me, q)).with("status", done ? "DONE" : b.str("status"))
						.with("borrowUserId", done ? me : b.get("borrowUserId")).with("applyAt", a.date("applyAt"))
						.with("agreeAt", a.get("agreeAt")).with("confirmAt", a.get("confirmAt")));
			}
		}
		return Store.page(list, (int) q.longNum("page", 1), 10);
	}
}
