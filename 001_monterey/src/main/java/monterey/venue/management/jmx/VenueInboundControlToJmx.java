/*
 * Adapts a venue's JMX management bean to the VenueInboundControl interface, so callers work with
 * typed ids rather than the strings, string arrays and CompositeData that the bean exposes. Each
 * supported method logs a trace line naming the venue, unwraps its typed arguments to plain ids or
 * URLs, makes one bean call and wraps the result back into ActorRef, BrokerId or metrics objects.
 * The venue id is used only for logging and getVenueId and is never sent to the bean. Listener
 * registration, per-actor spec and status, bulk metrics, move-in and every async variant throw
 * UnsupportedOperationException.
 */
package monterey.venue.management.jmx;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.ActorLifecycleListener;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Wraps the OpenDataType instances from {@link VenueControllerMBean}, to expose a 
 * friendlier {@link VenueInboundControl}.
 */
public class VenueInboundControlToJmx implements VenueInboundControl {

    /**
     * Shared by all instances; every trace call below is guarded by isTraceEnabled, so the varargs
     * array and format work are skipped when tracing is off.
     */
    private static final Logger LOG = new LoggerFactory().getLogger(VenueInboundControlToJmx.class);
    
    private final VenueId venueId;
    /**
     * Target of every supported call; the adapter holds no state beyond this and the venue id.
     */
    private final VenueControllerMBean delegate;
    
    public VenueInboundControlToJmx(VenueId venueId, VenueControllerMBean delegate) {
        this.venueId = venueId;
        this.delegate = delegate;
    }
    
    @Override
    public VenueId getVenueId() {
        return venueId;
    }
    
    @Override
    public Collection<String> getActorIds() {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getActorIds()", venueId);
        // Arrays.asList returns a fixed-size view over the bean's array, so callers that add or
        // remove elements get UnsupportedOperationException.
        return Arrays.asList(delegate.getActorIds());
    }

    @Override
    public Set<ActorRef> getActorRefs() {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getActorRefs()", venueId);
        // Same id array as getActorIds, but each id is wrapped as a BasicActorRef.
        return actorIdsToRefs(delegate.getActorIds());
    }

