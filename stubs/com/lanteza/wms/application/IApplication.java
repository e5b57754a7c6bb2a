// Stand-in for the Lanteza media server's IApplication: the host is not rebuilt, only what the stats module calls.
package com.lanteza.wms.application;

import com.lanteza.wms.server.ConnectionCounter;
import com.lanteza.wms.server.IOPerformanceCounter;

public interface IApplication
{
	public String getName();

	public IOPerformanceCounter getIoPerformanceCounter();

	public ConnectionCounter getConnectionCounter(int sessionType);
}
