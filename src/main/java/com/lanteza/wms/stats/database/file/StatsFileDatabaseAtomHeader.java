package com.lanteza.wms.stats.database.file;

/**
 * readLevel takes filePointer as the start of the level settings.
 */
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;			// bytes that follow the 8 byte atom preamble
	public long filePointer = 0;	// file position right after the preamble
}
