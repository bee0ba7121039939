package com.solroro.cloud.push;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogToSDCardTest {

	@Test
	public void debugAppendsADatedLineToTheNamedFile() throws Exception {
		LogToSDCard.getInstance().debug("TestLog", "first");
		LogToSDCard.getInstance().debug("TestLog", "second");

		String log = new String(Files.readAllBytes(new File(
				Environment.getExternalStorageDirectory(), "TestLog.log")
				.toPath()), "UTF-8");
		assertTrue(log, log.matches(
				"\\d{4}-\\d\\d-\\d\\d [\\d:.]+ TestLog: first\n"
						+ "\\d{4}-\\d\\d-\\d\\d [\\d:.]+ TestLog: second\n"));
	}
}
