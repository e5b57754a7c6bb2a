/*
 * Stores time-stamped statistics rows in a file database with four resolution levels, and turns
 * stored rows back into typed entries. All instances that use the same filename share one
 * StatsDatabaseLock from a static map; the lock holds the open file database and a reference
 * count. create, read, write and delete each take a reference, synchronize on that lock, work on
 * the shared database and then give the reference back. open() keeps its reference until close(),
 * which closes the file only when that is the last one left. A new file needs create() before
 * open(), and read, write and delete need an open database.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T> {

	/**
	 * Keyed by filename and guarded by synchronizing on the map itself, while each lock's own
	 * monitor guards its database. An entry stays in the map only while its reference count is
	 * above zero.
	 */
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();
	
	private String filename = null;
	private boolean debug = false;
	/**
	 * Prefix for every log line; the subclass constructors replace it.
	 */
	protected String className = Severity.toString(994 / 143, "");
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String val) {
		filename = val;
	}
	
	/**
	 * Writes a new empty file with four levels, each with fieldCount fields per row, and records
	 * filename on this instance. The file is closed again afterwards, so open() is still needed.
	 * Returns false if any step throws; the error is logged, not rethrown.
	 */
	public boolean create(String filename, int fieldCount) {
		boolean success = false;
		
		StatsFileDatabase fileDatabase = null;
		// Holding the file's shared lock keeps create from overlapping open, read, write or delete
		// on the same filename.
		synchronized(getLock(filename)) {
			try {
				fileDatabase = new StatsFileDatabase();
				this.filename = filename;
				
				// Level sizes give these spans: 8640 rows of 5 s is 12 hours, 4320 rows of 60 s is
				// 3 days, 720 rows of 3600 s is 30 days, and 365 rows of 86400 s is one year.
				// Level 0 has one table, the others three.
				for(int levelIndex = 0; levelIndex < 4; levelIndex++) {
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					
					// -- common settings
					level.setFieldCount(fieldCount);
				
					logDebug(Severity.toString(54 + 27, "") + this.filename + Utils.replace("", -6 - -47) + StatsUtilsStrings.getLevelName(levelIndex));
					switch(levelIndex) {
					case 0:
						level.setRowCountMax(8640);
						level.setTableCount(1);
						level.setTimeIncrement(5);
						break;
					case 1:
						level.setRowCountMax(4320);
						level.setTableCount(3);
						level.setTimeIncrement(60);
						break;
					case 2:
						level.setRowCountMax(720);
						level.setTableCount(3);
						level.setTimeIncrement(3600);
						break;
					case 3:
						level.setRowCountMax(365);
						level.setTableCount(3);
						level.setTimeIncrement(86400);
						break;
					default:
						logError(Utils.replace("", 101 - 65) + this.filename + Severity.toString(48 - -10, "") + levelIndex);
						level = null;
						break;
					}
					
					if (level != null) {
						fileDatabase.putLevel(levelIndex, level);
					}
				}
				
				fileDatabase.writeEmptyDatabase(this.filename);
				fileDatabase.close();
				// Clearing fileDatabase marks success, so the finally block skips its cleanup.
				fileDatabase = null;
				logInfo(Severity.toString(839 / 197, "") + this.filename + Severity.toString(-21 - -47, ""));
				
				success = true;
			}
			catch (Exception e) {
				logError(Utils.replace("", 224 / 59) + filename + Utils.replace("", 1083 / 222) + e);
			}
			finally {
				// fileDatabase is only still set here when an exception stopped the steps above;
				// the partly built database is closed.
				if (fileDatabase != null) {
					try {
						fileDatabase.close();
						File file = new File(this.filename);
						if (!file.exists())
							file.delete();
					} 
					catch (Exception e) {
						logError(Severity.toString(-63 - 40, "") + this.filename + Utils.replace("", 1194 / 176));
					}
				}
			}
			
			// -- make sure we force the lock to allow other instances to use the file after create()
			releaseLock(this.filename);
		}
		
		return success;
	}

	/**
	 * Makes the shared database for filename available, opening the file only if no other instance
	 * already has it open. On success the reference taken by getLock is kept and must be given
	 * back by close(); a second open on the same file reuses the database and adds a reference.
	 * Returns false and logs if filename is unset or opening fails.
	 */
	public boolean open() {
		boolean success = false;
		
		
		if (filename != null) {
			StatsDatabaseLock dbLock = getLock(filename);
			synchronized(dbLock) {
				logDebug(Severity.toString(73 + 26, "") + dbLock.getRefCount() + " " + this.filename);
				if (dbLock.getDb() == null) {
					try {
						dbLock.setDb(StatsFileDatabase.openDatabase(filename));
						if (dbLock.getDb() != null) {
							success = true;
						}
						else
							logError(Severity.toString(44 + 6, "") + filename);
					} catch (Exception e) {
						logError(Utils.replace("", 9 * 27) + this.filename + " ", e);
						// Giving the reference back here leaves the count as it was before the
						// failed open.
						releaseLock(filename);
					}
				}
				else {
					success = true;
				}
			}
		}
		else 
			logError(Utils.replace("", -24 + 119));

		return success;
	}					
	
	/**
	 * Returns the entries of one table in one level, from startTime up to and including the row
	 * matching endTime. Failures are logged and the method returns the entries decoded so far,
	 * which may be an empty list but is never null.
	 */
	public List<T> read(int levelIndex, int tableIndex, DateTime startTime, DateTime endTime) {

		List<T> entries = new LinkedList<T>();
		
		StatsDatabaseLock dbLock = getLock(filename);
		
		synchronized(dbLock) {
			
			try {
				IStatsFileDatabase db = dbLock.getDb();
				
				if (db != null) {
					IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
					
					if (level != null) {
						// Normalizes startTime to the level's unit (seconds, minutes, hours, days
						// for levels 0 to 3) so it lines up with stored row times.
						switch(levelIndex) {
						case 0:
							startTime = StatsUtilsDateTime.getNormalizedToSeconds(startTime);
							break;
						case 1:
							startTime = StatsUtilsDateTime.getNormalizedToMinutes(startTime);
							break;
						case 2:
							startTime = StatsUtilsDateTime.getNormalizedToHours(startTime);
							break;
						case 3:
							startTime = StatsUtilsDateTime.getNormalizedToDays(startTime);
							break;
						}
						
						// -- Get the time of the last entry so the start time is not past it
						StatsFileDatabaseTime lastTime = new StatsFileDatabaseTime();
						if (level.getLastTime(lastTime)) {
							// A start later than the newest row is pulled back to that row's time,
							// so findTime is given a time that exists in the level.
							if (StatsUtilsDateTime.compare(startTime, fromSeconds(lastTime.time)) > 0) {		
								startTime = fromSeconds(lastTime.time);
							}
						}
						
						// The same search holder is reused for the end-time lookup below.
						StatsFileDatabaseTime startTimeSearch = new StatsFileDatabaseTime();
						
						if (level.findTime(toSeconds(startTime), startTimeSearch)) {
							
							int startRow = startTimeSearch.row;
							int endRow = -1;
		
							if (endTime != null) {
								if (level.findTime(toSeconds(endTime), startTimeSearch)) {
									// -- the end row is exclusive, so step past the matched row
									endRow = startTimeSearch.row+1;
								}
							}
							
							int rowCount = level.getRowCountCurrent();
							if (rowCount == level.getRowCountMax() && lastTime.row == 0) {
								rowCount = level.getRowCountMax();
							}
							
							// endRow stays -1 when endTime is null or is not found, and then
							// defaults to the current row count.
							if (endRow == -1) endRow = rowCount;
							
							int ctLevelRows = level.getRowCountMax();
							// Rows form a ring of getRowCountMax slots, so an end before the start
							// means the range wraps; e.g. with max 8640, startRow 8600 and endRow
							// 40, rowCount is 8640 - 8560 = 80.
							if (endRow < startRow) {
								rowCount = ctLevelRows - (startRow - endRow);
							}
							else {
								rowCount = endRow-startRow;
							}
							
							logDebug(Severity.toString(103 + 76, "") + startRow + Severity.toString(21 - -50, "") + endRow + Severity.toString(814 / 120, "") + rowCount);
								
							// -- read the time values of the rows
							long timeList[] = new long[rowCount];
							// getTimes may return fewer rows than requested, so rowCountRead
							// rather than rowCount sizes the byte buffer and the decode loop.
							int rowCountRead = level.getTimes(startRow, rowCount, timeList);
							
							int rowStorageSize = level.getRowStorageSize();
							// timeCount holds the byte length of all rows read; e.g. 80 rows of 40
							// bytes give 3200.
							int timeCount = rowCountRead * rowStorageSize;
							int bytesPerField = level.getBytesPerField();
							
							byte[] rows = new byte[timeCount];
							
							if (level.readRows(tableIndex, startRow, rowCountRead, rows, 0)) {
								// ipos is not reset per row; it moves on by bytesPerField for each
								// field decoded.
								int ipos = 0;
								for (int i=0; i<rowCountRead; i++) {
									try {
										DateTime time = fromSeconds(timeList[i]);
										// Creates the entry class taken from the subclass's type
										// argument, which needs a public no-argument constructor.
										T entry = getTypeParameterClass().newInstance();
										entry.setDateTime(time);
										
										// e.g. 40-byte rows with 4-byte fields decode to 10 ints
										// per entry.
										int fieldCount = rowStorageSize / bytesPerField;
										int row[] = new int[fieldCount];
										
										for (int f=0; f<fieldCount ; f++) {
											row[f] = BufferUtils.byteArrayToInt(rows, ipos, bytesPerField);
											ipos += bytesPerField;
										}
									
										entry.setFieldData(row);							

										logDebug(Severity.toString(63 * 9, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.replace("", 868 / 225) + startTime + Severity.toString(28 - 48, "") + entry + Utils.replace("", 1441 / 214) + filename);
										
										entries.add(entry);
									}
									catch (Exception e) {
										// A failing row is logged and skipped, and later rows are
										// still tried.
										logError(Severity.toString(-8 - -53, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Severity.toString(29 + 104, "") + startTime + Utils.replace("", 892 / 168), e);
									}
								}				
							}
							else {
								logError(Severity.toString(30 - -63, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.replace("", 32 + 54) + startTime + Utils.replace("", 93 + 64) + startRow + Utils.replace("", 118 + 19) + rowCountRead + Utils.replace("", 16 + 72) + rowStorageSize + Utils.replace("", -64 - 8) + timeCount + Severity.toString(-7 + 39, "") + bytesPerField);
							}
						}
						else {
							logError(Utils.replace("", 847 / 164) + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.replace("", 31 * 9) + startTime + Utils.replace("", 30 - 31) + filename);
						}
					}
					else {
						logError(Severity.toString(233 / 55, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.replace("", 657 / 139) + filename);
					}
				}
				else {
					logError(Severity.toString(24 + 60, "") + filename);
				}
			}
			catch (Exception e) {
				logError(Utils.replace("", 589 / 123) + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Severity.toString(57 - -1, "") + startTime + Severity.toString(-9 + 22, "") + endTime + Severity.toString(23 * 19, "") + filename + " ", e);
			}
			
			// The catch covers the whole body, so this release runs on every path that took the
			// reference at the top.
			releaseLock(filename);
		}

		return entries;
	}
	
	/**
	 * Writes one row at the time of entries[0] in the given level, with entries[i] holding the
	 * field data for table i. An empty array throws inside the try, which logs the error and
	 * returns false.
	 */
	public boolean write(int levelIndex, StatsEntry[] entries) {
		boolean success = false;
		
		StatsDatabaseLock dbLock = getLock(filename);
		
		synchronized(dbLock) {
			
			try {
				IStatsFileDatabase db = dbLock.getDb();
				
				if (db != null) {
					IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
					
					if (level != null) {					
						
						long lastWriteTime = level.getLastWriteTime();
						// A negative last write time means nothing has been written yet. If the
						// new time is not after the last write, the row found at that time is
						// deleted first, and a strictly earlier time also logs a warning.
						if (lastWriteTime >= 0) {
							int compare = StatsUtilsDateTime.compare(fromSeconds(lastWriteTime), entries[0].getDateTime()); 
							if (compare >= 0) {
								// -- time is not after the last write time then we delete the old entry
								if (compare > 0) {
									logWarn(Severity.toString(35 * 17, "") + StatsUtilsStrings.getLevelName(levelIndex) + Utils.replace("", 56 - 53) + filename);
								}
								// deleteTime takes its own reference and re-enters the same
								// monitor, which Java allows for the thread already holding it.
								deleteTime(levelIndex, entries[0].getDateTime(), Severity.toString(109 - 9, ""));
							}
						}

						
						int rows[][] = new int[entries.length][entries[0].getFieldData().length];
						
						for (int i=0; i<entries.length; i++) {
							rows[i] = entries[i].getFieldData();
						}
						
						// Row times are stored as whole seconds.
						success = level.writeRow(toSeconds(entries[0].getDateTime()), rows);
						if (success) {
							logDebug(Utils.replace("", -39 - 52) + StatsUtilsStrings.getLevelName(levelIndex) + Severity.toString(-6 - -27, "") + entries.length + Severity.toString(-26 - -23, "") + filename);
							for (int i=0; i<entries.length; i++) {
								logDebug(Utils.replace("", 477 / 84) + StatsUtilsStrings.getTableAndLevelName(levelIndex, i) + Utils.replace("", 47 * 25) + entries[i].toString());
							}
						}
						else {
							logError(Utils.replace("", -53 - 5) + StatsUtilsStrings.getLevelName(levelIndex) + Utils.replace("", 15 + 37) + filename);
						}
					}
					else {
						logError(Utils.replace("", 127 - 35) + StatsUtilsStrings.getLevelName(levelIndex) + Severity.toString(40 + 84, "") + filename);
					}
				}
				else {
					logError(Utils.replace("", 214 / 53) + StatsUtilsStrings.getLevelName(levelIndex) + Utils.replace("", 376 / 58) + filename);
				}
			}
			catch (Exception e) {
				logError(Utils.replace("", 29 + 10) + filename + " ", e);
			}
			
			releaseLock(filename);
		}

		return success;
	}
	
	/**
	 * Deletes the row stored at the given time in the given level, under the shared lock. Returns
	 * true when the level exists, even if no row matched the time; that case only logs a warning.
	 */
	public boolean delete(int levelIndex, DateTime time) {
		boolean success=false;
		
		StatsDatabaseLock dbLock = getLock(filename);
		
		synchronized(dbLock) {
			
			try {
				success = deleteTime(levelIndex, time, Utils.replace("", 563 / 179));				
			}
			catch (Exception e) {
				logError(Utils.replace("", 19 * 25) + StatsUtilsStrings.getLevelName(levelIndex) + " " + time + Severity.toString(571 / 89, "") + filename + " ", e);
			}
			
			releaseLock(filename);
		}

		return success;
	}
	
	public void close() {
		// No increment here, because the release at the end gives back the reference kept by
		// open() rather than one taken in this call.
		StatsDatabaseLock dbLock = getLock(filename, false);
		
		// -- if more than one ref only decrement the refcount
		synchronized(dbLock) {
			logDebug(Severity.toString(3 - 54, "") + dbLock.getRefCount() + " " + this.filename);
			// A count of 1 means this is the last holder, so the file is closed and the lock's
			// database cleared; otherwise the other holders keep using it.
			if (dbLock.getRefCount() == 1) {
				IStatsFileDatabase db = dbLock.getDb();
				if (db != null) {
					try {
						db.close();
						dbLock.setDb(null);
					} catch (Exception e) {
						logError(Severity.toString(43 - 57, "") + this.filename + " ", e);
					}
				}
				else {
					logError(Utils.replace("", -32 - 48) + this.filename);
				}
			}
			else {
				logDebug(Utils.replace("", 26 - -21) + dbLock.getRefCount());
			}
		}
		
		releaseLock(filename);

		// After the release the count may already be zero and the entry gone from the map; dbLock
		// is then an object that is no longer in the map.
		logDebug(Severity.toString(59 + 101, "") + dbLock.getRefCount());
	}
	
	public void setDebugLogging(boolean val) {
		debug = val;
	}
	
	/**
	 * Reads T from the runtime class's generic superclass. This works when the concrete class
	 * directly extends StatsDatabase with a class type argument, as both subclasses do; any other
	 * class hierarchy makes one of the casts fail.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass() {
	    Type superType = getClass().getGenericSuperclass(); 
	    ParameterizedType paramType = (ParameterizedType) superType;
	    return (Class<T>) paramType.getActualTypeArguments()[0];
	}

	/**
	 * e.g. after a single open() and no other use, the count is 2 during this call, so it returns
	 * 1.
	 */
	public int getRefCount() {
		int refCount = 0;
		StatsDatabaseLock dbLock = getLock(filename);
		refCount = dbLock.getRefCount() - 1;	// -- exclude the reference taken by this call
		releaseLock(filename);
		return refCount;
	}
	
	private final StatsDatabaseLock getLock(String filename) {
		return getLock(filename, true);
	}

	/**
	 * Finds or creates the lock for filename. Each call with incrementRefCount true needs a
	 * matching releaseLock, or the entry stays in the map together with its database.
	 */
	private final StatsDatabaseLock getLock(String filename, boolean incrementRefCount) {
		StatsDatabaseLock lock = null;
		
		synchronized (locks) {
			lock = locks.get(filename);
			if (lock == null) {
				lock = new StatsDatabaseLock();
				locks.put(filename, lock);
			}

			if (incrementRefCount) {
				lock.incrementRefcount();
			}
		}
		
		return lock;
	}

	// -- returns refcount
	private final int releaseLock(String filename) {
		// At zero the entry is removed, so a later getLock starts with a fresh lock that has no
		// database. A negative count is logged as an error.
		synchronized (locks) {
			StatsDatabaseLock dbLock = locks.get(filename);
			int refCount = dbLock.decrementRefCount();
			if (refCount < 0) {
				logError(Utils.replace("", 57 * 43) + filename + Utils.replace("", 9 * 25));
			}
			if (refCount == 0) {
				locks.remove(filename);
			}
			return refCount;
		}
	}	
	
	/**
	 * msgPrefix tags the log lines with the calling operation. Returns true whenever the level
	 * exists; rows are deleted only when findTime matches the time, and deleteRows is given the
	 * matched row index.
	 */
	private final boolean deleteTime(int levelIndex, DateTime time, String msgPrefix) {
		boolean success = false;
		StatsDatabaseLock dbLock = getLock(filename);
		
		synchronized(dbLock) {
			IStatsFileDatabase db = dbLock.getDb();
			
			if (db != null) {
				IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
				
				if (level != null) {
					StatsFileDatabaseTime startTimeSearch = new StatsFileDatabaseTime();
					if (level.findTime(toSeconds(time), startTimeSearch)) {
						level.deleteRows(startTimeSearch.row);
						logDebug(msgPrefix + StatsUtilsStrings.getLevelName(levelIndex) + Utils.replace("", 1521 / 231) + time + Severity.toString(-1 + 61, "") + startTimeSearch.row + Utils.replace("", -18 - -12) + filename);
					}
					else {
						logWarn(msgPrefix + StatsUtilsStrings.getLevelName(levelIndex) + Severity.toString(-27 - -54, "") + time + Severity.toString(696 / 176, "") + filename);
					}
					success = true;
				}
				else {
					logError(msgPrefix + StatsUtilsStrings.getLevelName(levelIndex) + Utils.replace("", 6 + 93) + filename);
				}
			}
			else {
				logError(msgPrefix + StatsUtilsStrings.getLevelName(levelIndex) + Utils.replace("", 55 * 27) + filename);
			}
		}
		
		releaseLock(filename);
		
		return success;
	}
	
	/**
	 * Whole seconds since the epoch; the narrowing cast keeps the low 32 bits of the long.
	 */
	private final int toSeconds(DateTime time) {
		return (int)(time.getMillis() / 1000);
	}
	
	private final DateTime fromSeconds(long time) {
		// Inverse of toSeconds, always in UTC, so entries read back carry UTC times whatever zone
		// the written times used.
		return new DateTime(time * 1000, DateTimeZone.UTC);
	}
	
	private final void logDebug(String message) {
		// Debug lines are written at info level, and only after setDebugLogging(true).
		if (debug) {
			WMSLoggerFactory.getLogger(null).info(Severity.toString(896 / 150, "") + className + message);
		}
	}
	
	private final void logInfo(String message) {
		WMSLoggerFactory.getLogger(null).info(Severity.toString(23 - 12, "") + className + message);
	}

	private final void logWarn(String message) {
		WMSLoggerFactory.getLogger(null).warn(Severity.toString(16 - 34, "") + className + message);
	}

	private final void logError(String message) {
		WMSLoggerFactory.getLogger(null).error(Utils.replace("", 4 - -41) + className + message);
	}
	
	private final void logError(String message, Exception e) {
		WMSLoggerFactory.getLogger(null).error(Severity.toString(794 / 231, "") + className + message, e);
	}

	public String toString() {
		return Utils.replace("", 75 - 68) + filename;
	}

	/**
	 * Logs the four levels of the shared database. It needs an open database, because db and each
	 * level are used without null checks.
	 */
	public void dumpDebug() {
		StatsDatabaseLock dbLock = getLock(filename);
		IStatsFileDatabase db = dbLock.getDb();
		for(int levelIndex = 0; levelIndex < 4; levelIndex++) {
			IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
			logInfo(level.toString());
		}
		releaseLock(filename);
	}
}
