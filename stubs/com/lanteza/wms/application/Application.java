// Stand-in for the Lanteza media server's Application: a named application of a vhost with a connection counter
// per session type and an IO performance counter, all at zero until the host sets them.
package com.lanteza.wms.application;

import com.lanteza.wms.server.ConnectionCounter;
import com.lanteza.wms.server.IOPerformanceCounter;
import com.lanteza.wms.vhost.IVHost;

public class Application implements IApplication
{
	private String name = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private ConnectionCounter[] connectionCounters = new ConnectionCounter[ConnectionCounter.SESSION_TYPES];

	public Application(String name, IVHost vhost)
	{
		this.name = name;
		for (int sessionType = 0; sessionType < connectionCounters.length; sessionType++)
			connectionCounters[sessionType] = new ConnectionCounter();
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	public ConnectionCounter getConnectionCounter(int sessionType)
	{
		return connectionCounters[sessionType];
	}
}
