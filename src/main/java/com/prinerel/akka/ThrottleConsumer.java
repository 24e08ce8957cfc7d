package com.prinerel.akka;

import akka.actor.ActorIdentity;
import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Identify;
import akka.actor.ReceiveTimeout;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.japi.Procedure;

import com.prinerel.akka.ThrottleTypes.ConsumerData;
import com.prinerel.akka.ThrottleTypes.ThrottleEvent;
import com.prinerel.utils.Utility;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

/**
 * 
 * Each instance of ThrottleConsumer encapsulates a class that processes data gathered by a Throttle Producer,
 * Usage:
 * public class MyConsumer extends ThrottleConsumer {
 * ...
 * }
 * ActorRef consumer = system.ActorOf(Props.create(MyConsumer.class, actorPath, <additional params to customize implementation>), "consumer-name");
 * 
 * Multiple classes can reference the same producer.
 * 
 */
public abstract class ThrottleConsumer extends UntypedActor {
	static final Logger LOG = LoggerFactory.getLogger(ThrottleConsumer.class);
		
	public String producerPath;
	public int noDataSleepMs = 5000;
	public int peerWaitTimeoutMs = 60000;
	
	/**
	 * Shared by every consumer in the JVM and keyed by concrete class name, so ids count 1, 2,
	 * 3... per subclass. Access is synchronized on the map because instances may be constructed on
	 * different threads.
	 */
	static HashMap<String, Integer> consumerId = new HashMap<String, Integer>();
	int myId;

	protected String MDCPrefix = "consumer";	
	
	ActorRef producer = null;
	long negotiationStartedAt = 0;
	Cancellable identifyTimer = null;
	
	/**
	 * Change default # of millisecs to wait for next processing if NoData is reported by the producer
	 */
	public ThrottleConsumer setNoDataSleepMs(int noDataSleepMs) {
		this.noDataSleepMs = noDataSleepMs;
		return this;
	}
	
		
	/**
	 * Example: the third MyConsumer constructed gets myId 3, so getName() returns "[consumer-3]".
	 */
	void init() {
		String cl = this.getClass().getName();
		
		synchronized(consumerId) {
		if (consumerId.containsKey(cl)) 
			myId = consumerId.get(cl) + 1;
		else
			myId = 1;
		
		consumerId.put(cl, myId);
		}
	}
	
	/**
	 * Create a ThrottleConsumer object that will be referencing a ThrottleProducer at producerActorPath
	 * 
	 * @param producerPath : ActorPath of the producer, Ex: akka.tcp://MySystem@127.0.0.1:9000/user/myProducer
	 * 
	 */
	public ThrottleConsumer(String producerPath) {
		init();
		LOG.info("Initialized consumer: {}", getName());

		this.producerPath = producerPath;
		
		// Start of the wait window. sendIdentifyRequest exits the process once peerWaitTimeoutMs
		// (60 s by default) has passed since this point.
		negotiationStartedAt = System.currentTimeMillis();
		
		sendIdentifyRequest();
	}
	

	/**
	 * Create a ThrottleConsumer with an instance already bound to the ThrottleProducer
	 * 
	 * @param producer: Reference to the producer
	 * 
	 */
	public ThrottleConsumer(ActorRef producer) {
		init();
		
		this.producer = producer;
		producer.tell(ThrottleEvent.Register, getSelf());
		getContext().watch(producer);
		
		LOG.info("Activating consumer");
		// The producer is already known, so identification is skipped and the first message is
		// handled in active mode.
		getContext().become(active, true);
	}	
	
