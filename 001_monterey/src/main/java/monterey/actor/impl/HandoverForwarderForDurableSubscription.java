/*
 * Passes on the messages that still reach an actor after it has moved out, and then marks the end
 * of that stream. Each direct or published message is wrapped as a ForwardedMessage and handed to
 * the delegate through forward. When the completion future succeeds, a LastForwarded control
 * message flagged with JMS_monterey_control is passed on first, and only then is the delegate told
 * that forwarding is complete. If the future fails, a warning is logged and onForwardingComplete
 * is not called.
 */
package monterey.actor.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Forwards messages after an actor has moved from a broker.
 * Once the completion future succeeds, a LastForwarded control message is forwarded
 * and the delegate is told that forwarding is complete.
 */
public class HandoverForwarderForDurableSubscription
implements JmsMessageListener {
	
	private static final Logger LOG = new LoggerFactory().getLogger(HandoverForwarder.class);
	private final ActorRef selfRef;
	private final VenueId venueId;
	private final HandoverForwardingListener delegate;

	public HandoverForwarderForDurableSubscription(final ActorRef selfRef, final VenueId venueId, ListenableFuture<?> completionFuture, final HandoverForwardingListener delegate) {
		this.selfRef = selfRef;
		this.venueId = venueId;
		this.delegate = delegate;

		
		// The fields are assigned before the callback is registered because Guava may run the
		// callback at once, in this constructor, when the future has already completed, and
		// forward reads selfRef, venueId and delegate.
		Futures.addCallback(completionFuture, new FutureCallback<Object>() {
			@Override public void onSuccess(Object result) {
				// The control flag property lets a receiver tell this marker apart from ordinary
				// forwarded messages; it is passed on before onForwardingComplete so the delegate
				// sees it as the last forwarded message.
				ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newControlMessage(new ControlMessages.LastForwarded(selfRef), ImmutableMap.of("JMS_monterey_control", (Object) true));
				forward(msg);
				delegate.onForwardingComplete();
			}
			@Override public void onFailure(Throwable t) {
				LOG.warn(t, "Error during handover, forwarding messages for actor %s in %s", selfRef, venueId);
			}
		});
		LOG.debug("Actor moving-out: actor %s in venue %s", selfRef, venueId);
	}

	@Override
	public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
		// Keeps the broker, sender and properties so the receiver can replay the message as a
		// direct message.
		ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties);
		forward(msg);
	}

	@Override
	public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
		ControlMessages.ForwardedMessage msg = ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties);
		forward(msg);
	}

	/**
	 * Direct, published and final control messages all reach the delegate through this one method;
	 * the delegate must be able to take each of those kinds.
	 */
	private void forward(ControlMessages.ForwardedMessage msg) {
		LOG.trace("Actor forwarding message: actor %s in venue %s, message %s", selfRef, venueId, msg.getPayload());
		msg.passTo(delegate);		
	}
	


	/**
	 * Identifies where a message came from: a broker, plus a topic for subscriptions or null for
	 * direct messages. Equality and hashing use both fields, so the same broker with and without a
	 * topic gives two different keys; toString gives, for example, "topic-t@b" or "direct@b".
	 */
	static class JmsSource {
		private final BrokerId brokerId;
		private final String topicName;
		
		public static JmsSource newDirectSource(BrokerId brokerId) {
			return new JmsSource(brokerId, null);
		}

		public static JmsSource newSubscriptionSource(BrokerId brokerId, String topicName) {
			// A subscription source must name its topic, because a null topic would make it look
			// like a direct source.
			return new JmsSource(brokerId, Preconditions.checkNotNull(topicName, "topicName"));
		}
		
		private JmsSource(BrokerId brokerId, String topicName) {
			this.brokerId = Preconditions.checkNotNull(brokerId, "brokerId");
			this.topicName = topicName;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(brokerId, topicName);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof JmsSource
				&& Objects.equal(brokerId, ((JmsSource) obj).brokerId)
				&& Objects.equal(topicName, ((JmsSource) obj).topicName);
		}
		
		@Override
		public String toString() {
			return (topicName != null ? "topic-" + topicName : "direct") + "@" + brokerId; 
		}
	}

}
