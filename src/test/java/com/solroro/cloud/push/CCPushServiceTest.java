package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import coordinator.PushCoordinator;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2, device tokens, and the start's refusal without one. */
@RunWith(RobolectricTestRunner.class)
public class CCPushServiceTest {

	private static final String IMEI = "356938035643809";

	private final PushCoordinator mCoordinator = new PushCoordinator("127.0.0.1");
	private Application mApp;
	private String mCoordinatorURL;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mCoordinatorURL = mCoordinator.start();
		mApp.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE).edit()
				.putString(PushService.PREF_COORDINATOR_URL, mCoordinatorURL).commit();
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	@After
	public void tearDown() {
		mCoordinator.stop();
	}

	@Test
	public void deviceTokenComesFromTheCoordinatorThenFromTheCache() throws Exception {
		String token = CCPushService.getDeviceToken(mApp, "appKey1");

		// The coordinator answers the same token for the same key, package and IMEI.
		InputStream in = new URL(mCoordinatorURL + "/v1/push_notification/device_token.json?key=appKey1&package="
				+ mApp.getPackageName() + "&client_id=" + IMEI).openStream();
		assertEquals(new JSONObject(PushService.convertStreamToString(in)).getString("device_token"), token);

		mCoordinator.stop();
		assertEquals(token, CCPushService.getDeviceToken(mApp, "appKey1"));
	}

	@Test
	public void deviceTokenIsNullWhenTheCoordinatorRefuses() {
		assertNull(CCPushService.getDeviceToken(mApp, ""));
	}

	@Test
	public void deviceTokenAsyncAnswersTheCallback() throws Exception {
		final String[] received = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		CCPushService.getDeviceTokenAsnyc(mApp, "appKey1", new DeviceTokenCallback() {
			public void receivedDeviceToken(String deviceToken) {
				received[0] = deviceToken;
				done.countDown();
			}

			public void failedReceiveDeviceToken(Exception exception) {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertNotNull(received[0]);
		assertEquals(received[0], CCPushService.getDeviceToken(mApp, "appKey1"));
	}

	@Test(expected = NullPointerException.class)
	public void deviceTokenAsyncRefusesANullCallback() {
		CCPushService.getDeviceTokenAsnyc(mApp, "appKey1", null);
	}

	@Test
	public void startServiceWithoutATokenThrows() {
		try {
			CCPushService.getInstance().startService(mApp);
			fail("started without a device token");
		} catch (PushServiceException expected) {
		}
	}
}
