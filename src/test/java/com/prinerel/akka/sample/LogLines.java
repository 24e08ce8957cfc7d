package com.prinerel.akka.sample;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Keeps this JVM's log lines as "[name] message", for a test to wait on one. */
public class LogLines extends AppenderSkeleton {
	public static final List<String> lines = new ArrayList<String>();

	static {
		Logger.getRootLogger().addAppender(new LogLines());
	}

	@Override
	protected void append(LoggingEvent event) {
		synchronized (lines) {
			lines.add(event.getMDC("name") + " " + event.getRenderedMessage());
		}
	}

	/** Waits until a line matches, failing the test after the given seconds. */
	static void await(String regex, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			synchronized (lines) {
				for (String line : lines)
					if (line.matches(regex)) return;
			}
		}
		fail("no log line matching " + regex + " in " + seconds + " s");
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
