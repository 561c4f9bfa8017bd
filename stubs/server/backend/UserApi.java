// Stand-in for the app's server (stubs/server): users, contacts, friend requests, relation sync, blacklist, reports, chat permission, timeline.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.InviteCodeUtil;
import org.galdarix.common.util.MD5;
import org.galdarix.common.util.PhoneContactUtils;

public class UserApi {

	static void register() {
		Backend.on("findUserGroupsUrl", "GET", UserApi::relations);
		Backend.on("loadMyUserGroupTrendUrl", "GET", UserApi::relationTrends);
		Backend.on("web_blacklist_delta", "GET", UserApi::blacklistDelta);
		Backend.on("web_blacklist_add", "POST", q -> blacklist(q, true));
		Backend.on("web_blacklist_delete", "DELETE", q -> blacklist(q, false));
		Backend.on("web_blacklist_show", "GET", UserApi::blacklistShow);
		Backend.on("contactsUrl", "POST", UserApi::addContact);
		Backend.on("contactRemoveUrl", "DELETE", UserApi::removeContact);
		Backend.on("getNewFriendUrl", "GET", UserApi::friendRequests);
		Backend.on("queryUserUrl", "GET", UserApi::query);
		Backend.on("getUserDetailUrl", "GET", UserApi::detail);
		Backend.on("getUserInfoUrl", "GET", q -> self(q.meUser()));
		Backend.on("web_report", "POST", UserApi::report);
		Backend.on("getChatPermission", "GET", UserApi::chatPermission);
		Backend.on("web_user_chatpic", "POST", UserApi::chatPicture);
		Backend.on("web_timeline", "GET", UserApi::timeline);
	}

	/** The signed-in user as the app stores it, with the profile and the chat password encrypted as ofPwd. */
	static Obj self(Obj u) {
		Obj me = detailOf(u).with("ofPwd", Encrypter.encrypt(u.str("xmppPassword"))).with("mobile", u.get("mobile"))
				.with("freeCredits", u.get("freeCredits")).with("frozenCredits", u.get("frozenCredits"));
		me.putAll(u.pick("realName", "birthday", "email", "occupation", "school", "collegeTime", "company", "address"));
		return me;
	}

	/** The few fields every list row shows. */
	static Obj brief(Obj u) {
		return u.pick("id", "userName", "iconId", "flag", "sex");
	}

	static Obj briefOf(long userId) {
		Obj u = Store.users.get(userId);
		return u == null ? new Obj().with("id", userId) : brief(u);
	}

	static Obj detailOf(Obj u) {
		int score = u.intNum("score");
		return u.pick("id", "userName", "iconId", "flag", "sex", "score", "description", "registTime", "latestMessage",
				"latestMessageAt", "certifiedType").with("levelName", "Lv" + (1 + score / 100));
	}

	/**
	 * A contact as the app stores it: the index letter of the name (pinyin initial, else "#") and
	 * the mobile as its MD5 hash, which the invite screen matches against the phone's numbers.
	 */
	static Obj contactOf(Obj u) {
		String initial = PhoneContactUtils.getPingYin(String.valueOf(u.str("userName")));
		initial = initial.isEmpty() ? "#" : initial.substring(0, 1).toUpperCase();
		return detailOf(u).with("letter", initial.matches("[A-Z]") ? initial : "#").with("mobile",
				MD5.hash(u.str("mobile")));
	}

	static Obj user(long id) throws Backend.Fail {
		return Store.users.need(id, "用户");
	}

	static void touch(Obj record, String text) {
		record.put("latestMessage", text);
		record.put("latestMessageAt", new Date());
	}

	static Obj groupRow(Obj g) {
		return g.pick("id", "flag", "iconId", "latestMessage", "latestMessageAt", "name", "type")
				.with("refreshDynamic", false);
	}

