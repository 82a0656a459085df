/*
 * Ties monterey's broker, venue and actor managers to management-platform entities through one
 * shared MontereyEntityRegistry. start() only records locations and marks the service up.
 * addBroker and addVenue then start or connect each component in those locations. A venue's
 * REQUEST_ACTOR sensor is wired to createActor, which creates the actor over JMX before building
 * its entity. stop() delegates teardown to a NetworkKillTransition that reads the registry.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.trait.Startable;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxSensorAdapter;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.location.Location;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.TransitionFailureException;
import monterey.control.transitions.NetworkKillTransition;
import monterey.util.IdGenerator;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;

/**
 * The network entity: owns the brokers, venues and actors, registers each in one
 * MontereyEntityRegistry, creates actors on venues (also when an actor asks its venue for a new
 * one) and kills the whole network on stop.
 */
public class MontereyNetwork extends AbstractEntity implements Startable {

    /**
     * Settable as the "actorMigrationMode" flag; defaults to
     * USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH when not given.
     */
    @SetFromFlag("actorMigrationMode")
    public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = new BasicConfigKey<ActorMigrationMode>(ActorMigrationMode.class,
            "monterey.network.actorMigrationMode", "How actors are handed over between venues", ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH);

    /**
     * Handed to every broker, venue and actor created here, so all of them and the kill transition
     * see the same set of managers.
     */
    private final MontereyEntityRegistry montereyEntityRegistry;
    private final DynamicGroup actors;
    /**
     * Copy-on-write, so callers of getVenues can iterate while venues are being added.
     */
    private final Collection<Venue> venues = new CopyOnWriteArrayList<Venue>();

    public MontereyNetwork() {
        this(MutableMap.of(), null);
    }

    public MontereyNetwork(Map flags) {
        this(flags, null);
    }

    public MontereyNetwork(Map flags, Entity owner) {
        super(flags, owner);
        // Built in the constructor after super(), from this entity's management context.
        montereyEntityRegistry = new MontereyEntityRegistry(getManagementContext());
        actors = new DynamicGroup(MutableMap.of("displayName", "Actors of "+getDisplayName()), this);
        // Admits an Actor only if the registry maps its id to this very object (identity, not
        // equals). Another Actor entity for the same id is therefore not a member.
        actors.setEntityFilter(new Predicate<Entity>() {
            @Override public boolean apply(Entity e) {
                return e instanceof Actor && montereyEntityRegistry.lookupActor(((Actor) e).getActorLockManager().getId()) == e;
            }});
        // Listens for Actor.VENUE_ID from any producer (null) and accepts every value, so changes
        // to an actor's venue reach the group.
        actors.addSubscription(null, Actor.VENUE_ID, Predicates.alwaysTrue());
    }

    public MontereyEntityRegistry getMontereyEntityRegistry() {
        return montereyEntityRegistry;
    }

    @Override
    public void start(Collection<? extends Location> locs) {
        // These locations are what addBroker and addVenue start things in, so start must precede
        // them.
        getLocations().addAll(locs);
        // Marks the service up without starting any broker or venue itself.
        setAttribute(SERVICE_UP, true);
    }

    /**
     * Starts the broker here if it is startable, and registers it under its URL.
     */
    public MontereyBroker addBroker(MessageBroker broker) {
        // The broker is started before BROKER_URL is read on the next line. A broker that is not
        // Startable must already publish that attribute.
        if (broker instanceof Startable) ((Startable) broker).start(getLocations());
        // The broker's URL becomes its BrokerId.
        MontereyBroker result = new MontereyBroker(MutableMap.of(), broker, new BrokerId(broker.getAttribute(MessageBroker.BROKER_URL)), this);
        result.setMontereyEntityRegistry(montereyEntityRegistry);
        return result;
    }

    /**
     * Starts the venue here (which runs its VenueAdditionTransition) and creates the actors it
     * requests. An ExternalVenue is joined through its connect() instead.
     */
    public void addVenue(final Venue venue) {
        // Given the registry before it is started or connected, so its startup can already find
        // the network's managers.
        venue.setMontereyEntityRegistry(montereyEntityRegistry);
        // Subscribed before start or connect, so actor requests the venue publishes while starting
        // also reach createActor.
        subscribe(venue, Venue.REQUEST_ACTOR, new SensorEventListener<ActorSpec>() {
            @Override public void onEvent(SensorEvent<ActorSpec> event) {
                createActor(event.getValue(), venue);
            }});
        if (venue instanceof ExternalVenue) {
            ((ExternalVenue) venue).connect();
        } else {
            venue.start(getLocations());
        }
        // Listed only after start or connect returns normally. If either throws, the venue is not
        // added to venues.
        venues.add(venue);
    }

    public Collection<Venue> getVenues() {
        return venues;
    }

    public DynamicGroup getActors() {
        return actors;
    }

    public Actor getActor(ActorRef actorRef) {
        return montereyEntityRegistry.lookupActor(actorRef);
    }

    /**
     * Creates the actor in the venue over the venue's JMX controller, then its entity.
     */
    public Actor createActor(ActorSpec spec, Venue venue) {
        // A spec without an id gets a random one from IdGenerator.makeRandomId(8). The spec object
        // itself is modified.
        if (!spec.hasId()) spec.setId(IdGenerator.makeRandomId(8));
        JmxHelper jmxHelper = new JmxHelper(venue);
        // Blocks for at most JMX_CONNECTION_TIMEOUT_MS while connecting to the venue's JMX
        // endpoint.
        jmxHelper.connect(JmxSensorAdapter.JMX_CONNECTION_TIMEOUT_MS);
        VenueId venueId = new VenueId(venue.getVenueId());
        try {
            VenueControllerMBean controller = jmxHelper.getProxyObject(Venues.getVenueMBeanName(venueId.getId()), VenueControllerMBean.class);
            // Each creation uses a fresh transition id.
            new VenueInboundControlToJmx(venueId, controller).createActor(new TransitionId(IdGenerator.makeRandomId(8)), "pojo", spec);
        } finally {
            // Disconnects even when creation fails. The exception then propagates and no Actor
            // entity is built.
            jmxHelper.disconnect();
        }
        // The entity is created only after the venue has accepted the actor, and it is placed at
        // that venue.
        Actor actor = new Actor(MutableMap.of("actorId", spec.getId(), "actorSpec", spec), this);
        actor.setMontereyEntityRegistry(montereyEntityRegistry);
        actor.setVenueId(venueId);
        return actor;
    }

    @Override
    public void stop() {
        // The registry serves as the BrooklynAdapter, so the transition acts on everything
        // registered here.
        NetworkKillTransition transition = new NetworkKillTransition();
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            // Rethrows the checked failure unchecked. SERVICE_UP then stays true.
            throw Exceptions.propagate(e);
        }
        setAttribute(SERVICE_UP, false);
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }
}
