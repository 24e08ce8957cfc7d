package com.prinerel.akka;

import akka.actor.ActorRef;
import akka.actor.ReceiveTimeout;
import akka.actor.Terminated;
import akka.actor.UntypedActor;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

/**
 * 
 * Each instance of ThrottleConsumerSystem starts a consumer and watches it. Whenever a Terminated message
 * is received for the watched consumer, a new consumer is started.
 * 
 * ActorRef consumer = system.ActorOf(Props.create(MyConsumerSystem.class, <- additional params to customize implementation ->...), "consumer-system-name");
 */
public abstract class ThrottleConsumerSystem extends UntypedActor {
	static final Logger LOG = LoggerFactory.getLogger(ThrottleConsumerSystem.class);
	
	public abstract ActorRef startConsumer() throws Exception;

	void startAndWatch() throws Exception {
		LOG.info("Starting consumer");
		ActorRef consumer = startConsumer();
		
		getContext().watch(consumer);
		LOG.info("Consumer has started");
	}
	
	public ThrottleConsumerSystem() throws Exception {
		// The first consumer start is delayed 3 s by a self-sent ReceiveTimeout rather than
		// started in the constructor.
		getContext().system().scheduler().scheduleOnce(Duration.create(3L, TimeUnit.SECONDS), getSelf(), ReceiveTimeout.getInstance(), 
				getContext().dispatcher(), getSelf());	
	}
	
	/**
	 * Every ReceiveTimeout or Terminated starts a consumer. Each one is watched, so its Terminated
	 * starts a replacement.
	 */
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof ReceiveTimeout) {
			startAndWatch();
		} else if (msg instanceof Terminated) {
			startAndWatch();
		} else {
			unhandled(msg);
		}
	}
}
