/*
 * Tests ThrottleProducer's buffer methods directly on the actor inside a TestActorRef, and its
 * message protocol with JavaTestKit probes acting as consumers. TestProducer with failing false
 * makes fillQueue do nothing, so the queue holds only items the test pushes. A TestActorRef
 * handles each message on the sending thread, so a reply is already waiting and the buffer already
 * changed when send returns. One test instead starts a failing producer as a normal actor to count
 * its timed fills.
 */
package com.prinerel.akka;

import static org.junit.Assert.*;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.JavaTestKit;
import akka.testkit.TestActorRef;

import com.prinerel.akka.ThrottleTypes.ThrottleEvent;
import com.prinerel.akka.sample.ThrottleMain.ConsumerDataImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThrottleProducerTest {
	static ActorSystem system;

	/** Counts its fills, and throws from each one when told to. */
	public static class TestProducer extends ThrottleProducer {
		/**
		 * Static and counted down only by failing producers, so the count of three comes from the
		 * one test that starts such a producer.
		 */
		static CountDownLatch fills = new CountDownLatch(3);
		final boolean failing;

		public TestProducer(int fillDataMs, boolean failing) {
			super(fillDataMs);
			this.failing = failing;
		}

		@Override
		public void fillQueue() throws Exception {
			// Producers built with failing false keep their queue exactly as the test pushed it.
			if (!failing) return;
			fills.countDown();
			throw new Exception("fill failed");
		}
	}

	@BeforeClass
	public static void setUp() { system = ActorSystem.create("ProducerTest"); }

	@AfterClass
	public static void tearDown() { JavaTestKit.shutdownActorSystem(system); }

	static TestActorRef<TestProducer> producer(int... items) throws Exception {
		// Not failing, and with a 60 s fill interval, so no fill touches the queue during a test.
		TestActorRef<TestProducer> producer = TestActorRef.create(system, Props.create(TestProducer.class, 60000, false));
		for (int item : items)
			producer.underlyingActor().push(new ConsumerDataImpl(item));
		return producer;
	}

	static JavaTestKit registered(ActorRef producer) {
		JavaTestKit consumer = new JavaTestKit(system);
		consumer.send(producer, ThrottleEvent.Register);
		consumer.expectMsgEquals(ThrottleEvent.Registered);
		return consumer;
	}

	@Test
	public void fillQueueRunsAtStartAndKeepsRunningAfterAThrowingFill() throws Exception {
		system.actorOf(Props.create(TestProducer.class, 200, true));
		// the first fill at once, then two more 200 ms apart, each after a fill that threw
		assertTrue(TestProducer.fills.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void bufferCallsKeepOrderAndCountWhatIsUnprocessed() throws Exception {
		TestProducer p = producer().underlyingActor();
		ConsumerDataImpl one = new ConsumerDataImpl(1), two = new ConsumerDataImpl(2);
		assertNull(p.peek());
		assertNull(p.getOldestEntry());
		assertTrue(p.push(one));
		assertTrue(p.push(two));
		// Ids follow push order starting at 0 for each new producer.
		assertEquals(0, one.queueId);
		assertEquals(1, two.queueId);
		assertSame(one, p.peek());
		assertSame(one, p.pop());
		// The popped item leaves the queue but still counts as unprocessed until setCompleted, so
		// 1 is queued and 2 are unprocessed.
		assertEquals(1, p.getQueueSize());
		assertEquals(2, p.getUnprocessedDataSize());

		// a repushed item keeps its first id, so it is still the oldest
		assertTrue(p.repush(one));
		assertEquals(0, one.queueId);
		assertSame(one, p.getOldestEntry());
		// Repush puts an item at the tail, so pop goes by queue order while getOldestEntry goes by
		// lowest id.
		assertSame(two, p.pop());
		assertSame(one, p.pop());
		assertNull(p.pop());

		// Completing item one leaves only two, whose id 1 is now the lowest.
		p.setCompleted(one);
		assertEquals(1, p.getUnprocessedDataSize());
		assertSame(two, p.getOldestEntry());
	}

	@Test
	public void pushRefusesNullAndDuplicatesQueuedOrInFlight() throws Exception {
		TestProducer p = producer().underlyingActor();
		// Push must throw on null; reaching fail means it returned instead.
		try {
			p.push(null);
			fail("null was pushed");
		} catch (Exception expected) {
		}
		assertTrue(p.push(new ConsumerDataImpl(5)));
		// A different object with the same value counts as a duplicate, so equality decides, not
		// identity.
		assertFalse(p.push(new ConsumerDataImpl(5)));
		p.pop();
		// After pop the item is in flight: off the queue but not completed, and pushing it is
		// still refused.
		assertFalse("in flight", p.push(new ConsumerDataImpl(5)));
		p.setCompleted(new ConsumerDataImpl(5));
		// Completing an equal object frees the value, so it can be pushed again.
		assertTrue("completed", p.push(new ConsumerDataImpl(5)));
	}

	@Test
	public void registeredConsumerGetsItemsInTurnThenNoData() throws Exception {
		TestActorRef<TestProducer> producer = producer(1, 2);
		JavaTestKit consumer = registered(producer);
		// Registering twice is answered with Registered again.
		consumer.send(producer, ThrottleEvent.Register);
		consumer.expectMsgEquals(ThrottleEvent.Registered);
		consumer.send(producer, ThrottleEvent.GetData);
		consumer.expectMsgEquals(new ConsumerDataImpl(1));
		consumer.send(producer, ThrottleEvent.Completed);
		consumer.send(producer, ThrottleEvent.GetData);
		consumer.expectMsgEquals(new ConsumerDataImpl(2));
		consumer.send(producer, ThrottleEvent.Completed);
		consumer.send(producer, ThrottleEvent.GetData);
		consumer.expectMsgEquals(ThrottleEvent.NoData);
		// Both Completed replies leave nothing unprocessed.
		assertEquals(0, producer.underlyingActor().getUnprocessedDataSize());
	}

	@Test
	public void unacknowledgedItemIsResentAndErrorPutsItBack() throws Exception {
		TestActorRef<TestProducer> producer = producer(1, 2);
		JavaTestKit consumer = registered(producer);
		consumer.send(producer, ThrottleEvent.GetData);
		consumer.expectMsgEquals(new ConsumerDataImpl(1));
		// A second GetData without Completed gets item 1 again instead of item 2.
		consumer.send(producer, ThrottleEvent.GetData);
		consumer.expectMsgEquals(new ConsumerDataImpl(1));
		// Error repushes item 1 to the tail, so the next GetData gets item 2 first.
		consumer.send(producer, ThrottleEvent.Error);
		consumer.send(producer, ThrottleEvent.GetData);
		consumer.expectMsgEquals(new ConsumerDataImpl(2));
		consumer.send(producer, ThrottleEvent.Completed);
		consumer.send(producer, ThrottleEvent.GetData);
		// Item 1 comes back only after item 2 is completed.
		consumer.expectMsgEquals(new ConsumerDataImpl(1));
	}

	@Test
	public void strangerGetsNotRegistered() throws Exception {
		TestActorRef<TestProducer> producer = producer(1);
		JavaTestKit stranger = new JavaTestKit(system);
		// Each of these three messages from an unregistered sender gets NotRegistered and leaves
		// the queue of one item untouched.
		for (ThrottleEvent e : new ThrottleEvent[] { ThrottleEvent.GetData, ThrottleEvent.Completed, ThrottleEvent.Error }) {
			stranger.send(producer, e);
			stranger.expectMsgEquals(ThrottleEvent.NotRegistered);
		}
		assertEquals(1, producer.underlyingActor().getQueueSize());
	}

	@Test
	public void deadConsumersItemGoesBackOnTheQueue() throws Exception {
		TestActorRef<TestProducer> producer = producer(1);
		JavaTestKit doomed = registered(producer), other = registered(producer);
		doomed.send(producer, ThrottleEvent.GetData);
		doomed.expectMsgEquals(new ConsumerDataImpl(1));

		// The producer notices the stop on its own time, so the condition below is polled rather
		// than checked once.
		system.stop(doomed.getRef());
		// AwaitCond checks cond repeatedly until it holds or 3 seconds pass, then fails the test.
		other.new AwaitCond(JavaTestKit.duration("3 seconds")) {
			protected boolean cond() { return producer.underlyingActor().getQueueSize() == 1; }
		};
		other.send(producer, ThrottleEvent.GetData);
		other.expectMsgEquals(new ConsumerDataImpl(1));
		// The stopped probe must also be removed from the consumers map, which is keyed by
		// ActorRef.
		assertFalse(producer.underlyingActor().consumers.containsKey(doomed.getRef()));
	}
}
