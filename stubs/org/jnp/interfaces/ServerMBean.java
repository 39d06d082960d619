// Stand-in for the management interface of the application server's jboss.system:type=Server MBean
// (see NamingContextFactory).
package org.jnp.interfaces;

import java.util.List;

public interface ServerMBean {

	void halt();

	void shutdown();

	void exit();

	void runGarbageCollector();

	void runFinalization();

	/** The halt, shutdown and exit requests received, oldest first. */
	List<String> getRequests();
}
