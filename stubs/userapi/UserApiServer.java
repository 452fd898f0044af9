/*
 * Stand-in for the user API server (https://api.example/healthy/...), which cannot be had here;
 * it stands in for its SMS gateway too, "sending" a phone code by printing it. It listens on
 * 127.0.0.1 only, keeps users, codes and feedback in memory, and is started by the tests.
 */
package userapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserApiServer {
	private static final String[] PROFILE_FIELDS = { "workDay", "startTime", "endTime", "startTime2",
			"endTime2", "capacity", "schedule", "isAccept", "receiveMessageFlag" };

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, String> codes = new HashMap<String, String>();
	/** Each feedback kept as { userId or null, content }. */
	public final List<String[]> feedback = new ArrayList<String[]>();

	public UserApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/healthy/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String action = exchange.getRequestURI().getPath().substring("/healthy/".length());
		JSONObject answer = new JSONObject();
		try {
			try {
				answer.put("success", true).put("result", answer(action, form));
			} catch (IllegalArgumentException e) {
				answer.put("success", false).put("result", e.getMessage());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		// an unknown action has no result
		exchange.sendResponseHeaders(answer.has("result") ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The result of a successful action, null for an unknown one; a failure throws its message. */
	private synchronized JSONObject answer(String action, Map<String, String> form) throws JSONException {
		JSONObject user = users.get(form.get("userId"));
		switch (action) {
		case "user/user_getPhoneCode.action":
			String mobile = form.getOrDefault("mobile", "");
			if (mobile.isEmpty())
				throw new IllegalArgumentException("手机号不能为空");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[SMS] " + mobile + ": " + code);
			JSONObject owner = byMobile(mobile);
			return owner == null ? new JSONObject().put("mobile", mobile) : record(owner);
		case "user/user_addUser.action":
			String phone = form.get("userId");
			if (byMobile(phone) != null)
				throw new IllegalArgumentException("该手机号已注册");
			if (!form.get("password").equals(form.get("confirmPassword")))
				throw new IllegalArgumentException("两次输入的密码不一致");
			checkCode(phone, form.get("verificationCode"));
			user = new JSONObject().put("userId", phone).put("mobile", phone)
					.put("password", form.get("password")).put("token", UUID.randomUUID().toString());
			users.put(phone, user);
			return new JSONObject().put("token", user.get("token")).put("mobile", phone);
		case "user/user_loginByDoctor.action":
			user = byMobile(form.get("username"));
			if (user == null || !user.getString("password").equals(form.get("password")))
				throw new IllegalArgumentException("用户名或密码错误");
			user.put("token", UUID.randomUUID().toString());
			return new JSONObject().put("token", user.get("token")).put("userId", user.get("userId"))
					.put("name", user.optString("realname"));
		case "user/user_changeMobileByDoc.action":
			String newMobile = form.get("newMobile");
			if (user == null)
				throw new IllegalArgumentException("用户不存在");
			if (byMobile(newMobile) != null)
				throw new IllegalArgumentException("该手机号已注册");
			checkCode(newMobile, form.get("verificationCode"));
			return record(user.put("mobile", newMobile));
		case "feedback/feedback_doFeedback.action":
			String content = form.getOrDefault("feedbackContent", "");
			if (content.isEmpty())
				throw new IllegalArgumentException("反馈内容不能为空");
			feedback.add(new String[] { form.get("userId"), content });
			return new JSONObject();
		case "user/user_authentication.action":
		case "user/user_getUserInfoByDoc.action":
		case "user/user_updateUserInfoByDoc.action":
			if (user == null)
				throw new IllegalArgumentException("用户不存在");
			if (!user.getString("token").equals(form.get("token")))
				return new JSONObject().put("isLogin", false);
			if (action.equals("user/user_authentication.action")) {
				user.put("realname", form.get("realname")).put("idCard", form.get("idCard"))
						.put("idPatientArchive", form.get("idPatientArchive"));
			} else if (action.equals("user/user_updateUserInfoByDoc.action")) {
				for (String field : PROFILE_FIELDS)
					if (form.containsKey(field))
						user.put(field, form.get(field));
			}
			return record(user);
		default:
			return null;
		}
	}

	private JSONObject byMobile(String mobile) throws JSONException {
		for (JSONObject user : users.values())
			if (user.getString("mobile").equals(mobile))
				return user;
		return null;
	}

	private void checkCode(String mobile, String code) {
		if (code == null || !code.equals(codes.get(mobile)))
			throw new IllegalArgumentException("验证码错误");
	}

	private static JSONObject record(JSONObject user) throws JSONException {
		JSONObject record = new JSONObject(user.toString());
		record.remove("password");
		record.remove("token");
		return record;
	}
}
