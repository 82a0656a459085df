/*
 * Carries, as one Serializable value, what a venue sends when handing an actor to another venue:
 * the transition, the actor and how to re-create it, its brokers, topics and send targets, route
 * ids, user data and metrics. Instances are made only through Builder, which collects fields in
 * mutable sets; build() then copies those sets into unmodifiable insertion-ordered sets, so later
 * builder changes don't reach a built state. Actor refs are converted to serializable ones as they
 * enter the builder so the whole object can be serialized.
 */
package monterey.venue.management;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * The state of an actor being handed over from its old venue to its new venue: sent by the old
 * venue once the actor is suspended, and used by the new venue to re-create and resume it.
 */
public class ActorHandoverState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TransitionId transitionId;
    private final ActorRef actorRef;
    private final String actorFactoryStrategy;
    private final ActorSpec actorSpec;
    private final Set<BrokerId> upstreamBrokers;
    private final Set<String> subscribedTopics;
    private final Set<String> topicsPublishedTo;
    private final Set<ActorRef> actorsSentTo;
    /**
     * Route ids are 0 when the builder never sets them.
     */
    private final int oldRouteId;
    private final int newRouteId;
    private final VenueId oldVenueId;
    private final VenueId newVenueId;
    /**
     * Must be Serializable so it travels with the rest of the state; may be null.
     */
    private final Serializable userData;
    private final ActorMetrics metrics;

    /**
     * Fails with NullPointerException naming the field if transitionId or actorRef is null; every
     * other field may be null or, for the sets, empty.
     */
    private ActorHandoverState(Builder builder) {
        transitionId = Preconditions.checkNotNull(builder.transitionId, "transitionId");
        actorRef = Preconditions.checkNotNull(builder.actorRef, "actorRef");
        actorFactoryStrategy = builder.actorFactoryStrategy;
        actorSpec = builder.actorSpec;
        // Copied rather than wrapped, so reusing or changing the Builder afterwards leaves this
        // instance unchanged; iteration keeps the order the builder received.
        upstreamBrokers = Collections.unmodifiableSet(new LinkedHashSet<BrokerId>(builder.upstreamBrokers));
        subscribedTopics = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.subscribedTopics));
        topicsPublishedTo = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.topicsPublishedTo));
        actorsSentTo = Collections.unmodifiableSet(new LinkedHashSet<ActorRef>(builder.actorsSentTo));
        oldRouteId = builder.oldRouteId;
        newRouteId = builder.newRouteId;
        oldVenueId = builder.oldVenueId;
        newVenueId = builder.newVenueId;
        userData = builder.userData;
        metrics = builder.metrics;
    }

    public TransitionId getTransitionId() {
        return transitionId;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public String getActorFactoryStrategy() {
        return actorFactoryStrategy;
    }

    public ActorSpec getActorSpec() {
        return actorSpec;
    }

    /**
     * Returns the unmodifiable copy, so callers get UnsupportedOperationException if they try to
     * change it.
     */
    public Set<BrokerId> getUpstreamBrokers() {
        return upstreamBrokers;
    }

    public Set<String> getSubscribedTopics() {
        return subscribedTopics;
    }

    public Set<String> getTopicsPublishedTo() {
        return topicsPublishedTo;
    }

    public Set<ActorRef> getActorsSentTo() {
        return actorsSentTo;
    }

    public int getOldRouteId() {
        return oldRouteId;
    }

    public int getNewRouteId() {
        return newRouteId;
    }

    public VenueId getOldVenueId() {
        return oldVenueId;
    }

    public VenueId getNewVenueId() {
        return newVenueId;
    }

    public Serializable getUserData() {
        return userData;
    }

    public ActorMetrics getMetrics() {
        return metrics;
    }

    @Override
    public String toString() {
        return "ActorHandoverState[actor=" + actorRef + ", transition=" + transitionId + ", from=" + 
                oldVenueId + ", to=" + newVenueId + ", routes=" + oldRouteId + "->" + newRouteId + "]";
    }

    /** Copies a ref to a serializable ref with the same id (and the same equality). */
    private static ActorRef toSerializableRef(ActorRef ref) {
        // Null and refs that are already Serializable pass through as is, so the same object is
        // kept.
        if (ref == null || ref instanceof Serializable) {
            return ref;
        }
        // BasicActorRef compares equal to any ActorRef with the same id, so lookups by id still
        // match the converted ref.
        return new BasicActorRef(ref.getId());
    }

    /**
     * Mutable and unsynchronized; each setter returns the builder for chaining, and the last call
     * for a field wins.
     */
    public static class Builder {
        private TransitionId transitionId;
        private ActorRef actorRef;
        private String actorFactoryStrategy;
        private ActorSpec actorSpec;
        private final Set<BrokerId> upstreamBrokers = new LinkedHashSet<BrokerId>();
        private final Set<String> subscribedTopics = new LinkedHashSet<String>();
        private final Set<String> topicsPublishedTo = new LinkedHashSet<String>();
        private final Set<ActorRef> actorsSentTo = new LinkedHashSet<ActorRef>();
        private int oldRouteId;
        private int newRouteId;
        private VenueId oldVenueId;
        private VenueId newVenueId;
        private Serializable userData;
        private ActorMetrics metrics;

        public Builder transitionId(TransitionId val) {
            transitionId = val;
            return this;
        }

        public Builder actor(ActorRef val) {
            // Converted here so build() never holds an actor ref that can't be serialized.
            actorRef = toSerializableRef(val);
            return this;
        }

        public Builder factory(String strategy, ActorSpec spec) {
            actorFactoryStrategy = strategy;
            actorSpec = spec;
            return this;
        }

        /**
         * Replaces rather than adds to the previous contents, and a null collection leaves the set
         * empty: upstreamBrokers([a, b]) then upstreamBrokers([c]) leaves only c.
         */
        public Builder upstreamBrokers(Collection<BrokerId> val) {
            upstreamBrokers.clear();
            if (val != null) upstreamBrokers.addAll(val);
            return this;
        }

        public Builder subscribedTopics(Collection<String> val) {
            subscribedTopics.clear();
            if (val != null) subscribedTopics.addAll(val);
            return this;
        }

        public Builder topicsPublishedTo(Collection<String> val) {
            topicsPublishedTo.clear();
            if (val != null) topicsPublishedTo.addAll(val);
            return this;
        }

        /**
         * Each ref is converted one by one; refs that become BasicActorRef with equal ids collapse
         * into a single entry.
         */
        public Builder actorsSentTo(Collection<? extends ActorRef> val) {
            actorsSentTo.clear();
            if (val != null) {
                for (ActorRef ref : val) {
                    actorsSentTo.add(toSerializableRef(ref));
                }
            }
            return this;
        }

        public Builder oldRouteId(int val) {
            oldRouteId = val;
            return this;
        }

        public Builder newRouteId(int val) {
            newRouteId = val;
            return this;
        }

        public Builder oldVenueId(VenueId val) {
            oldVenueId = val;
            return this;
        }

        public Builder newVenueId(VenueId val) {
            newVenueId = val;
            return this;
        }

        public Builder userData(Serializable val) {
            userData = val;
            return this;
        }

        public Builder metrics(ActorMetrics val) {
            metrics = val;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes an independent instance from the builder's
         * current values.
         */
        public ActorHandoverState build() {
            return new ActorHandoverState(this);
        }
    }
}
