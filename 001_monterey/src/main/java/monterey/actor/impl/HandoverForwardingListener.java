package monterey.actor.impl;

import monterey.venue.jms.JmsMessageListener;

/**
 * Receives the messages of an actor being handed over, and is told when the last one has come.
 */
public interface HandoverForwardingListener extends JmsMessageListener {

    void onForwardingComplete();
}
