// Stand-in for the Lanteza media server's vhosts: a named vhost holds application folders, each loaded on first use,
// and its counters add up those of its loaded applications.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.server.ConnectionCounter;
import com.lanteza.wms.server.IOPerformanceCounter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton implements IVHost
{
	private static Map<String, VHostSingleton> vhosts = new LinkedHashMap<String, VHostSingleton>();

	private String name = null;
	private Map<String, IApplication> applications = new LinkedHashMap<String, IApplication>();	// folder name -> application, null until loaded

	private VHostSingleton(String name)
	{
		this.name = name;
	}

	public static synchronized VHostSingleton addVHost(String name)
	{
		if (!vhosts.containsKey(name))
			vhosts.put(name, new VHostSingleton(name));
		return vhosts.get(name);
	}

	public static synchronized List<String> getVHostNames()
	{
		return new ArrayList<String>(vhosts.keySet());
	}

	public static synchronized IVHost getInstance(String name)
	{
		return vhosts.get(name);
	}

	public static IVHost getInstance(String name, boolean checkURIMap)
	{
		return getInstance(name);
	}

	public synchronized void addApplicationFolder(String applicationName)
	{
		if (!applications.containsKey(applicationName))
			applications.put(applicationName, null);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public synchronized List<String> getApplicationFolderNames()
	{
		return new ArrayList<String>(applications.keySet());
	}

	@Override
	public synchronized boolean isApplicationLoaded(String applicationName)
	{
		return applications.get(applicationName) != null;
	}

	// -- loads an application folder on its first use; null for a name that is no folder of this vhost
	@Override
	public synchronized IApplication getApplication(String applicationName)
	{
		if (applications.containsKey(applicationName) && applications.get(applicationName) == null)
			applications.put(applicationName, new Application(applicationName, this));
		return applications.get(applicationName);
	}

	@Override
	public synchronized IOPerformanceCounter getIoPerformanceCounter()
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		for (IApplication application : applications.values())
		{
			if (application != null)
				counter.add(application.getIoPerformanceCounter());
		}
		return counter;
	}

	@Override
	public synchronized ConnectionCounter getConnectionCounter(int sessionType)
	{
		ConnectionCounter counter = new ConnectionCounter();
		for (IApplication application : applications.values())
		{
			if (application != null)
				counter.add(application.getConnectionCounter(sessionType));
		}
		return counter;
	}
}
