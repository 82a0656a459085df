/*
 * Keeps each sender's messages to an actor in order while the route they travel on changes. Every
 * sender, direct or per topic, has an active route id; messages on that route go straight to the
 * delegate, and messages on any other route are held in a buffer keyed by sender, topic and route.
 * Changeover control messages mark the end of the old route and the start of the new one; once a
 * buffer for the new route is ready, it is emptied and becomes the active route, and its recorded
 * next route is then followed. After drainAndRedirectTo, everything held is flushed to a new
 * delegate and later messages pass through unchecked. The mutating methods are synchronized, so
 * messages are handled one at a time.
 */
package monterey.actor.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Ensures onward order of messages received for an actor, buffering messages
 * that arrive on a new route until the changeover from the old route is complete.
 * Messages are processed one at a time.
 */
public class InboundOrderGuarantor
implements JmsMessageListener {
	
	private static final Logger LOG = new LoggerFactory().getLogger(InboundOrderGuarantor.class);
	/**
	 * Active route id for each sender and topic; an entry is created by the first message seen
	 * from that source.
	 */
	private final Map<LogicalPath,Integer> activeRoutes = new HashMap<LogicalPath,Integer>();
	/**
	 * Messages held for routes that are not yet active, keyed by sender, topic and route id.
	 */
	private final Map<PhysicalPath,ListOfBufferedMessages> buffers = new HashMap<PhysicalPath,ListOfBufferedMessages>();
	private final ActorRef selfRef;
	private final VenueId venueId;
	private JmsMessageListener delegate;
	/**
	 * Becomes true once, in drainAndRedirectTo; from then on onMessage bypasses all route checks.
	 */
	private AtomicBoolean drained = new AtomicBoolean(false);
	/**
	 * Always true as constructed, so a message or changeover on any route other than the active
	 * one is buffered rather than rejected.
	 */
	private final boolean weakChecking;

	public InboundOrderGuarantor(final ActorRef selfRef, final VenueId venueId, final JmsMessageListener delegate) {
		this.selfRef = selfRef;
		this.venueId = venueId;
		this.delegate = delegate;
        this.weakChecking = true;
	}

	/**
	 * For testing
	 */
	@VisibleForTesting
	public void setActiveRoute(ActorRef sender, String topic, int activeRoute) {
		// A null topic gives the same key that newDirectSource builds for direct messages.
		activeRoutes.put(new LogicalPath(sender, topic), activeRoute);
	}

	/**
	 * For each buffer, reports its FirstFromNew changeover if one has arrived, otherwise its
	 * LastFromOld one; buffers that hold neither are left out.
	 */
	public synchronized List<ControlMessages.Changeover> getActiveChangeovers() {
		List<ControlMessages.Changeover> result = new ArrayList<ControlMessages.Changeover>();
		for (ListOfBufferedMessages source : buffers.values()) {
			if (source.getFirstFromNew() != null) {
				result.add((ControlMessages.Changeover) source.getFirstFromNew().getPayload());
			} else if (source.getLastFromOld() != null) {
				result.add((ControlMessages.Changeover) source.getLastFromOld().getPayload());
			}
		}
		return result;
	}

	public synchronized void drainAndRedirectTo(JmsMessageListener newDelegate) {
		// Only the first call takes effect; any later call leaves the delegate unchanged.
		if (drained.compareAndSet(false, true)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Actor %s in venue %s, draining messages", selfRef, venueId);
			}
			delegate = newDelegate;
			List<ListOfBufferedMessages> sortedList = new ArrayList<ListOfBufferedMessages>();
			sortedList.addAll(buffers.values());
			// Buffers are replayed in their own natural order. Within each buffer, FirstFromNew
			// goes first, then the held messages, then LastFromOld.
			Collections.sort(sortedList);
			for (ListOfBufferedMessages source : sortedList) {
				if (source.getFirstFromNew() != null) {
					source.getFirstFromNew().passTo(delegate);
				}
				for (BufferedMessage msg : source) {
					msg.passTo(delegate);
				}
				if (source.getLastFromOld() != null) {
					source.getLastFromOld().passTo(delegate);
				}
			}
			// Both maps are cleared because, once drained, onMessage never reads them again.
			buffers.clear();
			activeRoutes.clear();
		}
	}

	@Override
	public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
		// Last-to-subscriber control messages that carry a broker property are dropped here and
		// are never passed on or buffered.
		if (properties.get("JMS_monterey_broker") != null && ControlMessages.isLastToSubscriber(payload, properties)) {
			return;
		}
		LogicalPath source = LogicalPath.newDirectSource(senderRef);
		BufferedMessage msg = BufferedMessage.newDirectMessage(brokerId, senderRef, payload, properties);
		onMessage(source, msg);
	}

	@Override
	public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
		LogicalPath source = LogicalPath.newSubscriptionSource(senderRef, topicName);
		BufferedMessage msg = BufferedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties);
		onMessage(source, msg);
	}

	private synchronized void onMessage(LogicalPath logicalSource, final BufferedMessage msg) {
		if (drained.get()) {
			msg.passTo(delegate);
			return;
		}

		// Split messages into regular and control messages
		boolean isControlMessage = msg.properties.get("JMS_monterey_control") != null;
		// Every message must carry an Integer route id; if the property is missing, unboxing it
		// throws NullPointerException.
		int routeId = (Integer) msg.properties.get("JMS_monterey_routeId");
		if (isControlMessage) {
			onControlMessage(logicalSource, msg, routeId);
		} else {
			onNormalMessage(logicalSource, msg, routeId);
		}
	}

	private void onControlMessage(LogicalPath logicalSource, final BufferedMessage controlMsg, final int routeId) {

		// Get fields describing changeover
		ControlMessages.Changeover changeover = (ControlMessages.Changeover) controlMsg.payload;
		int newRouteId = changeover.getNewRouteId();
		int oldRouteId = changeover.getOldRouteId();

		// If the first thing seen from a source is a changeover, the route it changes from is
		// taken as the active one.
		if (!activeRoutes.containsKey(logicalSource)) {
			activeRoutes.put(logicalSource, oldRouteId);	
		}

		// Both kinds of changeover message are recorded against the buffer for the new route, so
		// that buffer knows both where its route ends and where it begins.
		PhysicalPath sourceWithRoute = new PhysicalPath(logicalSource, newRouteId);

		// Send or buffer control message
		int activeRouteId = activeRoutes.get(logicalSource);

		// Get (or create) new buffer and register LastFromOld etc. against it
		if (!buffers.containsKey(sourceWithRoute)) {
			buffers.put(sourceWithRoute, new ListOfBufferedMessages());
		}
		ListOfBufferedMessages newBuffer = buffers.get(sourceWithRoute);
		
		if (changeover instanceof ControlMessages.LastFromOld || changeover instanceof ControlMessages.LastViaOld) {
			// An end-of-old-route marker must arrive on the old route, and a start-of-new-route
			// marker on the new route; otherwise IllegalArgumentException is thrown.
			Preconditions.checkArgument(routeId == oldRouteId, String.format("routeId=%s; oldRouteId=%s", routeId, oldRouteId));
			newBuffer.setLastFromOld(controlMsg);
		} else if (changeover instanceof ControlMessages.FirstFromNew || changeover instanceof ControlMessages.FirstViaNew) {
			Preconditions.checkArgument(routeId == newRouteId, String.format("routeId=%s; newRouteId=%s", routeId, newRouteId));
			newBuffer.setFirstFromNew(controlMsg);
		} else {
			throw new UnsupportedOperationException("Unhandled control message type " + controlMsg.payload + " from " + sourceWithRoute);
		}
		
		// Example: the active route is 1 and a changeover from route 1 to 2 arrives. If the buffer
		// for route 2 is ready, it is emptied now and route 2 becomes active. If it is not ready
		// yet, it waits for the other marker.
		if (oldRouteId == activeRouteId && newBuffer.readyToFlush()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Actor receiving %s; no buffering required: actor %s in venue %s received from %s", changeover, selfRef, venueId, sourceWithRoute);
			}
			emptyBuffer(logicalSource, sourceWithRoute);
		} else if (weakChecking || routeId >= activeRouteId) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Actor receiving %s; start buffering: actor %s in venue %s received from %s", changeover, selfRef, venueId, sourceWithRoute);
			}
			PhysicalPath oldSource = new PhysicalPath(logicalSource, oldRouteId);
			if (buffers.containsKey(oldSource)) {
				buffers.get(oldSource).setNextRouteId(newRouteId);
			}
		} else {
			// Control messages should not be forwarded already
			String message = String.format("Out of order route: Actor discarding control message: actor %s in venue %s received from %s, route %d; active route is %d",
				selfRef, venueId, logicalSource, routeId, activeRouteId);
			if (logicalSource.isDirect()) {
				throw new IllegalStateException(message);				
			} else {
				LOG.info(message);				
			}
		}
	}

	/**
	 * The first normal message from a source makes its route the active one, so no buffering
	 * happens until a different route id shows up.
	 */
	private void onNormalMessage(final LogicalPath logicalSource, final BufferedMessage msg, final int routeId) {
		if (!activeRoutes.containsKey(logicalSource)) {
			activeRoutes.put(logicalSource, routeId);	
		}

		int activeRouteId = activeRoutes.get(logicalSource);

		if (activeRouteId == routeId) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Actor passing message: actor %s in venue %s received from %s, route %d: %s", selfRef, venueId, logicalSource, routeId, msg.payload);
			}
			msg.passTo(delegate);
		} else if (weakChecking || routeId > activeRouteId) {
			PhysicalPath source = new PhysicalPath(logicalSource, routeId);

			if (!buffers.containsKey(source)) {
				buffers.put(source, new ListOfBufferedMessages());
			}
			ListOfBufferedMessages buffer = buffers.get(source);
			// Note that this is deliberately checking the *active* route, not the *last* route.
			// If the sender has changed *twice*, this is treated as if it were a change from an old broker not known to this broker

			if (LOG.isDebugEnabled()) {
				LOG.debug("Actor buffering message: actor %s in venue %s received from %s routeId %d, bufferStatus %s: %s", selfRef, venueId, source, routeId, buffer, msg);
			}
			if (buffer == null) {
				Preconditions.checkNotNull(buffer, logicalSource + " does not have buffer (" + routeId + ") active route is " + activeRouteId);
			}
			buffer.add(msg);
		} else {
			// This should be a message already forwarded - and therefore duplicated!
			String message = String.format("Out of order route: Actor discarding message: actor %s in venue %s received from %s, route %d; active route is %d",
				selfRef, venueId, logicalSource, routeId, activeRouteId);
			if (logicalSource.isDirect()) {
				throw new IllegalStateException(message);				
			} else {
				LOG.info(message);				
			}
		}
	}

	/**
	 * Follows a chain of buffers. Each buffer that is ready has its held messages delivered, is
	 * removed, and its route becomes the active one. The loop then moves to the buffer for its
	 * next route id, and a value of 0 or less ends the chain. The chain stops at the first missing
	 * or unready buffer, which stays held. The changeover messages stored in a buffer are not
	 * delivered here; only the messages it holds are.
	 */
	private void emptyBuffer(LogicalPath logicalSource, PhysicalPath physicalSource) {
		PhysicalPath nextPhysicalSource = physicalSource;
		ListOfBufferedMessages buffer = buffers.get(nextPhysicalSource);
		while (buffer != null && buffer.readyToFlush()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Un-buffering %d messages from route: actor %s in venue %s received from %s", buffer.size(), selfRef, venueId, nextPhysicalSource);
			}

			for (BufferedMessage message : buffer) {
				message.passTo(delegate);
			}

			buffers.remove(nextPhysicalSource);
			activeRoutes.put(logicalSource, nextPhysicalSource.getRouteId());		

			if (buffer.getNextRouteId() > 0) {
				nextPhysicalSource = new PhysicalPath(logicalSource, buffer.getNextRouteId());
				buffer = buffers.get(nextPhysicalSource);
				if (buffer == null) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Un-buffering chain completed, no buffer for next route id in chain: actor %s in venue %s received from %s", selfRef, venueId, nextPhysicalSource);
					}
				}
			} else {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Un-buffering chain completed, next route id in chain not set: actor %s in venue %s, received from %s", selfRef, venueId, nextPhysicalSource);
				}
				break;
			}
		}
	}

		
	/**
	 * Identifies a sender plus topic, or a sender alone for direct messages; used as the key for
	 * active routes.
	 */
	private static class LogicalPath {
		protected final ActorRef senderRef;
		protected final String topicName;
		
		public static LogicalPath newDirectSource(ActorRef source) {
			Preconditions.checkNotNull(source, "source");
			return new LogicalPath(source, null);
		}

		public static LogicalPath newSubscriptionSource(ActorRef source, String topicName) {
			Preconditions.checkNotNull(source, "source");
			Preconditions.checkNotNull(topicName, "topicName");
			return new LogicalPath(source, topicName);
		}
		
		private LogicalPath(ActorRef source, String topicName) {
			this.senderRef = source;
			this.topicName = topicName;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(senderRef, topicName);
		}
		
		@Override
		public boolean equals(Object obj) {
			// The exact class is compared, so a LogicalPath never equals a PhysicalPath, even for
			// the same sender and topic.
			return obj != null
				&& obj.getClass() == getClass()
				&& Objects.equal(senderRef, ((LogicalPath) obj).senderRef)
				&& Objects.equal(topicName, ((LogicalPath) obj).topicName);
		}
		
		public boolean isDirect() {
			return topicName == null;
		}
		
		@Override
		public String toString() {
			return senderRef + " " + (topicName != null ? "via topic " + topicName : "direct"); 
		}
	}

	/**
	 * A LogicalPath plus a route id; used as the buffer key, so each route of one sender and topic
	 * gets its own buffer.
	 */
	private static class PhysicalPath extends LogicalPath {
		private final int routeId;
		
		public PhysicalPath(LogicalPath source, int routeId) {
			super(source.senderRef, source.topicName);
			Preconditions.checkNotNull(routeId, "routeId");
			this.routeId = routeId;
		}
		
		public int getRouteId() {
			return routeId;
		}
		
		@Override
		public int hashCode() {
			// The route id is mixed into the hash, so the same sender and topic on routes 1 and 2
			// give different keys.
			return Objects.hashCode(super.hashCode(), routeId);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof PhysicalPath
				&& Objects.equal(senderRef, ((LogicalPath) obj).senderRef)
				&& Objects.equal(topicName, ((LogicalPath) obj).topicName)
				&& Objects.equal(routeId, ((PhysicalPath) obj).routeId);
		}
				
		@Override
		public String toString() {
			return super.toString() + " route=" + routeId;
		}
	}
}
