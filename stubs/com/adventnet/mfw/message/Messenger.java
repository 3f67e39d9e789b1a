/*
 * Stand-in for the maker's module framework's messenger (a host, not rebuilt): topics by name, each
 * with its subscribers. A message published on a topic is handed to each subscriber whose filter (if
 * any) matches, in the order they subscribed, on the publishing thread. A subscriber's failure is
 * logged and the others still get the message. The data layer's stand-in (PersistenceImpl) publishes
 * each write on "PersistenceTopic" as an OperationInfo, right after the write, inside the thread's
 * transaction where one is open, and on "CommitTopic" (Topics.COMMIT_TOPIC) the OperationInfos of each
 * transaction as a list once it has committed (a write outside a transaction: at once, alone).
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {
    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<Subscription>> TOPICS = new ConcurrentHashMap<>();

    /** The framework's own topics, by name. */
    public enum Topics {
        COMMIT_TOPIC("CommitTopic");

        private final String name;

        Topics(String name) {
            this.name = name;
        }

        public String get() {
            return name;
        }
    }

    private static final class Subscription {
        final MessageListener listener;
        final MessageFilter filter;

        Subscription(MessageListener listener, MessageFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }

    /**
     * The listener gets the topic's messages that the filter (null: all) matches. The data layer's
     * listeners ask for delivery in the writer's transaction (true); this messenger delivers every
     * message that way, whatever is asked.
     */
    public static void subscribe(String topic, MessageListener listener, boolean inTransaction, MessageFilter filter) {
        TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(new Subscription(listener, filter));
    }

    /** Whether anyone listens on the topic (the data layer builds a write's message only then). */
    public static boolean hasSubscribers(String topic) {
        List<Subscription> l = TOPICS.get(topic);
        return l != null && !l.isEmpty();
    }

    public static void publish(String topic, Object message) {
        List<Subscription> l = TOPICS.get(topic);
        if (l == null) {
            return;
        }
        for (Subscription s : l) {
            try {
                if (s.filter == null || s.filter.matches(message)) {
                    s.listener.onMessage(message);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A listener of " + topic + " failed on a message", e);
            }
        }
    }
}
