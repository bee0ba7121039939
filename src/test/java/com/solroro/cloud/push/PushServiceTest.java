package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import coordinator.PushCoordinator;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs 3 to 8 against a real broker (Moquette on 127.0.0.1:1883) and the coordinator stand-in. The test
 * plays Android's part: it runs each intent that PushService's actions send on the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private static final String BROKER_URL = "tcp://127.0.0.1:1883";
	private static final long WAIT_MS = 10000;

	private final PushCoordinator mCoordinator = new PushCoordinator("127.0.0.1");
	private final List<String> mSubscribed = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mUnsubscribed = Collections.synchronizedList(new ArrayList<String>());
	private final List<Intent> mPushes = new ArrayList<Intent>();
	private Server mBroker;
	private Application mApp;
	private SharedPreferences mPrefs;
	private String mCoordinatorURL;
	private String mToken;
	private String mTopic;
	private ServiceController<PushService> mService;
	private int mStartId;

	@Before
	public void setUp() throws Exception {
		startBroker();
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);
		mCoordinatorURL = mCoordinator.start();
		mPrefs.edit().putString(PushService.PREF_COORDINATOR_URL, mCoordinatorURL).commit();
		mToken = CCPushService.getDeviceToken(mApp, "appKey");
		mTopic = "CF/" + mToken + "/" + mApp.getPackageName();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mPushes.add(intent);
			}
		}, new IntentFilter(PushService.ACTION_MSG_ARRIVAL), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		if (mService != null) {
			mService.destroy();
		}
		mCoordinator.stop();
		mBroker.stopServer();
	}

	@Test
	public void startConnectsSubscribesAndSetsTheKeepAliveAlarm() throws Exception {
		start();

		assertTrue(CCPushService.getInstance().ifEnabled(mApp));
		awaitSubscribed();
		assertTrue(deviceConnected());
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		assertEquals("CF.KEEP_ALIVE", shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void pushesArriveAsBroadcastsAndEmptyOnesAreDropped() throws Exception {
		start();
		awaitSubscribed();

		publish("{\"android\":{\"alert\":\"hello\"}}");
		Intent push = awaitPush();
		assertEquals(mApp.getPackageName(), push.getPackage());
		assertEquals("hello", new JSONObject(push.getStringExtra("payload")).getJSONObject("android")
				.getString("alert"));
		assertTrue(push.hasExtra("background"));

		publish("");
		publish("plain text");
		assertEquals("{\"android\":{\"alert\":\"plain text\"}}", awaitPush().getStringExtra("payload"));
	}

	@Test
	public void keepAliveReportsAFailureOnlyWhenTheBrokerIsGone() throws Exception {
		start();
		awaitSubscribed();
		CCPushService.getInstance().keepaliveService(mApp);
		runNextStartedService();
		assertFalse(logged("General Problem"));
		publish("still there");
		assertNotNull(awaitPush());

		mBroker.stopServer();
		await(() -> logged("MQTT disonnected."));
		CCPushService.getInstance().keepaliveService(mApp);
		runNextStartedService();
		assertTrue(logged("General Problem"));

		// The agent is not Connected, so a reconnect intent connects again.
		startBroker();
		runOnService(new Intent(mApp, PushService.class).setAction("CF.RECONNECT"));
		awaitSubscribed();
		publish("back");
		assertNotNull(awaitPush());
	}

	@Test
	public void stopLeavesTheBrokerAndNoMorePushesArrive() throws Exception {
		start();
		awaitSubscribed();
		CCPushService.getInstance().stopService(mApp);
		runNextStartedService();

		assertFalse(CCPushService.getInstance().ifEnabled(mApp));
		assertTrue(mUnsubscribed.contains(mTopic));
		await(() -> !deviceConnected());
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		publish("too late");
		assertNull(awaitPush(1000));
	}

	@Test
	public void failedHostLookupsRescheduleWithADoublingWaitUntilOneConnects() throws Exception {
		mPrefs.edit().putString(PushService.PREF_COORDINATOR_URL, "http://127.0.0.1:" + freePort()).commit();
		start();
		assertTrue(CCPushService.getInstance().ifEnabled(mApp));
		Intent reconnect = shadowOf(awaitAlarm().operation).getSavedIntent();
		assertEquals(2000, mPrefs.getLong(PushService.PREF_RETRY, 0));
		assertEquals("CF.RECONNECT", reconnect.getAction());

		runOnService(reconnect);
		awaitRetry(4000);
		mPrefs.edit().putLong(PushService.PREF_RETRY, 10 * 60 * 1000).commit();
		runOnService(reconnect);
		awaitRetry(15 * 60 * 1000);

		mPrefs.edit().putString(PushService.PREF_COORDINATOR_URL, mCoordinatorURL).commit();
		runOnService(reconnect);
		awaitSubscribed();
		assertEquals(1000, mPrefs.getLong(PushService.PREF_RETRY, 0));
		publish("connected");
		assertNotNull(awaitPush());
	}

	@Test
	public void aFailedBrokerConnectionReschedulesUntilTheBrokerIsBack() throws Exception {
		mBroker.stopServer();
		start();
		Intent reconnect = shadowOf(awaitAlarm().operation).getSavedIntent();
		assertEquals(2000, mPrefs.getLong(PushService.PREF_RETRY, 0));
		runOnService(reconnect);
		awaitRetry(4000);

		startBroker();
		runOnService(reconnect);
		awaitSubscribed();
		assertTrue(deviceConnected());
		publish("connected");
		assertNotNull(awaitPush());
	}

	@Test
	public void losingTheNetworkDisconnectsAndRegainingItReconnects() throws Exception {
		start();
		awaitSubscribed();
		setNetwork(NetworkInfo.State.DISCONNECTED);
		await(() -> !deviceConnected());

		setNetwork(NetworkInfo.State.CONNECTED);
		awaitSubscribed();
		assertTrue(deviceConnected());
		publish("reconnected");
		assertNotNull(awaitPush());
	}

	@Test
	public void aServiceRecreatedWhileEnabledConnectsAgain() throws Exception {
		mPrefs.edit().putBoolean(PushService.PREF_ENABLED, true)
				.putString(PushService.PREF_APP_ID, mApp.getPackageName()).commit();
		mService = Robolectric.buildService(PushService.class).create();

		awaitSubscribed();
		assertTrue(deviceConnected());
		publish("restarted");
		assertNotNull(awaitPush());
	}

	@Test
	public void startLeavesTheHostLookupToAWorkerThread() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			mPrefs.edit().putString(PushService.PREF_COORDINATOR_URL, "http://127.0.0.1:" + silent.getLocalPort())
					.commit();
			closeLater(silent);
			start();
			// The coordinator has not answered, yet the start has returned.
			assertTrue(CCPushService.getInstance().ifEnabled(mApp));
			assertFalse(silent.isClosed());
		}
	}

	private void startBroker() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", "1883");
		properties.setProperty("allow_anonymous", "true");
		properties.setProperty("persistence_enabled", "false");
		properties.setProperty("telemetry_enabled", "false");
		mBroker = new Server();
		mBroker.startServer(properties);
		mBroker.addInterceptHandler(new AbstractInterceptHandler() {
			public String getID() {
				return "test";
			}

			public void onSubscribe(InterceptSubscribeMessage msg) {
				mSubscribed.add(msg.getTopicFilter());
			}

			public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
				mUnsubscribed.add(msg.getTopicFilter());
			}

			public void onSessionLoopError(Throwable error) {
			}
		});
	}

	private void start() throws Exception {
		CCPushService.getInstance().startService(mApp);
		runNextStartedService();
	}

	private void runNextStartedService() {
		runOnService(shadowOf(mApp).getNextStartedService());
	}

	private void runOnService(Intent intent) {
		if (mService == null) {
			mService = Robolectric.buildService(PushService.class, intent).create();
		}
		mService.withIntent(intent).startCommand(0, ++mStartId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setNetwork(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf(cm).setActiveNetworkInfo(info);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
	}

	/** Waits for the first alarm, which a worker thread sets, and answers it. */
	private ScheduledAlarm awaitAlarm() throws Exception {
		await(() -> !shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		return onlyAlarm();
	}

	private void awaitRetry(long interval) throws Exception {
		await(() -> mPrefs.getLong(PushService.PREF_RETRY, 0) == interval);
	}

	/** Waits until the device subscribes (again), so that what is published next reaches it. */
	private void awaitSubscribed() throws Exception {
		await(() -> mSubscribed.remove(mTopic));
	}

	private ScheduledAlarm onlyAlarm() {
		List<ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	private boolean deviceConnected() {
		for (ClientDescriptor client : mBroker.listConnectedClients()) {
			if (client.getClientID().equals(mToken)) {
				return true;
			}
		}
		return false;
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PushService.LOG_TAG)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private void publish(String payload) throws Exception {
		MqttClient publisher = new MqttClient(BROKER_URL, "publisher", new MemoryPersistence());
		publisher.connect();
		publisher.publish(mTopic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
		publisher.disconnect();
		publisher.close();
	}

	private Intent awaitPush() throws Exception {
		Intent push = awaitPush(WAIT_MS);
		assertNotNull("no push arrived", push);
		return push;
	}

	/** Idles the main looper, which delivers broadcasts, until a push arrives or the time is up. */
	private Intent awaitPush(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (mPushes.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return mPushes.isEmpty() ? null : mPushes.remove(0);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Closes the socket in five seconds, so that a start that waits on it ends. */
	private static void closeLater(ServerSocket socket) {
		new Thread(() -> {
			try {
				Thread.sleep(5000);
				socket.close();
			} catch (Exception e) {
			}
		}).start();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
