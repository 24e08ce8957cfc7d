/*
 * Checks that a ThrottleConsumerSystem subclass starts no consumer in its first two seconds and
 * then starts a fresh one each time the previous one is stopped. Monitor overrides startConsumer
 * to build a ThrottleConsumerTest.Recorder aimed at a JavaTestKit probe, and puts each new
 * consumer in the static started queue, which the test polls.
 */
package com.prinerel.akka;

import static org.junit.Assert.*;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.JavaTestKit;

import com.prinerel.akka.ThrottleTypes.ThrottleEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

public class ThrottleConsumerSystemTest {
	static ActorSystem system = ActorSystem.create("ConsumerSystemTest");
	/**
	 * Static so that Monitor, which Akka builds through Props, and the test method share one
	 * queue.
	 */
	static BlockingQueue<ActorRef> started = new LinkedBlockingQueue<ActorRef>();

	public static class Monitor extends ThrottleConsumerSystem {
		final ActorRef producer;

		public Monitor(ActorRef producer) throws Exception {
			this.producer = producer;
		}

		@Override
		public ActorRef startConsumer() throws Exception {
			// Created with the system's actorOf, so the consumer is a top-level actor that the
			// test can stop directly.
			ActorRef consumer = getContext().system().actorOf(Props.create(ThrottleConsumerTest.Recorder.class, producer));
			started.add(consumer);
			return consumer;
		}
	}

	@AfterClass
	public static void tearDown() { JavaTestKit.shutdownActorSystem(system); }

	@Test
	public void startsConsumerAfterThreeSecondsAndAgainEachTimeItDies() throws Exception {
		JavaTestKit producer = new JavaTestKit(system);
		system.actorOf(Props.create(Monitor.class, producer.getRef()));
		// With the 2 s poll here and the 3 s polls below, the first consumer is expected between 2
		// and 5 seconds after start.
		assertNull(started.poll(2, TimeUnit.SECONDS));
		for (int i = 0; i < 3; i++) {
			ActorRef consumer = started.poll(3, TimeUnit.SECONDS);
			assertNotNull(consumer);
			// Each new Recorder registers with the probe, which never answers, so the consumer
			// sends nothing more.
			producer.expectMsgEquals(ThrottleEvent.Register);
			// The next pass of the loop expects the monitor to react to this stop by starting
			// another consumer within 3 seconds.
			system.stop(consumer);
		}
	}
}
