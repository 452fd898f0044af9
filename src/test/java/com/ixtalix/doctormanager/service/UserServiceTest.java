/*
 * Drives UserService against the local UserApiServer through the real Volley queue. Each test
 * points the api.host property at that server, so RequestManager rewrites every URL to it. call()
 * then fires one request and idles the Robolectric main looper until the shared listener records a
 * result or an error. The helpers chain these steps: register asks for a code, reads it back from
 * the server and registers, and userInfo fetches the logged-in user.
 */
package com.ixtalix.doctormanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.commontools.utils.PreferenceUtils;
import com.ixtalix.doctormanager.common.Consts;
import com.ixtalix.doctormanager.model.MUser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import userapi.UserApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
	/**
	 * One server serves the whole class; port 0 lets the OS pick a free port, which port() reads
	 * back.
	 */
	private static UserApiServer server;
	private final UserService service = new UserService();
	/**
	 * Set by either listener method; call() resets it, together with result and error, before each
	 * request.
	 */
	private boolean done;
	private Object result;
	private String error;
	/**
	 * Filled inside onSuccess, so it shows what the user_info preferences held when success was
	 * reported: the session must already be saved by then.
	 */
	private String[] savedOnSuccess;
	private final OnResultListener listener = new OnResultListener() {
		@Override
		public void onSuccess(Object r) {
			PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
			savedOnSuccess = new String[] {shared.getPrefString("token", null), shared.getPrefString("realName", null)};
			result = r;
			done = true;
		}

		@Override
		public void onError(String message) {
			error = message;
			done = true;
		}
	};

	@BeforeClass
	public static void startServer() throws IOException {
		server = new UserApiServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Removing the property stops hostUrl from rewriting URLs for any later test class.
		System.clearProperty("api.host");
	}

	@Before
	public void pointAtServer() {
		System.setProperty("api.host", "http://127.0.0.1:" + server.port());
		service.setResultListener(listener);
	}

	/** Sends one request and idles the main looper until the listener is told. */
	private void call(Runnable request) throws InterruptedException {
		done = false;
		result = null;
		error = null;
		request.run();
		// Volley posts its callbacks to the main looper, which Robolectric runs only when idled.
		// Up to 1000 rounds of 10 ms give about ten seconds before the assertion fails.
		for (int i = 0; !done && i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer", done);
	}

	private MUser userInfo() throws InterruptedException {
		call(() -> service.getUserInfoById(Consts.userId));
		return (MUser) result;
	}

	private void register(String phone, String password) throws InterruptedException {
		call(() -> service.getSecurityCode(phone, 1));
		// lastCode reads the code the server stored for this phone.
		call(() -> service.userRegister(phone, password, password, server.lastCode(phone)));
		assertNull(error);
	}

	@Test
	public void registerNeedsTheCodeSentAndSavesTheSession() throws InterruptedException {
		call(() -> service.getSecurityCode("13900000001", 1));
		assertEquals("13900000001", ((MUser) result).mobile);
		call(() -> service.userRegister("13900000001", "pw", "pw", "wrong"));
		assertEquals("验证码错误", error);
		assertNull(Consts.token);

		call(() -> service.userRegister("13900000001", "pw", "pw", server.lastCode("13900000001")));
		assertNull(error);
		assertEquals("13900000001", Consts.phone);
		assertEquals(0, Consts.authenticationFlag);
		String token = Consts.token;
		assertEquals(token, savedOnSuccess[0]);
		// Clearing only the in-memory userId shows that replace reloads it, with the same token,
		// from the saved copy.
		Consts.userId = null;
		assertTrue(UserService.replace());
		assertEquals("13900000001", Consts.userId);
		assertEquals(token, Consts.token);
	}

	@Test
	public void loginSetsAndSavesTheSession() throws InterruptedException {
		register("13900000002", "secret");
		UserService.clearUserInfo();
		call(() -> service.userLogin("13900000002", "bad"));
		assertEquals("用户名或密码错误", error);

		call(() -> service.userLogin("13900000002", "secret"));
		assertNull(error);
		assertEquals("13900000002", Consts.userId);
		assertEquals(Consts.token, savedOnSuccess[0]);
	}

	@Test
	public void authenticationIsKeptUntilTheAccountLogsInElsewhere() throws InterruptedException {
		register("13900000003", "pw");
		call(() -> service.authentication("李医生", "A-17", "110101199001011234"));
		assertNull(error);
		assertEquals(1, Consts.authenticationFlag);
		assertEquals("李医生", Consts.realName);
		assertEquals("李医生", savedOnSuccess[1]);
		MUser user = userInfo();
		assertEquals("13900000003", user.mobile);
		assertEquals("李医生", user.realname);
		assertEquals("A-17", user.idPatientArchive);
		assertEquals("110101199001011234", user.idCard);

		String oldToken = Consts.token;
		call(() -> service.userLogin("13900000003", "pw"));
		// Putting back the token that the second login replaced makes the next request use a stale
		// token. That must end in the expired-login message and an empty session.
		Consts.token = oldToken;
		userInfo();
		assertEquals("登录已失效，请重新登录", error);
		assertNull(Consts.userId);
		assertFalse(UserService.replace());
	}

	@Test
	public void profileChangesAreSeenInTheNextUserInfo() throws InterruptedException {
		register("13900000004", "pw");
		call(() -> service.submitPersonalInfo("1,3,5", "08:00", "12:00", "14:00", "17:00", "30", "上午"));
		MUser user = userInfo();
		assertEquals("1,3,5", user.workDay);
		assertEquals("17:00", user.endTime2);
		assertEquals("30", user.capacity);

		// The overload that takes the listener explicitly; the later checks expect it to change
		// schedule while workDay from the first submit survives.
		call(() -> service.submitPersonalInfo("全天", listener));
		call(() -> service.updateAccept("0"));
		call(() -> service.updateReceiveMessage("1"));
		user = userInfo();
		assertEquals("全天", user.schedule);
		assertEquals("1,3,5", user.workDay);
		assertEquals("0", user.isAccept);
		assertEquals("1", user.receiveMessageFlag);
	}

	@Test
	public void changedMobileLogsIn() throws InterruptedException {
		register("13900000005", "pw");
		call(() -> service.getSecurityCode("13900000006", 3));
		call(() -> service.changeMobile("13900000006", server.lastCode("13900000006")));
		assertNull(error);
		call(() -> service.userLogin("13900000006", "pw"));
		assertNull(error);
		// userId stays the number first registered; only the mobile used to log in has changed.
		assertEquals("13900000005", Consts.userId);
	}

	@Test
	public void feedbackIsSentWithoutLoginButNotEmpty() throws InterruptedException {
		call(() -> service.submitSuggestion("预约很方便"));
		assertNull(error);
		String[] last = server.feedback.get(server.feedback.size() - 1);
		// No userId arrives with this feedback, so it is accepted without a login.
		assertNull(last[0]);
		assertEquals("预约很方便", last[1]);

		call(() -> service.submitSuggestion(""));
		// Empty content must fail with this message rather than be stored.
		assertEquals("反馈内容不能为空", error);
	}

	@Test
	public void closedPortIsReportedAsNoConnection() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port that nothing listens on, so the
		// connection is refused. Volley reports that as NoConnectionError, which gives the
		// expected message. The next test's @Before resets api.host.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		System.setProperty("api.host", "http://127.0.0.1:" + port);
		call(() -> service.submitSuggestion("预约很方便"));
		assertEquals("网络连接失败，请检查网络", error);
	}
}
