package com.prinerel.akka;

import java.io.Serializable;
import java.util.Date;

public class ThrottleTypes {
	public enum ThrottleEvent {
		Register,
		GetData,
		Completed,
		Error,
		Registered,
		NotRegistered,
		NoData,
		/**
		 * Sent by the producer to itself on a timer, never by consumers.
		 */
		FillData,
		
		// internal timeouts
		NoDataTimeout
	}

	/**
	 * This class encapsulates the data that will be sent by the producer to the consumer. Any objects that will derive from this must 
     * implement the equals and hash code methods.
	 */
	public static abstract class ConsumerData implements Serializable {
		/**
		 * The time when this was last sent out
		 */
		public Date sentOn = null;
		
		/**
		 * The id in the queue, 0-based
		 */
		public int queueId = -1;
		
		/**
		 * Abstract so subclasses must define equality. The producer's duplicate checks and
		 * completion tracking depend on it.
		 */
		public abstract boolean equals(Object obj);
		public abstract int hashCode();		
	}	
}