	/** Groups and contacts changed since the given times (ms). */
	static Object relations(Req q) throws Backend.Fail {
		long me = q.me();
		long now = Store.now();
		Obj answer = new Obj().with("systemTime", now);
		String dataType = q.str("dataType");
		if (dataType == null || "group".equals(dataType)) {
			long since = q.longNum("lastLoadGroupAt", 0);
			List<Obj> follow = new ArrayList<Obj>(), join = new ArrayList<Obj>(), gone = new ArrayList<Obj>();
			Map<Long, Boolean> joins = Store.changes(me, "join", since);
			Map<Long, Boolean> follows = Store.changes(me, "follow", since);
			for (Map.Entry<Long, Boolean> c : joins.entrySet()) {
				Obj g = Store.groups.get(c.getKey());
				(c.getValue() && g != null ? join : gone).add(g == null ? new Obj().with("id", c.getKey()) : groupRow(g));
			}
			for (Map.Entry<Long, Boolean> c : follows.entrySet()) {
				Obj g = Store.groups.get(c.getKey());
				if (c.getValue() && g != null) {
					follow.add(groupRow(g));
				} else if (!joins.containsKey(c.getKey()) || !joins.get(c.getKey())) {
					gone.add(new Obj().with("id", c.getKey()));
				}
			}
			answer.with("followGroup", follow).with("joinGroup", join).with("deleteGroup", gone);
		}
		if (dataType == null || "user".equals(dataType)) {
			List<Obj> added = new ArrayList<Obj>();
			List<Long> removed = new ArrayList<Long>();
			for (Map.Entry<Long, Boolean> c : Store.changes(me, "friend", q.longNum("lastLoadUserAt", 0)).entrySet()) {
				if (c.getValue()) {
					added.add(contactOf(user(c.getKey())).with("contacter", true));
				} else {
					removed.add(c.getKey());
				}
			}
			answer.with("newFriends", added).with("removedFriends", removed);
		}
		return answer;
	}

	/** Latest messages of the given groups and users (times in ms). */
	static Object relationTrends(Req q) throws Backend.Fail {
		q.me();
		List<Obj> groups = new ArrayList<Obj>(), users = new ArrayList<Obj>();
		for (long id : ids(q.str("groups"))) {
			Obj g = Store.groups.get(id);
			if (g != null) {
				groups.add(g.pick("id", "latestMessage", "name", "type").with("icon", g.get("iconId"))
						.with("latestMessageAt", ms(g.date("latestMessageAt"))));
			}
		}
		for (long id : ids(q.str("users"))) {
			Obj u = Store.users.get(id);
			if (u != null) {
				users.add(contactOf(u).pick("id", "latestMessage", "userName", "flag", "certifiedType", "sex", "letter",
						"iconId", "mobile").with("latestMessageTime", ms(u.date("latestMessageAt"))));
			}
		}
		return new Obj().with("systemTime", Store.now()).with("group", groups).with("user", users);
	}

	static Long ms(Date d) {
		return d == null ? null : d.getTime();
	}

	static List<Long> ids(String commaList) throws Backend.Fail {
		List<Long> ids = new ArrayList<Long>();
		if (commaList != null) {
			for (String s : commaList.split(",")) {
				if (!s.trim().isEmpty()) {
					try {
						ids.add(Long.parseLong(s.trim()));
					} catch (NumberFormatException e) {
						throw new Backend.Fail(400, "参数错误");
					}
				}
			}
		}
		return ids;
	}

	/** {"updateTime":ms,"delta":{"0":{"0":[users added],"1":[groups added]},"1":{… removed}}}. */
	static Object blacklistDelta(Req q) throws Backend.Fail {
		long me = q.me();
		long since = q.longNum("updateTime", 0);
		Obj add = new Obj().with("0", new ArrayList<Long>()).with("1", new ArrayList<Long>());
		Obj delete = new Obj().with("0", new ArrayList<Long>()).with("1", new ArrayList<Long>());
		for (String type : new String[] { "0", "1" }) {
			for (Map.Entry<Long, Boolean> c : Store.changes(me, "black" + type, since).entrySet()) {
				@SuppressWarnings("unchecked")
				List<Long> target = (List<Long>) (c.getValue() ? add : delete).get(type);
				target.add(c.getKey());
			}
		}
		return new Obj().with("updateTime", Store.now()).with("delta", new Obj().with("0", add).with("1", delete));
	}

	static Object blacklist(Req q, boolean on) throws Backend.Fail {
		long me = q.me();
		long target = q.longNum("targetId");
		String type = q.need("targetType");
		if (type.equals("0")) {
			user(target);
		} else if (type.equals("1")) {
			Store.groups.need(target, "群组");
		} else {
			throw new Backend.Fail(400, "参数错误 targetType");
		}
		if (on == Store.isRelated(me, "black" + type, target)) {
			throw new Backend.Fail(400, on ? "已在黑名单中" : "不在黑名单中");
		}
		Store.relate(me, "black" + type, target, on);
		return null;
	}

	static Object blacklistShow(Req q) throws Backend.Fail {
		long me = q.me();
		List<Obj> users = new ArrayList<Obj>(), groups = new ArrayList<Obj>();
		for (long id : Store.related(me, "black0")) {
			users.add(briefOf(id));
		}
		for (long id : Store.related(me, "black1")) {
			Obj g = Store.groups.get(id);
			groups.add(g == null ? new Obj().with("id", id) : GroupApi.info(g, me));
		}
		return new Obj().with("0", users).with("1", groups);
	}

