/*
 * Starts a producer, a consumer, or both in one process depending on the arguments, loading the
 * throttle config and overlaying a named section on it. The producer actor fills its queue in
 * batches of ten numbered ConsumerDataImpl items, and the consumer actor is given the producer's
 * akka.tcp path and handles each item by sleeping according to its number. ConsumerDataImpl
 * implements Serializable and compares and hashes by its integer value.
 */
package com.prinerel.akka.sample;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.prinerel.akka.ThrottleConsumer;
import com.prinerel.akka.ThrottleProducer;
import com.prinerel.akka.ThrottleTypes;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottleMain {
    
    final static Logger LOG = LoggerFactory.getLogger(ThrottleMain.class);

    public static void main(String[] args) throws Exception {
        // No arguments starts both; "Producer" starts only the producer; "Consumer" optionally
        // followed by a section name starts only the consumer, defaulting to consumer1; any other
        // first argument starts nothing.
        if(args.length == 0 || args[0].equals("Producer"))
            startThrottleProducer();
        if(args.length == 0 || args[0].equals("Consumer")){
            String cfg = "consumer1";
            if(args.length > 1)
                cfg = args[1];
           startThrottleConsumer(cfg); 
        }
    }
    
    public static class ConsumerDataImpl extends ThrottleTypes.ConsumerData implements Serializable{
        public Integer value;
        public ConsumerDataImpl(int v){
            value = v;
        }
        /**
         * Equality is by value, and a non-ConsumerDataImpl argument is compared to the value
         * directly, so ConsumerDataImpl(5) equals Integer 5.
         */
        public boolean equals(Object other){
            if(other instanceof ConsumerDataImpl)
                return value.equals(((ConsumerDataImpl)other).value);
            return value.equals(other);
        }
        /**
         * Hashes the same value equals compares, keeping the two consistent.
         */
        public int hashCode(){
            return value.hashCode();
        }
    }
    public static class ProducerImpl extends ThrottleProducer {
        

        public ProducerImpl(int fillDataMilliSecs) {
            super(fillDataMilliSecs);
        }
        /**
         * Static counter shared by all instances, so numbering continues across fills: 1 to 10,
         * then 11 to 20.
         */
        public static int val =1;
        @Override
        public void fillQueue() throws Exception {
            if(getQueueSize() >= 10){
                ThrottleMain.LOG.info("Not filling new data");
                return;
            }
            ThrottleMain.LOG.info("Filling new data");
            for (int i = 0; i < 10; ++i) {
                push(new ConsumerDataImpl(val++));
            }
        }   
    }

    public static void startThrottleProducer() throws Exception {
        Config cfg = ConfigFactory.load("throttle");
        // Keys inside the producer section take precedence; anything missing falls back to the
        // whole file.
        cfg = cfg.getConfig("producer").withFallback(cfg);
        ActorSystem system = ActorSystem.create("ProducerSystem", cfg);
        int sleepSecs = 5;
        // 5000 ms goes to fillDataMilliSecs; the actor name "producer" is the last segment of the
        // path consumers connect to.
        system.actorOf(Props.create(ProducerImpl.class,sleepSecs*1000),"producer");
        System.out.println("Started Producer");
    }
    public static class ConsumerImpl extends ThrottleConsumer {
        public ConsumerImpl(String producerPath) {
            super(producerPath);
        }
        @Override
        public void handleData(ThrottleTypes.ConsumerData cdata) throws Exception {
            ConsumerDataImpl data = (ConsumerDataImpl)cdata;
            ThrottleMain.LOG.info("Processing data: {}", data.value);
            // Sleeps value mod 10 seconds, so value 13 takes 3000 ms and value 10 none.
            Thread.sleep(1000 * (data.value % 10));
            ThrottleMain.LOG.info("Processed : {}", data.value);
        }
    }
    public static void startThrottleConsumer(String cf) throws Exception {
        LOG.info("Using config: {}", cf);
        Config cfg = ConfigFactory.load("throttle");
        // getConfig throws if the named section is absent, so an unknown section name stops
        // startup here.
        cfg = cfg.getConfig(cf).withFallback(cfg);
        
        ActorSystem system = ActorSystem.create("ConsumerSystem", cfg);
        String path = "akka.tcp://ProducerSystem@127.0.0.1:2552/user/producer";
        system.actorOf(Props.create(ConsumerImpl.class,path),"remoteconsumer");
        System.out.println("Started Consumer");
    }
}
