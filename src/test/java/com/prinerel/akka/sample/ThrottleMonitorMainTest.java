/*
 * Runs a producer in a separate JVM, started from the same java binary and class path, and a
 * monitored consumer system in this JVM. Killing and restarting the producer process must lead to
 * a second consumer, consumer-2, processing numbers.
 */
package com.prinerel.akka.sample;

import java.io.File;

import org.junit.Test;

public class ThrottleMonitorMainTest {
	static Process producer() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The child's error and standard output go together to one file under target.
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ThrottleMonitorMain.class.getName(), "Producer")
				.redirectErrorStream(true).redirectOutput(new File("target/monitor-producer.log")).start();
	}

	@Test
	public void consumerSystemStartsAnewWhenTheProducerProcessIsRestarted() throws Exception {
		Process producer = producer();
		try {
			ThrottleMonitorMain.main(new String[] { "Consumer" });
			LogLines.await("\\[consumer-1\\] Processed : \\d+", 30);
			// waitFor makes sure the old process has exited before the new producer starts.
			producer.destroyForcibly().waitFor();
			producer = producer();
			LogLines.await("\\[consumer-2\\] Processed : \\d+", 60);
		} finally {
			// Kills whichever producer process is current, even when an await has failed.
			producer.destroyForcibly();
		}
	}
}
