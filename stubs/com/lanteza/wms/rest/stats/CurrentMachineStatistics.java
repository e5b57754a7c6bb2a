// Stand-in for the Lanteza media server's REST machine statistics: measured on this machine when loaded.
package com.lanteza.wms.rest.stats;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.File;
import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

public class CurrentMachineStatistics
{
	private int cpuUser = 0;
	private long memoryUsed = 0;
	private long diskUsed = 0;

	public void loadObject()
	{
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		cpuUser = (int) Math.round(Math.max(0, os.getSystemCpuLoad()) * 100);	// negative while the load is not known yet
		memoryUsed = os.getTotalPhysicalMemorySize() - os.getFreePhysicalMemorySize();

		File serverHome = new File(Bootstrap.getServerHome(1));
		diskUsed = serverHome.getTotalSpace() - serverHome.getFreeSpace();
	}

	// -- percent
	public int getCpuUser()
	{
		return cpuUser;
	}

	// -- bytes
	public long getMemoryUsed()
	{
		return memoryUsed;
	}

	// -- bytes
	public long getDiskUsed()
	{
		return diskUsed;
	}
}
