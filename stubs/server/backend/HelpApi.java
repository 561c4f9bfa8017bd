// Stand-in for the app's server (stubs/server): help requests, offers of help (aid), volunteers, settling, replies.
package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HelpApi {

	/** Applicant icons a help answer carries; aidIntentCount tells how many there are in all. */
	static final int ICONS = 5;

	static void register() {
		Backend.on("web_publish_help", "POST", HelpApi::publish);
		Backend.on("web_help_detail", "GET", q -> detail(help(q.pathId), q.me(), q));
		Backend.on("web_help_detail", "DELETE", HelpApi::cancel);
		Backend.on("web_transfer_help", "POST", HelpApi::transfer);
		Backend.on("web_aid_intent", "POST", HelpApi::offer);
		Backend.on("web_aid_operation", "DELETE", HelpApi::withdraw);
		Backend.on("web_aid_operation", "PUT", HelpApi::accept);
		Backend.on("web_aid_forgo", "POST", HelpApi::refuse);
		Backend.on("web_aid_forgo_oper", "DELETE", q -> forgoAnswer(q, false));
		Backend.on("web_aid_forgo_oper", "PUT", q -> forgoAnswer(q, true));
		Backend.on("web_settle_intent", "POST", HelpApi::settle);
		Backend.on("getHelpVolunteerUrl", "GET", HelpApi::volunteers);
		Backend.on("web_my_help", "GET", HelpApi::myHelps);
		Backend.on("web_my_aid", "GET", q -> myAids(q, "ACCEPT"));
		Backend.on("web_my_pending_aid", "GET", q -> myAids(q, "NEW"));
		Backend.on("web_reply", "GET", HelpApi::replies);
		Backend.on("web_reply", "POST", HelpApi::reply);
	}

	static Obj help(long id) throws Backend.Fail {
		return Store.helps.need(id, "求助");
	}

	/** Open: nobody settled it, not cancelled, not expired. */
	static boolean closed(Obj h) {
		String s = h.str("status");
		return !("NEW".equals(s) || "UNDERWAY".equals(s)) || h.date("validTime").getTime() < Store.now();
	}

	static List<Obj> intents(Obj h, String status) {
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.aids.values()) {
			if (a.longNum("helpId") == h.longNum("id") && (status == null || status.equals(a.str("status")))) {
				list.add(a);
			}
		}
		return list;
	}

	static Obj myIntent(Obj h, long me) {
		for (Obj a : intents(h, null)) {
			if (a.longNum("userId") == me) {
				return a;
			}
		}
		return null;
	}

	/** recourseCount: helps asked; aidPersonCount: persons helped; aidCount: offers made. */
	static Obj aidRecord(long userId) {
		int asked = 0, offers = 0;
		Set<Long> helped = new HashSet<Long>();
		for (Obj h : Store.helps.values()) {
			if (h.longNum("userId") == userId) {
				asked++;
			}
		}
		for (Obj a : Store.aids.values()) {
			if (a.longNum("userId") == userId) {
				offers++;
				if ("SETTLED".equals(a.str("status"))) {
					helped.add(Store.helps.get(a.longNum("helpId")).longNum("userId"));
				}
			}
		}
		return new Obj().with("recourseCount", asked).with("aidPersonCount", helped.size()).with("aidCount", offers);
	}

	static int replyCount(String type, long id) {
		int n = 0;
		for (Obj r : Store.replies.values()) {
			if (r.longNum("relateId") == id && type.equals(r.str("type"))) {
				n++;
			}
		}
		return n;
	}

	/** The hand-parsed help record of the lists (my aid, square, care lists). */
	static Obj item(Obj h, long me, Req q) {
		Obj u = Store.users.get(h.longNum("userId"));
		return h.pick("id", "body", "point", "topic", "address", "poiName")
				.with("beforeTime", h.date("createTime").getTime()).with("endAt", h.date("validTime").getTime())
				.with("aidIntentCount", intents(h, null).size()).with("replyCount", replyCount("RECOURSE", h.longNum("id")))
				.with("distance", q == null ? 0 : Store.distance(q, h, "latitude", "longitude"))
				.with("applyHelp", myIntent(h, me) != null).with("user", UserApi.brief(u))
				.with("userAidrecord", aidRecord(u.longNum("id")));
	}

	static Obj detail(Obj h, long me, Req q) {
		Obj d = item(h, me, q);
		List<Obj> applicants = new ArrayList<Obj>();
		for (Obj a : Store.page(intents(h, null), 1, ICONS)) {
			applicants.add(UserApi.briefOf(a.longNum("userId")));
		}
		Obj mine = myIntent(h, me);
		boolean realHelper = h.longNum("userId") == me || (mine != null && !"NEW".equals(mine.str("status")));
		return d.with("close", closed(h)).with("realHelper", realHelper).with("data", applicants)
				.with("imagePath", h.get("imagePath")).with("latitude", h.get("latitude"))
				.with("longitude", h.get("longitude"));
	}

	/** HelpDetail as the trend lists read it (className HelpDTO). */
	static Obj trend(Obj h, long me, Req q) {
		Obj u = Store.users.get(h.longNum("userId"));
		Obj rec = aidRecord(u.longNum("id"));
		return new Obj().with("className", "HelpDTO").with("id", h.longNum("id")).with("userId", u.longNum("id"))
				.with("userName", u.str("userName")).with("userImageId", u.str("iconId")).with("userSex", u.intNum("sex"))
				.with("userFlag", u.intNum("flag")).with("subject", h.str("topic")).with("detail", h.str("body"))
				.with("distance", Store.distance(q, h, "latitude", "longitude")).with("publishAt", h.date("createTime"))
				.with("endAt", h.date("validTime")).with("trendCreateTime", h.date("createTime"))
				.with("askHelpNum", rec.get("recourseCount")).with("helpPersonNum", rec.get("aidPersonCount"))
				.with("provideHelpNum", rec.get("aidCount")).with("rewardNum", h.intNum("point"))
				.with("applyNum", intents(h, null).size()).with("messageNum", replyCount("RECOURSE", h.longNum("id")))
				.with("applyHelp", myIntent(h, me) != null).with("isEnd", closed(h)).with("address", h.str("address"))
				.with("latitude", h.get("latitude")).with("longitude", h.get("longitude"))
				.with("imageDesList", h.get("imagePath"));
	}

	/** Multipart validHour, message.point/body/innerTopic/lat/lng/address, recourseUser*, upload*. */
	static Object publish(Req q) throws Backend.Fail {
		long me = q.me();
		Obj user = q.meUser();
		int point = (int) q.longNum("message.point");
		int hours = (int) q.longNum("validHour", 24);
		if (point <= 0 || hours <= 0 || hours > 120) {
			throw new Backend.Fail(400, "爱心豆或有效期不正确");
		}
		float credits = ((Number) user.get("freeCredits")).floatValue();
		if (credits < point) {
			throw new Backend.Fail(400, "爱心豆不足");
		}
		String body = q.need("message.body");
		if (body.length() > 300) {
			throw new Backend.Fail(400, "内容不能超过300字");
		}
		user.put("freeCredits", credits - point);
		user.put("frozenCredits", ((Number) user.get("frozenCredits")).longValue() + point);
		java.util.regex.Matcher topic = java.util.regex.Pattern.compile("^#([^#]+)#").matcher(body);
		Obj h = Store.helps.add(new Obj().with("userId", me).with("body", body).with("point", point)
				.with("topic", topic.find() ? topic.group(1) : null).with("innerTopic", q.str("message.innerTopic"))
				.with("latitude", q.dbl("message.lat", 0)).with("longitude", q.dbl("message.lng", 0))
				.with("address", q.str("message.address")).with("imagePath", new ArrayList<String>(q.list("upload")))
				.with("createTime", new Date()).with("validTime", new Date(Store.now() + hours * 3600000L))
				.with("status", "NEW").with("transferCount", 0).with("recourseUsers", new ArrayList<String>(q.list("recourseUser"))));
		for (String s : q.list("recourseUser")) {
			Xmpp.notice(Long.parseLong(s), "ASK_RECOURSE", h.longNum("id"), user.str("userName"), body, me, user.str("iconId"));
		}
		UserApi.touch(user, body);
		return new Obj().with("id", h.longNum("id"));
	}

	/** The publisher cancels an open help: the frozen credits come back. */
	static Object cancel(Req q) throws Backend.Fail {
		long me = q.me();
		Obj h = help(q.pathId);
		if (h.longNum("userId") != me) {
			throw new Backend.Fail(403, "只有发布者可以取消求助");
		}
		if (!"NEW".equals(h.str("status"))) {
			throw new Backend.Fail(400, "求助已在进行中或已结束，不能取消");
		}
		Obj user = q.meUser();
		user.put("freeCredits", ((Number) user.get("freeCredits")).floatValue() + h.intNum("point"));
		user.put("frozenCredits", ((Number) user.get("frozenCredits")).longValue() - h.intNum("point"));
		h.put("status", "CLOSE");
		for (Obj a : intents(h, null)) {
			Xmpp.notice(a.longNum("userId"), "AID_INTENT_MY_CANCEL", h.longNum("id"), user.str("userName"), "求助已取消", me,
					user.str("iconId"));
		}
		return null;
	}

	static Object transfer(Req q) throws Backend.Fail {
		long me = q.me();
		Obj h = help(q.longNum("recourseId"));
		Obj user = q.meUser();
		for (String s : q.list("recourseUser")) {
			long to = Long.parseLong(s);
			UserApi.user(to);
			Xmpp.notice(to, "TRANSFER_RECOURSE", h.longNum("id"), user.str("userName"), h.str("body"), me, user.str("iconId"));
		}
		h.put("transferCount", h.intNum("transferCount") + 1);
		if (h.longNum("userId") != me) {
			Xmpp.notice(h.longNum("userId"), "TRANSFER_RECOURSE_FRIEND", h.longNum("id"), user.str("userName"),
					user.str("userName") + " 转发了你的求助", me, user.str("iconId"));
		}
		return null;
	}

	static Object offer(Req q) throws Backend.Fail {
		long me = q.me();
		Obj h = help(q.longNum("recourseId"));
		if (h.longNum("userId") == me) {
			throw new Backend.Fail(400, "不能帮助自己");
		}
		if (closed(h)) {
			throw new Backend.Fail(400, "求助已结束");
		}
		if (myIntent(h, me) != null) {
			throw new Backend.Fail(400, "已申请");
		}
		Store.aids.add(new Obj().with("helpId", h.longNum("id")).with("userId", me).with("applyAt", new Date())
				.with("status", "NEW"));
		Obj user = q.meUser();
		Xmpp.notice(h.longNum("userId"), "AID_INTENT", h.longNum("id"), user.str("userName"), user.str("userName") + " 愿意帮助你", me,
				user.str("iconId"));
		return null;
	}

	/** 1$ = help id: I withdraw my offer; an accepted helper giving up asks the publisher to confirm. */
	static Object withdraw(Req q) throws Backend.Fail {
		long me = q.me();
		Obj h = help(q.pathId);
		Obj a = myIntent(h, me);
		if (a == null) {
			throw new Backend.Fail(400, "尚未申请");
		}
		Obj user = q.meUser();
		if ("UNDONE".equals(a.str("status"))) {
			a.put("status", "FORGO");
			Xmpp.notice(h.longNum("userId"), "AID_FORGO", h.longNum("id"), user.str("userName"), user.str("userName") + " 放弃了对你的帮助", me,
					user.str("iconId"));
			return null;
		}
		if (!"NEW".equals(a.str("status"))) {
			throw new Backend.Fail(400, "当前状态不能取消");
		}
		Store.aids.remove(a.longNum("id"));
		Xmpp.notice(h.longNum("userId"), "AID_INTENT_CANCEL", h.longNum("id"), user.str("userName"), user.str("userName") + " 取消了帮助申请",
				me, user.str("iconId"));
		return null;
	}

	static Obj publisherIntent(Req q, long helpId, long userId) throws Backend.Fail {
		long me = q.me();
		Obj h = help(helpId);
		if (h.longNum("userId") != me) {
			throw new Backend.Fail(403, "只有发布者可以操作");
		}
		Obj a = myIntent(h, userId);
		if (a == null) {
			throw new Backend.Fail(400, "该用户没有申请帮助");
		}
		return a;
	}

	/** 1$ = helper's user id, recourseId: the publisher accepts the offer. */
	static Object accept(Req q) throws Backend.Fail {
		Obj a = publisherIntent(q, q.longNum("recourseId"), q.pathId);
		Obj h = help(a.longNum("helpId"));
		if (closed(h)) {
			throw new Backend.Fail(400, "求助已结束");
		}
		a.put("status", "UNDONE");
		h.put("status", "UNDERWAY");
		Obj user = q.meUser();
		Xmpp.notice(a.longNum("userId"), "AID_ACCEPT", h.longNum("id"), user.str("userName"), "你的帮助申请已被接受", user.longNum("id"),
				user.str("iconId"));
		return null;
	}

	/** userId, id (help): the publisher turns a helper down. */
	static Object refuse(Req q) throws Backend.Fail {
		Obj a = publisherIntent(q, q.longNum("id"), q.longNum("userId"));
		Store.aids.remove(a.longNum("id"));
		Obj h = help(a.longNum("helpId"));
		if (intents(h, "UNDONE").isEmpty() && "UNDERWAY".equals(h.str("status"))) {
			h.put("status", "NEW");
		}
		Obj user = q.meUser();
		Xmpp.notice(a.longNum("userId"), "AID_CONFIRM_FORGO", h.longNum("id"), user.str("userName"), "求助者谢绝了你的帮助", user.longNum("id"),
				user.str("iconId"));
		return null;
	}

	/** The publisher answers a helper's giving up: accept (DELETE) or complain (PUT, reason). */
	static Object forgoAnswer(Req q, boolean complain) throws Backend.Fail {
		long me = q.me();
		Obj h = help(q.pathId);
		if (h.longNum("userId") != me) {
			throw new Backend.Fail(403, "只有发布者可以操作");
		}
		List<Obj> forgone = intents(h, "FORGO");
		if (forgone.isEmpty()) {
			throw new Backend.Fail(400, "没有放弃帮助的记录");
		}
		if (complain) {
			h.with("status", "DISPUTE").with("disputeReason", q.need("reason"));
			for (Obj a : forgone) {
				Xmpp.notice(a.longNum("userId"), "AID_DISPUTE_FORGO", h.longNum("id"), "投诉", q.str("reason"), me, null);
			}
			return null;
		}
		for (Obj a : forgone) {
			Store.aids.remove(a.longNum("id"));
		}
		if (intents(h, "UNDONE").isEmpty()) {
			h.put("status", "NEW");
		}
		return null;
	}

	/** recourseId, userId: the publisher pays the helper the points; the help is settled. */
	static Object settle(Req q) throws Backend.Fail {
		Obj a = publisherIntent(q, q.longNum("recourseId"), q.longNum("userId"));
		if (!"UNDONE".equals(a.str("status"))) {
			throw new Backend.Fail(400, "请先接受该用户的帮助");
		}
		Obj h = help(a.longNum("helpId"));
		Obj me = q.meUser();
		Obj helper = Store.users.get(a.longNum("userId"));
		me.put("frozenCredits", ((Number) me.get("frozenCredits")).longValue() - h.intNum("point"));
		helper.put("freeCredits", ((Number) helper.get("freeCredits")).floatValue() + h.intNum("point"));
		helper.put("score", helper.intNum("score") + h.intNum("point"));
		a.put("status", "SETTLED");
		h.with("status", "SETTLE").with("settleTime", new Date());
		Xmpp.notice(helper.longNum("id"), "AID_GET_POINT", h.longNum("id"), me.str("userName"), "你获得了" + h.intNum("point") + "个爱心豆",
				me.longNum("id"), me.str("iconId"));
		return null;
	}

	/** Volunteers: {count, volunteers:[UserInfo with applyAt, status]} applied after afterTime (ms; the app knows whole seconds). */
	static Object volunteers(Req q) throws Backend.Fail {
		q.me();
		Obj h = help(q.longNum("recourseId"));
		long after = q.longNum("afterTime", 0);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : intents(h, null)) {
			if (a.date("applyAt").getTime() / 1000 > after / 1000) {
				list.add(UserApi.briefOf(a.longNum("userId")).with("applyAt", a.date("applyAt")).with("status", a.str("status")));
			}
		}
		return new Obj().with("count", intents(h, null).size())
				.with("volunteers", Store.page(list, 1, (int) q.longNum("pageSize", 20)));
	}

	/** My helps, newest first; pageTime (ms) = older than. */
	static Object myHelps(Req q) throws Backend.Fail {
		long me = q.me();
		long before = q.longNum("pageTime", Long.MAX_VALUE);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj h : Store.helps.newest()) {
			if (h.longNum("userId") == me && h.date("createTime").getTime() < before) {
				List<Obj> aidUsers = new ArrayList<Obj>(), asked = new ArrayList<Obj>();
				for (Obj a : Store.page(intents(h, null), 1, ICONS)) {
					aidUsers.add(UserApi.briefOf(a.longNum("userId")).with("applyAt", a.date("applyAt")).with("status", a.str("status")));
				}
				@SuppressWarnings("unchecked")
				List<String> recourse = (List<String>) h.get("recourseUsers");
				for (String s : recourse) {
					asked.add(UserApi.briefOf(Long.parseLong(s)));
				}
				list.add(h.pick("id", "topic", "point", "body", "status", "transferCount", "createTime", "validTime",
						"settleTime").with("aidIntentCount", intents(h, null).size())
						.with("replyCount", replyCount("RECOURSE", h.longNum("id"))).with("isSettle", "SETTLE".equals(h.str("status")))
						.with("close", closed(h)).with("destination", h.str("address")).with("imagePath", h.get("imagePath"))
						.with("aidIntentUserList", aidUsers).with("recourseUserList", asked));
			}
		}
		return new Obj().with("systemTime", Store.now()).with("data", Store.page(list, 1, 10));
	}

	/** Helps I offered: accepted/settled ones (web_my_aid) or pending ones; pageTime (ms) = older than. */
	static Object myAids(Req q, String which) throws Backend.Fail {
		long me = q.me();
		long before = q.longNum("pageTime", Long.MAX_VALUE);
		List<Obj> list = new ArrayList<Obj>();
		List<Obj> mine = new ArrayList<Obj>(Store.aids.newest());
		for (Obj a : mine) {
			boolean accepted = !"NEW".equals(a.str("status"));
			if (a.longNum("userId") != me || accepted != "ACCEPT".equals(which)) {
				continue;
			}
			Obj h = Store.helps.get(a.longNum("helpId"));
			long cursor = "ACCEPT".equals(which) ? h.date("validTime").getTime() : a.date("applyAt").getTime();
			if (cursor < before) {
				list.add(item(h, me, q).with("applyAt", Store.format(a.date("applyAt"))));
			}
		}
		return new Obj().with("data", Store.page(list, 1, 10));
	}

	static long owner(String type, long id) throws Backend.Fail {
		switch (type) {
		case "RECOURSE":
			return help(id).longNum("userId");
		case "ACTIVITY":
			return ActivityApi.activity(id).longNum("publishById");
		case "NEWS":
			return Store.news.need(id, "动态").longNum("userId");
		case "BORROW":
			return Store.borrows.need(id, "物品").longNum("userId");
		default:
			throw new Backend.Fail(400, "参数错误 type");
		}
	}

	/** relateId, type, pageTime (yyyy-MM-dd HH:mm:ss, older than): {data:[ReplyMessage]}, newest first. */
	static Object replies(Req q) throws Backend.Fail {
		q.me();
		long id = q.longNum("relateId");
		String type = q.need("type");
		owner(type, id);
		Date before = Store.parseDate(q.str("pageTime"));
		List<Obj> list = new ArrayList<Obj>();
		for (Obj r : Store.replies.newest()) {
			if (r.longNum("relateId") == id && type.equals(r.str("type")) && (before == null || r.date("time").before(before))) {
				Obj u = Store.users.get(r.longNum("userId"));
				list.add(r.pick("id", "userId", "text", "time", "images", "toUserId", "toUserName", "transferId")
						.with("userName", u.str("userName")).with("iconId", u.str("iconId")));
			}
		}
		return list.isEmpty() ? "" : new Obj().with("data", Store.page(list, 1, 10));
	}

	/** Multipart relateId, body, type, transferId (the reply answered), upload*. */
	static Object reply(Req q) throws Backend.Fail {
		long me = q.me();
		long id = q.longNum("relateId");
		String type = q.need("type");
		long owner = owner(type, id);
		String text = q.str("body") == null ? "" : q.str("body");
		if (text.trim().isEmpty() && q.list("upload").isEmpty()) {
			throw new Backend.Fail(400, "留言内容不能为空");
		}
		Obj r = Store.replies.add(new Obj().with("type", type).with("relateId", id).with("userId", me).with("text", text)
				.with("time", new Date()).with("images", new ArrayList<String>(q.list("upload"))));
		Obj user = q.meUser();
		String notice = "RECOURSE".equals(type) ? "REPLY_RECOURSE" : "ACTIVITY".equals(type) ? "REPLY_ACTIVITY"
				: "NEWS".equals(type) ? "NEWS_REPLY" : "BORROW_REPLY";
		if (q.str("transferId") != null) {
			Obj to = Store.replies.need(q.longNum("transferId"), "留言");
			Obj toUser = Store.users.get(to.longNum("userId"));
			r.with("transferId", to.longNum("id")).with("toUserId", toUser.longNum("id")).with("toUserName", toUser.str("userName"));
			if (toUser.longNum("id") != me) {
				Xmpp.notice(toUser.longNum("id"), "BORROW_REPLY".equals(notice) ? notice
						: "NEWS_REPLY".equals(notice) ? "NEWS_REPLY_TRANSFER" : notice + "_TRANSFER", id,
						user.str("userName"), text, me, user.str("iconId"));
			}
		}
		if (owner != me) {
			Xmpp.notice(owner, notice, id, user.str("userName"), text, me, user.str("iconId"));
		}
		return new Obj().with("id", r.longNum("id"));
	}
}
