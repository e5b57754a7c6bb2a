/*
 * Tests the server database's row handling on a file in a fresh temporary folder, opened in setUp
 * and closed in tearDown. write puts one entry per table, and read turns a table's entries into
 * seconds=count strings to compare with row. The tests cover time ranges, rewrites, reopening,
 * ring overflow on the day level and times before the epoch.
 */
package com.lanteza.wms.stats.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsDatabaseTest
{
	private static final DateTime T0 = new DateTime(2026, 12, 1, 10, 0, 0, DateTimeZone.UTC);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IStatsDatabaseManager manager = new StatsDatabaseManager();
	private IStatsDatabase<?> db = null;

	@Before
	public void setUp()
	{
		manager.setStorageRoot(folder.getRoot().getPath());
		db = manager.serverGetDatabase();
		assertTrue(db.open());
	}

	@After
	public void tearDown()
	{
		db.close();
	}

	// -- one entry per table, table t holding connection count value + 1000 * t
	private boolean write(IStatsDatabase<?> db, int level, DateTime time, int value, int tables)
	{
		StatsEntry[] entries = new StatsEntry[tables];
		for (int t = 0; t < tables; t++)
		{
			StatsEntryServer entry = new StatsEntryServer(time);
			// Example: value 40 with 3 tables gives 40, 1040 and 2040.
			entry.setConnectionCount(value + 1000 * t);
			entries[t] = entry;
		}
		return db.write(level, entries);
	}

	private List<String> read(IStatsDatabase<?> db, int level, int table, DateTime start, DateTime end)
	{
		List<String> rows = new ArrayList<String>();
		for (StatsEntry entry : db.read(level, table, start, end))
			rows.add(entry.getDateTime().getMillis() / 1000 + "=" + ((StatsEntryServer) entry).getConnectionCount());
		return rows;
	}

	private String row(DateTime time, int value)
	{
		return time.getMillis() / 1000 + "=" + value;
	}

	@Test
	public void rawRowsReadBackFromStartWithAndWithoutEnd()
	{
		for (int i = 0; i < 4; i++)
			assertTrue(write(db, 0, T0.plusSeconds(5 * i), i + 1, 1));

		// Starting at T0+5 leaves out the first row; with no end the read runs to the newest.
		assertEquals(Arrays.asList(row(T0.plusSeconds(5), 2), row(T0.plusSeconds(10), 3), row(T0.plusSeconds(15), 4)),
				read(db, 0, 0, T0.plusSeconds(5), null));
		// The end time is inclusive, so T0+10 is kept.
		assertEquals(Arrays.asList(row(T0.plusSeconds(5), 2), row(T0.plusSeconds(10), 3)),
				read(db, 0, 0, T0.plusSeconds(5), T0.plusSeconds(10)));
	}

	@Test
	public void rewriteReplacesItsRowAndEarlierWriteDropsNewerRows()
	{
		write(db, 0, T0, 1, 1);
		write(db, 0, T0.plusSeconds(5), 2, 1);
		// A write at the newest row's time replaces it: 2 becomes 7.
		write(db, 0, T0.plusSeconds(5), 7, 1);
		assertEquals(Arrays.asList(row(T0, 1), row(T0.plusSeconds(5), 7)), read(db, 0, 0, T0, null));

		write(db, 0, T0.plusSeconds(10), 3, 1);
		write(db, 0, T0.plusSeconds(15), 4, 1);
		// A write earlier than the newest drops T0+10 and T0+15 and replaces T0+5 with 9.
		write(db, 0, T0.plusSeconds(5), 9, 1);
		assertEquals(Arrays.asList(row(T0, 1), row(T0.plusSeconds(5), 9)), read(db, 0, 0, T0, null));
	}

	@Test
	public void rowsSurviveCloseAndReopenAndASecondOpenerKeepsTheFileOpen()
	{
		write(db, 0, T0, 1, 1);
		write(db, 0, T0.plusSeconds(5), 2, 1);
		db.close();

		// The first db was closed above; tearDown closes this one.
		db = manager.serverGetDatabase();
		IStatsDatabase<?> other = manager.serverGetDatabase();
		assertTrue(db.open());
		assertTrue(other.open());
		// Closing other must leave db open, which the read below checks.
		other.close();
		assertEquals(Arrays.asList(row(T0, 1), row(T0.plusSeconds(5), 2)), read(db, 0, 0, T0, null));
	}

	@Test
	public void dayLevelPastItsRowCountKeepsTheNewestRowsOfEachTable()
	{
		DateTime day0 = T0.withTimeAtStartOfDay().minusDays(400);
		// 400 daily rows go into a level that the assertions show keeps 360, so days 0 to 39 are
		// overwritten in every table.
		for (int i = 0; i < 400; i++)
			assertTrue(write(db, 3, day0.plusDays(i), i, 3));

		for (int table = 0; table < 3; table++)
		{
			List<String> rows = read(db, 3, table, day0.plusDays(40), null);
			assertEquals(360, rows.size());
			// Example: table 2 starts at day 40 with 40 + 2000 = 2040.
			assertEquals(row(day0.plusDays(40), 40 + 1000 * table), rows.get(0));
			assertEquals(row(day0.plusDays(399), 399 + 1000 * table), rows.get(359));
		}
	}

	@Test
	public void timeBeforeTheEpochIsRefused()
	{
		// A time before the file's epoch makes write return false and stores nothing.
		assertFalse(write(db, 0, new DateTime(2012, 1, 1, 0, 0, 0, DateTimeZone.UTC), 1, 1));
		assertTrue(read(db, 0, 0, T0, null).isEmpty());
	}
}
