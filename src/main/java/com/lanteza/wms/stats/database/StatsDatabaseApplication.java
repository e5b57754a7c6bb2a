/*
 * Binds the database to application entries, which read() creates reflectively, and sets the log
 * prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication> {

	public StatsDatabaseApplication() {
		className = Utils.replace("", 1070 / 179);
	}	
};
