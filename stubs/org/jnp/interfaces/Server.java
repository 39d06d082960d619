// Stand-in for the application server's jboss.system:type=Server MBean (see NamingContextFactory):
// the garbage collector and finalization run for real; halt, shutdown and exit are only recorded
// and printed, as there is no server to stop.
package org.jnp.interfaces;

import java.util.ArrayList;
import java.util.List;

public class Server implements ServerMBean {

	private List<String> requests = new ArrayList<String>();

	private synchronized void record(String op) {
		requests.add(op);
		System.out.println("jboss.system:type=Server stand-in: '" + op + "' requested, recorded only");
	}

	public void halt() {
		record("halt");
	}

	public void shutdown() {
		record("shutdown");
	}

	public void exit() {
		record("exit");
	}

	public void runGarbageCollector() {
		System.gc();
	}

	public void runFinalization() {
		System.runFinalization();
	}

	/**
	 * The server's own MBean has no such method; it exists only in this stub.
	 */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}
}
