// Stand-in for the app's server (stubs/server): groups, members, follows of users and groups, album, group settings.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GroupApi {

	static void register() {
		Backend.on("createCommunity", "POST", GroupApi::create);
		Backend.on("getCommunityDetailUrl", "GET", q -> info(group(q.longNum("communityId")), q.me(), q));
		Backend.on("groupModifyUrl", "POST", GroupApi::modify);
		Backend.on("findNearCommunity", "GET", GroupApi::near);
		Backend.on("web_searchCommunity", "GET", GroupApi::search);
		Backend.on("addFollowUrl", "POST", q -> follow(q, q.longNum("targetId"), true));
		Backend.on("cancelFollowUrl", "DELETE", q -> follow(q, q.pathId, false));
		Backend.on("web_addCommunityFollow", "POST", q -> groupFollow(q, true));
		Backend.on("web_cancelCommunityFollow", "DELETE", q -> groupFollow(q, false));
		Backend.on("web_findCommunityFollow", "GET", GroupApi::groupFollows);
		Backend.on("web_findGroupUserFollow", "GET", GroupApi::userFollows);
		Backend.on("web_query_follow_ccommunity", "GET", GroupApi::groupsOfUser);
		Backend.on("findGroupMembersUrl", "GET", GroupApi::members);
		Backend.on("inviteGroupMemberUrl", "POST", GroupApi::invite);
		Backend.on("updateGroupMemberUrl", "PUT", GroupApi::makeAdmin);
		Backend.on("kickoutGroupMemberUrl", "DELETE", GroupApi::kickout);
		Backend.on("findGroupAlbumUrl", "GET", GroupApi::album);
	}

	static Obj group(long id) throws Backend.Fail {
		return Store.groups.need(id, "群组");
	}

	/** My role in a group: MASTER, ADMIN, NORMAL, or null when not a member. */
	static String auth(Obj g, long userId) {
		if (!Store.isRelated(userId, "join", g.longNum("id"))) {
			return null;
		}
		Obj roles = (Obj) g.get("roles");
		return roles.str(String.valueOf(userId)) == null ? "NORMAL" : roles.str(String.valueOf(userId));
	}

	static Obj info(Obj g, long me) {
		return info(g, me, null);
	}

	/** GroupInfo as the group screens read it, seen by me (relateType -1 none, 1 follow, 2 manager, 0 member). */
	static Obj info(Obj g, long me, Req q) {
		long id = g.longNum("id");
		String auth = auth(g, me);
		int relateType = auth == null ? (Store.isRelated(me, "follow", id) ? 1 : -1) : "NORMAL".equals(auth) ? 0 : 2;
		List<String> photos = photos(id);
		Obj o = g.pick("id", "name", "iconId", "flag", "type", "description", "address", "lat", "lng", "announcement",
				"activityType", "latestMessage", "latestMessageAt").with("typeDescription", typeDescription(g.str("type")))
				.with("memberNumber", Store.relatedTo("join", id).size())
				.with("followedUserNumber", Store.relatedTo("follow", id).size())
				.with("followedGroupNumber", Store.relatedTo("gfollow", id).size())
				.with("selfFollowGroupNumber", Store.related(id, "gfollow").size()).with("photosNumber", photos.size())
				.with("photos", Store.page(photos, 1, 4)).with("relateType", relateType).with("auth", auth)
				.with("refreshDynamic", false);
		if (q != null) {
			o.with("distance", Store.distance(q, g, "lat", "lng"));
		}
		for (Obj a : Store.activities.newest()) {
			if (a.longNum("hostGroupId") == id) {
				o.with("eventId", a.longNum("id")).with("event", a.str("subject")).with("eventDecription", a.str("description"))
						.with("eventApplyNumber", ActivityApi.applicants(a, "CHECK").size());
				break;
			}
		}
		return o;
	}

	static String typeDescription(String type) {
		return "NGO".equals(type) ? "公益组织" : "STUDENT".equals(type) ? "学生社团" : "ENTERPRISE".equals(type) ? "企业" : "普通群组";
	}

	/** Image ids of the group's activities and news, newest first. */
	static List<String> photos(long groupId) {
		List<String> ids = new ArrayList<String>();
		for (Obj a : albumItems(groupId)) {
			ids.add(a.str("imageId"));
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	static List<Obj> albumItems(long groupId) {
		List<Obj> items = new ArrayList<Obj>();
		for (Obj a : Store.activities.values()) {
			if (a.longNum("hostGroupId") == groupId) {
				for (String img : (List<String>) a.get("imageDesList")) {
					items.add(new Obj().with("imageId", img).with("createTime", a.date("publishAt")).with("name", a.str("subject"))
							.with("type", "Activity").with("targetId", a.longNum("id")));
				}
			}
		}
		for (Obj n : Store.news.values()) {
			if (n.longNum("communityId") == groupId) {
				for (String img : (List<String>) n.get("imageIds")) {
					items.add(new Obj().with("imageId", img).with("createTime", n.date("createTime"))
							.with("name", n.str("content")).with("type", "News").with("targetId", n.longNum("id")));
				}
			}
		}
		items.sort(Comparator.comparing((Obj o) -> o.date("createTime")).reversed());
		return items;
	}

	/** Multipart com.name, com.description, com.type, com.address, com.lat, com.lng: Location = new id. */
	static Object create(Req q) throws Backend.Fail {
		long me = q.me();
		String name = q.need("com.name").trim();
		for (Obj g : Store.groups.values()) {
			if (name.equals(g.str("name"))) {
				throw new Backend.Fail(400, "群组名称已存在");
			}
		}
		Obj g = Store.groups.add(new Obj().with("name", name).with("description", q.str("com.description"))
				.with("type", q.str("com.type") == null ? "NORMAL" : q.str("com.type")).with("address", q.str("com.address"))
				.with("lat", q.dbl("com.lat", 0)).with("lng", q.dbl("com.lng", 0)).with("flag", 0)
				.with("activityType", "NORMAL").with("createdBy", me).with("createdAt", new Date())
				.with("roles", new Obj().with(String.valueOf(me), "MASTER")));
		Store.relate(me, "join", g.longNum("id"), true);
		// The group lists show every group's latest trend time: a new group's first trend is its creation.
		UserApi.touch(g, "创建了群组");
		q.header("Location", String.valueOf(g.longNum("id")));
		return null;
	}

	/** One field (name|description|announcement), the logo (upload) or the place; no id = check only. */
	static Object modify(Req q) throws Backend.Fail {
		long me = q.me();
		String id = q.str("id");
		if (id == null) {
			return null;
		}
		Obj g = group(q.longNum("id"));
		String auth = auth(g, me);
		if (auth == null || "NORMAL".equals(auth)) {
			throw new Backend.Fail(403, "只有管理员可以修改群组资料");
		}
		for (String key : new String[] { "name", "description", "announcement", "address" }) {
			if (q.str(key) != null) {
				g.put(key, q.str(key));
			}
		}
		if (q.str("lat") != null && !"null".equals(q.str("lat"))) {
			g.put("lat", q.dbl("lat", 0));
			g.put("lng", q.dbl("lng", 0));
		}
		if (q.str("upload") != null) {
			g.put("iconId", q.str("upload"));
		}
		for (long member : Store.relatedTo("join", g.longNum("id"))) {
			Xmpp.changed(member, "GROUP_CHANGED");
		}
		return null;
	}

	static Object near(Req q) throws Backend.Fail {
		long me = q.me();
		q.need("lat");
		List<Obj> found = new ArrayList<Obj>();
		for (Obj g : Store.groups.values()) {
			if (q.str("type") == null || q.str("type").equals(g.str("type"))) {
				found.add(info(g, me, q));
			}
		}
		found.sort(Comparator.comparingInt((Obj o) -> o.intNum("distance")));
		return Store.page(found, (int) q.longNum("page", 1), (int) q.longNum("pageSize", 10));
	}

	static Object search(Req q) throws Backend.Fail {
		long me = q.me();
		String key = q.str("keyword") == null ? "" : q.str("keyword").trim();
		long exclude = q.longNum("communityId", 0);
		List<Obj> found = new ArrayList<Obj>();
		for (Obj g : Store.groups.values()) {
			if (g.str("name").contains(key) && g.longNum("id") != exclude
					&& (q.str("type") == null || q.str("type").equals(g.str("type")))) {
				found.add(info(g, me, q));
			}
		}
		return found;
	}

	/** targetType 1: a group (0: a user, 3: a care subject, kept the same way). */
	static Object follow(Req q, long target, boolean on) throws Backend.Fail {
		long me = q.me();
		String kind = "0".equals(q.str("targetType")) ? "followUser" : "3".equals(q.str("targetType")) ? "care" : "follow";
		if (kind.equals("follow")) {
			group(target);
		} else if (kind.equals("care")) {
			CareApi.care(target);
		} else {
			UserApi.user(target);
		}
		if (on == Store.isRelated(me, kind, target)) {
			throw new Backend.Fail(400, on ? "已关注" : "尚未关注");
		}
		Store.relate(me, kind, target, on);
		return null;
	}

	/** communityId (a group I manage) follows / stops following targetId. */
	static Object groupFollow(Req q, boolean on) throws Backend.Fail {
		long me = q.me();
		Obj g = group(q.longNum("communityId"));
		Obj target = group(q.longNum("targetId"));
		String auth = auth(g, me);
		if (auth == null || "NORMAL".equals(auth)) {
			throw new Backend.Fail(403, "只有管理员可以操作");
		}
		if (g == target) {
			throw new Backend.Fail(400, "不能关注自己的群组");
		}
		if (on == Store.isRelated(g.longNum("id"), "gfollow", target.longNum("id"))) {
			throw new Backend.Fail(400, on ? "已关注" : "尚未关注");
		}
		Store.relate(g.longNum("id"), "gfollow", target.longNum("id"), on);
		return null;
	}

	/** isFans=true: groups following communityId; else the groups it follows. */
	static Object groupFollows(Req q) throws Backend.Fail {
		long me = q.me();
		long id = group(q.longNum("communityId")).longNum("id");
		List<Long> ids = "true".equals(q.str("isFans")) ? Store.relatedTo("gfollow", id) : Store.related(id, "gfollow");
		List<Obj> list = new ArrayList<Obj>();
		for (long g : ids) {
			list.add(info(Store.groups.get(g), me, q));
		}
		return Store.page(list, (int) q.longNum("page", 1), 10);
	}

	static Object userFollows(Req q) throws Backend.Fail {
		long me = q.me();
		long id = group(q.longNum("targetId")).longNum("id");
		List<Obj> list = new ArrayList<Obj>();
		for (long u : Store.relatedTo("follow", id)) {
			Obj user = UserApi.user(u);
			list.add(UserApi.brief(user).with("latestMessage", user.get("latestMessage"))
					// the fans list shows when each fan was last active: a fan with no trend yet, since joining
					.with("latestMessageAt", user.get("latestMessageAt") == null ? user.get("registTime") : user.get("latestMessageAt"))
					.with("contacter", Store.isRelated(me, "friend", u)));
		}
		return Store.page(list, (int) q.longNum("page", 1), 10);
	}

	/** The groups a user (1$) joined (type=join) or follows (type=follow). */
	static Object groupsOfUser(Req q) throws Backend.Fail {
		long me = q.me();
		UserApi.user(q.pathId);
		List<Obj> list = new ArrayList<Obj>();
		for (long g : Store.related(q.pathId, "follow".equals(q.str("type")) ? "follow" : "join")) {
			list.add(info(Store.groups.get(g), me, q));
		}
		return Store.page(list, (int) q.longNum("page", 1), 10);
	}

	/** Members with their index letter and alias; the member record id is the user id. */
	static Object members(Req q) throws Backend.Fail {
		long me = q.me();
		Obj g = group(q.longNum("communityId"));
		List<Obj> list = new ArrayList<Obj>();
		for (long u : Store.relatedTo("join", g.longNum("id"))) {
			Obj user = UserApi.user(u);
			String name = user.str("userName");
			String letter = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
			list.add(new Obj().with("id", u).with("userId", u).with("letter", letter.matches("[A-Z]") ? letter : "#")
					.with("aliasName", name).with("iconId", user.get("iconId")).with("auth", auth(g, u))
					.with("me", u == me));
		}
		return list;
	}

	/** ids = user ids (my contacts) added as members. */
	static Object invite(Req q) throws Backend.Fail {
		long me = q.me();
		Obj g = group(q.longNum("communityId"));
		if (auth(g, me) == null) {
			throw new Backend.Fail(403, "你不是该群成员");
		}
		for (String s : q.list("ids")) {
			long u = Long.parseLong(s);
			UserApi.user(u);
			if (!Store.isRelated(u, "join", g.longNum("id"))) {
				Store.relate(u, "join", g.longNum("id"), true);
				Xmpp.changed(u, "GROUP_CHANGED");
			}
		}
		return null;
	}

	static Object makeAdmin(Req q) throws Backend.Fail {
		long me = q.me();
		Obj g = group(q.longNum("communityId"));
		if (!"MASTER".equals(auth(g, me))) {
			throw new Backend.Fail(403, "只有群主可以设置管理员");
		}
		for (String s : q.list("ids")) {
			if (auth(g, Long.parseLong(s)) == null) {
				throw new Backend.Fail(400, "该用户不是群成员");
			}
			((Obj) g.get("roles")).put(s, "ADMIN");
		}
		return null;
	}

	/** self=true: I leave; else ids = member ids removed by a manager. */
	static Object kickout(Req q) throws Backend.Fail {
		long me = q.me();
		Obj g = group(q.longNum("communityId"));
		String auth = auth(g, me);
		if (auth == null) {
			throw new Backend.Fail(400, "你不是该群成员");
		}
		if ("true".equals(q.str("self"))) {
			if ("MASTER".equals(auth)) {
				throw new Backend.Fail(400, "群主不能退出群组");
			}
			leave(g, me);
			return null;
		}
		if ("NORMAL".equals(auth)) {
			throw new Backend.Fail(403, "只有管理员可以移除成员");
		}
		for (String s : q.list("ids")) {
			long u = Long.parseLong(s);
			if (auth(g, u) == null || "MASTER".equals(auth(g, u))) {
				throw new Backend.Fail(400, "不能移除该成员");
			}
			leave(g, u);
			Xmpp.changed(u, "GROUP_CHANGED");
		}
		return null;
	}

	private static void leave(Obj g, long u) {
		Store.relate(u, "join", g.longNum("id"), false);
		((Obj) g.get("roles")).remove(String.valueOf(u));
	}

	/** Album items older than beforeTime (ms), 20 at a time. */
	static Object album(Req q) throws Backend.Fail {
		q.me();
		long before = q.longNum("beforeTime", Long.MAX_VALUE);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : albumItems(group(q.longNum("communityId")).longNum("id"))) {
			if (a.date("createTime").getTime() < before) {
				list.add(a);
			}
		}
		return Store.page(list, 1, 20);
	}
}
