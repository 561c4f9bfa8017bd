// Stand-in for the app's server (stubs/server): news posts and likes, the home square lists, user and group trends.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NewsApi {

	static void register() {
		Backend.on("publishNewsUrl", "POST", NewsApi::publish);
		Backend.on("getNewsUrl", "GET", q -> news(Store.news.need(q.pathId, "动态"), q.me()));
		Backend.on("getNewsAgreeUrl", "POST", q -> like(q, true));
		Backend.on("getNewsDelAgreeUrl", "DELETE", q -> like(q, false));
		Backend.on("getNewsAgreeUrl", "GET", NewsApi::likers);
		Backend.on("web_home", "GET", NewsApi::home);
		Backend.on("getUserMessageUrl", "GET", NewsApi::trends);
	}

	/** News seen by me. */
	static Obj news(Obj n, long me) {
		Obj u = Store.users.get(n.longNum("userId"));
		List<Obj> good = new ArrayList<Obj>();
		for (long id : Store.relatedTo("like", n.longNum("id"))) {
			good.add(UserApi.briefOf(id));
		}
		@SuppressWarnings("unchecked")
		List<String> images = (List<String>) n.get("imageIds");
		return n.pick("id", "userId", "content", "createTime", "address", "poiName", "latitude", "longitude", "imageIds")
				.with("userName", u.str("userName")).with("icon", u.str("iconId"))
				.with("messageNum", HelpApi.replyCount("NEWS", n.longNum("id"))).with("goodUsers", good)
				.with("goodCount", good.size()).with("goodFlag", Store.isRelated(me, "like", n.longNum("id")))
				.with("cover", images.isEmpty() ? null : images.get(0));
	}

	/** Multipart content, address, latitude, longitude, communityId (a group I joined), upload*. */
	static Object publish(Req q) throws Backend.Fail {
		long me = q.me();
		String content = q.need("content");
		long group = q.longNum("communityId", 0);
		if (group != 0 && GroupApi.auth(GroupApi.group(group), me) == null) {
			throw new Backend.Fail(403, "只有群成员可以在群里发布动态");
		}
		Obj n = Store.news.add(new Obj().with("userId", me).with("content", content).with("address", q.str("address"))
				.with("poiName", q.str("address")).with("latitude", q.str("latitude") == null ? null : q.dbl("latitude", 0))
				.with("longitude", q.str("longitude") == null ? null : q.dbl("longitude", 0))
				.with("communityId", group).with("imageIds", new ArrayList<String>(q.list("upload")))
				.with("createTime", new Date()));
		UserApi.touch(q.meUser(), content);
		if (group != 0) {
			UserApi.touch(GroupApi.group(group), content);
		}
		return new Obj().with("id", n.longNum("id"));
	}

	static Object like(Req q, boolean on) throws Backend.Fail {
		long me = q.me();
		Obj n = Store.news.need(q.longNum("newsId"), "动态");
		if (on == Store.isRelated(me, "like", n.longNum("id"))) {
			throw new Backend.Fail(400, on ? "已赞过" : "尚未赞过");
		}
		Store.relate(me, "like", n.longNum("id"), on);
		if (on && n.longNum("userId") != me) {
			Obj user = q.meUser();
			Xmpp.notice(n.longNum("userId"), "NEWS_AGREE", n.longNum("id"), user.str("userName"), user.str("userName") + " 赞了你的动态", me,
					user.str("iconId"));
		}
		return null;
	}

	static Object likers(Req q) throws Backend.Fail {
		q.me();
		Obj n = Store.news.need(q.longNum("newsId"), "动态");
		List<Obj> list = new ArrayList<Obj>();
		for (Obj e : Store.relationLog) {
			if ("like".equals(e.str("kind")) && e.longNum("target") == n.longNum("id") && e.bool("on")
					&& Store.isRelated(e.longNum("owner"), "like", n.longNum("id"))) {
				list.add(UserApi.briefOf(e.longNum("owner")).with("applyAt", new Date(e.longNum("at"))));
			}
		}
		return list;
	}

	/** GYHD: running activities nearest first; SYHD: newest first; ZBQZ: open helps nearest first. */
	static Object home(Req q) throws Backend.Fail {
		long me = q.me();
		String type = q.need("dataType");
		q.need("lat");
		List<Obj> list = new ArrayList<Obj>();
		if ("ZBQZ".equals(type)) {
			for (Obj h : Store.helps.newest()) {
				if (!HelpApi.closed(h)) {
					list.add(HelpApi.item(h, me, q));
				}
			}
			list.sort(Comparator.comparingInt((Obj o) -> o.intNum("distance")));
		} else {
			for (Obj a : Store.activities.newest()) {
				if (a.date("endAt").getTime() > Store.now()) {
					list.add(ActivityApi.event(a, me, q));
				}
			}
			if ("GYHD".equals(type)) {
				list.sort(Comparator.comparingInt((Obj o) -> o.intNum("distance")));
			}
		}
		return new Obj().with("careIds", CareApi.careIds(me))
				.with("list", Store.page(list, (int) q.longNum("page", 1), (int) q.longNum("pageSize", 5)));
	}

	/** targetType=1: a group's activities and news; else a user's helps, activities, news and shares. beforeTime in ms. */
	static Object trends(Req q) throws Backend.Fail {
		long me = q.me();
		long target = q.longNum("targetId");
		boolean ofGroup = "1".equals(q.str("targetType"));
		long before = q.longNum("beforeTime", Long.MAX_VALUE);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.activities.values()) {
			if (ofGroup ? a.longNum("hostGroupId") == target : a.longNum("publishById") == target) {
				list.add(ActivityApi.event(a, me, q).with("className", "EventDTO").with("trendCreateTime", a.date("publishAt"))
						.with("trendName", a.str("publishBy")).with("trendSubType", "0"));
			}
		}
		for (Obj n : Store.news.values()) {
			if (ofGroup ? n.longNum("communityId") == target : n.longNum("userId") == target) {
				list.add(news(n, me).with("className", "NewsDTO"));
			}
		}
		if (!ofGroup) {
			for (Obj h : Store.helps.values()) {
				if (h.longNum("userId") == target) {
					list.add(HelpApi.trend(h, me, q));
				}
			}
			for (Obj b : Store.borrows.values()) {
				if (b.longNum("userId") == target) {
					list.add(BorrowApi.resource(b, me, q).with("className", "ShareResourceDTO"));
				}
			}
		}
		List<Obj> page = new ArrayList<Obj>();
		list.sort(Comparator.comparing(NewsApi::trendTime).reversed());
		for (Obj o : list) {
			if (trendTime(o).getTime() < before && page.size() < q.longNum("pageSize", 10)) {
				page.add(o);
			}
		}
		return page;
	}

	static Date trendTime(Obj o) {
		for (String k : new String[] { "trendCreateTime", "createTime", "publishAt", "createAt" }) {
			if (o.get(k) != null) {
				return o.date(k);
			}
		}
		return new Date(0);
	}
}