    @Override
    public boolean hasActor(ActorRef actorRef) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: hasActor(%s)", venueId, actorRef);
        // Only the actor's id string crosses to the bean.
        return delegate.hasActor(actorRef.getId());
    }

    @Override
    public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
        String[] ids;
        // Only IMMOVABLE selects the immovable list; any other value, including null, falls to the
        // movable list, so MOVABLE calls getMovableActorIds.
        if (movability == ActorSpec.ActorMovability.IMMOVABLE) {
            if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getImmovaleActorIds()", venueId);
            ids = delegate.getImmovableActorIds();
        } else {
            if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getMovableActorIds()", venueId);
            ids = delegate.getMovableActorIds();
        }
        return actorIdsToRefs(ids);
    }

    @Override
    public NodeDescriptions.VenueDescription getVenueDescription() {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getVenueDescription()", venueId);
        return delegate.getVenueDescription();
    }
    
    @Override
    public boolean isRunning() {
        try {
            if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: isRunning()", venueId);
            return delegate.isRunning();
        } catch (RuntimeException e) {
            // An unregistered MBean or an unreachable venue counts as not running
            if (Throwables2.getFirstThrowableOfType(e, InstanceNotFoundException.class) != null) {
                return false;
            }
            if (Throwables2.getFirstThrowableOfType(e, ConnectException.class) != null) {
                return false;
            }
            // Any other runtime failure is rethrown unchanged, so callers can tell a stopped venue
            // from other errors.
            throw e;
        }
    }

    @Override
    public ActorSpec getActorSpec(ActorRef actorRef) {
        // Not served through this adapter; calling it always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public ActorStatus getActorStatus(ActorRef actorRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addActorLifecycleListener(ActorLifecycleListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeActorLifecycleListener(ActorLifecycleListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VenueMetrics getVenueMetrics() {
        try {
            if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getVenueMetrics()", venueId);
            CompositeData data = delegate.getVenueMetrics();
            // Conversion can throw the checked OpenDataException, which Throwables.propagate wraps
            // in a RuntimeException because the interface method declares no checked exception.
            return VenueMetrics.fromJmxCompositeData(data);
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        try {
            if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getActorMetrics(%s)", venueId, actorRef); 
            // The bean is queried by actor id; the returned CompositeData is decoded the same way
            // as venue metrics.
            CompositeData data = delegate.getActorMetrics(actorRef.getId());
            return ActorMetrics.fromJmxCompositeData(data);
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        // Bulk metrics are not offered here; callers must ask per actor with getActorMetrics.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: setMetricsNotificationPeriod(%s)", venueId, periodMillis);
        // The period is passed through unchanged, in milliseconds.
        delegate.setMetricsNotificationPeriod(periodMillis);
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: setActorMetricsMessageSourceCountingEnablement(%s)", venueId, enabled);
        delegate.setActorMetricsMessageSourceCountingEnablement(enabled);
    }

    @Override
    public BrokerId getPrimaryBroker() {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getPrimaryBroker()", venueId);
        // The bean reports the primary broker as a URL string; the BrokerId built from it is sent
        // back later as brokerId.getUrl().
        String id = delegate.getPrimaryBrokerUrl();
        return new BrokerId(id);
    }

    @Override
    public Collection<BrokerId> getBrokers() {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: getBrokers()", venueId);
        // A new list is built on each call, in the order the bean returns the URLs.
        Collection<BrokerId> result = new ArrayList<BrokerId>();
        for (String url : delegate.getBrokerUrls()) {
            result.add(new BrokerId(url));
        }
        return result;
    }

    @Override
    public void setBrokerType(String brokerType, Map<String,String> properties) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: setBrokerType(%s,%s)", venueId, brokerType, properties);
        delegate.setBrokerType(brokerType, properties);
    }

    @Override
    public void start(TransitionId transitionId) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: start(%s)", venueId, transitionId);
        // The transition is sent as its string id; notifications carrying that id are mapped back
        // by VenueNotificationListenerToVenueOutboundListener.
        delegate.start(transitionId.getId());
    }

    @Override
    public void shutdown(TransitionId transitionId) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: shutdown(%s)", venueId, transitionId);
        delegate.shutdown(transitionId.getId());
    }

    @Override
    public ActorRef createActor(TransitionId transitionId, String strategy, ActorSpec spec) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: createActor(%s,%s,%s)", venueId, transitionId, strategy, spec);
        // The spec is flattened into positional arguments whose order must match the bean method;
        // movability becomes a boolean that is true only for IMMOVABLE.
        String actorId = delegate.createActor(
                transitionId.getId(), 
                spec.getId(), 
                strategy, 
                spec.getType(), 
                spec.getDisplayName(), 
                spec.getDescription(), 
                spec.getConfiguration(),
                spec.getMovability() == ActorSpec.ActorMovability.IMMOVABLE);
        // The id returned by the bean, not spec.getId(), becomes the reference handed to the
        // caller.
        return new BasicActorRef(actorId);
    }

    @Override
    public void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        // The payload itself is left out of the trace line.
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: injectActorMessage(%s,<payload>,%s)", venueId, actorRef, pseudoSenderRef);
        // Both refs are dereferenced for their ids, so a null pseudoSenderRef fails here before
        // the bean is called.
        delegate.injectActorMessage(actorRef.getId(), payload, pseudoSenderRef.getId());
    }

    @Override
    public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: moveOutActor(%s,%s,%s)", venueId, transitionId, actorRef, destinationVenue);
        // The destination venue is identified to the bean by its id string.
        delegate.moveOutActor(transitionId.getId(), actorRef.getId(), destinationVenue.getId());
    }

    @Override
    public void moveInActor(TransitionId transitionId, ActorHandoverState payload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: terminateActor(%s,%s,%s)", venueId, transitionId, actorRef, force);
        // The force flag is passed through unchanged.
        delegate.terminateActor(transitionId.getId(), actorRef.getId(), force);
    }

    @Override
    public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: switchoverPrimaryBroker(%s,%s)", venueId, transitionId, brokerId);
        // Brokers are addressed by URL on the bean side.
        delegate.switchoverPrimaryBroker(transitionId.getId(), brokerId.getUrl());
    }

    @Override
    public void addBroker(TransitionId transitionId, BrokerId brokerId) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: addBroker(%s,%s)", venueId, transitionId, brokerId);
        delegate.addBroker(transitionId.getId(), brokerId.getUrl());
    }

    @Override
    public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s JMX call: removeBroker(%s,%s)", venueId, transitionId, brokerId);
        delegate.removeBroker(transitionId.getId(), brokerId.getUrl());
    }

    @Override
    public ListenableFuture<ActorRef> asyncCreateActor(TransitionId transitionId, String strategy, ActorSpec spec) {
        // None of the async variants are offered by this adapter; each one throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<?> asyncInjectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<?> asyncMoveInActor(TransitionId transitionId, ActorHandoverState payload) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ListenableFuture<?> asyncTerminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<?> asyncSwitchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<?> asyncAddBroker(TransitionId transitionId, BrokerId brokerId) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ListenableFuture<?> asyncRemoveBroker(TransitionId transitionId, BrokerId brokerId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps each raw id as a BasicActorRef for getActorRefs and getActorsMatching.
     */
    private Set<ActorRef> actorIdsToRefs(String[] ids) {
        // LinkedHashSet keeps the order in which the bean listed the ids.
        Set<ActorRef> result = new LinkedHashSet<ActorRef>();
        for (String actorId : ids) {
            result.add(new BasicActorRef(actorId));
        }
        return result;
    }
}
