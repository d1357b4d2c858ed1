package com.brimemex.foundation.stats;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Run in a child JVM by NSStatsStartupTest: prints what NSStats made of the properties it started with.
 */
public class NSStatsChildMain {

	/**
	 * An NSStats subclass to name in NSStats.className.
	 */
	public static class CustomStats extends NSStats {
	}

	/**
	 * The event is recorded first, so that with JMX enabled its MBean exists before the check. ':'
	 * cannot stand unquoted in an ObjectName value, and the type checked here has a space in its
	 * place.
	 */
	public static void main(String[] args) throws Exception {
		NSStats.sharedStats().recordEvent("jmx:probe", System.currentTimeMillis());
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.brimemex.appserver.stats:type=jmx probe");
		System.out.println("class=" + NSStats.sharedStats().getClass().getName());
		System.out.println("registered=" + server.isRegistered(name));
		// getAttribute throws for a name that is not registered.
		if (server.isRegistered(name)) {
			System.out.println("totalCount=" + server.getAttribute(name, "TotalCount"));
		}
	}
}
