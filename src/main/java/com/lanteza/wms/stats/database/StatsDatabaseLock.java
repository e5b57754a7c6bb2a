package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * The one open file shared by all StatsDatabase objects on a filename, with the count of the references taken on it.
 */
public class StatsDatabaseLock
{
	private IStatsFileDatabase db = null;
	private int refCount = 0;

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}

	public int getRefCount()
	{
		return refCount;
	}

	/**
	 * Pair each increment with one decrementRefCount.
	 */
	public void incrementRefcount()
	{
		refCount++;
	}

	// -- returns the new refcount
	public int decrementRefCount()
	{
		// Prefix decrement, so releasing the last reference returns 0.
		return --refCount;
	}
}
