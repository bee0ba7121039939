/*
 * Holds an MQTT connection for push messages and rebroadcasts each arriving message to the hosting
 * app. Callers drive it with intents carrying start, stop, keep-alive or reconnect actions, which
 * onStart dispatches; connection work runs on worker threads and is serialized by synchronized
 * methods. Persistent state lives in one shared preferences file: enabled flag, device token, app
 * ID, broker host and retry interval, so a restarted process can resume from onCreate.
 * AlarmManager drives both the fifteen-minute keep-alives while connected and a doubling reconnect
 * delay after failures. A connectivity receiver reconnects or disconnects as the network comes and
 * goes.
 */
package com.solroro.cloud.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is intended as the central service to hold the connection and notify the
 * rest of the application of any received messages.
 * 
 */
public class PushService extends Service {

	/**
	 * Also used as the preferences file name by this service and by CCPushService, so changing it
	 * moves all stored state.
	 */
	public static final String LOG_TAG = PushService.class.getName();
	private static final String LOG_NAME = "PushClient";
	private static final String ACTION_START = "CF.START";
	private static final String ACTION_STOP = "CF.STOP";
	private static final String ACTION_KEEPALIVE = "CF.KEEP_ALIVE";
	private static final String ACTION_RECONNECT = "CF.RECONNECT";
	/**
	 * Action of the broadcast sent for each received message; showNotification limits it to this
	 * app's package.
	 */
	public static final String ACTION_MSG_ARRIVAL = PushService.class.getName()
			+ ".MSG_ARRIVAL";
	/**
	 * In-memory copy of PREF_ENABLED. setEnabled keeps both in step, while wasEnabled reads only
	 * the persisted value.
	 */
	private boolean mEnabled = false;

	/**
	 * Fifteen minutes (900000 ms) between keep-alive alarms; MAXIMUM_RETRY_INTERVAL uses the same
	 * figure as the cap on reconnect delays.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 15;
	/**
	 * Base of the reconnect backoff. scheduleReconnect doubles the stored value before using it,
	 * so the first delay is 2000 ms.
	 */
	private static final long INITIAL_RETRY_INTERVAL = 1000 * 1;
	private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 60 * 15;

	private SharedPreferences mPrefs;
	public static final String PREF_ENABLED = "isEnabled";
	public static final String PREF_DEVICE_ID = "deviceID";
	public static final String PREF_APP_ID = "appID";
	public static final String PREF_PUSH_HOST = "pushHost";
	public static final String PREF_COORDINATOR_URL = "coordinatorURL";

	/**
	 * Holds the last reconnect delay in milliseconds. It is persisted so the backoff survives a
	 * process restart, and connected() resets it to INITIAL_RETRY_INTERVAL.
	 */
	public static final String PREF_RETRY = "retryInterval";

	private IMQTTAgent mqttAgent;
	/**
	 * Set at creation and again on each successful connect.
	 */
	private long mStartTime;

	/**
	 * Start MQTT Client
	 * 
	 */
	public static void actionStart(Context ctx) {
		// The three action helpers only start the service with an action, and onStart dispatches
		// on it. Repeated calls reach the already running instance rather than creating a second
		// one.
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	/**
	 * Stop MQTT Client
	 * 
	 */
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	/**
	 * Send a KeepAlive ping
	 * 
	 */
	public static void actionPing(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_KEEPALIVE);
		ctx.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(LOG_TAG, "Creating service");
		mStartTime = System.currentTimeMillis();

		// Get instances of preferences, connectivity manager and notification
		// manager
		mPrefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);

		/*
		 * If our process was reaped by the system for any reason we need to
		 * restore our state with merely a call to onCreate. We record the last
		 * "started" value and restore it here if necessary.
		 */
		if (wasEnabled()) {
			Log.i(LOG_TAG, "Handling crashed service...");
			// Cancels any keep-alive alarm left from the previous process before start()
			// reconnects; connected() schedules fresh ones.
			stopKeepAlives();
			start();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "Service destroyed (started=" + mEnabled + ")");
		LogToSDCard.getInstance().debug(LOG_NAME, "Service destroyed (started=" + mEnabled + ")");
		// Stop the services, if it has been explicitly started
		if (mEnabled)
			stop();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation forwards to onStart, which is where the intent's action is
		// handled.
		super.onStartCommand(intent, flags, startId);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		String intentAction = null;
		LogToSDCard.getInstance().debug(LOG_NAME, "CCPushService:" + CCPushService.getInstance().toString());
		// A sticky restart delivers a null intent. onCreate has already restored state from the
		// enabled flag, so nothing more is done here.
		if (intent == null) {
			Log.i(LOG_TAG, "Received null intent! The OS restarted us.");
			return;
		}