	/** Status of me towards other: 4 contact, 2 I asked, 1 they asked me, 3 refused, 0 none. */
	static int contactStatus(long me, long other) {
		if (Store.isRelated(me, "friend", other)) {
			return 4;
		}
		Obj mine = Store.friendRequests.get(me + ":" + other);
		if (mine != null && mine.intNum("status") == 1) {
			return 2;
		}
		Obj theirs = Store.friendRequests.get(other + ":" + me);
		if (theirs != null && theirs.intNum("status") == 1) {
			return 1;
		}
		return mine != null && mine.intNum("status") == 3 ? 3 : 0;
	}

	/** Asks other to be a contact, or accepts their open request: {"status":n}. */
	static Object addContact(Req q) throws Backend.Fail {
		long me = q.me();
		long other = q.longNum("targetId");
		Obj target = user(other);
		if (other == me) {
			throw new Backend.Fail(400, "不能添加自己为联系人");
		}
		if (Store.isRelated(other, "black0", me)) {
			throw new Backend.Fail(400, "对方拒绝添加联系人");
		}
		int status = contactStatus(me, other);
		if (status == 1) {
			Store.friendRequests.get(other + ":" + me).with("status", 4).with("requestAt", Store.now());
			Store.relate(me, "friend", other, true);
			Store.relate(other, "friend", me, true);
			Obj mine = q.meUser();
			Xmpp.notice(other, "CONFRIM_FIREND", me, mine.str("userName"), mine.str("userName") + " 已同意添加你为联系人", me,
					mine.str("iconId"));
			Xmpp.changed(other, "CONTACTER_CHANGED");
			return new Obj().with("status", 4);
		}
		if (status == 4) {
			return new Obj().with("status", 4);
		}
		Store.friendRequests.put(me + ":" + other, new Obj().with("userId", me).with("to", other)
				.with("reason", q.str("reason")).with("requestAt", Store.now()).with("status", 1));
		Obj mine = q.meUser();
		Xmpp.notice(other, "ADD_FRIEND", me, mine.str("userName"),
				q.str("reason") == null ? mine.str("userName") + " 请求添加你为联系人" : q.str("reason"), me, mine.str("iconId"));
		return new Obj().with("status", 2).with("target", target.longNum("id"));
	}

	static Object removeContact(Req q) throws Backend.Fail {
		long me = q.me();
		long other = q.pathId;
		if (!Store.isRelated(me, "friend", other)) {
			throw new Backend.Fail(400, "对方不是你的联系人");
		}
		Store.relate(me, "friend", other, false);
		Store.relate(other, "friend", me, false);
		Store.friendRequests.remove(me + ":" + other);
		Store.friendRequests.remove(other + ":" + me);
		Xmpp.changed(other, "CONTACTER_CHANGED");
		return null;
	}

