/*
 * getReference builds an InitialContext for a host:port on first use, keeps it in a static map and
 * casts each lookup to the requested interface; reInit closes and drops that context. Both methods
 * lock the class, so creating and removing cache entries never overlap.
 */
package com.melvitro.ejb;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Looks beans up through the application server's naming service, one cached InitialContext per
 * "host:port" (a null or blank host:port means the local server).
 */
public class EjbContextJndiHolder {

	private static HashMap<String, InitialContext> mapContexts = new HashMap<String, InitialContext>();

	public static synchronized Object getReference(Class<?> iface, String jndiName, String hostPort) throws Exception {
		// The key is hostPort exactly as given, untrimmed, so null, "" and " h:p" each get their
		// own cached context.
		InitialContext ctx = mapContexts.get(hostPort);
		if (ctx == null) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
			if (hostPort != null && hostPort.trim().length() > 0)
				env.put(Context.PROVIDER_URL, "jnp://" + hostPort.trim());
			ctx = new InitialContext(env);
			mapContexts.put(hostPort, ctx);
		}
		return iface.cast(ctx.lookup(jndiName));
	}

	/** Drops the cached context of hostPort, so the next getReference looks up afresh. */
	public static synchronized void reInit(String jndiName, String hostPort) {
		InitialContext ctx = mapContexts.remove(hostPort);
		try {
			if (ctx != null)
				ctx.close();
		} catch (Exception e) {
			System.out.println("EjbContextJndiHolder.reInit " + jndiName + " on " + hostPort + ": close failed " + e);
		}
	}
}
