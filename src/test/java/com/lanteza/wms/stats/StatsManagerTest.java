/*
 * Exercises StatsManager against a StatsDatabaseManager rooted in a fresh temporary folder per
 * test, switching monitoring through a system property that stays set for later tests in the JVM.
 * Some tests fill application counters, start the manager, call run to collect once and poll the
 * written files through newest. Others cover a handler pool that refuses a worker, monitoring
 * turned off, and the min, max and average that rollup writes.
 */
package com.lanteza.wms.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsManagerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IStatsDatabaseManager databaseManager = new StatsDatabaseManager();

	@Before
	public void setUp()
	{
		databaseManager.setStorageRoot(folder.getRoot().getPath());
	}

	// -- the newest entry of a level's table, waiting up to 10 s for the worker to write it
	private int[] newest(IStatsDatabase<?> db, int level, int table) throws Exception
	{
		// Opens and closes on each try; after 100 tries it returns null, which fails the array
		// assertions.
		for (int i = 0; i < 100; i++)
		{
			db.open();
			List<? extends StatsEntry> entries = db.read(level, table, StatsUtilsDateTime.getNow().minusMinutes(1), null);
			db.close();
			if (!entries.isEmpty())
				return entries.get(entries.size() - 1).getFieldData();
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void collectionWritesEachPartOfTheServerAndItsMinuteRollupWhileEnabled() throws Exception
	{
		VHostSingleton vhost = VHostSingleton.addVHost("vh");
		vhost.addApplicationFolder("live");
		vhost.addApplicationFolder("vod");
		IApplication live = vhost.getApplication("live");
		// Session types 0 and 2 get 3 and 4 connections; the byte rates 2048 and 5120 are expected
		// as 2 and 5, whole kilobytes.
		live.getConnectionCounter(0).setCurrent(3);
		live.getConnectionCounter(2).setCurrent(4);
		live.getIoPerformanceCounter().setMessagesInBytesRate(2048);
		live.getIoPerformanceCounter().setMessagesOutBytesRate(5 * 1024);

		System.setProperty(MonitoringConfig.ENABLED_PROPERTY, "true");
		StatsManager statsManager = new StatsManager();
		statsManager.setStatsDatabaseManager(databaseManager);
		statsManager.startManager(Server.getInstance());
		assertTrue(statsManager.isEnabled());
		// run is called directly so that one collection happens without waiting.
		statsManager.run();

		assertArrayEquals(new int[] { 2, 5, 3, 0, 0, 4, 0, 0, 0, 0 }, newest(databaseManager.applicationGetDatabase("vh", "live"), 0, 0));
		// An application with no counters set still gets a row, all zeros.
		assertArrayEquals(new int[10], newest(databaseManager.applicationGetDatabase("vh", "vod"), 0, 0));
		// The vhost row sums its applications: 2, 5 and 3 + 4 = 7 connections.
		assertArrayEquals(new int[] { 2, 5, 7 }, newest(databaseManager.vhostGetDatabase("vh"), 0, 0));
		int[] server = newest(databaseManager.serverGetDatabase(), 0, 0);
		assertEquals(7, server[2]);
		assertTrue(server[3] > 0);		// heap in MB
		int[] machine = newest(databaseManager.machineGetDatabase(), 0, 0);
		assertTrue(machine[1] > 0 && machine[2] > 0);		// memory and disk in MB
		// Level 1 table 2 holds the minute average, which here equals the unchanged raw values.
		assertArrayEquals(new int[] { 2, 5, 7 }, newest(databaseManager.vhostGetDatabase("vh"), 1, 2));

		statsManager.stopManager();
		assertFalse(statsManager.isEnabled());
	}

	@Test
	public void collectionGoesOnAfterTheHandlerPoolRefusesAWorker() throws Exception
	{
		// Example: 4300 ms into a 5 s interval sleeps 800 ms, to 100 ms into the next.
		long millisOfInterval = StatsUtilsDateTime.getNow().getMillis() % 5000;
		if (millisOfInterval > 4000)
			Thread.sleep(5100 - millisOfInterval);		// -- keep the first scheduled run after ours
		final ThreadPool refusesFirstTask = new ThreadPool()
		{
			private boolean refused = false;

			// Only the first execute is refused; later ones reach the real pool.
			public void execute(Runnable runnable)
			{
				if (!refused)
				{
					refused = true;
					throw new RejectedExecutionException();
				}
				super.execute(runnable);
			}
		};

		System.setProperty(MonitoringConfig.ENABLED_PROPERTY, "true");
		StatsManager statsManager = new StatsManager();
		statsManager.setStatsDatabaseManager(databaseManager);
		statsManager.startManager(new IServer()
		{
			public ThreadPool getHandlerThreadPool()
			{
				return refusesFirstTask;
			}
		});
		// This run's execute is refused, and any exception out of run would fail the test. The
		// machine row must therefore come from a later collection, which newest waits up to 10 s
		// for.
		statsManager.run();
		assertNotNull(newest(databaseManager.machineGetDatabase(), 0, 0));
		statsManager.stopManager();
	}

	@Test
	public void startSchedulesNothingWhileMonitoringIsOff()
	{
		System.setProperty(MonitoringConfig.ENABLED_PROPERTY, "false");
		StatsManager statsManager = new StatsManager();
		statsManager.setStatsDatabaseManager(databaseManager);
		statsManager.startManager(Server.getInstance());
		assertFalse(statsManager.isEnabled());
	}

	@Test
	public void rollupGivesMinMaxAvgOfTheMinuteAndRollsThemIntoTheHour() throws Exception
	{
		int millisOfMinute = StatsUtilsDateTime.getNow().getMillisOfDay() % 60000;
		if (millisOfMinute > 50000)
			Thread.sleep(60000 - millisOfMinute);		// -- keep the raw entries and the rollup in one minute
		DateTime minute = StatsUtilsDateTime.getNormalizedToMinutes();
		IStatsDatabase<?> db = databaseManager.serverGetDatabase();
		assertTrue(db.open());
		int[] connections = { 4, 1, 7 };
		for (int i = 0; i < connections.length; i++)
		{
			StatsEntryServer entry = new StatsEntryServer(minute.plusSeconds(5 * i));
			entry.setConnectionCount(connections[i]);
			db.write(0, new StatsEntry[] { entry });
			// A new, unstarted StatsManager rolls up after each write, so the last rollup runs
			// once all three raw rows exist.
			new StatsManager().rollup(db);
		}

		// Level 1 tables 0, 1 and 2 hold min, max and average: 1, 7 and (4 + 1 + 7) / 3 = 4; level
		// 2 repeats them.
		int[] minMaxAvg = { 1, 7, 4 };
		for (int table = 0; table < 3; table++)
		{
			assertEquals(minMaxAvg[table], ((StatsEntryServer) db.read(1, table, minute, null).get(0)).getConnectionCount());
			assertEquals(minMaxAvg[table], ((StatsEntryServer) db.read(2, table, minute, null).get(0)).getConnectionCount());
		}
		db.close();
	}
}
