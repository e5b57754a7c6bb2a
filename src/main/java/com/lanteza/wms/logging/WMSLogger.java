/*
 * Logging contract with four levels; error may also take a Throwable.
 */
package com.lanteza.wms.logging;

public interface WMSLogger
{
	public void debug(String msg);

	public void info(String msg);

	public void warn(String msg);

	public void error(String msg);

	public void error(String msg, Throwable t);
}
