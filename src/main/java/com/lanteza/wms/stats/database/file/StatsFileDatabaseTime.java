package com.lanteza.wms.stats.database.file;

public class StatsFileDatabaseTime
{
	public long time = 0;		// seconds (UNIX epoch time)
	/**
	 * A slot index in the level's ring, not an age from the oldest row.
	 */
	public int row = 0;
}
