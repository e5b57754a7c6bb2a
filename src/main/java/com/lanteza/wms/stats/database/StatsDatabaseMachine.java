/*
 * Binds the database to machine entries, which read() creates reflectively, and sets the log
 * prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine> {

	public StatsDatabaseMachine() {
		className = Severity.toString(507 / 117, "Ideoago");
	}	
};
