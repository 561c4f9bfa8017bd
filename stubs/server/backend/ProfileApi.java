// Stand-in for the app's server (stubs/server): my profile changes, the email code, and real-name certification by guarantee.
package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.galdarix.common.util.FlagUtil;

public class ProfileApi {

	/** Confirmed guarantees that make a user certified. */
	static final int GUARANTEES_NEEDED = 3;

	/** The schools the server knows by id (the list the app ships for its school picker). */
	static final Map<Long, String> SCHOOLS = new HashMap<Long, String>();

	static {
		String[] names = { "北京大学", "清华大学", "复旦大学", "上海交通大学", "浙江大学", "浙江工业大学" };
		for (int i = 0; i < names.length; i++) {
			SCHOOLS.put(i + 1L, names[i]);
		}
	}

	private static final Map<String, String> emailCodes = new HashMap<String, String>();

	private static final Random random = new Random();

	static void register() {
		Backend.on("userModifyUrl", "POST", ProfileApi::modify);
		Backend.on("getEmailVerifyCodeUrl", "POST", ProfileApi::emailCode);
		Backend.on("web_query_grarantee", "GET", ProfileApi::guarantors);
		Backend.on("web_guarantee_certified", "POST", ProfileApi::askGuarantee);
		Backend.on("web_guarantee_certified", "GET", ProfileApi::guaranteeRequests);
		Backend.on("web_guarantee_certified_c", "PUT", q -> answerGuarantee(q, "Y"));
		Backend.on("web_guarantee_certified_c", "DELETE", q -> answerGuarantee(q, "N"));
		Backend.on("web_guarantee_certified_count", "GET", q -> Backend.GSON.toJson(String.valueOf(confirmed(q.me()))));
	}

	/** The code last mailed to an address (the mail server is outside: tests read it here). */
	public static synchronized String emailCodeOf(String email) {
		return emailCodes.get(email);
	}

	/**
	 * The staff's check of a certification photo (outside the app: tests stand in for it): the
	 * user who sent one becomes certified.
	 */
	public static synchronized void approvePhoto(long userId) throws Backend.Fail {
		Obj user = UserApi.user(userId);
		if (user.get("certifiedPhoto") == null) {
			throw new Backend.Fail(400, "没有认证照片");
		}
		user.put("flag", user.intNum("flag") | FlagUtil.CERTIFIED);
		user.put("certifiedType", "photo");
	}

	/** One change of the signed-in user per call (multipart): the field the app sends. */
	static Object modify(Req q) throws Backend.Fail {
		Obj user = q.meUser();
		if (q.str("upload") != null) {
			if ("icon".equals(q.str("uploadImageType"))) {
				user.put("iconId", q.str("upload"));
			} else if ("certifiedPhoto".equals(q.str("uploadImageType"))) {
				user.put("certifiedPhoto", q.str("upload"));
			} else {
				throw new Backend.Fail(400, "参数错误 uploadImageType");
			}
		} else if (q.str("sex") != null) {
			if (!q.str("sex").matches("[01]")) {
				throw new Backend.Fail(400, "参数错误 sex");
			}
			user.put("sex", Integer.parseInt(q.str("sex")));
		} else if (q.str("occupation") != null) {
			user.put("occupation", q.str("occupation"));
		} else if (q.str("schoolId") != null || q.str("collegeTime") != null) {
			if (q.str("schoolId") != null) {
				String school = SCHOOLS.get(q.longNum("schoolId"));
				if (school == null) {
					throw new Backend.Fail(400, "学校不存在");
				}
				user.put("school", school);
			}
			if (q.str("collegeTime") != null) {
				Date time = Store.parseDate(q.need("collegeTime"));
				if (user.get("collegeTime") != null && !user.get("collegeTime").equals(time)) {
					throw new Backend.Fail(400, "大学入学年份已设置，不能更改");
				}
				user.put("collegeTime", time);
			}
		} else if (q.str("birthday") != null) {
			user.put("birthday", Store.parseDate(q.need("birthday")));
		} else if (q.str("userName") != null) {
			String name = q.need("userName").trim();
			for (Obj u : Store.users.values()) {
				if (u != user && name.equals(u.str("userName"))) {
					throw new Backend.Fail(400, "昵称已被使用");
				}
			}
			user.put("userName", name);
		} else if (q.str("email") != null) {
			String email = q.need("email").trim();
			if (!q.need("verifyCode").equals(emailCodeOf(email))) {
				throw new Backend.Fail(400, "验证码错误");
			}
			synchronized (ProfileApi.class) {
				emailCodes.remove(email);
			}
			user.put("email", email);
		} else if (q.str("oldPassword") != null) {
			if (!SessionApi.decrypt(q.need("oldPassword")).equals(user.str("password"))) {
				throw new Backend.Fail(400, "原密码错误");
			}
			user.put("password", SessionApi.decrypt(q.need("newPassword")));
		} else {
			boolean changed = false;
			for (String key : new String[] { "description", "company", "address" }) {
				if (q.str(key) != null) {
					user.put(key, q.str(key));
					changed = true;
				}
			}
			if (!changed) {
				throw new Backend.Fail(400, "没有要修改的资料");
			}
		}
		return null;
	}

