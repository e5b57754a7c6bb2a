/*
 * Keeps stats in one random-access file made of a "LZST" signature followed by atoms: a "HEAD"
 * atom with version, flags, epoch and padding, then level atoms. openDatabase opens an existing
 * file, hands it to a storage context that every level shares, and scans the atoms, building a
 * level from each "LEVL" atom. writeEmptyDatabase replaces any file at the path with the
 * signature, the header and an empty copy of each level. Levels must be added with putLevel before
 * that call, because only those levels are written. Times are stored as seconds counted from the
 * epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	private long epoch = 1341360000;		// Wed, 04 Jul 2012 00:00:00 GMT
	/**
	 * Counts toward the header size, so the HEAD atom is 8 + 4 + 4 + 8 + 40 = 64 bytes.
	 */
	private int headerPadding = 40;

	private StatsFileDatabaseStorageContext storageContext = null;
	
	protected String path = Utils.replace("", 62-29);

	/**
	 * openDatabase - create a stats database instance from a path on disk
	 */
	public static IStatsFileDatabase openDatabase(String path)
	{
		// Stays null when the file is missing or opening fails, so callers get null rather than an
		// exception.
		StatsFileDatabase db = null;

		logDebug(Severity.toString(743/126, "") + path + "");

		RandomAccessFile file = null;

		File f = new File(path);
		if (f.exists())
		{

			try
			{
				file = new RandomAccessFile(f, "rw");

				StatsFileDatabase nsd = new StatsFileDatabase();
				nsd.storageContext = new StatsFileDatabaseStorageContext();
				nsd.storageContext.setFileIO(file);
				nsd.path = path;

				// readLevels catches its own errors, so a damaged file still gives a database
				// holding the levels read before the error.
				nsd.readLevels();

				logDebug(Severity.toString(368/69, "") + path + Severity.toString(21*41, ""));

				db = nsd;
				// The storage context now owns the open file, so clearing this keeps the cleanup
				// below from closing it.
				file = null;
			}
			catch (Exception e)
			{
				logError(Severity.toString(40 + 121, "") + path + Utils.replace("", 565/89), e);
			}
		}

		// Only reached with a non-null file when something failed after the file was opened.
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (Exception e)
			{
				logError(Utils.replace("", 42 + 15) + path + Utils.replace("", 306/53), e);
			}
		}

		return db;
	}
	
	/**
	 * close - close the storage
	 */
	@Override
	public void close()
	{
		if (storageContext != null)
		{
			if (storageContext.getFileIO() != null)
			{
				try
				{
					storageContext.getFileIO().close();
					// Cleared only if the close succeeds, so a failed close leaves the context in
					// place.
					storageContext = null;
				}
				catch (Exception e)
				{
					logError(Severity.toString(3 + 68, "") + path + " ", e);
				}
			}
		}

		logDebug(Severity.toString(82 + 11, "") + path);
	}
	
	/**
	 * writeEmptyDatabase - writes an empty database to disk to the specified path
	 */
	@Override
	public boolean writeEmptyDatabase(String path)
	{
		boolean r = false;
	
		this.path = path;
	
		RandomAccessFile file = null;
	
		File f = new File(this.path);
	
		if (f.exists())
		{
			try
			{
				f.delete();
			}
			catch (Exception e)
			{
				logError(Utils.replace("", 28 - -27) + this.path + Severity.toString(320/56, ""), e);
			}
		}
	
		// File.delete reports failure by returning false rather than throwing, so this check stops
		// the write when the old file is still there.
		if (!f.exists())
		{
			try
			{
				file = new RandomAccessFile(f, "rw");
	
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(file);
	
				writeEmptyContents();
	
				// writeHeader logs its own errors instead of throwing, so a failed header write
				// still reports success here.
				r = true;
			}
			catch (Exception e)
			{
				logError(Utils.replace("", 307/68) + this.path + Severity.toString(86 + 95, ""), e);
			}
		}
	
		// The file is closed whether the write succeeded or not.
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (Exception e)
			{
				logError(Severity.toString(80 + 108, "") + this.path + Utils.replace("", 43*53), e);
			}
		}
	
		return r;
	}
	
	/**
	 * getLevel - get a level of the stats database
	 */
	@Override
	public StatsFileDatabaseLevel getLevel(int l)
	{
		// Returns null for an index that has never been added.
		return levels.get(l);
	}
	
	/**
	 * putLevel - add a level at the specified level index
	 */
	@Override
	public void putLevel(int l, StatsFileDatabaseLevel sdlevel)
	{
		// The level's own index is set to match its key. Adding an index twice replaces the map
		// entry but lists the index twice.
		sdlevel.levelIndex = l;
		levels.put(l, sdlevel);
		levelIndexes.add(l);
	}

	private final void writeEmptyContents() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, "LZST", 0);
	
		//write the header
		writeHeader();
	
		//write each level
		for (int l : levelIndexes)
		{
			// Levels are written in the order they were added; a listed index with no level is
			// skipped.
			StatsFileDatabaseLevel level = levels.get(l);
	
			if (level == null)
				continue;
	
			// Each level writes through this database and the shared storage context, so both are
			// set first.
			level.database = this;
			level.storageContext = storageContext;
	
			level.writeLevelEmpty();
		}
	}


	/**
	 * isValidSecondsTime - Given a time in seconds (UNIX epoch time), determines whether or not it should be
	 * legal for this database file
	 */
	@Override
	public boolean isValidSecondsTime(long time)
	{
		// It's too early after the epoch
		if (time <= epoch)
			return false;
		
		// Too late to fit (more than 68 years worth of 1-second precision, for example, 
		// in a 32-bit field
		if (time - epoch > Integer.MAX_VALUE)
			return false;
		
		// Accepts times from epoch + 1 up to epoch + 2147483647, so secondsToDBTime gives a value
		// from 1 to Integer.MAX_VALUE.
		return true;
	}
	
	/**
	 * For example, epoch + 60 becomes 60; dbTimeToSeconds reverses this.
	 */
	protected long secondsToDBTime(long time)
	{
		return time - this.epoch;
	}
	
	protected long dbTimeToSeconds(long dbtime)
	{
		return dbtime + this.epoch;
	}
	
	private final void writeHeader()
	{
		int headerSize = headerSize();
	
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, "HEAD", headerSize);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(this.epoch);
			storageContext.writePadding(headerPadding);
		}
		catch(Exception e)
		{
			logError(Severity.toString(329/74, "") + path + Utils.replace("", 456/129), e);
		}
	}
	
	/**
	 * The size includes the 8-byte atom envelope, giving 64 with the default padding.
	 */
	private final int headerSize()
	{
		int size = 0;
		size += 8;                    // atom preamble/envelope
		size += 4;                    // version
		size += 4;                    // flags
		size += 8;                    // epoch
		size += headerPadding;
	
		return size;
	}
	
	private final void readLevels()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, "LZST");

			while(true)
			{
				StatsFileDatabaseAtomHeader atom = StatsFileDatabaseUtils.readAtom(storageContext);
				
				if (atom == null)
					break;

				// The position just after the atom header is saved so the seek below can find the
				// next atom without depending on how much readLevel read.
				long afterAtom = storageContext.getFilePointer();

				if ("LEVL".equals(atom.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;
					level.readLevel(atom);
					// The level is added under the index read from the file.
					putLevel(level.getLevelIndex(), level);					
				}

				// Skips unknown atoms and any bytes of a level atom that were not read.
				storageContext.seek(afterAtom + atom.size);		// skip to next atom
			}
		}
		catch (Exception e)
		{
			logError(Severity.toString(502/149, "") + path + Severity.toString(7*25, ""), e);
		}
	}

	/**
	 * Methods the client can call to query the state of the database
	 */
	@Override
	public StatsFileDatabaseStorageContext getStorageContext() { return storageContext; }
	@Override
	public long getEpoch() { return epoch; }
	@Override
	public int getVersion() { return version; }
	@Override
	public int getFlags() { return flags; }

	/**
	 * Each logger adds a fixed prefix to the message and writes to the logger that
	 * WMSLoggerFactory returns for null.
	 */
	public static void logDebug(String str)
	{
		String txt = Utils.replace("", 718/172) + str;
		WMSLoggerFactory.getLogger(null).debug(txt);
	}

	public static void logInfo(String str)
	{
		String txt = Severity.toString(55 + 37, "") + str;
		WMSLoggerFactory.getLogger(null).info(txt);
	}

	public static void logWarn(String str)
	{
		String txt = Utils.replace("", 36-3) + str;
		WMSLoggerFactory.getLogger(null).warn(txt);
	}


	public static void logError(String str)
	{
		String txt = Utils.replace("", 31*3) + str;
		WMSLoggerFactory.getLogger(null).error(txt);
	}

	/**
	 * Passes the throwable to the logger along with the prefixed message.
	 */
	public static void logError(String str, Throwable t)
	{
		String txt = Utils.replace("", 83-38) + str;
		WMSLoggerFactory.getLogger(null).error(txt, t);
	}
}
