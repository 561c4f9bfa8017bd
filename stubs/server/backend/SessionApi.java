// Stand-in for the app's server (stubs/server): server config, system time, login, registration with SMS code, profile completion, password reset.
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import org.galdarix.common.security.Encrypter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SessionApi {

	static final String CONFIG_VERSION = "1";

	private static final Random random = new Random();

	static void register() {
		Backend.on("server_config_url", "GET", SessionApi::config);
		Backend.on("web_system_time_url", "GET", q -> Store.format(new Date()));
		Backend.on("web_login_url", "POST", SessionApi::login);
		Backend.on("web_login_url", "GET", SessionApi::autoLogin);
		Backend.on("getSmsVerifyCodeUrl", "POST", SessionApi::smsCode);
		Backend.on("regeditUrl", "POST", SessionApi::registerUser);
		Backend.on("regeditImproveUrl", "POST", SessionApi::improve);
		Backend.on("web_forgetPwd", "GET", SessionApi::checkResetCode);
		Backend.on("web_forgetPwd", "POST", SessionApi::resetPassword);
	}

	/** The SMS code last sent to a mobile (the SMS gateway is outside: tests read it here). */
	public static synchronized String smsCodeOf(String mobile) {
		return Store.smsCodes.get(mobile);
	}

	/** Empty when the app already has this version. */
	static Object config(Req q) {
		if (CONFIG_VERSION.equals(q.str("version"))) {
			return "";
		}
		return new Obj().with("version", CONFIG_VERSION).with("web_host", Backend.host())
				.with("xmpp_host", "127.0.0.1").with("xmpp_port", 5222).with("xmpp_service_name", Xmpp.DOMAIN)
				.with("image_url", Backend.host() + "/img?/").with("image_host_number", 1)
				.with("image_host_start_number", 1);
	}

	/** params = Base64(JSON {loginName, password: encrypted, validTime: encrypted server time}). */
	static Object login(Req q) throws Exception {
		JsonObject p;
		try {
			String json = new String(Base64.getDecoder().decode(q.need("params")), StandardCharsets.UTF_8);
			p = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Backend.Fail(400, "登录参数错误");
		}
		Date valid = Store.parseDate(decrypt(p.has("validTime") ? p.get("validTime").getAsString() : ""));
		if (valid == null || Math.abs(Store.now() - valid.getTime()) > 10 * 60 * 1000) {
			throw new Backend.Fail(400, "登录已过期，请重试");
		}
		String name = p.has("loginName") ? p.get("loginName").getAsString() : "";
		String password = decrypt(p.has("password") ? p.get("password").getAsString() : "");
		Obj user = null;
		for (Obj u : Store.users.values()) {
			if (name.equals(u.str("mobile")) || name.equals(u.str("userName"))) {
				user = u;
			}
		}
		if (user == null || !password.equals(user.str("password"))) {
			throw new Backend.Fail(400, "用户名或密码错误");
		}
		signIn(q, user.longNum("id"));
		q.header("Location", URLEncoder.encode(Backend.GSON.toJson(UserApi.self(user)), "UTF-8"));
		return null;
	}

	static Object autoLogin(Req q) throws Backend.Fail {
		return new Obj().with("version", CONFIG_VERSION).with("user", UserApi.self(q.meUser()));
	}

	/** exist=false: registration (the mobile must be new); exist=true: reset (it must be known). */
	static Object smsCode(Req q) throws Backend.Fail {
		String mobile = decrypt(q.need("mobile"));
		if (!mobile.matches("1\\d{10}")) {
			throw new Backend.Fail(400, "手机号码格式不正确");
		}
		boolean known = userByMobile(mobile) != null;
		if ("true".equals(q.str("exist")) && !known) {
			throw new Backend.Fail(400, "该手机号尚未注册");
		}
		if (!"true".equals(q.str("exist")) && known) {
			throw new Backend.Fail(400, "该手机号已注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		synchronized (SessionApi.class) {
			Store.smsCodes.put(mobile, code);
		}
		System.out.println("backend: SMS to " + mobile + ": verification code " + code);
		return null;
	}

	static Object registerUser(Req q) throws Exception {
		String mobile = q.need("mobile");
		checkCode(mobile, q.need("validateCode"));
		if (userByMobile(mobile) != null) {
			throw new Backend.Fail(400, "该手机号已注册");
		}
		String ofPwd = Store.newToken().substring(0, 12);
		Obj user = Store.users.add(new Obj().with("mobile", mobile).with("password", decrypt(q.need("password")))
				.with("xmppPassword", ofPwd).with("inviteCode", q.str("inviteCode")).with("flag", 0).with("sex", 1)
				.with("score", 0).with("freeCredits", 100f).with("frozenCredits", 0L).with("registTime", new Date()));
		user.put("userName", "user" + user.longNum("id"));
		Xmpp.register(user.longNum("id"), ofPwd);
		synchronized (SessionApi.class) {
			Store.smsCodes.remove(mobile);
		}
		signIn(q, user.longNum("id"));
		q.header("Location", user.str("userName"));
		return null;
	}

	/** Multipart: nickname, profession, sex (1/0), birthday (yyyy-MM-dd), upload (portrait). */
	static Object improve(Req q) throws Backend.Fail {
		Obj user = q.meUser();
		String nickname = q.need("nickname").trim();
		for (Obj u : Store.users.values()) {
			if (u != user && nickname.equals(u.str("userName"))) {
				throw new Backend.Fail(400, "昵称已被使用");
			}
		}
		user.put("userName", nickname);
		user.put("occupation", q.str("profession"));
		if ("1".equals(q.str("sex")) || "0".equals(q.str("sex"))) {
			user.put("sex", Integer.parseInt(q.str("sex")));
		}
		user.put("birthday", Store.parseDate(q.str("birthday")));
		if (q.str("upload") != null) {
			user.put("iconId", q.str("upload"));
		}
		return new Obj().with("id", user.longNum("id"));
	}

	/** Step 1 of the reset: mobile + SMS code give a one-time code, sent as a JSON string. */
	static Object checkResetCode(Req q) throws Backend.Fail {
		String mobile = q.need("mobile");
		checkCode(mobile, q.need("verifyCode"));
		String code = Store.newToken();
		Store.resetCodes.put(mobile, code);
		synchronized (SessionApi.class) {
			Store.smsCodes.remove(mobile);
		}
		return Backend.GSON.toJson(code);
	}

	static Object resetPassword(Req q) throws Backend.Fail {
		String mobile = q.need("mobile");
		if (!q.need("code").equals(Store.resetCodes.get(mobile))) {
			throw new Backend.Fail(400, "验证已失效，请重新获取验证码");
		}
		Obj user = userByMobile(mobile);
		if (user == null) {
			throw new Backend.Fail(400, "该手机号尚未注册");
		}
		user.put("password", decrypt(q.need("password")));
		Store.resetCodes.remove(mobile);
		signIn(q, user.longNum("id"));
		return null;
	}

	private static void signIn(Req q, long userId) {
		String token = Store.newToken();
		Store.tokens.put(token, userId);
		q.setToken(token);
	}

	private static void checkCode(String mobile, String code) throws Backend.Fail {
		if (!code.equals(smsCodeOf(mobile))) {
			throw new Backend.Fail(400, "验证码错误");
		}
	}

	static Obj userByMobile(String mobile) {
		for (Obj u : Store.users.values()) {
			if (mobile.equals(u.str("mobile"))) {
				return u;
			}
		}
		return null;
	}

	static String decrypt(String text) throws Backend.Fail {
		try {
			return Encrypter.decrypt(text);
		} catch (RuntimeException e) {
			throw new Backend.Fail(400, "参数无法解密");
		}
	}
}
