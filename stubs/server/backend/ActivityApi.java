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
			if (ap.l("activityId") == a.l("id") && (status == null || status.equals(ap.s("status")))) {
				list.add(ap);
			}
		}
		return list;
	}

	static Obj myApply(Obj a, long me) {
		for (Obj ap : applicants(a, null)) {
			if (ap.l("userId") == me) {
				return ap;
			}
		}
		return null;
	}

	static Obj applicant(Obj ap) {
		Obj u = Store.users.get(ap.l("userId"));
		return UserApi.brief(u).with("applyAt", ap.d("applyAt")).with("status", ap.s("status"))
				.with("applyId", ap.l("id")).with("donation", ap.get("donation")).with("signIn", ap.b("signIn"));
	}

	/** EventInfo seen by me. */
	@SuppressWarnings("unchecked")
	static Obj event(Obj a, long me, Req q) {
		Obj g = Store.groups.get(a.l("hostGroupId"));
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
				.with("distance", q == null ? 0 : Store.distance(q, a, "lat", "lng")).with("hostGroup", g.s("name"))
				.with("hostGroupIcon", g.s("iconId")).with("hostGroupId", g.l("id")).with("hostGroupFlag", g.i("flag"))
				.with("hostGroupType", g.s("type")).with("hostGroupDescription", g.s("description"))
				.with("eventFlag", 0).with("applyNumber", users.size()).with("hasCoupon", false)
				.with("messageNumber", HelpApi.replyCount("ACTIVITY", a.l("id")))
				.with("eventImageId", images.isEmpty() ? null : images.get(0))
				.with("isEnd", a.d("endAt").getTime() < Store.now())
				.with("isSignIn", mine != null && mine.b("signIn")).with("hasDetailDescription", true)
				.with("applyStatus", mine == null ? "NONE" : mine.s("status")).with("applyUsers", users);
		if ("DONATE".equals(a.s("activityType"))) {
			e.with("charityCode", mine == null ? null : mine.s("charityCode"))
					.with("donationInfo", new Obj().with("activityId", a.l("id")).with("hasDonated", donated(a))
							.with("toDonate", a.i("prepayFee")))
					.with("donationBaseInfo", new Obj().with("donationDescription", a.s("description"))
							.with("deductionDescription", "").with("otherDiscount", ""));
		}
		return e;
	}

	static int donated(Obj a) {
		int sum = 0;
		for (Obj ap : applicants(a, null)) {
			sum += ap.i("donation");
		}
		return sum;
	}

	/** Multipart activity.* fields and upload parts, by a member of activity.communityId. */
	static Object publish(Req q) throws Backend.Fail {
		long me = q.me();
		Obj g = GroupApi.group(q.lng("activity.communityId"));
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
				.with("lng", q.dbl("activity.lng", 0)).with("joinLimit", (int) q.lng("activity.joinLimit", 0))
				.with("joinValid", "true".equals(q.str("activity.joinValid")))
				.with("needPrepay", "Y".equals(q.str("activity.needPrepay")) ? "Y" : "N")
				.with("prepayMethod", (int) q.lng("activity.prepayMethod", 1))
				.with("prepayFee", (int) q.lng("activity.prepayFee", 0))
				.with("needCertified", "1".equals(q.str("activity.needCertified")))
				.with("activityType", g.s("activityType")).with("imageDesList", new ArrayList<String>(q.list("upload")))
				.with("hostGroupId", g.l("id")).with("publishAt", new Date()).with("publishBy", user.s("userName"))
				.with("publishById", me));
		UserApi.touch(g, a.s("subject"));
		return new Obj().with("id", a.l("id"));
	}

	/** Activities I published or applied to: refreshTime (all) or pageTime (older than) in yyyy-MM-dd HH:mm:ss. */
	static Object mine(Req q) throws Backend.Fail {
		long me = q.me();
		Date before = Store.parseDate(q.str("pageTime"));
		List<Obj> list = new ArrayList<Obj>();
		for (Obj a : Store.activities.newest()) {
			if ((a.l("publishById") == me || myApply(a, me) != null)
					&& (before == null || a.d("publishAt").before(before))) {
				list.add(event(a, me, q));
			}
		}
		return new Obj().with("systemTime", Store.now()).with("data", Store.page(list, 1, 10));
	}

	static Object cancel(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.pathId);
		if (a.l("publishById") != me) {
			throw new Backend.Fail(403, "只有发布者可以取消活动");
		}
		if (a.d("endAt").getTime() < Store.now()) {
			throw new Backend.Fail(400, "活动已结束");
		}
		Store.activities.remove(a.l("id"));
		for (Obj ap : applicants(a, null)) {
			Store.applies.remove(ap.l("id"));
			Xmpp.notice(ap.l("userId"), "ACTIVITY_CANCEL", a.l("id"), a.s("subject"), "活动已取消：" + a.s("subject"),
					a.l("hostGroupId"), null);
		}
		return null;
	}

	/** activityId, extraInfo.ids / extraInfo.values, donateCommunityId (DONATE: answers the charity code). */
	static Object apply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.lng("activityId"));
		if (a.l("publishById") == me) {
			throw new Backend.Fail(400, "不能报名自己发布的活动");
		}
		if (myApply(a, me) != null) {
			throw new Backend.Fail(400, "已报名");
		}
		if (a.d("applyEndAt").getTime() < Store.now()) {
			throw new Backend.Fail(400, "报名已截止");
		}
		if (a.i("joinLimit") > 0 && applicants(a, null).size() >= a.i("joinLimit")) {
			throw new Backend.Fail(400, "报名人数已满");
		}
		Obj user = q.meUser();
		if ("Y".equals(a.s("needPrepay")) && a.i("prepayMethod") == 1) {
			if (((Number) user.get("freeCredits")).floatValue() < a.i("prepayFee")) {
				throw new Backend.Fail(400, "爱心豆不足");
			}
			user.put("freeCredits", ((Number) user.get("freeCredits")).floatValue() - a.i("prepayFee"));
		}
		Obj ap = Store.applies.add(new Obj().with("activityId", a.l("id")).with("userId", me)
				.with("applyAt", new Date()).with("status", a.b("joinValid") ? "NEW" : "CHECK")
				.with("extraIds", q.list("extraInfo.ids")).with("extraValues", q.list("extraInfo.values")));
		Xmpp.notice(a.l("publishById"), "ACTIVITY_APPLY", a.l("id"), a.s("subject"),
				user.s("userName") + " 报名了活动 " + a.s("subject"), me, user.s("iconId"));
		if (q.str("donateCommunityId") != null) {
			GroupApi.group(q.lng("donateCommunityId"));
			ap.with("donateCommunityId", q.lng("donateCommunityId")).with("charityCode", "GY" + a.l("id") + "-" + ap.l("id")
					+ "-" + Store.newToken().substring(0, 6));
			return new Obj().with("id", ap.l("id")).with("data", ap.s("charityCode")).with("num", 0)
					.with("status", ap.s("status"));
		}
		return null;
	}

	/** ActivityVolunteers: applyUsers (page of status), totalCount, joinCount, isEnd, publishById. */
	static Object applyList(Req q) throws Backend.Fail {
		q.me();
		return volunteers(activity(q.lng("activityId")), q.str("status"), (int) q.lng("page", 1),
				(int) q.lng("pageSize", 10));
	}

	static Obj volunteers(Obj a, String status, int page, int size) {
		List<Obj> users = new ArrayList<Obj>();
		for (Obj ap : applicants(a, status)) {
			users.add(applicant(ap));
		}
		return new Obj().with("applyUsers", Store.page(users, page, size)).with("totalCount", applicants(a, null).size())
				.with("joinCount", applicants(a, "CHECK").size()).with("isEnd", a.d("endAt").getTime() < Store.now())
				.with("publishById", a.l("publishById"));
	}

	/** 1$ = activity id: withdraw my application. */
	static Object cancelApply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.pathId);
		Obj ap = myApply(a, me);
		if (ap == null) {
			throw new Backend.Fail(400, "尚未报名");
		}
		if ("Y".equals(a.s("needPrepay"))) {
			throw new Backend.Fail(400, "已捐赠报名暂不支持取消!");
		}
		Store.applies.remove(ap.l("id"));
		Obj user = q.meUser();
		Xmpp.notice(a.l("publishById"), "ACTIVITY_APPLY_CANCEL", a.l("id"), a.s("subject"),
				user.s("userName") + " 取消了报名", me, user.s("iconId"));
		return null;
	}

	/** ids = application ids approved by the publisher (1$ is the first of them). */
	static Object approve(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = null;
		for (String s : q.list("ids")) {
			Obj ap = Store.applies.need(Long.parseLong(s), "报名");
			a = activity(ap.l("activityId"));
			if (a.l("publishById") != me) {
				throw new Backend.Fail(403, "只有发布者可以审核");
			}
			ap.put("status", "CHECK");
			Xmpp.notice(ap.l("userId"), "ACTIVITY_APPLY_SUCCESS", a.l("id"), a.s("subject"),
					"你已通过活动审核：" + a.s("subject"), a.l("hostGroupId"), null);
		}
		if (a == null) {
			throw new Backend.Fail(400, "缺少参数 ids");
		}
		return volunteers(a, "CHECK", 1, 10);
	}

	static Object signIn(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.lng("activityId"));
		Obj ap = myApply(a, me);
		if (ap == null || !"CHECK".equals(ap.s("status"))) {
			throw new Backend.Fail(400, "未通过报名审核");
		}
		long now = Store.now();
		if (now < a.d("startAt").getTime() || now > a.d("endAt").getTime()) {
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
		Obj a = activity(q.lng("activityId"));
		if (a.l("publishById") != me) {
			throw new Backend.Fail(403, "只有发布者可以发送通知");
		}
		String text = q.need("message");
		Obj g = Store.groups.get(a.l("hostGroupId"));
		for (Obj ap : applicants(a, "CHECK")) {
			Xmpp.notice(ap.l("userId"), "GROUP", g.l("id"), g.s("name"), text, g.l("id"), g.s("iconId"));
		}
		return null;
	}

	/** charityCode + cost: records the donation; answers {id: applicant, status: name, data: amount}. */
	static Object check(Req q) throws Backend.Fail {
		q.me();
		String code = q.need("charityCode").trim();
		for (Obj ap : Store.applies.values()) {
			if (code.equals(ap.s("charityCode"))) {
				int cost = (int) Math.round(q.dbl("cost", 0));
				Obj a = activity(ap.l("activityId"));
				int donation = a.i("prepayFee") > 0 ? Math.min(cost, a.i("prepayFee")) : cost;
				ap.with("status", "CHECK").with("donation", donation).with("charityCode", null);
				Obj u = Store.users.get(ap.l("userId"));
				return new Obj().with("id", u.l("id")).with("status", u.s("userName")).with("data",
						String.valueOf(donation)).with("num", donation);
			}
		}
		throw new Backend.Fail(400, "码不存在或已使用");
	}

	/** Donation per donor group of an activity. */
	static Object donations(Req q) throws Backend.Fail {
		q.me();
		Obj a = activity(q.lng("activityId"));
		Obj byGroup = new Obj();
		for (Obj ap : applicants(a, null)) {
			if (ap.get("donateCommunityId") != null) {
				String key = ap.s("donateCommunityId");
				byGroup.put(key, (byGroup.get(key) == null ? 0 : byGroup.i(key)) + ap.i("donation"));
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
		Obj a = activity(q.lng("activityId"));
		List<Obj> list = new ArrayList<Obj>();
		for (Obj g : Store.groups.values()) {
			if ("DONATE".equals(g.s("activityType"))) {
				list.add(g.pick("id", "iconId", "name", "description").with("isRecommend",
						g.l("id") == a.l("hostGroupId")));
			}
		}
		return list;
	}

	static Object transfer(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.lng("activityId"));
		Obj user = q.meUser();
		for (String s : q.list("noticeUser")) {
			long to = Long.parseLong(s);
			UserApi.user(to);
			Xmpp.notice(to, "ACTIVITY_TRANSFER_FRIEND", a.l("id"), a.s("subject"),
					user.s("userName") + " 向你推荐活动：" + String.valueOf(q.str("reason")), me, user.s("iconId"));
		}
		a.put("transferCount", a.i("transferCount") + 1);
		return null;
	}

	/** A payment order for a money-prepay activity: Location = order id. */
	static Object orderApply(Req q) throws Backend.Fail {
		long me = q.me();
		Obj a = activity(q.lng("activityId"));
		if (!"Y".equals(a.s("needPrepay")) || a.i("prepayMethod") != 2) {
			throw new Backend.Fail(400, "该活动无需支付");
		}
		Obj o = Store.orders.add(new Obj().with("userId", me).with("orderType", "APPLY_ORDER")
				.with("activityId", a.l("id")).with("orderSubject", a.s("subject"))
				.with("description", "捐赠" + a.i("prepayFee") + "元").with("amount", String.valueOf(a.i("prepayFee")))
				.with("validTime", new Date(Store.now() + 30 * 60 * 1000)).with("paid", false));
		o.put("orderNo", "A" + o.l("id") + Store.now());
		q.header("Location", String.valueOf(o.l("id")));
		return null;
	}

	static Object orderCertified(Req q) throws Backend.Fail {
		long me = q.me();
		Obj o = Store.orders.add(new Obj().with("userId", me).with("orderType", "CERTIFIED_ORDER")
				.with("orderSubject", "实名认证").with("realName", q.need("userName")).with("remark", q.str("remark"))
				.with("description", "实名认证：" + q.str("userName")).with("amount", "1")
				.with("validTime", new Date(Store.now() + 30 * 60 * 1000)).with("paid", false));
		o.put("orderNo", "C" + o.l("id") + Store.now());
		q.header("Location", String.valueOf(o.l("id")));
		return null;
	}

	static Obj order(Req q, long id) throws Backend.Fail {
		Obj o = Store.orders.need(id, "订单");
		if (o.l("userId") != q.me()) {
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
		Obj o = order(q, q.lng("orderId"));
		if (!"aliSecuritypay".equals(q.str("gatewayCode"))) {
			throw new Backend.Fail(400, "不支持的支付方式");
		}
		return new Obj().with("submitParams", new Obj().with("out_trade_no", o.s("orderNo"))
				.with("subject", o.s("orderSubject")).with("body", o.s("description")).with("total_fee", o.s("amount")));
	}
}
