package com.prinerel.akka;

import akka.actor.ActorRef;
import akka.actor.Terminated;
import akka.actor.UntypedActor;

import com.prinerel.akka.ThrottleTypes.ConsumerData;
import com.prinerel.akka.ThrottleTypes.ThrottleEvent;
import com.prinerel.utils.Utility;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

/**
 * 
 * A ThrottleProducer hands out data to registered consumers.
 * <p>
 * To use, create a child class of your own, implement fillQueue method.
 * <p>
 * Example:
 * public MyProducer extends ThrottleProducer {
 * ...
 * }
 * <p>
 * ActorRef producer = system.ActorOf(Props.create(MyProducer.class, <-- fill data frequency in millisecs, additional params to customize implementation ... ->), "my-producer");
 * <p>
 * 
 */
public abstract class ThrottleProducer extends UntypedActor {
	static final Logger LOG = LoggerFactory.getLogger(ThrottleProducer.class);
	
	/**
	 * # of millisecs between calls to fillQueue()
	 */
	int fillDataMs;

	/**
	 * Prefix of the MDC name entry used while handling messages
	 */
	public String MDCPrefix = "producer";
	
	
	/**
	 * Registered consumer mapped to the item it currently holds, or null when idle. Each consumer
	 * has at most one item in flight.
	 */
	HashMap<ActorRef, ConsumerData> consumers = new HashMap<ActorRef, ConsumerData>();
	
	/**
	 * Holds every item pushed and not yet completed, whether queued or in flight. The queue holds
	 * only items waiting to be sent. Both are guarded by the queue's monitor.
	 */
	private HashSet<ConsumerData> hash = new HashSet<ConsumerData>();
	private List<ConsumerData> queue = new LinkedList<ConsumerData>();
	
	/**
	 * Assigned once per item, on its first push. A repushed item keeps its id, so lower ids mean
	 * earlier first pushes.
	 */
	int queueId = 0;

	public ThrottleProducer(int fillDataMs) {
		this.fillDataMs	= fillDataMs;
		LOG.info("FillData messages will be sent in {} secs", (fillDataMs / 1000));
		
		// The first FillData fires with zero delay. Each later one fires fillDataMs after the
		// previous fill was handled.
		scheduleFillData(true);
	}
	
	public void scheduleFillData(boolean initial) {
		getContext().system().scheduler().scheduleOnce(initial? Duration.create(0L, TimeUnit.SECONDS): Duration.create(fillDataMs, TimeUnit.MILLISECONDS), 
				getSelf(), ThrottleEvent.FillData, getContext().dispatcher(), getSelf());		
	}
	
	@Override
	public void onReceive(Object msg) {
		try {
			String name = String.format("[%s]", MDCPrefix);
			MDC.put("name", name);
			
			handleOnReceive(msg);
		} catch (Exception ex) {
			LOG.error("Got exception while processing msg: {}, Ex: {}", msg, Utility.stringifyException(ex));
		} finally {
			MDC.remove("name");
		}
	}
	
