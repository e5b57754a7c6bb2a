/*
 * Returns Logger.getInstance() whatever class is passed; the argument goes unused.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stats.logging.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> loggerClass)
	{
		return Logger.getInstance();
	}
}
