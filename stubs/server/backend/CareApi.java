// Stand-in for the app's server (stubs/server): the cares a user follows, the rewards (悬赏) and who joined them, 入学帮帮忙 helps.
package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CareApi {

	static void register() {
		Backend.on("web_care_reward", "GET", CareApi::rewards);
		Backend.on("web_care_reward_detail", "GET", q -> reward(reward(q.pathId), q.me()));
		Backend.on("web_care_reward_apply", "POST", CareApi::join);
		Backend.on("web_care_reward_apply", "GET", CareApi::joined);
		Backend.on("web_care_reward_applyOp", "DELETE", CareApi::leave);
		Backend.on("web_care_reward_transfer", "POST", CareApi::transfer);
		Backend.on("web_page_care_reward_detail", "GET", q -> MiscApi.page(q, reward(q.pathId), "subject", "detail"));
		Backend.on("web_care_rxbbm", "GET", CareApi::rxbbm);
		if (Store.rewards.isEmpty()) {
			long day = 24 * 3600000L;
			addReward("冬衣募集", "为山区学校的孩子募集冬衣", "全国", -2 * day, 30 * day);
			addReward("敬老院探访", "周末陪伴敬老院的老人", "北京", -day, 10 * day);
			addReward("图书漂流", "把读过的书传给下一位读者", "上海", -day, 10 * day);
			addReward("春季植树", "在城郊种下一片树林", "北京", -40 * day, -5 * day);
		}
	}

	/** The rewards the server publishes (its own content): publishAt and endAt relative to now. */
	private static void addReward(String subject, String detail, String area, long publishIn, long endIn) {
		Store.rewards.add(new Obj().with("subject", subject).with("detail", detail).with("area", area)
				.with("publishAt", new Date(Store.now() + publishIn)).with("endAt", new Date(Store.now() + endIn)));
	}

	/** Comma-separated ids of the cares a user has: those nobody can remove, and those followed (targetType 3). */
	static String careIds(long me) {
		StringBuilder ids = new StringBuilder();
		for (Obj c : MiscApi.cares()) {
			if (!c.bool("removeAble") || Store.isRelated(me, "care", c.longNum("subjectId"))) {
				ids.append(ids.length() == 0 ? "" : ",").append(c.intNum("subjectId"));
			}
		}
		return ids.toString();
	}

	static Obj care(long subjectId) throws Backend.Fail {
		for (Obj c : MiscApi.cares()) {
			if (c.longNum("subjectId") == subjectId) {
				return c;
			}
		}
		throw new Backend.Fail(404, "关怀不存在");
	}

	static Obj reward(long id) throws Backend.Fail {
		return Store.rewards.need(id, "悬赏");
	}

	static List<Obj> joins(Obj r) {
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.rewardApplies.values()) {
			if (a.longNum("rewardId") == r.longNum("id")) {
				list.add(a);
			}
		}
		return list;
	}

	static Obj myJoin(Obj r, long me) {
		for (Obj a : joins(r)) {
			if (a.longNum("userId") == me) {
				return a;
			}
		}
		return null;
	}

	/** RewardItem seen by me, with the first ten who joined. */
	static Obj reward(Obj r, long me) {
		List<Obj> users = new ArrayList<Obj>();
		for (Obj a : Store.page(joins(r), 1, 10)) {
			users.add(UserApi.briefOf(a.longNum("userId")));
		}
		return r.pick("id", "subject", "detail", "area", "iconUri", "publishAt", "endAt", "partner", "partnerGroupId")
				.with("joinedUserCount", joins(r).size()).with("joinedUsers", users).with("joined", myJoin(r, me) != null);
	}

	/** Rewards published or changed since refreshTime (all of them without it); the city filter is the app's. */
	static Object rewards(Req q) throws Backend.Fail {
		long me = q.me();
		long now = Store.now();
		Date since = Store.parseDate(q.str("refreshTime"));
		List<Obj> list = new ArrayList<Obj>();
		for (Obj r : Store.rewards.newest()) {
			Date changed = r.get("changedAt") == null ? r.date("publishAt") : r.date("changedAt");
			if (since == null || !changed.before(since)) {
				list.add(reward(r, me));
			}
		}
		return new Obj().with("systemTime", now).with("list", list);
	}

	/** rewardId, city: I join a running reward. */
	static Object join(Req q) throws Backend.Fail {
		long me = q.me();
		Obj r = reward(q.longNum("rewardId"));
		if (r.date("endAt").getTime() < Store.now()) {
			throw new Backend.Fail(400, "悬赏已结束");
		}
		if (myJoin(r, me) != null) {
			throw new Backend.Fail(400, "已参加");
		}
		Store.rewardApplies.add(new Obj().with("rewardId", r.longNum("id")).with("userId", me).with("city", q.str("city"))
				.with("applyAt", new Date()));
		r.put("changedAt", new Date());
		return null;
	}

	/** 1$ = reward id: I leave it. */
	static Object leave(Req q) throws Backend.Fail {
		long me = q.me();
		Obj r = reward(q.pathId);
		Obj mine = myJoin(r, me);
		if (mine == null) {
			throw new Backend.Fail(400, "尚未参加");
		}
		Store.rewardApplies.remove(mine.longNum("id"));
		r.put("changedAt", new Date());
		return null;
	}

	/** Volunteers: count and one page of who joined (rewardId, page, pageSize), first joined first. */
	static Object joined(Req q) throws Backend.Fail {
		q.me();
		Obj r = reward(q.longNum("rewardId"));
		List<Obj> users = new ArrayList<Obj>();
		for (Obj a : Store.page(joins(r), (int) q.longNum("page", 1), (int) q.longNum("pageSize", 10))) {
			users.add(UserApi.briefOf(a.longNum("userId")).with("applyAt", a.date("applyAt")));
		}
		return new Obj().with("count", joins(r).size()).with("volunteers", users);
	}

	/** rewardId, noticeUser* (user ids), reason: each gets a notice. */
	static Object transfer(Req q) throws Backend.Fail {
		long me = q.me();
		Obj r = reward(q.longNum("rewardId"));
		Obj user = q.meUser();
		if (q.list("noticeUser").isEmpty()) {
			throw new Backend.Fail(400, "请选择转发对象");
		}
		for (String s : q.list("noticeUser")) {
			long to = UserApi.user(Long.parseLong(s)).longNum("id");
			Xmpp.notice(to, "REWARD_TRANSFER_FRIEND", r.longNum("id"), user.str("userName"),
					user.str("userName") + " 转发了悬赏：" + r.str("subject"), me, user.str("iconId"));
		}
		return null;
	}

	/** Open 入学帮帮忙 helps (innerTopic) of people of my school, newest first; page, pageSize, lng, lat. */
	static Object rxbbm(Req q) throws Backend.Fail {
		long me = q.me();
		String school = q.meUser().str("school");
		String topic = q.need("innerTopic");
		List<Obj> list = new ArrayList<Obj>();
		for (Obj h : Store.helps.newest()) {
			Obj author = Store.users.get(h.longNum("userId"));
			if (school != null && school.equals(author.str("school")) && topic.equals(h.str("innerTopic"))
					&& !HelpApi.closed(h)) {
				list.add(HelpApi.item(h, me, q));
			}
		}
		return new Obj().with("school", school).with("allowPublish", school != null)
				.with("list", Store.page(list, (int) q.longNum("page", 1), (int) q.longNum("pageSize", 5)));
	}
}
