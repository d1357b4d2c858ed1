/*
 * Sends an SLF4J logger's output through the Log4J logger of the same name, and records each event
 * as its level plus its message in _lines. Checks an output stream that logs each line written to
 * it at a fixed level. Also checks the utilities that parse, read, test and set levels.
 */
package com.brimemex.foundation.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class Slf4JLoggingTest {

	private final List<String> _lines = new ArrayList<>();
	/**
	 * _lines only fills if SLF4J hands this logger's events to the Log4J logger of the same name.
	 */
	private final Logger _logger = LoggerFactory.getLogger("test." + getClass().getSimpleName());
	private final org.apache.log4j.Logger _log4j = org.apache.log4j.Logger.getLogger(_logger.getName());
	private final AppenderSkeleton _appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			_lines.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeEach
	public void addAppender() {
		// INFO leaves DEBUG disabled at the start, which levelsAreReadAndSetThroughLog4J checks.
		_log4j.setLevel(org.apache.log4j.Level.INFO);
		_log4j.addAppender(_appender);
	}

	@AfterEach
	public void removeAppender() {
		// Log4J loggers are global by name, so the appender is removed to keep this test's lines
		// away from other tests.
		_log4j.removeAppender(_appender);
	}

	@Test
	public void outputStreamLogsWhatIsWrittenAtItsLevel() throws IOException {
		Slf4JOutputStreamLogger stream = new Slf4JOutputStreamLogger(_logger, Level.WARN);
		PrintStream out = new PrintStream(stream, true);
		out.println("first line");
		// The 5000-character text has no newline; it is still logged whole, as one message, when
		// the stream closes.
		String longLine = "x".repeat(5000);
		out.print(longLine);
		out.close();
		assertEquals(List.of("WARN first line", "WARN " + longLine), _lines);
		// Writing after close throws IOException.
		assertThrows(IOException.class, () -> stream.write('a'));
	}

	@Test
	public void levelsAreReadAndSetThroughLog4J() {
		assertEquals(Level.DEBUG, Slf4JUtils.toLevel("debug"));
		// An unknown name and null both give null, not a default level.
		assertNull(Slf4JUtils.toLevel("loud"));
		assertNull(Slf4JUtils.toLevel(null));
		assertEquals(Level.INFO, Slf4JUtils.levelForLogger(_logger));
		assertFalse(Slf4JUtils.isEnabled(Level.DEBUG, _logger));
		assertTrue(Slf4JUtils.canSetLevel());
		Slf4JUtils.setLevelForLogger(Level.ERROR, _logger);
		assertEquals(Level.ERROR, Slf4JUtils.levelForLogger(_logger));
		assertFalse(Slf4JUtils.isEnabled(Level.WARN, _logger));
		Slf4JUtils.setLevelForLogger(Level.TRACE, _logger);
		assertTrue(Slf4JUtils.isEnabled(Level.TRACE, _logger));
		// The {} placeholders are filled in before the message reaches the appender.
		Slf4JUtils.log(Level.TRACE, _logger, "{} and {}", 1, 2);
		assertEquals(List.of("TRACE 1 and 2"), _lines);
	}
}
