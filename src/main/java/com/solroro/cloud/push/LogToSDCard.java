package com.solroro.cloud.push;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends debug lines to a log file on external storage, one file a name.
 */
public class LogToSDCard {

	private static final String LOG_TAG = LogToSDCard.class.getName();
	private static LogToSDCard instance;

	protected LogToSDCard() {
	}

	public static synchronized LogToSDCard getInstance() {
		if (instance == null) {
			instance = new LogToSDCard();
		}
		return instance;
	}

	public synchronized void debug(String name, String message) {
		File file = new File(Environment.getExternalStorageDirectory(), name
				+ ".log");
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
				Locale.US).format(new Date());
		try {
			FileWriter writer = new FileWriter(file, true);
			try {
				writer.write(date + " " + name + ": " + message + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to write to " + file, e);
		}
	}
}
