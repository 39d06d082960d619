// Stand-in for the application server's naming client org.jnp.interfaces (no EJB container can be
// had here): its context answers a bean name with a new instance of the class bound to that name in
// src/main/resources/org/jnp/interfaces/bindings.properties, and /jmx/invoker/RMIAdaptor with the
// platform MBean server carrying the stand-in jboss.system:type=Server MBean. Any host:port is this machine.
package org.jnp.interfaces;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class NamingContextFactory implements InitialContextFactory {

	/**
	 * The environment is read only by getEnvironment and the proxy's toString, so any provider URL
	 * in it reaches no server, while the real jnp factory connects to the naming server that URL
	 * names.
	 */
	public Context getInitialContext(final Hashtable<?, ?> env) throws NamingException {
		// Only lookup, close and getEnvironment do work; every other Context method is refused.
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if (m.getDeclaringClass() == Object.class)
					return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "NamingContext" + env;
				if (name.equals("lookup")) {
					try {
						return lookup(args[0].toString());
					} catch (NamingException e) {
						throw e;
					} catch (Exception e) {
						NamingException ne = new NamingException(args[0] + ": " + e);
						ne.setRootCause(e);
						throw ne;
					}
				}
				if (name.equals("close"))
					return null;
				if (name.equals("getEnvironment"))
					return env.clone();
				// The real jnp context also serves bind, rebind, unbind, list and
				// createSubcontext; in this stub they all throw OperationNotSupportedException.
				throw new OperationNotSupportedException("naming stand-in: " + name);
			}
		};
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, handler);
	}

	private static Object lookup(String name) throws Exception {
		// The real lookup gives a remote RMIAdaptor proxy, while this stub gives the local
		// platform MBean server.
		if (name.equals("/jmx/invoker/RMIAdaptor")) {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName serverName = new ObjectName("jboss.system:type=Server");
			synchronized (NamingContextFactory.class) {
				if (!server.isRegistered(serverName))
					server.registerMBean(new Server(), serverName);
			}
			return server;
		}
		Properties bindings = new Properties();
		InputStream in = NamingContextFactory.class.getResourceAsStream("bindings.properties");
		if (in != null) {
			try {
				bindings.load(in);
			} finally {
				in.close();
			}
		}
		String className = bindings.getProperty(name);
		if (className == null)
			throw new NameNotFoundException(name + " not bound");
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
