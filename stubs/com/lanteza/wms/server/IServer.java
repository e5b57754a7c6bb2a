// Stand-in for the Lanteza media server's IServer: the host is not rebuilt, only what the stats module calls.
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.ThreadPool;

public interface IServer
{
	public ThreadPool getHandlerThreadPool();
}
