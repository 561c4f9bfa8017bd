// Stand-in for the app's server (stubs/server): activities, applications, approval, sign-in, donations, transfers, orders.
package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityApi {

	static void register() {
		Backend.on("web_publish_activity", "POST", ActivityApi::publish);
		Backend.on("web_publish_activity", "GET", ActivityApi::mine);
		Backend.on("web_activity_detail", "GET", q -> event(activity(q.pathId), q.me(), q));
		Backend.on("web_activity_detail", "DELETE", ActivityApi::cancel);
		Backend.on("web_activity_applys", "POST", ActivityApi::apply);
		Backend.on("web_activity_applys", "GET", ActivityApi::applyList);
		Backend.on("web_activity_action", "DELETE", ActivityApi::cancelApply);
		Backend.on("web_activity_action", "PUT", ActivityApi::approve);
		Backend.on("web_activity_signIn", "POST", ActivityApi::signIn);
		Backend.on("web_activity_send_msg", "POST", ActivityApi::sendMessage);
		Backend.on("web_activity_check", "POST", ActivityApi::check);
		Backend.on("web_activity_donation", "GET", ActivityApi::donations);
		Backend.on("web_community_donor", "GET", ActivityApi::donors);
		Backend.on("web_transfer_activity", "POST", ActivityApi::transfer);
		Backend.on("web_orders_apply", "POST", ActivityApi::orderApply);
		Backend.on("web_orders_certified", "POST", ActivityApi::orderCertified);
		Backend.on("web_orders_pay_detail", "GET", ActivityApi::orderDetail);
		Backend.on("web_orders_pay", "GET", ActivityApi::orderPay);
	}

	static Obj activity(long id) throws Backend.Fail {
		return Store.activities.need(id, "活动");
	}

	/** Applications of an activity with the given status (NEW, CHECK), oldest first. */
	static List<Obj> applicants(Obj a, String status) {
		List<Obj> list = new ArrayList<Obj>();
		for (Obj ap : Store.applies.values()) {
			if (ap.longNum("activityId") == a.longNum("id") && (status == null || status.equals(ap.str("status")))) {
				list.add(ap);
			}
		}
		return list;
	}

	static Obj myApply(Obj a, long me) {
		for (Obj ap : applicants(a, null)) {
			if (ap.longNum("userId") == me) {
				return ap;
			}
		}
		return null;
	}

	static Obj applicant(Obj ap) {
		Obj u = Store.users.get(ap.longNum("userId"));
		return UserApi.brief(u).with("applyAt", ap.date("applyAt")).with("status", ap.str("status"))
				.with("applyId", ap.longNum("id")).with("donation", ap.get("donation")).with("signIn", ap.bool("signIn"));
	}

	/** EventInfo seen by me. */
	@SuppressWarnings("unchecked")
	static Obj event(Obj a, long me, Req q) {
		Obj g = Store.groups.get(a.longNum("hostGroupId"));
		Obj mine = myApply(a, me);
		List<Obj> users = new ArrayList<Obj>();
		for (Obj ap : applicants(a, null)) {
			users.add(applicant(ap));
		}
		List<String> images = (List<String>) a.get("imageDesList");
		Obj e = a.pick("id", "subject", "startAt", "endAt", "location", "poiName", "lat", "lng", "description",
				"publishAt", "publishBy", "publishById", "applyEndAt", "imageDesList", "needPrepay", "prepayMethod",
				"prepayFee", "needCertified", "activityType", "joinLimit", "extraFields")
				.with("locationPoint", new Double[] { a.dbl("lng"), a.dbl("lat") })
				.with("distance", q == null ? 0 : Store.distance(q, a, "lat", "lng")).with("hostGroup", g.str("name"))
				.with("hostGroupIcon", g.str("iconId")).with("hostGroupId", g.longNum("id")).with("hostGroupFlag", g.intNum("flag"))
				.with("hostGroupType", g.str("type")).with("hostGroupDescription", g.str("description"))
				.with("eventFlag", 0).with("applyNumber", users.size()).with("hasCoupon", false)
				.with("messageNumber", HelpApi.replyCount("ACTIVITY", a.longNum("id")))
				.with("eventImageId", images.isEmpty() ? null : images.get(0))
				.with("isEnd", a.date("endAt").getTime() < Store.now())
				.with("isSignIn", mine != null && mine.bool("signIn")).with("hasDetailDescription", true)
				.with("applyStatus", mine == null ? "NONE" : mine.str("status")).with("applyUsers", users);
		if ("DONATE".equals(a.str("activityType"))) {
			e.with("charityCode", mine == null ? null : mine.str("charityCode"))
					.with("donationInfo", new Obj().with("activityId", a.longNum("id")).with("hasDonated", donated(a))
							.with("toDonate", a.intNum("prepayFee")))
					.with("donationBaseInfo", new Obj().with("donationDescription", a.str("description"))
							.with("deductionDescription", "").with("otherDiscount", ""));
		}
		return e;
	}

	static int donated(Obj a) {
		int sum = 0;
		for (Obj ap : applicants(a, null)) {
			sum += ap.intNum("donation");
		}
		return sum;
	}

	/** Multipart activity.* fields and upload parts, by a member of activity.communityId. */
	static Object publish(Req q) throws Backend.Fail {
		long me = q.me();
		Obj g = GroupApi.group(q.longNum("activity.communityId"));
		if (GroupApi.auth(g, me) == null) {
			throw new Backend.Fail(403, "只有群成员可以发布活动");
		}
		Date start = Store.parseDate(q.need("activity.startTime"));
		Date end = Store.parseDate(q.need("activity.endTime"));
		Date due = Store.parseDate(q.need("activity.dueTime"));
		if (!end.after(start) || due.after(end)) {
			throw new Backend.Fail(400, "活动时间设置不正确");
		}
		Obj user = q.meUser();
		Obj a = Store.activities.add(new Obj().with("subject", q.need("activity.subject"))
				.with("description", q.need("activity.body")).with("startAt", start).with("endAt", end)
				.with("applyEndAt", due).with("location", q.str("activity.address")).with("lat", q.dbl("activity.lat", 0))
				.with("lng", q.dbl("activity.lng", 0)).with("joinLimit", (int) q.longNum("activity.joinLimit", 0))
				.with("joinValid", "true".equals(q.str("activity.joinValid")))
				.with("needPrepay", "Y".equals(q.str("activity.needPrepay")) ? "Y" : "N")
				.with("prepayMethod", (int) q.longNum("activity.prepayMethod", 1))
				.with("prepayFee", (int) q.longNum("activity.prepayFee", 0))
				.with("needCertified", "1".equals(q.str("activity.needCertified")))
				.with("activityType", g.str("activityType")).with("imageDesList", new ArrayList<String>(q.list("upload")))
				.with("hostGroupId", g.longNum("id")).with("publishAt", new Date()).with("publishBy", user.str("userName"))
				.with("publishById", me));
		UserApi.touch(g, a.str("subject"));
		return new Obj().with("id", a.longNum("id"));
	}

	/** Activities I published or applied to: refreshTime (all) or pageTime (older than) in yyyy-MM-dd HH:mm:ss. */
	static Object mine(Req q) throws Backend.Fail {
		long me = q.me();
		Date before = Store.parseDate(q.str("pageTime"));
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.activities.newest()) {
			if ((a.longNum("publishById") == me || myApply(a, me) != null)
					&& (before == null || a.date("publishAt").before(before))) {
				list.add(event(a, me, q));
			}
		}
		return new Obj().with("systemTime", Store.now()).with("data", Store.page(list, 1, 10));
	}

	static Object cancel(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.pathId);
		if (a.longNum("publishById") != me) {
			throw new Backend.Fail(403, "只有发布者可以取消活动");
		}
		if (a.date("endAt").getTime() < Store.now()) {
			throw new Backend.Fail(400, "活动已结束");
		}
		Store.activities.remove(a.longNum("id"));
		for (Obj ap : applicants(a, null)) {
			Store.applies.remove(ap.longNum("id"));
			Xmpp.notice(ap.longNum("userId"), "ACTIVITY_CANCEL", a.longNum("id"), a.str("subject"), "活动已取消：" + a.str("subject"),
					a.longNum("hostGroupId"), null);
		}
		return null;
	}

	/** activityId, extraInfo.ids / extraInfo.values, donateCommunityId (DONATE: answers the charity code). */
	static Object apply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.longNum("activityId"));
		if (a.longNum("publishById") == me) {
			throw new Backend.Fail(400, "不能报名自己发布的活动");
		}
		if (myApply(a, me) != null) {
			throw new Backend.Fail(400, "已报名");
		}
		if (a.date("applyEndAt").getTime() < Store.now()) {
			throw new Backend.Fail(400, "报名已截止");
		}
		if (a.intNum("joinLimit") > 0 && applicants(a, null).size() >= a.intNum("joinLimit")) {
			throw new Backend.Fail(400, "报名人数已满");
		}
		Obj user = q.meUser();
		if ("Y".equals(a.str("needPrepay")) && a.intNum("prepayMethod") == 1) {
			if (((Number) user.get("freeCredits")).floatValue() < a.intNum("prepayFee")) {
				throw new Backend.Fail(400, "爱心豆不足");
			}
			user.put("freeCredits", ((Number) user.get("freeCredits")).floatValue() - a.intNum("prepayFee"));
		}
		Obj ap = Store.applies.add(new Obj().with("activityId", a.longNum("id")).with("userId", me)
				.with("applyAt", new Date()).with("status", a.bool("joinValid") ? "NEW" : "CHECK")
				.with("extraIds", q.list("extraInfo.ids")).with("extraValues", q.list("extraInfo.values")));
		Xmpp.notice(a.longNum("publishById"), "ACTIVITY_APPLY", a.longNum("id"), a.str("subject"),
				user.str("userName") + " 报名了活动 " + a.str("subject"), me, user.str("iconId"));
		if (q.str("donateCommunityId") != null) {
			GroupApi.group(q.longNum("donateCommunityId"));
			ap.with("donateCommunityId", q.longNum("donateCommunityId")).with("charityCode", "GY" + a.longNum("id") + "-" + ap.longNum("id")
					+ "-" + Store.newToken().substring(0, 6));
			return new Obj().with("id", ap.longNum("id")).with("data", ap.str("charityCode")).with("num", 0)
					.with("status", ap.str("status"));
		}
		return null;
	}

	/** ActivityVolunteers: applyUsers (page of status), totalCount, joinCount, isEnd, publishById. */
	static Object applyList(Req q) throws Backend.Fail {
		q.me();
		return volunteers(activity(q.longNum("activityId")), q.str("status"), (int) q.longNum("page", 1),
				(int) q.longNum("pageSize", 10));
	}

	static Obj volunteers(Obj a, String status, int page, int size) {
		List<Obj> users = new ArrayList<Obj>();
		for (Obj ap : applicants(a, status)) {
			users.add(applicant(ap));
		}
		return new Obj().with("applyUsers", Store.page(users, page, size)).with("totalCount", applicants(a, null).size())
				.with("joinCount", applicants(a, "CHECK").size()).with("isEnd", a.date("endAt").getTime() < Store.now())
				.with("publishById", a.longNum("publishById"));
	}

	/** 1$ = activity id: withdraw my application. */
	static Object cancelApply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.pathId);
		Obj ap = myApply(a, me);
		if (ap == null) {
			throw new Backend.Fail(400, "尚未报名");
		}
		if ("Y".equals(a.str("needPrepay"))) {
			throw new Backend.Fail(400, "已捐赠报名暂不支持取消!");
		}
		Store.applies.remove(ap.longNum("id"));
		Obj user = q.meUser();
		Xmpp.notice(a.longNum("publishById"), "ACTIVITY_APPLY_CANCEL", a.longNum("id"), a.str("subject"),
				user.str("userName") + " 取消了报名", me, user.str("iconId"));
		return null;
	}

	/** ids = application ids approved by the publisher (1$ is the first of them). */
	static Object approve(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = null;
		for (String s : q.list("ids")) {
			Obj ap = Store.applies.need(Long.parseLong(s), "报名");
			a = activity(ap.longNum("activityId"));
			if (a.longNum("publishById") != me) {
				throw new Backend.Fail(403, "只有发布者可以审核");
			}
			ap.put("status", "CHECK");
			Xmpp.notice(ap.longNum("userId"), "ACTIVITY_APPLY_SUCCESS", a.longNum("id"), a.str("subject"),
					"你已通过活动审核：" + a.str("subject"), a.longNum("hostGroupId"), null);
		}
		if (a == null) {
			throw new Backend.Fail(400, "缺少参数 ids");
		}
		return volunteers(a, "CHECK", 1, 10);
	}

	static Object signIn(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.longNum("activityId"));
		Obj ap = myApply(a, me);
		if (ap == null || !"CHECK".equals(ap.str("status"))) {
			throw new Backend.Fail(400, "未通过报名审核");
		}
		long now = Store.now();
		if (now < a.date("startAt").getTime() || now > a.date("endAt").getTime()) {
			throw new Backend.Fail(400, "不在活动时间内");
		}
		if (Store.distance(q.dbl("lat", 0), q.dbl("lng", 0), a.dbl("lat"), a.dbl("lng")) > 2000) {
			throw new Backend.Fail(400, "距离活动地点太远，无法签到");
		}
		ap.put("signIn", true);
		return null;
	}

	/** message to every approved applicant, from the host group. */
	static Object sendMessage(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.longNum("activityId"));
		if (a.longNum("publishById") != me) {
			throw new Backend.Fail(403, "只有发布者可以发送通知");
		}
		String text = q.need("message");
		Obj g = Store.groups.get(a.longNum("hostGroupId"));
		for (Obj ap : applicants(a, "CHECK")) {
			Xmpp.notice(ap.longNum("userId"), "GROUP", g.longNum("id"), g.str("name"), text, g.longNum("id"), g.str("iconId"));
		}
		return null;
	}

	/** charityCode + cost: records the donation; answers {id: applicant, status: name, data: amount}. */
	static Object check(Req q) throws Backend.Fail {
		q.me();
		String code = q.need("charityCode").trim();
		for (Obj ap : Store.applies.values()) {
			if (code.equals(ap.str("charityCode"))) {
				int cost = (int) Math.round(q.dbl("cost", 0));
				Obj a = activity(ap.longNum("activityId"));
				int donation = a.intNum("prepayFee") > 0 ? Math.min(cost, a.intNum("prepayFee")) : cost;
				ap.with("status", "CHECK").with("donation", donation).with("charityCode", null);
				Obj u = Store.users.get(ap.longNum("userId"));
				return new Obj().with("id", u.longNum("id")).with("status", u.str("userName")).with("data",
						String.valueOf(donation)).with("num", donation);
			}
		}
		throw new Backend.Fail(400, "码不存在或已使用");
	}

	/** Donation per donor group of an activity. */
	static Object donations(Req q) throws Backend.Fail {
		q.me();
		Obj a = activity(q.longNum("activityId"));
		Obj byGroup = new Obj();
		for (Obj ap : applicants(a, null)) {
			if (ap.get("donateCommunityId") != null) {
				String key = ap.str("donateCommunityId");
				byGroup.put(key, (byGroup.get(key) == null ? 0 : byGroup.intNum(key)) + ap.intNum("donation"));
			}
		}
		List<Obj> list = new ArrayList<Obj>();
		for (String key : byGroup.keySet()) {
			Obj g = Store.groups.get(Long.parseLong(key));
			list.add(g.pick("id", "iconId", "name").with("donation", byGroup.get(key)));
		}
		return list;
	}

	/** Groups that can be named as donors: the DONATE groups, the host group recommended. */
	static Object donors(Req q) throws Backend.Fail {
		q.me();
		Obj a = activity(q.longNum("activityId"));
		List<Obj> list = new ArrayList<Obj>();
		for (Obj g : Store.groups.values()) {
			if ("DONATE".equals(g.str("activityType"))) {
				list.add(g.pick("id", "iconId", "name", "description").with("isRecommend",
						g.longNum("id") == a.longNum("hostGroupId")));
			}
		}
		return list;
	}

	static Object transfer(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.longNum("activityId"));
		Obj user = q.meUser();
		for (String s : q.list("noticeUser")) {
			long to = Long.parseLong(s);
			UserApi.user(to);
			Xmpp.notice(to, "ACTIVITY_TRANSFER_FRIEND", a.longNum("id"), a.str("subject"),
					user.str("userName") + " 向你推荐活动：" + String.valueOf(q.str("reason")), me, user.str("iconId"));
		}
		a.put("transferCount", a.intNum("transferCount") + 1);
		return null;
	}

	/** A payment order for a money-prepay activity: Location = order id. */
	static Object orderApply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.longNum("activityId"));
		if (!"Y".equals(a.str("needPrepay")) || a.intNum("prepayMethod") != 2) {
			throw new Backend.Fail(400, "该活动无需支付");
		}
		Obj o = Store.orders.add(new Obj().with("userId", me).with("orderType", "APPLY_ORDER")
				.with("activityId", a.longNum("id")).with("orderSubject", a.str("subject"))
				.with("description", "捐赠" + a.intNum("prepayFee") + "元").with("amount", String.valueOf(a.intNum("prepayFee")))
				.with("validTime", new Date(Store.now() + 30 * 60 * 1000)).with("paid", false));
		o.put("orderNo", "A" + o.longNum("id") + Store.now());
		q.header("Location", String.valueOf(o.longNum("id")));
		return null;
	}

	static Object orderCertified(Req q) throws Backend.Fail {
		long me = q.me();
		Obj o = Store.orders.add(new Obj().with("userId", me).with("orderType", "CERTIFIED_ORDER")
				.with("orderSubject", "实名认证").with("realName", q.need("userName")).with("remark", q.str("remark"))
				.with("description", "实名认证：" + q.str("userName")).with("amount", "1")
				.with("validTime", new Date(Store.now() + 30 * 60 * 1000)).with("paid", false));
		o.put("orderNo", "C" + o.longNum("id") + Store.now());
		q.header("Location", String.valueOf(o.longNum("id")));
		return null;
	}

	static Obj order(Req q, long id) throws Backend.Fail {
		Obj o = Store.orders.need(id, "订单");
		if (o.longNum("userId") != q.me()) {
			throw new Backend.Fail(403, "不是你的订单");
		}
		return o;
	}

	static Object orderDetail(Req q) throws Backend.Fail {
		Obj o = order(q, q.pathId);
		return o.pick("orderSubject", "orderNo", "description", "validTime", "amount").with("payMethods",
				java.util.Collections.singletonList(new Obj().with("iconId", "alipay").with("gatewayCode", "aliSecuritypay")
						.with("gatewayName", "支付宝").with("description", "支付宝安全支付")));
	}

	/** The parameters handed to the payment library for this order and gateway. */
	static Object orderPay(Req q) throws Backend.Fail {
		Obj o = order(q, q.longNum("orderId"));
		if (!"aliSecuritypay".equals(q.str("gatewayCode"))) {
			throw new Backend.Fail(400, "不支持的支付方式");
		}
		return new Obj().with("submitParams", new Obj().with("out_trade_no", o.str("orderNo"))
				.with("subject", o.str("orderSubject")).with("body", o.str("description")).with("total_fee", o.str("amount")));
	}
}
