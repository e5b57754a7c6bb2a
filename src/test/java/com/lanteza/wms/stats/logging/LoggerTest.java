/*
 * Checks where the stats log goes and how an error rolls it. The server home property points at a
 * temporary folder, info lines append to the log, and each error renames it to .error, or to
 * .error.1 when that already exists.
 */
package com.lanteza.wms.stats.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest
{
	@ClassRule
	public static TemporaryFolder serverHome = new TemporaryFolder();

	@BeforeClass
	public static void setServerHome() throws Exception
	{
		// Set before any logger call in this class, so the log lands in the temporary home.
		System.setProperty(Bootstrap.SERVER_HOME_PROPERTY, serverHome.getRoot().getPath());
		// A line already present shows that the logger appends rather than truncating.
		Files.write(new File(serverHome.getRoot(), "lanteza-stats.log").toPath(), "an earlier run's line\n".getBytes(StandardCharsets.UTF_8));
	}

	private static String text(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void linesLandInTheServerHomeAndAnErrorRollsTheFile() throws Exception
	{
		File logFile = new File(serverHome.getRoot(), "lanteza-stats.log");
		// getLogger ignores its class argument, so null is accepted.
		WMSLoggerFactory.getLogger(null).info("first info line");
		assertTrue(text(logFile).contains("an earlier run's line"));
		assertTrue(text(logFile).contains("first info line"));

		WMSLoggerFactory.getLogger(null).error("an error line");
		// After the error the plain log is gone until the next line recreates it.
		assertFalse(logFile.exists());
		String rolled = text(new File(serverHome.getRoot(), "lanteza-stats.log.error"));
		assertTrue(rolled.contains("first info line"));
		assertTrue(rolled.contains("an error line"));

		// -- the line that reopens the file is kept, and a second error keeps the first error's file
		WMSLoggerFactory.getLogger(null).info("line after the roll");
		assertTrue(text(logFile).contains("line after the roll"));
		WMSLoggerFactory.getLogger(null).error("a second error line");
		assertTrue(text(new File(serverHome.getRoot(), "lanteza-stats.log.error")).contains("an error line"));
		assertTrue(text(new File(serverHome.getRoot(), "lanteza-stats.log.error.1")).contains("a second error line"));
	}
}
