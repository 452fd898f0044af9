/*
 * Robolectric tests of session restore at start-up. They fill Consts, save it with
 * UserService.insert, wipe Consts, rerun onCreate and then check what replace brings back.
 */
package com.ixtalix.doctormanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixtalix.doctormanager.common.Consts;
import com.ixtalix.doctormanager.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoctorManagerApplicationTest {

	private static void login(String userId, String token, String realName) {
		Consts.userId = userId;
		Consts.token = token;
		Consts.realName = realName;
	}

	private static void restart() {
		// Nulling Consts mimics a fresh process, so only the saved copy can bring the values back.
		login(null, null, null);
		((DoctorManagerApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	@Test
	public void startRestoresTheSavedLogin() {
		login("13800000000", "token-1", "张医生");
		UserService.insert();
		restart();
		assertEquals("13800000000", Consts.userId);
		assertEquals("token-1", Consts.token);
		assertEquals("张医生", Consts.realName);
	}

	@Test
	public void sessionWithoutTokenOrClearedIsNotRestored() {
		login("13800000000", null, "张医生");
		UserService.insert();
		// A session saved without a token cannot be restored, so replace must report false.
		assertFalse(UserService.replace());

		login("13800000000", "token-1", "张医生");
		UserService.insert();
		// Clearing after insert must leave nothing for the restart to restore.
		UserService.clearUserInfo();
		restart();
		assertNull(Consts.userId);
		assertFalse(UserService.replace());
	}
}
