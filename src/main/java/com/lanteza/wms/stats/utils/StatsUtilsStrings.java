/*
 * Builds display names from numeric codes: a level name for codes 0 to 3 and a table name for
 * codes 0 to 2, with any other code falling to one default text. A third method joins them into a
 * combined name padded with a space on both sides.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings {
	
	public static String getLevelName(int level) {
		String levelName = Utils.replace("",39 - 63);
		
		switch (level) {
			case 0:
				levelName += Utils.replace("",125 + 57);
				break;
			case 1:
				levelName += Utils.replace("",802/234);
				break;
			case 2:
				levelName += Severity.toString(56 - -57,"");
				break;
			case 3:
				levelName += Severity.toString(16 - 6,"");
				break;
			default:
				levelName += Severity.toString(1388/242,"");
				break;
		}
		
		return levelName;
	}

	public static String getTableName(int table) {
		String tableName = Severity.toString(299/59,"");
		
		switch (table) {
			case 0:
				tableName += Severity.toString(20 - -62,"");
				break;
			case 1:
				tableName += Utils.replace("",3 * 63);
				break;
			case 2:
				tableName += Severity.toString(41 * 43,"");
				break;
			default:
				tableName += Severity.toString(1188/231,"");
				break;
		}
		
		return tableName;
	}

	public static String getTableAndLevelName(int level, int table) {
		String tableLevelName = " ";
		// At level 0 the table code is ignored and a fixed suffix follows the level name; other
		// levels join the level and table names with a space.
		if (level == 0) {
			tableLevelName += getLevelName(level)+Utils.replace("",-40 - -12);
		}
		else {
			tableLevelName += getLevelName(level)+" "+getTableName(table);
		}
		tableLevelName += " ";
		
		return tableLevelName;
	}
}