		intentAction = intent.getAction();
		LogToSDCard.getInstance().debug(LOG_NAME, "onStart, ACTION=" + intentAction);

		super.onStart(intent, startId);
		Log.i(LOG_TAG, "Service started with intent = " + intent);

		if (intentAction.equals(ACTION_STOP) == true) {
			// Stop this service, if it has been explicitly started.
			stop();
			// After ACTION_STOP the service also ends itself, which leads to onDestroy. stop() has
			// cleared mEnabled by then, so onDestroy does not stop a second time.
			stopSelf();
		} else if (intentAction.equals(ACTION_START) == true) {
			start();
		} else if (intentAction.equals(ACTION_KEEPALIVE) == true) {
			keepAlive();
		} else if (intentAction.equals(ACTION_RECONNECT) == true) {
			// Reconnect alarms are ignored while offline; the connectivity receiver starts a
			// reconnect when the network returns.
			if (isNetworkAvailable()) {
				reconnectInBackground();
			}
		}
		LogToSDCard.getInstance().debug(LOG_NAME, "onStart ended");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through start intents.
		return null;
	}

	/** Returns the last status of the service */
	private boolean wasEnabled() {
		return mPrefs.getBoolean(PREF_ENABLED, false);
	}

	/** Saves the current status of the service */
	private void setEnabled(boolean enabled) {
		// commit() writes synchronously, so a restarted process sees the new value through
		// wasEnabled.
		mPrefs.edit().putBoolean(PREF_ENABLED, enabled).commit();
		mEnabled = enabled;
	}

	/**
	 * Start the servive, if network is available.
	 * 
	 * The service runs on the main thread, so it connects on a worker thread.
	 * 
	 * If service start fails, it will reschedule itself.
	 */
	private synchronized void start() {
		// Returns early only when enabled and the agent reports Connected. A Disconnect or
		// Problematic agent falls through, so a reconnect is attempted.
		Log.i(LOG_TAG, "Starting service...");
		LogToSDCard.getInstance().debug(LOG_NAME, "Starting service...");
		// Do not acquire the service if we're already running.
		if (mEnabled && (mqttAgent != null)
				&& (mqttAgent.getStatus().equals(MQTTConnectionStatus.Connected))) {
			Log.w(LOG_TAG, "Attempt to start connection that is already active");
			return;
		}

		// Register a connectivity listener to listen to BROADCAST_ACTION.
		registerReceiver(mConnectivityChanged, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// Connects now only if already online. Otherwise the receiver registered above triggers
		// the first connect when a network appears.
		ConnectivityManager commManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = commManager.getActiveNetworkInfo();

		if ((networkInfo != null) && networkInfo.isConnected()) {
			// The worker runs reconnectIfNecessary, which synchronizes on this service. start()
			// still holds that lock, so the worker waits until setEnabled(true) below has run and
			// then sees mEnabled as true.
			reconnectInBackground();
		}
		setEnabled(true);
	}

	private synchronized void stop() {
		if (mEnabled == false) {
			Log.w(LOG_TAG, "Attempt to stop connection not active.");
			return;
		}

		// Cleared first, so failConnect and reconnectIfNecessary, which both check mEnabled, stop
		// starting new connections during teardown.
		setEnabled(false);

		// Stop listening for changes to the network.
		unregisterReceiver(mConnectivityChanged);

		// Destroy the MQTT connection if there is one.
		cancelReconnect();

		if (mqttAgent != null) {
			String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
			String appID = mPrefs.getString(PREF_APP_ID, null);
			
			if (deviceID == null) {
				Log.w(LOG_TAG, "Device ID not found.");
			} else if (appID == null) {
				Log.w(LOG_TAG, "App ID not found.");
			} else {
				// Same topic format as in connect(): for token abc and package com.x the topic is
				// CF/abc/com.x. Its session is cleared before disconnecting.
				String initTopic = "CF/" + deviceID + "/" + appID;
				mqttAgent.clearSession(initTopic);
			}
			
			mqttAgent.disconnect();
			// With the agent dropped, reconnectIfNecessary builds a new one on the next start.
			mqttAgent = null;
		}

	}

	private synchronized void connect() {

		Log.i(LOG_TAG, "Connecting...");
		LogToSDCard.getInstance().debug(LOG_NAME, "Connecting...");
		// The token comes from CCPushService.getDeviceToken and the app ID from
		// CCPushService.startService. If either is missing, the method only logs; no retry is
		// scheduled.
		String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
		String appID = mPrefs.getString(PREF_APP_ID, null);
		if (deviceID == null) {
			Log.w(LOG_TAG, "Device ID not found.");
			LogToSDCard.getInstance().debug(LOG_NAME, "Device ID not found.");
		} else if (appID == null) {
			Log.w(LOG_TAG, "App ID not found.");
			LogToSDCard.getInstance().debug(LOG_NAME, "App ID not found.");
		} else {
			String initTopic = "CF/" + deviceID + "/" + appID;
			// set device ID as the sender ID
			String initSenderName = deviceID;

			/** Get Topic Broker's host name */
			String pushHost = getServiceHost(getBaseContext(), deviceID);
			// The host lookup is blocking network I/O. connect() is reached only through
			// reconnectIfNecessary on the worker thread started by reconnectInBackground. A blank
			// host falls into the backoff path.
			if (pushHost == null || "".equals(pushHost.trim())) {
				Log.e(LOG_TAG, "Failed to find broker host. Will retry later.");
				// We will retry until we get a host.
				scheduleReconnect(mStartTime);
				return;
			}
			Log.i(LOG_TAG, "initTopic: " + initTopic + "  Server:" + pushHost);
			LogToSDCard.getInstance().debug(LOG_NAME, "initTopic: " + initTopic + "  Server:" + pushHost);

			// Replaces the agent reference. The device token serves as client name, and the
			// callbacks below turn connection events into backoff, keep-alive and broadcast
			// actions.
			mqttAgent = new IA92Agent(pushHost, 1883, initSenderName, initTopic,
					new IMQTTEvent() {

						public void generalFail(Throwable exception) {
							Log.e(LOG_TAG,
									"General Problem occured. Exception Type: "
											+ exception.getClass()
													.getName()
											+ "; Exception Message: "
											+ exception.getMessage(),
									exception);
							LogToSDCard.getInstance().debug(LOG_NAME, "General Problem occured. Exception Type: "
									+ exception.getClass().getName()
									+ "; Exception Message: "
									+ exception.getMessage());
						}

						public void connected() {
							Log.i(LOG_TAG, "MQTT connected.");
							LogToSDCard.getInstance().debug(LOG_NAME, "MQTT Connected");

							// Reset the interval back to what was initially
							// configured.
							mPrefs.edit()
									.putLong(PREF_RETRY,
											INITIAL_RETRY_INTERVAL)
									.commit();

							// Keep-alives are scheduled only after a connection succeeds, and
							// disconnected() cancels them, so they run only while connected.
							mStartTime = System.currentTimeMillis();

							// Start a keep-alive thread
							startKeepAlives();
						}

						public void disconnected() {
							Log.i(LOG_TAG, "MQTT disonnected.");
							LogToSDCard.getInstance().debug(LOG_NAME, "MQTT Disonnected");

							// Only logs the mismatch; no reconnect is scheduled from this
							// callback.
							if (wasEnabled()) {
								Log.w(LOG_TAG,
										"MQTT disonnected, but MQTT Service is on.");
							}

							// Stop the keep-alive thread
							stopKeepAlives();
						}

						public void failConnect(Throwable exception) {
							Log.e(LOG_TAG,
									"Failed to connect to MQTT Server. Exception Type: "
											+ exception.getClass()
													.getName()
											+ "; Exception Message: "
											+ exception.getMessage(),
									exception);
							LogToSDCard.getInstance().debug(LOG_NAME, "MQTT Connect Failed");

							// We migth not destroy service when connect
							// failed.
							if ((mEnabled == true)
									&& (isNetworkAvailable() == true)) {
								// The backoff continues only while the service is enabled and
								// online. A failure while offline waits for the connectivity
								// receiver instead.
								scheduleReconnect(mStartTime);
							}
						}

						public void failDisconnect(Throwable exception) {
							Log.w(LOG_TAG,
									"Failed to disconnect to MQTT Server. Exception Type: "
											+ exception.getClass()
													.getName()
											+ "; Exception Message: "
											+ exception.getMessage(),
									exception);
						}

						public void topicSubscribed(String topicName,
								int qos) {
						}

						public void failSubscribe(String topicName,
								Throwable exception) {
						}

						public void messagePublished(String msgid) {
						}

						public void failPublish(String msgid,
								Throwable exception) {
						}

						public void messageArrived(String topic,
								String payload) {
							Log.i(LOG_TAG, "Got message: " + payload);
							LogToSDCard.getInstance().debug(LOG_NAME, "Got a message:" + payload);

							// Null or empty payloads are dropped without a broadcast.
							if (payload != null && !payload.equals("")) {
								LogToSDCard.getInstance().debug(LOG_NAME, "Preparing Json:" + payload);
								JSONObject payloadJson = null;

								/** Try to parse payload into JSONObject. */
								try {
									payloadJson = new JSONObject(payload);
								} catch (JSONException ex) {
									/**
									 * Assume payload is the message we
									 * want
									 * to show. Put that message in
									 * android ->
									 * alert.
									 */
									payloadJson = new JSONObject();
									// A payload that is not a JSON object is wrapped, so the text
									// hi becomes {"android":{"alert":"hi"}} and receivers always
									// get the same shape.
									JSONObject androidJsonPart = new JSONObject();
									try {
										androidJsonPart.put("alert", payload);
										payloadJson.put("android", androidJsonPart);
									} catch (JSONException ex1) {
									}
								}

								LogToSDCard.getInstance().debug(LOG_NAME, "Ready to show notification");
								showNotification(payloadJson);
							}
						}
					});

		}
	}

	// Send a keep alive, if there is a connection.
	synchronized private void keepAlive() {
		LogToSDCard.getInstance().debug(LOG_NAME, "keepAlive");
		// Does nothing when disabled or without an agent, so a keep-alive alarm arriving after
		// stop has no effect.
		if (mEnabled && mqttAgent != null) {
			mqttAgent.sendKeepAlive();
		}
	}

	// Schedule application level keep-alives using the AlarmManager
	private void startKeepAlives() {
		LogToSDCard.getInstance().debug(LOG_NAME, "Start keepAlive");
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_KEEPALIVE);
		// Request code 0 and an intent with the same class and action give the same PendingIntent
		// as in stopKeepAlives, which lets the cancel there remove this alarm. setRepeating
		// replaces any earlier alarm for it.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first ping fires one interval from now and then repeats every 15 minutes. RTC_WAKEUP
		// wakes the device for it.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis()
				+ KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
	}

	// Remove all scheduled keep-alives
	private void stopKeepAlives() {
		LogToSDCard.getInstance().debug(LOG_NAME, "Stop keepAlive");
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	// We schedule a reconnect based on the starttime of the service
	public void scheduleReconnect(long startTime) {
		// the last keep-alive interval
		long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

		// Schedule the reconnect, using a growing retry interval.
		interval *= 2;
		// Doubles the previous delay and caps it at 15 minutes. Starting from 1000 ms the delays
		// run 2000, 4000, 8000 … 512000, then 900000, which repeats until connected() resets the
		// value.
		interval = Math.min(interval, MAXIMUM_RETRY_INTERVAL);

		Log.i(LOG_TAG, "Rescheduling connection in " + interval + "ms.");

		// Save the new internval.
		mPrefs.edit().putLong(PREF_RETRY, interval).commit();

		// Schedule a reconnect using the alarm manager.
		long now = System.currentTimeMillis();
		long wall = now + interval;
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		// Has the same PendingIntent identity as in cancelReconnect. set() replaces any reconnect
		// already pending, so at most one is outstanding.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, wall, pi);
	}

	// Remove the scheduled reconnect
	public void cancelReconnect() {
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	synchronized private void reconnectIfNecessary() {
		// Connects only when enabled and the agent is absent, Disconnect or Problematic. A
		// Connected agent is left alone, so duplicate reconnect triggers have no effect.
		if (mEnabled
				&& ((mqttAgent == null)
						|| mqttAgent.getStatus().equals(
								MQTTConnectionStatus.Disconnect) || mqttAgent
						.getStatus().equals(MQTTConnectionStatus.Problematic))) {
			Log.i(LOG_TAG, "Reconnecting...");
			connect();
		}
	}

	// The host lookup and the connection may not run on the main thread.
	private void reconnectInBackground() {
		// Each call starts a new thread, and the synchronized methods make concurrent calls run
		// one after another.
		new Thread(new Runnable() {
			public void run() {
				reconnectIfNecessary();
			}
		}).start();
	}

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean hasConnectivity = (info != null && info.isConnected()) ? true
					: false;
			String typeName = (info != null) ? info.getTypeName() : "notype";
			String reason = (info != null) ? info.getReason() : "noreason";

			// The decision uses the currently active network, not the broadcast's NetworkInfo,
			// which is only logged.
			boolean networkAvailability = isNetworkAvailable();
			Log.i(LOG_TAG, "Connectivity changed: available tag:"+ networkAvailability + 
					"; connected:" + hasConnectivity + 
					"; type:" + typeName + 
					"; reason:" + reason);
			LogToSDCard.getInstance().debug(LOG_NAME,"Connectivity changed: available-tag:"+ networkAvailability + 
					"; connected:" + hasConnectivity + 
					"; type:" + typeName + 
					"; reason:" + reason);

			if (networkAvailability == true) {
				reconnectInBackground();
			} else if (mqttAgent != null) {
				// When offline, the agent is disconnected and any pending reconnect is cancelled.
				// The enabled flag stays set, so the next change to an available network
				// reconnects.
				mqttAgent.disconnect();
				cancelReconnect();
			}

		}
	};

	private boolean isAppInBackground() {
		final Context context = getBaseContext();
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list is treated as foreground.
		if (appProcesses == null) {
			return false;
		}

		final String  packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The app counts as in the background unless a running process named after the package
			// has foreground importance.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return false;
			}
		}
		return true;
	}
	
	private void showNotification(JSONObject payload) {
		Intent intent = new Intent(ACTION_MSG_ARRIVAL);
		// setPackage limits delivery to this app. The payload extra always holds a JSON object
		// string.
		intent.setPackage(getBaseContext().getPackageName());
		intent.putExtra("payload", payload.toString());
		intent.putExtra("background", this.isAppInBackground());
		sendBroadcast(intent);
	}

	/** Check if we are online */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		// Online means an active network that reports connected; having no active network counts
		// as offline.
		return info.isConnected();
	}

	private String getServiceHost(final Context androidContext,
			final String deviceID) {
		String host = null;

		SharedPreferences pref = androidContext.getSharedPreferences(
				PushService.LOG_TAG, MODE_PRIVATE);

		// remove cached host
		pref.edit().remove(PREF_PUSH_HOST).commit();
		
		host = pref.getString(PREF_PUSH_HOST, null);
		if (host == null) {

			// The device token is the lookup key; the base URL comes from PREF_COORDINATOR_URL
			// when it is set.
			String url = pref.getString(PREF_COORDINATOR_URL, "https://push-coordinator.cloud.solroro.com") + "/v1/push_notification/host.json?token="
					+ deviceID;
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			// Keep trying to get host for MAX_TRY_TIMES, then give it up.
			final int MAX_TRY_TIMES = 5;

			int count = 0;
			// Up to five back-to-back attempts, stopping at the first non-null host. Null after
			// all five makes connect() schedule a reconnect.
			while ((++count <= MAX_TRY_TIMES) && (host == null)) {
				host = requestForHost(client, request);
			}
			client.getConnectionManager().shutdown();
			if (host != null) {
				SharedPreferences.Editor editor = androidContext
						.getSharedPreferences(PushService.LOG_TAG, MODE_PRIVATE).edit();
				editor.putString(PushService.PREF_PUSH_HOST, host);
				editor.commit();
			}
		}

		return host;
	}

	private String requestForHost(final HttpClient httpClient,
			final HttpGet request) {
		String host = null;
		try {
			HttpResponse response = httpClient.execute(request);
			InputStream is = response.getEntity().getContent();

			String res = convertStreamToString(is);
			JSONObject json = new JSONObject(res);
			// Any failure, including a response without a hostname field, is caught and yields
			// null, so the caller tries again.
			host = json.getString("hostname");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return host;
	}

	public static String convertStreamToString(InputStream is) {

		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line is re-terminated with a newline, so non-empty output always ends in
				// one. JSON parsing ignores the trailing whitespace.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed whether or not reading failed. After an IOException, the
				// text read so far is returned.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}

}
