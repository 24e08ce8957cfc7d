/*
 * Runs ThrottleMain with no arguments and waits for consumer-1 to log a processed number.
 */
package com.prinerel.akka.sample;

import org.junit.Test;

public class ThrottleMainNoArgsTest {
	@Test
	public void producerAndConsumerInOneJvm() throws Exception {
		ThrottleMain.main(new String[0]);
		LogLines.await("\\[consumer-1\\] Processed : \\d+", 20);
	}
}