	static Object emailCode(Req q) throws Backend.Fail {
		q.me();
		String email = q.need("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Backend.Fail(400, "邮箱格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		synchronized (ProfileApi.class) {
			emailCodes.put(email, code);
		}
		System.out.println("backend: mail to " + email + ": verification code " + code);
		return null;
	}

	static boolean certified(Obj user) {
		return FlagUtil.isMatch(FlagUtil.CERTIFIED, user.intNum("flag"));
	}

	/** My contacts who are certified themselves: those who may guarantee me. */
	static List<Long> canGuarantee(long me) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : Store.related(me, "friend")) {
			Obj u = Store.users.get(id);
			if (u != null && certified(u)) {
				ids.add(id);
			}
		}
		return ids;
	}

	static Object guarantors(Req q) throws Backend.Fail {
		return canGuarantee(q.me());
	}

	/** realName, contacter (the guarantor's id), remark: a new request, noticed to the guarantor. */
	static Object askGuarantee(Req q) throws Backend.Fail {
		Obj me = q.meUser();
		String realName = q.need("realName").trim();
		long contacter = q.longNum("contacter");
		if (certified(me)) {
			throw new Backend.Fail(400, "你已通过实名认证");
		}
		if (!canGuarantee(me.longNum("id")).contains(contacter)) {
			throw new Backend.Fail(400, "该用户不能为你担保");
		}
		for (Obj g : Store.guarantees.values()) {
			if (g.longNum("userId") == me.longNum("id") && g.longNum("contacter") == contacter && !"N".equals(g.str("status"))) {
				throw new Backend.Fail(400, "已向该用户发送过担保请求");
			}
		}
		long now = Store.now();
		Obj g = Store.guarantees.add(new Obj().with("userId", me.longNum("id")).with("contacter", contacter)
				.with("realName", realName).with("reason", q.str("remark")).with("status", "NEW").with("date", now)
				.with("changedAt", now));
		Xmpp.notice(contacter, "CERTIFIED_APPLY", g.longNum("id"), me.str("userName"),
				me.str("userName") + " 请求你为其实名担保", me.longNum("id"), me.str("iconId"));
		return null;
	}

	/** The requests sent to me that changed after timeAfter (ms). */
	static Object guaranteeRequests(Req q) throws Backend.Fail {
		long me = q.me();
		long after = q.longNum("timeAfter", 0);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj g : Store.guarantees.values()) {
			if (g.longNum("contacter") == me && g.longNum("changedAt") > after) {
				Obj asker = UserApi.user(g.longNum("userId"));
				list.add(g.pick("id", "userId", "realName", "status", "reason", "date")
						.with("userName", asker.get("userName")).with("iconId", asker.get("iconId"))
						.with("sex", asker.get("sex")));
			}
		}
		return new Obj().with("systemTime", Store.now()).with("list", list);
	}

	/** Y confirms, N refuses a new request sent to me; the third confirmation certifies the asker. */
	static Object answerGuarantee(Req q, String status) throws Backend.Fail {
		long me = q.me();
		Obj g = Store.guarantees.need(q.pathId, "担保请求");
		if (g.longNum("contacter") != me) {
			throw new Backend.Fail(403, "不是发给你的担保请求");
		}
		if (!"NEW".equals(g.str("status"))) {
			throw new Backend.Fail(400, "该担保请求已处理");
		}
		g.put("status", status);
		g.put("changedAt", Store.now());
		Obj asker = UserApi.user(g.longNum("userId"));
		if ("Y".equals(status)) {
			Obj guarantor = q.meUser();
			Xmpp.notice(asker.longNum("id"), "CERTIFIED_ACCEPT", g.longNum("id"), guarantor.str("userName"),
					guarantor.str("userName") + " 已为你担保", me, guarantor.str("iconId"));
			if (confirmed(asker.longNum("id")) >= GUARANTEES_NEEDED && !certified(asker)) {
				asker.put("flag", asker.intNum("flag") | FlagUtil.CERTIFIED);
				asker.put("realName", g.str("realName"));
				asker.put("certifiedType", "guarantee");
			}
		}
		return null;
	}

	/** How many guarantees of the user are confirmed. */
	static int confirmed(long userId) {
		int n = 0;
		for (Obj g : Store.guarantees.values()) {
			if (g.longNum("userId") == userId && "Y".equals(g.str("status"))) {
				n++;
			}
		}
		return n;
	}
}
