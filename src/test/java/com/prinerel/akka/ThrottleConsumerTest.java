/*
 * Drives ThrottleConsumer through its exchange with a producer: Register and Registered, then
 * GetData answered with data, NoData or NotRegistered, and Completed or Error after each item.
 * Recorder handles each item by adding its MDC name and value to one static queue, and throws on a
 * negative value; Named only changes the MDC prefix. registered() runs the handshake against a
 * probe, so a test starts from a consumer that has just sent GetData, while the last tests point a
 * consumer at an actor path instead of a reference.
 */
package com.prinerel.akka;

import static org.junit.Assert.*;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.JavaTestKit;
import akka.testkit.TestActorRef;

import com.prinerel.akka.ThrottleTypes.ConsumerData;
import com.prinerel.akka.ThrottleTypes.ThrottleEvent;
import com.prinerel.akka.sample.LogLines;
import com.prinerel.akka.sample.ThrottleMain.ConsumerDataImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.MDC;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThrottleConsumerTest {
	static ActorSystem system;

	/** Records each item it handles with the MDC name it was logged under; a negative item throws. */
	public static class Recorder extends ThrottleConsumer {
		/**
		 * Static, so every Recorder in the JVM adds to one queue and each test reads it through
		 * handled() or a direct poll.
		 */
		static BlockingQueue<String> handled = new LinkedBlockingQueue<String>();

		public Recorder(ActorRef producer) {
			super(producer);
			// Only the reference constructor shortens the wait after NoData; the path constructor
			// keeps the default.
			setNoDataSleepMs(200);
		}

		public Recorder(String producerPath) {
			super(producerPath);
		}

		@Override
		public void handleData(ConsumerData data) throws Exception {
			// The cast means every item sent to a Recorder must be a ConsumerDataImpl.
			int value = ((ConsumerDataImpl) data).value;
			// A thrown exception is what makes the consumer answer Error instead of Completed.
			if (value < 0) throw new Exception("cannot handle " + value);
			handled.add(MDC.get("name") + " " + value);
		}
	}

	public static class Named extends Recorder {
		public Named(ActorRef producer) {
			super(producer);
			// Two Named consumers in one test are expected to log as [named-1] and then [named-2].
			MDCPrefix = "named";
		}
	}

	@BeforeClass
	public static void setUp() { system = ActorSystem.create("ConsumerTest"); }

	@AfterClass
	public static void tearDown() { JavaTestKit.shutdownActorSystem(system); }

	/**
	 * Answers the consumer's Register and waits for its first GetData; the returned probe's next
	 * reply is taken as the answer to that GetData.
	 */
	static JavaTestKit registered(Class<? extends Recorder> consumer) {
		JavaTestKit producer = new JavaTestKit(system);
		system.actorOf(Props.create(consumer, producer.getRef()));
		producer.expectMsgEquals(ThrottleEvent.Register);
		producer.reply(ThrottleEvent.Registered);
		producer.expectMsgEquals(ThrottleEvent.GetData);
		return producer;
	}

	/**
	 * Returns null when nothing is handled within 5 seconds, which then fails the assertEquals
	 * that compares the result.
	 */
	static String handled() throws InterruptedException {
		return Recorder.handled.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void consumerGivenProducerRefHandlesItemsAndAsksForMore() throws Exception {
		JavaTestKit first = registered(Named.class);
		first.reply(new ConsumerDataImpl(7));
		first.expectMsgEquals(ThrottleEvent.Completed);
		// After Completed the consumer asks again at once, without waiting.
		first.expectMsgEquals(ThrottleEvent.GetData);
		assertEquals("[named-1] 7", handled());

		// A second consumer of the same class gets the next number in its name: named-2.
		JavaTestKit second = registered(Named.class);
		second.reply(new ConsumerDataImpl(8));
		second.expectMsgEquals(ThrottleEvent.Completed);
		assertEquals("[named-2] 8", handled());
	}

	@Test
	public void handleDataThrowingAnswersError() throws Exception {
		JavaTestKit producer = registered(Recorder.class);
		producer.reply(new ConsumerDataImpl(-1));
		producer.expectMsgEquals(ThrottleEvent.Error);
		producer.expectMsgEquals(ThrottleEvent.GetData);
	}

	@Test
	public void noDataRetriesLaterAndNotRegisteredRegistersAgain() throws Exception {
		JavaTestKit producer = registered(Recorder.class);
		producer.reply(ThrottleEvent.NoData);
		// Silence for 150 ms fits the 200 ms wait set in the Recorder constructor; GetData must
		// then follow within 2 seconds.
		producer.expectNoMsg(JavaTestKit.duration("150 millis"));
		producer.expectMsgEquals(JavaTestKit.duration("2 seconds"), ThrottleEvent.GetData);
		// NotRegistered sends the consumer back to Register instead of GetData.
		producer.reply(ThrottleEvent.NotRegistered);
		producer.expectMsgEquals(ThrottleEvent.Register);
	}

	@Test
	public void consumerGivenProducerPathIdentifiesUntilProducerAnswers() throws Exception {
		// Nothing exists at this path yet, so the consumer's first lookups find no producer.
		system.actorOf(Props.create(Recorder.class, "akka://ConsumerTest/user/late-producer"));
		// The one second wait makes sure the consumer has already looked for the producer before
		// it exists.
		Thread.sleep(1000);
		// Named late-producer under the user guardian, so it matches the consumer's path; with
		// failing false its fillQueue does nothing, so the queue holds only the pushed item.
		TestActorRef<ThrottleProducerTest.TestProducer> producer = TestActorRef.create(system,
				Props.create(ThrottleProducerTest.TestProducer.class, 60000, false), "late-producer");
		producer.underlyingActor().push(new ConsumerDataImpl(3));
		// The pattern allows one digit after consumer-, since earlier path-based Recorders in this
		// system can take lower numbers.
		assertTrue(Recorder.handled.poll(10, TimeUnit.SECONDS).matches("\\[consumer-\\d\\] 3"));
	}

	@Test
	public void consumerGivenPathWithNothingThereSendsOneIdentifyEveryThreeSeconds() throws Exception {
		String path = "akka://ConsumerTest/user/nobody";
		// Referring to LogLines loads it and adds its appender to the root logger; clearing drops
		// lines from earlier tests.
		LogLines.lines.clear();
		ActorRef consumer = system.actorOf(Props.create(Recorder.class, path));
		// At one identify every 3 seconds, 13 seconds allow requests at 0, 3, 6, 9 and 12 s, which
		// is the 5 the assertion permits.
		Thread.sleep(13000);
		system.stop(consumer);
		int sent = 0;
		// Locks the same list the appender adds to from logging threads, so the loop never reads
		// it during an add.
		synchronized (LogLines.lines) {
			for (String line : LogLines.lines)
				if (line.endsWith("Sending identity request to producer: " + path)) sent++;
		}
		assertTrue("identify requests in 13 s: " + sent, sent <= 5);
	}

	@Test
	public void producerTerminationShutsDownConsumerSystem() throws Exception {
		// A separate system, so the test can check that this whole system, not only the consumer,
		// terminates.
		ActorSystem consumerSystem = ActorSystem.create("ConsumerSide");
		JavaTestKit producer = new JavaTestKit(system);
		consumerSystem.actorOf(Props.create(Recorder.class, producer.getRef()));
		producer.expectMsgEquals(ThrottleEvent.Register);
		// The probe never answers Register; stopping it must alone be enough for ConsumerSide to
		// terminate within 5 seconds.
		system.stop(producer.getRef());
		consumerSystem.awaitTermination(JavaTestKit.duration("5 seconds"));
		assertTrue(consumerSystem.isTerminated());
	}
}