	private void sendIdentifyRequest() {
		if (negotiationStartedAt + peerWaitTimeoutMs < System.currentTimeMillis()) {
			LOG.error("Peer identity timed out, elapsed: {} secs", (peerWaitTimeoutMs / 1000));
			System.exit(1);
		}
		
		LOG.info("Sending identity request to producer: {}", producerPath);
		getContext().actorSelection(producerPath).tell(new Identify(producerPath), getSelf());
		// One-shot timer. If no ActorIdentity arrives within 3 s, the inactive handler gets
		// ReceiveTimeout and asks again. An arriving ActorIdentity cancels it.
		identifyTimer = getContext().system().scheduler().scheduleOnce(Duration.create(3L, TimeUnit.SECONDS), getSelf(), ReceiveTimeout.getInstance(), 
				getContext().dispatcher(), getSelf());
	}
	
	
	Procedure<Object> inactive = new Procedure<Object>() {
		@Override
		public void apply(Object msg) {
			if (msg instanceof ActorIdentity) {
				LOG.info("Got ActorIdentity from producer");
				identifyTimer.cancel();
				try {
					LOG.info("Extracting ref");
					producer = ((ActorIdentity)msg).getRef();
				} catch (Exception ex) {
					LOG.info("Got error");
					LOG.error("While getting producer actor ref: {}", Utility.stringifyException(ex));
				}
				
				// A null ref means nothing answered at producerPath yet. The 3 s sleep blocks this
				// actor's thread before the next request.
				if (producer == null) {
					LOG.info("Remote actor not available: " + producerPath);
					
					try { Thread.sleep(3000); } catch(Exception ex) { }
					sendIdentifyRequest();
				} else {
					LOG.info("Sending register");
					
					// The producer answers Register with Registered, which the active handler
					// turns into the first GetData.
					producer.tell(ThrottleEvent.Register, getSelf());
					getContext().watch(producer);
					
					LOG.info("Activating consumer");
					getContext().become(active, true);				
				}
			} else if (msg instanceof ReceiveTimeout) {
				sendIdentifyRequest();
			} else {
				unhandled(msg);
			}
		}
	};	

	Procedure<Object> active = new Procedure<Object>()  {	
		@Override
		public void apply(Object msg) {					
			try {
				String name = getName();
				MDC.put("name", name);
			
				handleMsg(msg);
			} catch (Exception ex) {
				LOG.error("While handling msg: {}, Ex: {}", msg, Utility.stringifyException(ex));
			} finally {
				MDC.remove("name");
			}
			
			// A fixed 500 ms pause after every active message paces requests to the producer and
			// blocks the dispatcher thread meanwhile.
			try { Thread.sleep(500); } catch(Exception ex) { }
		}
	};
		
	/**
	 * This is only reached before any become. It switches to inactive and hands it the message
	 * that triggered it.
	 */
	@Override
	public void onReceive(Object msg) throws Exception {
		getContext().become(inactive, true);
		inactive.apply(msg);
	}
	
	String getName() { return String.format("[%s-%d]", MDCPrefix, myId); }
	
	void handleMsg(Object msg) throws Exception {
		if (msg instanceof ThrottleEvent) {			
			ThrottleEvent state = (ThrottleEvent)msg;
			switch(state) {
				// Registered and NoDataTimeout both fetch at once. NoData instead schedules a
				// NoDataTimeout after noDataSleepMs.
				case Registered:
					// fall through
				case NoDataTimeout:
					producer.tell(ThrottleEvent.GetData, getSelf());
					break;
				case NotRegistered:
					LOG.info("Trying to re-register");
					producer.tell(ThrottleEvent.Register, getSelf());
					break;
				case NoData:
					getContext().system().scheduler().scheduleOnce(Duration.create(noDataSleepMs, TimeUnit.MILLISECONDS), getSelf(), ThrottleEvent.NoDataTimeout, getContext().dispatcher(), getSelf());
					break;
				default:
					unhandled(msg);
			}
		} else if (msg instanceof ConsumerData) {
			ConsumerData data = (ConsumerData)msg;
			boolean success = true;
			try {
				if (data != null) this.handleData(data);
			} catch (Exception ex) {
				success = false;
				LOG.error("Got error processing data, ex: {}", Utility.stringifyException(ex));
			}
			
			// Completed or Error must go before GetData. The producer keeps the assigned item
			// until it sees one of them, and would otherwise resend the same item.
			if (success)
				producer.tell(ThrottleEvent.Completed, getSelf());
			else
				producer.tell(ThrottleEvent.Error, getSelf());
			producer.tell(ThrottleEvent.GetData, getSelf());
		} else if (msg instanceof Terminated) {
			// Losing the watched producer shuts down the whole actor system, not just this
			// consumer.
			LOG.warn("Got terminated message, restarting consumer system");
			getContext().system().shutdown();
			LOG.warn("Consumer system shutdown");
		} else {
			unhandled(msg);
		}
	}

	/**
	 * Implemented by the derived class (written by the user) to process the data received from a producer  
	 * **/
	public abstract void handleData(ConsumerData data) throws Exception;
}
