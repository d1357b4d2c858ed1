/*
 * Checks the NSStats start-up properties by launching NSStatsChildMain in a fresh JVM per case
 * with one -D option, then searching its printed lines. runChild builds the command from this
 * JVM's java.home and class path and merges stderr into stdout. It fails the test on a nonzero
 * exit code, with the output as message.
 */
package com.brimemex.foundation.stats;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * NSStats reads its start-up properties once, when the class loads, so these run NSStatsChildMain in a new JVM.
 */
public class NSStatsStartupTest {

	private static String runChild(String property) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), property, NSStatsChildMain.class.getName()));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@Test
	public void sharedStatsIsMadeFromTheClassNameProperty() throws Exception {
		// This JVM started without the property, so its shared instance is plain NSStats.
		assertSame(NSStats.class, NSStats.sharedStats().getClass());
		String output = runChild("-DNSStats.className=" + NSStatsChildMain.CustomStats.class.getName());
		assertTrue(output.contains("class=" + NSStatsChildMain.CustomStats.class.getName()), output);
	}

	@Test
	public void enabledJMXRegistersEachNewEventAsAnMBean() throws Exception {
		// The child records one event named "jmx:probe" and looks it up under type "jmx probe",
		// expecting a TotalCount of 1.
		String output = runChild("-DNSStats.enableJMXStats=true");
		assertTrue(output.contains("registered=true"), output);
		assertTrue(output.contains("totalCount=1"), output);
		// off by default: this JVM registers nothing
		new NSStats().recordEvent("jmx:off", System.currentTimeMillis());
		assertTrue(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("com.brimemex.appserver.stats:*"), null).isEmpty());
	}
}
