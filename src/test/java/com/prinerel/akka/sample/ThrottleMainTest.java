/*
 * Starts a producer and two consumers through ThrottleMain in one JVM and waits up to 20 seconds
 * for each consumer to log a processed number.
 */
package com.prinerel.akka.sample;

import org.junit.Test;

public class ThrottleMainTest {
	@Test
	public void producerAndTwoConsumersShareTheNumbersOverRemoting() throws Exception {
		ThrottleMain.main(new String[] { "Producer" });
		ThrottleMain.main(new String[] { "Consumer" });
		ThrottleMain.main(new String[] { "Consumer", "consumer2" });
		LogLines.await("\\[consumer-1\\] Processed : \\d+", 20);
		LogLines.await("\\[consumer-2\\] Processed : \\d+", 20);
	}
}
