/*
 * Store of stats entries by level: write takes an array of entries for one level, and read returns
 * one table's entries between two times; the tests open before either and close afterwards.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public boolean open();

	public List<T> read(int levelIndex, int tableIndex, DateTime startTime, DateTime endTime);

	public boolean write(int levelIndex, StatsEntry[] entries);

	public void close();

	public String getFilename();

	public void setDebugLogging(boolean val);
}
