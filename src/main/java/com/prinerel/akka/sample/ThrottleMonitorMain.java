/*
 * Starts the producer as ThrottleMain does, but launches the consumer indirectly: a
 * ConsumerMonitorImpl actor runs in a plain ConsumerSystemMonitor system and builds the real
 * consumer system in startConsumer. startConsumer takes the producer's address from the
 * throttle.producer-path key of the chosen section, not from a fixed string, and returns the
 * consumer's ActorRef.
 */
package com.prinerel.akka.sample;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.prinerel.akka.ThrottleConsumerSystem;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample app that starts a producer and/or a consumer whose actor system
 * is started through a ThrottleConsumerSystem.
 */
public class ThrottleMonitorMain {
    
    final static Logger LOG = LoggerFactory.getLogger(ThrottleMonitorMain.class);

    public static void main(String[] args) throws Exception {
        if(args.length == 0 || args[0].equals("Producer"))
            startThrottleProducer();
        if(args.length == 0 || args[0].equals("Consumer")){
            String cfg = "consumer1";
            if(args.length > 1)
                cfg = args[1];
           startThrottleConsumer(cfg); 
        }
    }
    
    public static void startThrottleProducer() throws Exception {
        Config cfg = ConfigFactory.load("throttle");
        cfg = cfg.getConfig("producer").withFallback(cfg);
        ActorSystem system = ActorSystem.create("ProducerSystem", cfg);
        int sleepSecs = 5;
        system.actorOf(Props.create(ThrottleMain.ProducerImpl.class,sleepSecs*1000),"producer");
        System.out.println("Started Producer");
    }
   
    public static void startThrottleConsumer(String cf) throws Exception{
        // Created without a Config argument, so this system uses the default configuration, not
        // the throttle file.
        ActorSystem system = ActorSystem.create("ConsumerSystemMonitor");
        system.actorOf(Props.create(ConsumerMonitorImpl.class,cf));
     }

    public static class ConsumerMonitorImpl extends ThrottleConsumerSystem {

        public String cf;
        /**
         * Only stores the section name; the config is read later, when startConsumer runs.
         */
        public ConsumerMonitorImpl(String cf) throws Exception {
            this.cf = cf;
        }
        @Override
        public ActorRef startConsumer() throws Exception {
            ThrottleMonitorMain.LOG.info("Using config: {}", cf);
            Config cfg = ConfigFactory.load("throttle");
            cfg = cfg.getConfig(cf).withFallback(cfg);
            
            ActorSystem system = ActorSystem.create("ConsumerSystem", cfg);
            // getString throws if the key is missing, so every consumer section, or its fallback,
            // needs throttle.producer-path.
            String path = cfg.getString("throttle.producer-path");
            // Reuses ThrottleMain's consumer, named remoteconsumer within the new system.
            return system.actorOf(Props.create(ThrottleMain.ConsumerImpl.class,path),"remoteconsumer");

        }
    }
}