	/** Requests to me and from me changed after timeAfter (ms), seen from my side. */
	static Object friendRequests(Req q) throws Backend.Fail {
		long me = q.me();
		long after = q.longNum("timeAfter", 0);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj r : Store.friendRequests.values()) {
			if (r.longNum("requestAt") <= after || (r.longNum("to") != me && r.longNum("userId") != me)) {
				continue;
			}
			boolean toMe = r.longNum("to") == me;
			long other = toMe ? r.longNum("userId") : r.longNum("to");
			int status = r.intNum("status") == 1 ? (toMe ? 1 : 2) : r.intNum("status");
			list.add(briefOf(other).with("userId", other).with("status", status).with("requestAt", r.longNum("requestAt"))
					.with("reason", r.str("reason")));
			list.get(list.size() - 1).remove("id");
		}
		return new Obj().with("systemTime", Store.now()).with("list", list);
	}

	/** Users whose name or mobile contains the key, each with my contact status. */
	static Object query(Req q) throws Backend.Fail {
		long me = q.me();
		String key = q.need("key").trim();
		List<Obj> found = new ArrayList<Obj>();
		for (Obj u : Store.users.values()) {
			if (u.longNum("id") != me && (String.valueOf(u.str("userName")).contains(key) || key.equals(u.str("mobile")))) {
				found.add(brief(u).with("status", contactStatus(me, u.longNum("id"))));
			}
		}
		return found.isEmpty() ? "" : found;
	}

	static Object detail(Req q) throws Backend.Fail {
		long me = q.me();
		Obj u = user(q.longNum("userId"));
		long id = u.longNum("id");
		Obj d = detailOf(u).with("contacter", Store.isRelated(me, "friend", id));
		if ("true".equals(q.str("moreInfo"))) {
			d.putAll(u.pick("realName", "birthday", "email", "occupation", "school", "collegeTime", "company",
					"address"));
			if (d.bool("contacter") || id == me) {
				d.with("mobile", u.get("mobile"));
			}
			return d;
		}
		List<Obj> joined = new ArrayList<Obj>(), followed = new ArrayList<Obj>();
		for (long g : Store.related(id, "join")) {
			joined.add(Store.groups.get(g).pick("id", "iconId", "name", "type", "flag"));
		}
		for (long g : Store.related(id, "follow")) {
			followed.add(Store.groups.get(g).pick("id", "iconId", "name", "type", "flag"));
		}
		return d.with("joinGroupCount", joined.size()).with("joinGroups", Store.page(joined, 1, 5))
				.with("followGroupCount", followed.size()).with("followGroups", Store.page(followed, 1, 5));
	}

	/** content, targetId, targetType (0 user, 1 group …), evidence, evidenceId, evidenceType. */
	static Object report(Req q) throws Backend.Fail {
		long me = q.me();
		Store.reports.add(new Obj().with("by", me).with("content", q.need("content")).with("targetId", q.longNum("targetId"))
				.with("targetType", q.need("targetType")).with("evidence", q.str("evidence"))
				.with("evidenceId", q.str("evidenceId")).with("evidenceType", q.str("evidenceType"))
				.with("at", new Date()));
		return null;
	}

	static Object chatPermission(Req q) throws Backend.Fail {
		long me = q.me();
		Obj other = user(q.longNum("targetId"));
		boolean allowed = Store.isRelated(me, "friend", other.longNum("id"))
				&& !Store.isRelated(other.longNum("id"), "black0", me);
		return new Obj().with("permission", allowed).with("targetName", other.get("userName"))
				.with("targetIconId", other.get("iconId"));
	}

	/** Multipart from, to, type, upload: Location = JSON array of the stored image ids. */
	static Object chatPicture(Req q) throws Backend.Fail {
		long me = q.me();
		user(q.longNum("to"));
		if (q.list("upload").isEmpty()) {
			throw new Backend.Fail(400, "没有图片");
		}
		q.header("Location", Backend.GSON.toJson(q.list("upload")));
		return new Obj().with("from", me);
	}

	/**
	 * A user's good deeds, newest first, older than query.createTime (ms), 10 at a time: activities
	 * hosted and joined (approved), helps given and settled, users invited with the user's code.
	 */
	static Object timeline(Req q) throws Backend.Fail {
		q.me();
		long id = user(q.longNum("query.userId")).longNum("id");
		List<Obj> all = new ArrayList<Obj>();
		for (Obj a : Store.activities.values()) {
			if (a.longNum("publishById") == id) {
				all.add(deed("hostEvent", a.date("publishAt"), 0, a.str("subject"), null, null, a.longNum("id"))
						.with("imageUrls", a.get("imageDesList")));
			}
		}
		for (Obj ap : Store.applies.values()) {
			Obj a = Store.activities.get(ap.longNum("activityId"));
			if (ap.longNum("userId") == id && "CHECK".equals(ap.str("status")) && a != null) {
				Obj g = Store.groups.get(a.longNum("hostGroupId"));
				all.add(deed("joinEvent", ap.date("applyAt"), 0, a.str("subject"), null, g == null ? null : g.str("name"),
						a.longNum("id")));
			}
		}
		for (Obj aid : Store.aids.values()) {
			Obj h = Store.helps.get(aid.longNum("helpId"));
			if (aid.longNum("userId") == id && "SETTLED".equals(aid.str("status")) && h != null) {
				Obj asker = Store.users.get(h.longNum("userId"));
				all.add(deed("aid", h.date("settleTime"), h.intNum("point"), h.str("topic"), h.str("body"),
						asker == null ? null : asker.str("userName"), h.longNum("id")));
			}
		}
		String myCode = InviteCodeUtil.encrypt(id);
		for (Obj u : Store.users.values()) {
			if (myCode.equalsIgnoreCase(String.valueOf(u.str("inviteCode")).trim())) {
				all.add(deed("invite", u.date("registTime"), 0, null, null, u.str("userName"), u.longNum("id")));
			}
		}
		all.sort(Comparator.comparingLong((Obj o) -> o.longNum("time")).reversed());
		long before = q.longNum("query.createTime", Long.MAX_VALUE);
		List<Obj> page = new ArrayList<Obj>();
		for (Obj o : all) {
			if (o.longNum("time") < before && page.size() < 10) {
				page.add(o);
			}
		}
		return page;
	}

	static Obj deed(String type, Date at, int point, String keyword, String content, String relatedName, long relatedId) {
		return new Obj().with("time", at == null ? 0 : at.getTime()).with("point", point).with("type", type)
				.with("keyword", keyword).with("content", content).with("relatedName", relatedName)
				.with("relatedResourceId", relatedId);
	}
}
