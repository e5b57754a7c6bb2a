// Stand-in for the Lanteza media server's Server: its counters add up those of its vhosts.
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

public class Server implements IServer
{
	private static Server instance = null;

	private ThreadPool handlerThreadPool = new ThreadPool();

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	@Override
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	// -- connections of every session type on every vhost
	public ConnectionCounter getConnectionCounter()
	{
		ConnectionCounter counter = new ConnectionCounter();
		for (String vhostName : VHostSingleton.getVHostNames())
		{
			for (int sessionType = 0; sessionType < ConnectionCounter.SESSION_TYPES; sessionType++)
				counter.add(VHostSingleton.getInstance(vhostName).getConnectionCounter(sessionType));
		}
		return counter;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		for (String vhostName : VHostSingleton.getVHostNames())
			counter.add(VHostSingleton.getInstance(vhostName).getIoPerformanceCounter());
		return counter;
	}
}
