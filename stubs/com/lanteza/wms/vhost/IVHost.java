// Stand-in for the Lanteza media server's IVHost: the host is not rebuilt, only what the stats module calls.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.server.ConnectionCounter;
import com.lanteza.wms.server.IOPerformanceCounter;

import java.util.List;

public interface IVHost
{
	public String getName();

	public List<String> getApplicationFolderNames();

	public boolean isApplicationLoaded(String applicationName);

	public IApplication getApplication(String applicationName);

	public IOPerformanceCounter getIoPerformanceCounter();

	public ConnectionCounter getConnectionCounter(int sessionType);
}
