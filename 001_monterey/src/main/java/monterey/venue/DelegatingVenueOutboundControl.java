/*
 * Fans each venue event out first to the current delegate, if one is set, then to each registered
 * listener in registration order. The delegate is volatile and can be replaced or cleared at any
 * time. Listeners are held in a copy-on-write list, so events can be delivered while listeners are
 * added or removed. Only requestNewActor needs a delegate, since listeners are not asked to create
 * actors, and it fails without one.
 */
package monterey.venue;

import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.VenueOutboundListener;

/**
 * Passes venue events to an assignable delegate and to every registered listener.
 */
public class DelegatingVenueOutboundControl implements VenueOutboundControl {

    /**
     * Volatile, so a delegate set on one thread is seen by event-delivering threads without
     * locking.
     */
    private volatile VenueOutboundControl delegate;
    private final CopyOnWriteArrayList<VenueOutboundListener> listeners = new CopyOnWriteArrayList<VenueOutboundListener>();

    public DelegatingVenueOutboundControl(VenueOutboundControl delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(VenueOutboundControl val) { delegate = val; }
    public boolean hasDelegate() { return delegate != null; }
    public void addListener(VenueOutboundListener l) { listeners.add(l); }
    public void removeListener(VenueOutboundListener l) { listeners.remove(l); }

    public void requestNewActor(ActorSpec spec) {
        // Read once into a local, so the null check and the call see the same delegate even if
        // setDelegate runs concurrently.
        VenueOutboundControl d = delegate;
        if (d == null) throw new IllegalStateException("No outbound control to request new actor " + spec);
        d.requestNewActor(spec);
    }

    @Override
    public void onVenueStarted(TransitionId t) {
        // When no delegate is set the event still reaches the listeners. An exception from the
        // delegate propagates before any listener sees the event.
        if (delegate != null) delegate.onVenueStarted(t);
        // Iterates a snapshot, so a listener added or removed during delivery takes effect from
        // the next event. A listener that throws skips those registered after it.
        for (VenueOutboundListener l : listeners) l.onVenueStarted(t);
    }

    @Override
    public void onActorCreated(TransitionId t, ActorRef a) {
        if (delegate != null) delegate.onActorCreated(t, a);
        for (VenueOutboundListener l : listeners) l.onActorCreated(t, a);
    }

    @Override
    public void onActorTerminated(TransitionId t, ActorRef a) {
        if (delegate != null) delegate.onActorTerminated(t, a);
        for (VenueOutboundListener l : listeners) l.onActorTerminated(t, a);
    }

    @Override
    public void onActorMoveOutComplete(TransitionId t, ActorRef a) {
        if (delegate != null) delegate.onActorMoveOutComplete(t, a);
        for (VenueOutboundListener l : listeners) l.onActorMoveOutComplete(t, a);
    }

    @Override
    public void onActorMoveInComplete(TransitionId t, ActorRef a) {
        if (delegate != null) delegate.onActorMoveInComplete(t, a);
        for (VenueOutboundListener l : listeners) l.onActorMoveInComplete(t, a);
    }

    @Override
    public void onVenueShuttingDown(TransitionId t) {
        if (delegate != null) delegate.onVenueShuttingDown(t);
        for (VenueOutboundListener l : listeners) l.onVenueShuttingDown(t);
    }

    /**
     * The cause is forwarded unchanged, with the same order and failure rules as the other events.
     */
    @Override
    public void onTransitionError(TransitionId t, Throwable cause) {
        if (delegate != null) delegate.onTransitionError(t, cause);
        for (VenueOutboundListener l : listeners) l.onTransitionError(t, cause);
    }

    @Override
    public void onBrokerSwitchedOver(TransitionId t, BrokerId b) {
        if (delegate != null) delegate.onBrokerSwitchedOver(t, b);
        for (VenueOutboundListener l : listeners) l.onBrokerSwitchedOver(t, b);
    }

    @Override
    public void onBrokerAdded(TransitionId t, BrokerId b) {
        if (delegate != null) delegate.onBrokerAdded(t, b);
        for (VenueOutboundListener l : listeners) l.onBrokerAdded(t, b);
    }

    @Override
    public void onBrokerRemoved(TransitionId t, BrokerId b) {
        if (delegate != null) delegate.onBrokerRemoved(t, b);
        for (VenueOutboundListener l : listeners) l.onBrokerRemoved(t, b);
    }
}
