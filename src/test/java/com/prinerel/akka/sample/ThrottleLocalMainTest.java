/*
 * Runs ThrottleLocalMain and waits up to 20 seconds for each of its three consumers to log a
 * processed number.
 */
package com.prinerel.akka.sample;

import org.junit.Test;

public class ThrottleLocalMainTest {
	@Test
	public void threeLocalConsumersShareTheNumbers() throws Exception {
		ThrottleLocalMain.main(null);
		for (int i = 1; i <= 3; i++)
			LogLines.await("\\[test-consumer-" + i + "\\] Processed : \\d+", 20);
	}
}
