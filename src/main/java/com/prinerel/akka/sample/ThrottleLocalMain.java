/*
 * Runs one producer and three consumers inside one JVM, all configured from the akka-local
 * resource. main checks that the resource is on the classpath, loads it into the shared static
 * cfg, then starts a producer actor system and hands the producer's ActorRef straight to each
 * consumer, so consumers reach it by reference rather than by remote path. The producer pushes
 * batches of ten numbered ConsumerDataImpl items, and each consumer handles an item by sleeping a
 * time derived from its number.
 */
package com.prinerel.akka.sample;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.prinerel.akka.ThrottleConsumer;
import com.prinerel.akka.ThrottleProducer;
import com.prinerel.akka.ThrottleTypes;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URL;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample app that can be used to run locally with multiple consumer actor systems.
 */
public class ThrottleLocalMain {

    final static Logger LOG = LoggerFactory.getLogger(ThrottleLocalMain.class);
    /**
     * Set by main before any start method runs; startThrottleProducer and startThrottleConsumer
     * read it, so they must be called after main has loaded it.
     */
    static Config cfg;

    @Test
    public void testRun() throws Exception {
        // main never reads its arguments, so null is accepted here.
        main(null);
        // Keeps the test thread alive, since the actors run on Akka threads and the test would
        // otherwise return at once.
        while (true) {
            Thread.sleep(5000);
        }
    }
    public static void main(String[] args) throws Exception {
        String akkaconf = "akka-local";
        LOG.info("Using akka conf file: {}.conf",akkaconf);
        // Only checks that the file exists; the actual loading happens through ConfigFactory.load
        // with the same base name.
        URL config = ClassLoader.getSystemClassLoader().getResource(akkaconf+".conf");
        if(config == null){
            throw new Exception("Config File not found: akka-local.conf");
        } 
        
        cfg = ConfigFactory.load(akkaconf);
        ActorRef producer = startThrottleProducer();
        startThrottleConsumer(producer,"consumer1");
        startThrottleConsumer(producer,"consumer2");
        startThrottleConsumer(producer,"consumer3");
    }


    public static ActorRef startThrottleProducer() throws Exception {
        ActorSystem system = ActorSystem.create("ProducerSystem", cfg);
        int sleepSecs = 5;
        // Passes 5000 (5 × 1000) to the fillDataMilliSecs constructor parameter.
        ActorRef p = system.actorOf(Props.create(ProducerLocalImpl.class,sleepSecs*1000), "producer");
        LOG.info("Started Producer");
        return p;
    }

    public static class ProducerLocalImpl extends ThrottleProducer {

        public ProducerLocalImpl(int fillDataMilliSecs) {
            super(fillDataMilliSecs);
        }

        /**
         * Static, so the count is shared by every instance and continues across fills: the first
         * fill pushes 1 to 10, the next 11 to 20.
         */
        public static int val =1;
        @Override
        public void fillQueue() throws Exception {
            // A queue holding 3 items still gets ten more, reaching 13; only ten or more skips the
            // fill.
            if (getQueueSize() >= 10) {
                ThrottleLocalMain.LOG.info("Not filling new data");
                return;
            }
            ThrottleLocalMain.LOG.info("Filling new data");
            for (int i = 0; i < 10; ++i) {
                push(new ThrottleMain.ConsumerDataImpl(val++));
            }
        }
    }

    public static void startThrottleConsumer(ActorRef p, String consumerName) throws Exception {
        // Every call creates a new actor system with the same name and the shared cfg; the
        // consumer actor is given no explicit name.
        ActorSystem system = ActorSystem.create("ConsumerSystemMonitor", cfg);
        system.actorOf(Props.create(ConsumerLocalImpl.class,p));
     }

    public static class ConsumerLocalImpl extends ThrottleConsumer {

        final static Logger LOG = LoggerFactory.getLogger(ConsumerLocalImpl.class);

        public ConsumerLocalImpl(ActorRef producer) {
            super(producer);
            // Assigned after super(producer) returns, so the superclass constructor still sees the
            // earlier value.
            MDCPrefix = "test-consumer";
        }

        @Override
        public void handleData(ThrottleTypes.ConsumerData cdata) throws Exception {
            ThrottleMain.ConsumerDataImpl data = (ThrottleMain.ConsumerDataImpl)cdata;
            LOG.info("Processing data: {}", data.value);
            // Sleeps value mod 10 seconds: value 7 sleeps 7000 ms, values 10 and 20 sleep 0.
            Thread.sleep(1000 * (data.value % 10));
            LOG.info("Processed : {}", data.value);
        }
    }
}