	void handleOnReceive(Object msg) throws Exception {
		if (msg instanceof Terminated) {
			LOG.info("Got terminated msg");
			ActorRef r = ((Terminated)msg).actor();
			if (consumers.containsKey(r)) {
				LOG.warn("Removing from consumer list");
				
				// Work held by a dead consumer goes back on the queue so another consumer can take
				// it.
				ConsumerData cdata = consumers.get(r); 
				if (cdata != null) repush(cdata);
				consumers.remove(r);
			}
		} else if (msg instanceof ThrottleEvent) {
			ThrottleEvent state = (ThrottleEvent)msg;
			ActorRef r = getSender();
			
			switch(state) {
				case Register:
					// Watching and replying Registered happen even for a duplicate Register, so a
					// re-registering consumer always resumes fetching.
					getContext().watch(r);
					if (consumers.containsKey(r)) {
						LOG.warn("This consumer was already registered");
					} else {
						LOG.warn("Adding to consumer list");
						consumers.put(r, null);
					}
					r.tell(ThrottleEvent.Registered, getSelf());
					break;
				case GetData:
					if (!consumers.containsKey(r)) {
						LOG.warn("Received msg from unregistered consumer");
						r.tell(ThrottleEvent.NotRegistered, getSelf());
						break;
					}

					ConsumerData cdata = consumers.get(r);
					// A consumer asking again without Completed or Error gets its current item
					// resent, not a new one.
					if (cdata != null) {
						LOG.warn("Existing data was not processed by consumer, resending");
						r.tell(cdata, getSelf());
						cdata.sentOn = new Date();
					} else {
						ConsumerData newdata = pop();
						if (newdata == null) {
							r.tell(ThrottleEvent.NoData, getSelf());
							break;
						}	
						r.tell(newdata, getSelf());
						newdata.sentOn = new Date();
						consumers.put(r, newdata);
					}
					break;
				case Completed:
					if (!consumers.containsKey(r)) {
						LOG.warn("Received msg from unregistered consumer");
						r.tell(ThrottleEvent.NotRegistered, getSelf());
						break;
					}

					cdata = consumers.get(r);
					if (cdata == null) {
						LOG.warn("Received completed, but consumer was assigned no data");
						break;
					}

					// Clearing the slot lets the next GetData pop a fresh item.
					consumers.put(r, null);
					setCompleted(cdata);
					break;
				case Error:
					if (!consumers.containsKey(r)) {
						LOG.warn("Received msg from unregistered consumer");
						r.tell(ThrottleEvent.NotRegistered, getSelf());
						break;
					}

					cdata = consumers.get(r);
					if (cdata == null) {
						LOG.warn("Received error, but consumer was assigned no data");
						break;
					}

					consumers.put(r, null);

					LOG.warn("Received error processing, re-pushing data");
					repush(cdata);
					
					break;
				case FillData:
					try {
						this.fillQueue();
					} catch (Exception ex) {
						LOG.error("Got exception in FillData: {}", Utility.stringifyException(ex));
					} finally {
						// Rescheduled in finally so a failing fillQueue does not stop the refill
						// cycle.
						scheduleFillData(false);
					}
					break;
				default:
					LOG.info("Unhandled msg: " + msg.toString());
					unhandled(msg);
					break;
			}
		} else {
			LOG.info("Unhandled msg");
			unhandled(msg);
		}
	}

	/**
	 * Implemented by the derived class (written by the user) to refresh the internal buffer of the producer.
	 */
	public abstract void fillQueue() throws Exception;
	
	/**
	 * @return The number of entries currently sitting in the internal buffer
	 */
	public int getQueueSize() {
		synchronized(this.queue) {
			return this.queue.size();
		}
	}

	/**
	 * @return The number of entries currently unprocessed
	 */
	public int getUnprocessedDataSize() {
		synchronized(this.queue) {
			return this.hash.size();
		}		
	}
	
	/**
	 * Appends acking data to the internal buffer, does not duplicate existing data (based on hashCode and equals definition provided)
	 * 
	 * @return false if the object was already pushed - this is treated as a non-error condition, true otherwise
	 */
	public boolean push(ConsumerData data) throws Exception {
		if (data == null) throw new Exception("Cannot insert null");
		synchronized(this.queue) {			
			// Dedupe relies on the subclass's equals and hashCode. An item still in flight is in
			// hash but not in queue, and is rejected too.
			if (hash.contains(data)) {
				return false;
			}
			
			data.sentOn = null;
			
			if (data.queueId == -1)
				data.queueId = queueId++;
			
			queue.add(data);
			hash.add(data);
		}
		return true;
	}
	
	/**
	 * Appends data to the internal buffer again, even if it is still tracked as unprocessed
	 * 
	 * @return always true
	 */
	public boolean repush(ConsumerData data) throws Exception {
		if (data == null) throw new Exception("Cannot insert null");

		synchronized(this.queue) {									
			data.sentOn = null;
			
			if (data.queueId == -1)
				data.queueId = queueId++;
			
			// Unlike push, there is no check against the queue, so repushing an item that is still
			// waiting queues it twice.
			queue.add(data);

			if (!hash.contains(data)) hash.add(data);
		}
		return true;		
	}
	
	/**
	 * @return The first element in the internal buffer, removed from it, or null if the buffer is empty
	 */
	public ConsumerData pop() {
		synchronized(this.queue) {
			if (queue.size() == 0) return null;
			
			ConsumerData data = queue.get(0);
			// The item stays in hash and counts as unprocessed until setCompleted removes it.
			queue.remove(0);
			
			return data;
		}
	}
	
	public ConsumerData peek() {
		if (queue.size() == 0) return null;
		return queue.get(0);
	}
	
	public void setCompleted(ConsumerData data) {
		synchronized(this.queue) {												
			if (hash.contains(data)) hash.remove(data);
		}
	}

	/**
	 * Returns the unprocessed item with the lowest queueId, or null when none remain.
	 */
	public ConsumerData getOldestEntry() {
		ConsumerData oldest = null;
		
		for(ConsumerData d: hash) {
			if (oldest != null) { 
				if (d.queueId < oldest.queueId) oldest = d;
			} else 
				oldest = d;
		}
		
		return oldest;
	}
}
