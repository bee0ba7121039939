/*
 * Obtains a device token from a coordinator over HTTP, caches it in the preferences file that
 * PushService also reads, and then starts, stops or pings PushService by sending it intents.
 * getDeviceToken, or its threaded variant, must succeed before startService, because startService
 * refuses to run without the stored token. startService also records the package name that
 * PushService later uses as the app ID.
 */
package com.solroro.cloud.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CCPushService {

	private static final String LOG_TAG = CCPushService.class.getName();
	private static final String LOG_NAME = "PushClient";
	protected static CCPushService instance;

	protected CCPushService() {
	}

	/**
	 * Lazily creates one shared instance. The class has no instance fields, so the lifecycle
	 * methods behave the same on any instance.
	 */
	public static CCPushService getInstance() {
		if (instance == null) {
			instance = new CCPushService();
		}
		return instance;
	}

	public static String getDeviceToken(final Context androidContext,
			final String appKey) {
		if (androidContext == null) {
			throw new NullPointerException(
					"Android Context could not be null!");
		}

		// Uses the same preferences file name as PushService, so a token written here is what the
		// service reads when it connects.
		SharedPreferences pref = androidContext.getSharedPreferences(
				PushService.LOG_TAG, Context.MODE_PRIVATE);

		// The per-key entry acts as the cache: a token is fetched at most once per app key, for as
		// long as this entry is kept.
		String token = pref.getString(PushService.PREF_DEVICE_ID + appKey, null);

		/** If we have already gotten the token, we will no longer request for it */
		if(token == null){
			// Use Phone IMEI as client_id
			String deviceID;
			final TelephonyManager tm = (TelephonyManager) androidContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			// A missing or empty device id falls back to a fixed constant, so the request always
			// carries a client_id.
			if (null == deviceID || deviceID.equals("")) {
				deviceID = "000000000000000";
			}

			// The coordinator base URL can be overridden through PREF_COORDINATOR_URL; otherwise
			// the built-in default is used.
			String url = pref.getString(PushService.PREF_COORDINATOR_URL, "https://push-coordinator.cloud.solroro.com") + "/v1/push_notification/device_token.json?key="
					+ appKey + "&package=" + androidContext.getPackageName()
					+ "&client_id=" + deviceID;
			
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			// Keep trying to get device token for MAX_TRY_TIMES, then give it
			// up.
			final int MAX_TRY_TIMES = 5;
			int count = 0;
			// Pre-increment gives at most five attempts (count 1 through 5), with no pause between
			// them, and the loop stops at the first non-null token.
			while (token == null && (++count <= MAX_TRY_TIMES)) {
				token = requestForDeviceToken(client, request);
			}
			// Releases the client's connections; the client is not used again after this.
			client.getConnectionManager().shutdown();
			if (token != null) {
				SharedPreferences.Editor editor = androidContext
						.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE).edit();
				// The token is written under two keys. startService and PushService read the plain
				// key, and the key with appKey appended is the cache checked above.
				editor.putString(PushService.PREF_DEVICE_ID, token);
				editor.putString(PushService.PREF_DEVICE_ID + appKey, token);
				editor.commit();
			}
		}

		// Null means all five attempts failed. Nothing is stored in that case, so the next call
		// tries again.
		return token;
	}

	public static void getDeviceTokenAsnyc(final Context androidContext,
			final String appKey, final DeviceTokenCallback callback) {
		if (androidContext == null) {
			throw new NullPointerException(
					"Android Context could not be null!");
		}

		if (callback == null) {
			throw new NullPointerException(
					"DeviceTokenCallback could not be null!");
		}

		// The blocking lookup runs on a new worker thread, so both callback methods are invoked on
		// that thread, not on the caller's.
		Runnable getDeviceTokenThread = new Runnable() {
			public void run() {
				try {
					String deviceToken = CCPushService.getDeviceToken(
							androidContext, appKey);
					if (deviceToken == null) {
						// A null token is turned into an exception so that every failure, expected
						// or not, reaches failedReceiveDeviceToken.
						throw new PushServiceException("Unable to get device token.");
					}
					callback.receivedDeviceToken(deviceToken);
				} catch (Exception ex) {
					callback.failedReceiveDeviceToken(ex);
				}
			}
		};

		Thread thread = new Thread(getDeviceTokenThread);
		thread.start();
	}

	/**
	 * 
	 * Returns true if connection is enabled.
	 */
	public boolean ifEnabled(final Context androidContext) {
		if (androidContext == null) {
			throw new NullPointerException(
					"Android Context could not be null!");
		}

		SharedPreferences p = androidContext.getSharedPreferences(
				PushService.LOG_TAG, Context.MODE_PRIVATE);
		return p.getBoolean(PushService.PREF_ENABLED, false);
	}

	/**
	 * 
	 * Kick off the push service
	 */
	public void startService(final Context androidContext)
			throws PushServiceException {
		if (androidContext == null) {
			throw new NullPointerException(
					"Android Context could not be null!");
		}

		SharedPreferences pref = androidContext.getSharedPreferences(
				PushService.LOG_TAG, Context.MODE_PRIVATE);

		// Reads the plain token key, which only getDeviceToken writes, so getDeviceToken must have
		// succeeded at least once before this call.
		String token = pref.getString(PushService.PREF_DEVICE_ID, null);
		if (token == null || "".equals(token.trim())) {
			throw new PushServiceException(
					"Unable to start push service: no device token.");
		}

		LogToSDCard.getInstance().debug(LOG_NAME, "Starting service!");

		String packageName = androidContext.getPackageName();
		SharedPreferences.Editor editor = androidContext
				.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE).edit();

		// PushService combines this app ID with the device token to build its topic, so the ID is
		// stored before the start intent is sent.
		editor.putString(PushService.PREF_APP_ID, packageName);
		editor.commit();

		PushService.actionStart(androidContext);
	}

	public void stopService(final Context androidContext) {
		LogToSDCard.getInstance().debug(LOG_NAME, "Stopping service!");
		// Only sends the stop intent; the service itself clears the enabled flag and disconnects.
		PushService.actionStop(androidContext);
	}

	public void keepaliveService(final Context androidContext) {
		PushService.actionPing(androidContext);
	}

	// private methods
	private static String requestForDeviceToken(
			final HttpClient httpClient, final HttpGet request) {
		String token = null;
		try {
			HttpResponse response = httpClient.execute(request);
			InputStream is = response.getEntity().getContent();

			// Any failure is caught below and yields null, which makes the caller's loop try
			// again. This covers a connection error, a missing entity, unparsable JSON or an
			// absent device_token field.
			String res = PushService.convertStreamToString(is);
			JSONObject json = new JSONObject(res);
			token = json.getString("device_token");
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Failed to request device token.", ex);
			LogToSDCard.getInstance().debug(
					LOG_NAME,
					"Failed to request device token. Exception:"
							+ ex.getMessage());

		}

		return token;
	}

}
