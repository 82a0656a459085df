package monterey.venue;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.openmbean.OpenDataException;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.actor.impl.ActorHandlerAsync;
import monterey.actor.impl.ActorTaskPriority;
import monterey.actor.impl.ActorWrapper;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.util.concurrent.FastCallbackFuture;
import monterey.util.concurrent.PooledPrioritisedSingleThreadedExecutorFactory;
import monterey.util.concurrent.PrioritisedExecutorService;
import monterey.venue.jms.JmsVenueContext;
import monterey.venue.jms.JmsVenueMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.impl.jmx.VenueController;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * A Monterey Venue represents a physical and logical point of presence bound to a transport
 * (JMS), at which Monterey Actors can be created and deleted, and a place where messages
 * can be delivered to Actors.
 * 
 * Venue exposes both the Control facet for locally initiated control operations and the Event facet
 * for notification of events. Furthermore, Venue publishes scheduled metrics reports.
 * 
 * Actors can be shifted between Venues in order to balance load, for fail-over and for maintenance.
 * An Actor is defined to live in one Venue at a time; while an Actor migrates there is no active
 * life time for the Actor.
 * 
 * It is asynchronous: once built, a Venue has its own scheduler, pooled executor and
 * actor-executor pool.
 */

public class Venue {

    /*
     * VENUE LIFECYCLE
     * 
     * Steps in the venue lifecycle are:
     * 
     *   <li>venue.protoStart(): creates venue-controller, causing the venue to appear in JMX; this is done
     *     first so that metrics and events are available for the venue-monitor while the remaining - more
     *     heavyweight - components are initialized.
     *     
     *   <li>venue.setVenueOutboundControl - optional - allows the venue-group to be linked to the venue
     *   
     *   <li>venue.setBrokerType & venue.getJmsAdmin().addBroker(): configures the broker paths
     *   
     *   <li>venue.start(): creates the jmsVenueContext to establish the Venues connection to the broker
     */

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    private static final int ACTOR_ID_LENGTH = 8;

    private static final long VENUE_SHUTDOWN_ACTOR_TERMINATION_TIMEOUT_MS = 10000;

    /** Uniquely identifies the venue */
    private final VenueId id;

    /** User-provided display name for the venue, e.g. "Venue 14" */
    private final String displayName;

    /** The Actors, characterised by their link to their handler/executor */
    private final ConcurrentMap<ActorRef, ActorHandlerAsync> actors = 
            new ConcurrentHashMap<ActorRef, ActorHandlerAsync>();

    private final ConcurrentMap<ActorRef, ActorHandlerAsync> actorsMovingOut = 
            new ConcurrentHashMap<ActorRef, ActorHandlerAsync>();

    private final VenueMetrics venueMetrics;

    private final ActorFactoryRegistry actorFactoryRegistry;

    /**
     * When a venue is created it's inbound control is fixed. However, the venue's outbound control
     * can be assigned en route.
     */
    private final VenueInboundControlImpl inboundControl;

    /**
     * The MBeanServer into which this Venue should register itself.
     */
    private final MBeanServer mbeanServer;

    private JmsAdmin jmsAdmin;

    private JmsVenueContext jmsVenueContext;

    /** Prototype/resource-reserved state for the venue */
    protected final AtomicBoolean protoRunning = new AtomicBoolean(false);

    /** Full operating state for the venue */
    protected final AtomicBoolean running = new AtomicBoolean(false);

    /** Delegates to the assigned outbound control and notifies the registered listeners */
    private final DelegatingVenueOutboundControl outboundControl;

    private VenueController jmxController;

    private volatile long metricReportingPeriod;

    private volatile boolean actorMetricsMessageSourceCountingEnablement;

    private ScheduledFuture<?> metricReportingFuture;

    /**
     * Creates the threads for the scheduler, the pooled executor and the actor-executor pool.
     */
    private final ThreadFactory threadFactory;

    private final ScheduledExecutorService scheduledExecutor;

    private final ExecutorService pooledExecutor;

    /**
     * Prioritised, single-threaded-per-actor (sparse thread), pooled execution environment. Pure
     * control-plane traffic (e.g. moving in/out, and changing broker) should be run before
     * data-plane traffic (e.g. message delivery and injection).
     */
    private final PooledPrioritisedSingleThreadedExecutorFactory<ActorTaskPriority> actorExecutorPool;

    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = 
            new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.error(e, "Uncaught exception in venue %s, thread %s", id, t.getName());
        }
    };

    public static Builder builder(String venueId) {
        return builder(new VenueId(venueId));
    }

    public static Builder builder(VenueId venueId) {
        return new Builder().id(venueId);
    }

    private Venue(Builder builder) {
        id = builder.id;
        displayName = builder.displayName;

        // TODO The actorFactoryRegistry will default to a standard lookup of factories (whose
        // implementations will have to be on the CLASSPATH); can be overriden in venue-api
        actorFactoryRegistry = builder.actorFactoryRegistry;

        // Configure to use the supplied jmsAdmin
        jmsAdmin = builder.jmsAdmin;

        metricReportingPeriod = builder.metricReportingPeriod;

        mbeanServer = builder.mbeanServer;

        // Create the controllers and metrics holders
        inboundControl = new VenueInboundControlImpl(this);
        outboundControl = new DelegatingVenueOutboundControl(null);
        // jmxController is created later in protoStart()
        venueMetrics = new VenueMetrics(id);

        // TODO Replace with ListeningExecutorService
        threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("venue-" + id + "%d")
                .setUncaughtExceptionHandler(uncaughtExceptionHandler)
                .build();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        pooledExecutor = Executors.newCachedThreadPool(threadFactory);
        actorExecutorPool = new PooledPrioritisedSingleThreadedExecutorFactory<ActorTaskPriority>(
                Executors.newCachedThreadPool(threadFactory), ActorTaskPriority.DATAPLANE_TASK);
        venueMetrics.setQueueLengthSupplier(new Supplier<Integer>() {
            @Override
            public Integer get() {
                return actorExecutorPool.getQueueSize();
            }
        });
    }

    @VisibleForTesting
    public void setVenueOutboundControl(VenueOutboundControl val) {
        outboundControl.setDelegate(val);
    }

    public void addVenueOutboundListener(VenueOutboundListener listener) {
        outboundControl.addListener(listener);
    }

    public void removeVenueOutboundListener(VenueOutboundListener listener) {
        outboundControl.removeListener(listener);
    }

    @VisibleForTesting
    public JmsAdmin getJmsAdmin() {
        return jmsAdmin;
    }

    public VenueController getJmxController() {
        return jmxController;
    }

    public VenueInboundControl getInboundControl() {
        return inboundControl;
    }

    public VenueOutboundControl getOutboundControl() {
        return outboundControl;
    }

    /**
     * Configure the transport style by setting an BrokerType. Note that this does not add a broker.
     */
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        if (running.get()) {
            throw new IllegalStateException("Cannot set brokerType to " + brokerType + 
                    " on running venue " + id);
        }
        // TODO Work out how to tell if NOT configured (e.g. everyone OK with missing port;
        // Play likes jmsAdmin.getBrokerIds().size() - but what about non-HA setups? We could
        // remove jmsAdmin being non-final and Option() it?
        if (jmsAdmin != null && jmsAdmin.getBrokerIds().size() > 0) {
            throw new IllegalStateException("JMS Admin already configured; cannot set brokery type"
                    + " to " + brokerType + " on venue " + id);
        }

        Map<String, String> jmsAdminClazzMap = ImmutableMap.<String, String>builder()
                .put("activemq", "monterey.venue.jms.activemq.ActiveMqAdmin")
                .put("qpid", "monterey.venue.jms.qpid.QpidAdmin")
                .put("qpid+plugin", "monterey.venue.jms.qpid.QpidAdmin").build();

        try {
            if (!jmsAdminClazzMap.containsKey(brokerType)) {
                throw new IllegalArgumentException("Unknown broker type " + brokerType + 
                        " in venue " + id);
            }

            String jmsAdminClassName = jmsAdminClazzMap.get(brokerType);
            @SuppressWarnings("unchecked")
            Class<JmsAdmin> jmsAdminClazz = (Class<JmsAdmin>) getClass().getClassLoader()
                    .loadClass(jmsAdminClassName);
            Constructor<JmsAdmin> jmsAdminCtr = jmsAdminClazz.getConstructor(Map.class);

            jmsAdmin = jmsAdminCtr.newInstance(properties);
            jmsAdmin.start(id);
        } catch (Exception e) {
            LOG.warn(e, "Error creating JMS Admin for broker type %s in venue %s", brokerType, id);
            throw Throwables.propagate(e);
        }
    }

    @VisibleForTesting
    public void start() {
        protoStart();
        start(new TransitionId(IdGenerator.makeRandomId(ACTOR_ID_LENGTH)));
    }

    /**
     * Make a version of the venue exist including synchronously; in particular salient important
     * steps are:<ul>
     * <li>venue-controller: create (unbound) controller object and register as a bean to enable
     *   metrics and events to flow.
     * </ul>
     * 
     * Following this the caller must either intialise a JmsAdmin directly or call jmsAdmin.addBroker()
     * which reads connection strings from the properties asynchronously.
     */
    public void protoStart() {
        LOG.info("Venue %s proto-starting", id);

        if (protoRunning.compareAndSet(false, true)) {

            // Create the venue-controller
            jmxController = new VenueController(inboundControl, mbeanServer);

            // If no outbound control was assigned before protoStart(), route outbound events
            // to the JMX venue-controller.
            if (!outboundControl.hasDelegate()) {
                LOG.info("Venue %s setting outbound-control to JMX", id);
                outboundControl.setDelegate(new VenueOutboundControl() {

                    @Override
                    public void requestNewActor(ActorSpec spec) {
                        jmxController.requestNewActor(spec);
                    }

                    @Override
                    public void onVenueStarted(TransitionId transitionId) {
                        jmxController.onVenueStarted(transitionId);
                    }

                    @Override
                    public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorCreated(transitionId, actorRef);
                    }

                    @Override
                    public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorTerminated(transitionId, actorRef);
                    }

                    @Override
                    public void onActorMoveOutComplete(TransitionId transitionId,
                            ActorRef actorRef) {
                        jmxController.onActorMoveOutComplete(transitionId, actorRef);
                    }

                    @Override
                    public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
                        jmxController.onActorMoveInComplete(transitionId, actorRef);
                    }

                    @Override
                    public void onBrokerSwitchedOver(TransitionId transitionId, 
                            BrokerId newPrimaryBroker) {
                        jmxController.onBrokerSwitchedOver(transitionId, newPrimaryBroker);
                    }

                    @Override
                    public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
                        jmxController.onBrokerAdded(transitionId, brokerId);
                    }

                    @Override
                    public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
                        jmxController.onBrokerRemoved(transitionId, brokerId);
                    }

                    @Override
                    public void onVenueShuttingDown(TransitionId transitionId) {
                        jmxController.onVenueShuttingDown(transitionId);
                    }

                    @Override
                    public void onTransitionError(TransitionId transitionId, Throwable cause) {
                        jmxController.onTransitionError(transitionId, cause);
                    }
                });
            }

            jmxController.register();
        }
    }

    // This methods needs to be public but really shouldn't be visible throughout monterey
    public void start(TransitionId transitionId) {
        LOG.info("Venue %s starting (transition %s)", id, transitionId);

        Preconditions.checkState(protoRunning.get(), 
                "venue.protoStart() must be called before start()");
        Preconditions.checkNotNull(jmsAdmin, "Must set JmsAdmin object before start()");
        Preconditions.checkState(jmsAdmin.getBrokerIds().size() > 0, 
                "Must be configured with at least one broker before start()");

        if (running.compareAndSet(false, true)) {
            LOG.info("Starting venue %s (%s)", id, displayName);

            try {
                jmsVenueContext = new JmsVenueContext(jmsAdmin, getId(), 
                        new JmsVenueMessageListener() {
                    @Override
                    public void onMessage(BrokerId brokerId, VenueId senderId, 
                            Serializable payload, Map<String, ? extends Object> properties) {

                        if (payload instanceof ActorHandoverState) {
                            TransitionId handoverTransitionId = ((ActorHandoverState) payload)
                                    .getTransitionId();
                            inboundControl.moveInActor(handoverTransitionId, (ActorHandoverState) payload);
                        } else if (payload instanceof ControlMessages.ForwardedMessage) {
                            String actorId = (String) properties
                                    .get("JMS_monterey_actorId");
                            ActorHandlerAsync actorHandler = getActorHandler(
                                    new BasicActorRef(actorId));
                            actorHandler.onForwardedMessage((ControlMessages.ForwardedMessage) payload);
                        } else {
                            throw new IllegalStateException("Unknown message type at venue " + 
                                    getId() + ": " + payload);
                        }
                    }
                });

                // Telling the outbound venue control that venue has started is the final step
                // before declaring that the venue successfully transitions to started.
                outboundControl.onVenueStarted(transitionId);

                setMetricsNotificationPeriod(metricReportingPeriod);
            } catch (JMSException e) {
                LOG.warn(e, "JMS error creating jms-venue-controller: %s (%s)", e.getMessage(), 
                        e.getErrorCode());
                running.set(false);
                throw Throwables.propagate(e);
            }
        }
    }

    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {

        actorMetricsMessageSourceCountingEnablement = enabled;

        for (ActorHandlerAsync actor : actors.values()) {
            actor.getActorMetrics().setMessageSourceCountingEnablement(enabled);
        }
    }

    public void setMetricsNotificationPeriod(long periodMillis) {

        if (metricReportingFuture != null) {
            metricReportingFuture.cancel(false);
        }
        metricReportingPeriod = periodMillis;

        if (periodMillis > 0) {
            LOG.info("Venue %s configuring metric reporting period to %d", id, periodMillis);
            metricReportingFuture = scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        publishMetrics();
                    } catch (Throwable e) {
                        // Rethrowing stops the remaining scheduleAtFixedRate executions
                        LOG.warn(e, "Venue encountered an error publishing metrics");
                        throw Throwables.propagate(e);
                    }
                }
            }, 0, metricReportingPeriod, TimeUnit.MILLISECONDS);
        }
        else {
            LOG.info("Venue %s turning off metric reporting", id);
        }
    }

    public void shutdown(TransitionId transitionId) {

        if (running.compareAndSet(true, false)) {

            LOG.info("Venue %s shutting down (transition %s)", id, transitionId);
            protoRunning.set(false);

            // Calls onVenueShuttingDown for all of the venue "event listeners"
            outboundControl.onVenueShuttingDown(transitionId);

            // Terminate all actors my calling their handlers directly
            // TODO check what happens to any messages in their queues
            List<ListenableFuture<?>> actorTerminationFutures = new ArrayList<ListenableFuture<?>>(
                    actors.size());
            int counter = 0;
            for (ActorRef actorRef : actors.keySet()) {
                TransitionId subTransitionId = new TransitionId(transitionId.getId() + "-" + 
                        ++counter);
                try {
                    ListenableFuture<?> future = terminateActor(subTransitionId, actorRef, true);
                    actorTerminationFutures.add(future);
                } catch (Exception e) {
                    LOG.warn(e, "Error terminating actor %s during venue %s shutdown (transition %s)", 
                            actorRef, id, subTransitionId);
                }
            }

            ListenableFuture<?> compositeActorTerminationFuture = 
                    Futures.successfulAsList(actorTerminationFutures);
            // TODO Replace with future.addListener
            try {
                compositeActorTerminationFuture.get(
                        VENUE_SHUTDOWN_ACTOR_TERMINATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                LOG.warn(e, "On shutting down venue, error when terminating remaining actors; continuing...");
            } catch (TimeoutException e) {
                LOG.warn(e, "On shutting down venue, timeout when terminating remaining actors; continuing...");
            }

            // cancel any future scheduled tasks, jmx-controller, etc.

            if (metricReportingFuture != null) {
                metricReportingFuture.cancel(true);
            }

            if (jmxController != null) {
                jmxController.unregister();
            }

            // Tear down jmsVenueContext before tearing down jmsAdmin, as the context will reach
            // into the JmsAdmin for access to underlying connections.
            if (jmsVenueContext != null) {
                jmsVenueContext.stop();
            }

            if (jmsAdmin != null) {
                // TODO Something that might be nice to wait on here is the JmsAdmin
                //  having all created subscriptions released;
                // but we probably don't for two reasons:
                // 1. Because it's hard to react to the actor subscription released will be
                // scalable; and
                // 2. Because at the moment the ActiveMQ Advisory code seems to add bits that
                // don't get cleaned up - so this could wait for a long time.
                jmsAdmin.close();
            }

            if (scheduledExecutor != null) {
                scheduledExecutor.shutdownNow();
            }

            if (pooledExecutor != null) {
                pooledExecutor.shutdownNow();
            }

            if (actorExecutorPool != null) {
                actorExecutorPool.shutdownAllNow();
            }

        } else if (protoRunning.compareAndSet(true, false)) {

            LOG.info("Venue %s in proto-running state shutting down (transition %s)", id, 
                    transitionId);

            outboundControl.onVenueShuttingDown(transitionId);

            if (jmxController != null) {
                jmxController.unregister();
            }
        }
    }

    public void kill() {
        running.set(false);

        LOG.info("Venue %s being killed", id);

        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
        }

        if (pooledExecutor != null) {
            pooledExecutor.shutdownNow();
        }

        if (actorExecutorPool != null) {
            actorExecutorPool.shutdownAllNow();
        }

        if (jmsAdmin != null) {
            jmsAdmin.kill();
        }

        if (jmxController != null) {
            jmxController.unregister();
        }

        for (ActorHandlerAsync actor : actors.values()) {
            actor.venueKilled();
        }
    }

    public boolean isStarted() {
        return running.get();
    }

    public boolean isProtoRunning() {
        return protoRunning.get();
    }

    public boolean isRunning() {
        return running.get();
    }

    public VenueId getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public VenueMetrics getVenueMetrics() {
        // Refresh metrics lazily and only when requested
        venueMetrics.refreshMetrics();
        return venueMetrics;
    }

    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        Map<ActorRef, ActorMetrics> metricsByActor = new LinkedHashMap<ActorRef, ActorMetrics>();
        for (ActorHandlerAsync actorHandler : actors.values()) {
            metricsByActor.put(actorHandler.getActorRef(), actorHandler.getActorMetrics());
        }
        return metricsByActor;
    }

    private void publishMetrics() throws OpenDataException, InterruptedException {
        Map<ActorRef, ActorMetrics> metricsByActor = getAllActorMetrics();

        for (ActorMetrics metric : metricsByActor.values()) {
            metric.refreshMetrics();
        }
        venueMetrics.refreshMetrics();
        jmxController.onVenueMetricsReport(venueMetrics);
        jmxController.onActorMetricsReport(metricsByActor);
    }

    // Remote initiated: initialises subscriptions, then tells the controller
    public ActorRef requestNewActor(ActorSpec spec) {
        Preconditions.checkNotNull(spec, "specification");
        Preconditions.checkArgument(!spec.hasId(), "specification.id must not be specified");

        // Create an Id by hand so we can then hang it into the spec
        String actorId = IdGenerator.makeRandomId(ACTOR_ID_LENGTH);
        spec.setId(actorId);
        ActorRef actorRef = new BasicActorRef(actorId);

        LOG.debug("Venue %s requesting actor %s (spec %s)", id, actorId, spec);

        // Initialise the actor's subscriptions before the actor is requested. Do not assume
        // that subscription events are always sent and are in sync with the asynchronous
        // creation of the connection / etc.
        initSubscriptionsToActorTopics(actorRef);

        outboundControl.requestNewActor(spec);

        return actorRef;
    }

    public ListenableFuture<ActorRef> createActor(final TransitionId transitionId, 
            final String strategy, final ActorSpec spec, Object userData) {

        Preconditions.checkNotNull(strategy, "strategy");
        Preconditions.checkNotNull(spec, "specification");
        Preconditions.checkArgument(spec.hasId(), "specification.id");
        Preconditions.checkArgument(!hasActor(spec.getId()), "Actor id %s already exists in venue %s", 
                spec.getId(), displayName);

        String actorId = spec.getId();
        final ActorRef actorRef = new BasicActorRef(actorId);

        LOG.info("Venue %s creating new actor %s in (spec %s; transition %s)", id, actorId, spec, 
                transitionId);

        ActorHandlerAsync handler;
        try {

            // Initialise the actor's subscriptions before the actor is created. Do not assume
            // that subscription events are always sent and are in sync with the asynchronous
            // creation of the connection / etc.
            initSubscriptionsToActorTopics(actorRef);

            ActorMetrics actorMetrics = new ActorMetrics(actorRef);
            actorMetrics.setMessageSourceCountingEnablement(actorMetricsMessageSourceCountingEnablement);

            // userData is handed to the actor handler on start
            handler = newActorHandler(strategy, actorRef, spec, actorMetrics);
            ListenableFuture<ActorRef> rawFuture = handler.start(transitionId, userData);
            final FastCallbackFuture<ActorRef> future = new FastCallbackFuture<ActorRef>(rawFuture);
            // TODO Consider interrupting if cancelled - close connection to effectively interrupt

            // Add the new handler to the map, prior to being ready for accepting messages
            actors.put(actorRef, handler);

            // Having created the actor, have it registered with the control
            future.setPreCompleteCallback(new FutureCallback<ActorRef>() {
                @Override
                public void onSuccess(ActorRef result) {
                    inboundControl.onActorAdded(actorRef);
                    outboundControl.onActorCreated(transitionId, actorRef);
                    venueMetrics.onActorAdded(actorRef);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.error(t, "Error creating %s actor %s in venue %s (%s)", strategy, 
                            actorRef, displayName, spec);
                    actors.remove(actorRef);
                    // TODO onActorTerminated?
                    outboundControl.onTransitionError(transitionId, t);
                }
            });

            return future;
        } catch (Throwable t) {
            LOG.error(t, "Error creating %s actor %s in venue %s (%s)", strategy, actorRef, 
                    displayName, spec);
            actors.remove(actorRef);
            // TODO onActorTerminated?
            outboundControl.onTransitionError(transitionId, t);
            throw Throwables.propagate(t);
        }
    }

    private void initSubscriptionsToActorTopics(final ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");

        LOG.debug("Venue %s initializing subscription for actor %s, prior to creation", id, 
                actorRef);
        try {
            jmsAdmin.initSubscriptions(actorRef);
        } catch (JMSException jmse) {
            LOG.warn(jmse, "JMS error initializing durable subscription for actor %s: %s (%s)", 
                    actorRef, jmse.getMessage(), jmse.getErrorCode());
            throw Throwables.propagate(jmse);
        } catch (Exception e) {
            LOG.warn(e, "Error initializing durable subscription for actor %s: %s", 
                    actorRef, e.getMessage());
            throw Throwables.propagate(e);
        } finally {
            jmsAdmin.closeActorComms(actorRef);
        }
    }

    private ActorHandlerAsync newActorHandler(String strategy, ActorRef actorRef, ActorSpec spec, ActorMetrics actorMetrics) {
        assert actorRef.getId().equals(spec.getId()) : "actorRef=" + actorRef +
                "; spec.id=" + spec.getId() + "; spec=" + spec;

        try {

            ActorWrapper actorWrapper = newActorWrapper(strategy, actorRef, spec);
            PrioritisedExecutorService<ActorTaskPriority> actorExecutor = 
                    actorExecutorPool.newExecutor(actorRef.getId());

            return new ActorHandlerAsync(this, jmsAdmin, actorExecutor, actorWrapper, strategy, 
                    spec, actorMetrics);
        } catch (JMSException jmse) {
            LOG.warn(jmse, "JMS error building actor: %s (%s)", jmse.getMessage(), 
                    jmse.getErrorCode());
            throw Throwables.propagate(jmse);
        } catch (Exception e) {
            LOG.warn(e, "Error building actor: %s", e.getMessage());
            throw Throwables.propagate(e);
        }
    }

    private ActorWrapper newActorWrapper(String strategy, ActorRef actorRef, ActorSpec specification) {
        try {
            ActorFactory actorFactory = actorFactoryRegistry.getFactory(strategy);
            return new ActorWrapper(actorFactory, specification, actorRef);
        } catch (RuntimeException e) {
            LOG.warn(e, "Error building actor: %s", e.getMessage());
            throw Throwables.propagate(e);
        }
    }

    public ActorHandlerAsync getActorHandler(ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");

        ActorHandlerAsync actorHandler = actors.get(actorRef);
        if (actorHandler == null) {
            throw new IllegalArgumentException(String.format("Unknown actor %s", actorRef));
        }
        return actorHandler;
    }

    /**
     * Tell the actor to process the provided payload as if it were received from any
     * topic/queue it is subscribed to.
     */
    public ListenableFuture<?> injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        ActorHandlerAsync handler = getActorHandler(actorRef);
        return handler.onInjectedMessage(payload, pseudoSenderRef);
    }

    public ListenableFuture<?> moveOutActor(final TransitionId transitionId, 
            final ActorRef actorRef, final VenueId destinationVenue) {
        LOG.info("Venue %s moving out actor %s to venue %s (transition %s)", id,
                actorRef, destinationVenue, transitionId);
        Preconditions.checkNotNull(actorRef, "actorRef");
        Preconditions.checkNotNull(destinationVenue, "destinationVenue");

        final ActorHandlerAsync handler = getActorHandler(actorRef);
        ListenableFuture<ListenableFuture<Void>> preFuture = handler.moveOut(transitionId,
                destinationVenue);

        try {
            ListenableFuture<Void> rawFuture = preFuture.get();
            final FastCallbackFuture<Object> future =
                    new FastCallbackFuture<Object>(rawFuture);
            // TODO Consider interrupting if cancelled - close connection to effectively interrupt

            // Add the new handler to the move-out map
            actorsMovingOut.put(actorRef, handler);
            actors.remove(actorRef);
            inboundControl.onActorRemoved(actorRef);
            venueMetrics.onActorRemoved(actorRef);

            future.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    actorsMovingOut.remove(actorRef);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.error(t, "Error moving out actor %s from venue %s to %s, transition %s",
                            actorRef, id, destinationVenue, transitionId);
                    actorsMovingOut.remove(actorRef);
                    // TODO onActorTerminated?
                    outboundControl.onTransitionError(transitionId, t);
                }
            });

            return future;
        } catch (InterruptedException e) {
            LOG.warn(e, "Interrupted moving out actor %s from venue %s to %s, transition %s",
                    actorRef, id, destinationVenue, transitionId);
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        } catch (ExecutionException e) {
            LOG.error(e, "Error moving out actor %s from venue %s to %s, transition %s",
                    actorRef, id, destinationVenue, transitionId);
            throw Throwables.propagate(e);
        }
    }

    public ListenableFuture<?> moveInActor(final TransitionId transitionId, final ActorHandoverState handoverState) {
        Preconditions.checkNotNull(transitionId, "transitionId");
        Preconditions.checkNotNull(handoverState, "handoverState");
        Preconditions.checkArgument(transitionId.equals(handoverState.getTransitionId()), 
                "transitionId=%s; handoverState.transitionId=%s", transitionId, 
                handoverState.getTransitionId());

        LOG.info("Venue %s moving in actor %s from old venue %s (transition %s)", id, 
                handoverState.getActorRef(), handoverState.getOldVenueId(), transitionId);

        final ActorRef actorRef = handoverState.getActorRef();
        final ActorSpec spec = handoverState.getActorSpec();
        String strategy = handoverState.getActorFactoryStrategy();
        ActorMetrics actorMetrics = handoverState.getMetrics();
        ActorHandlerAsync handler;
        try {

            // Don't allow double-creation of the actor
            if (actors.containsKey(actorRef)) {
                throw new IllegalArgumentException("Actor already exists: cannot move in actor " + 
                        actorRef + " in venue " + id);
            }

            handler = newActorHandler(strategy, actorRef, spec, actorMetrics);

            // TODO Consider if we should also fire an outbound event telling subscribers we have
            // started moving in the actor.
            ListenableFuture<?> rawFuture = handler.moveIn(transitionId, handoverState);
            final FastCallbackFuture<Object> future = 
                    new FastCallbackFuture<Object>(rawFuture);
            // TODO Consider interrupting if cancelled - close connection to effectively interrupt

            // Add the new handler to the map, prior to being ready for accepting messages
            actors.put(actorRef, handler);

            future.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    inboundControl.onActorAdded(actorRef);
                    venueMetrics.onActorAdded(actorRef);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.error(t, "Error moving in actor %s to venue %s from %s (spec %s), transition %s", 
                            actorRef, id, handoverState.getOldVenueId(), spec, transitionId);
                    // TODO onActorTerminated?
                    actors.remove(actorRef);
                    outboundControl.onTransitionError(transitionId, t);
                }
            });

            return future;
        } catch (Throwable t) {
            LOG.error(t, "Error moving in actor %s to venue %s from %s (spec %s), transition %s", 
                    actorRef, id, handoverState.getOldVenueId(), spec, transitionId);
            throw Throwables.propagate(t);
        }
    }

    public ListenableFuture<?> terminateActor(final TransitionId transitionId, 
            final ActorRef actorRef, final boolean force) {
        LOG.info("Venue %s terminating actor %s (force %b; transition %s)", id, actorRef, force,
                transitionId);
        Preconditions.checkNotNull(actorRef, "actorRef");

        ListenableFuture<?> rawFuture = getActorHandler(actorRef).terminate(transitionId, force);
        final FastCallbackFuture<Object> future = new FastCallbackFuture<Object>(rawFuture);
        // TODO Consider interrupting if cancelled - close connection to effectively interrupt
        future.setPreCompleteCallback(new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                actors.remove(actorRef);
                outboundControl.onActorTerminated(transitionId, actorRef);
                inboundControl.onActorRemoved(actorRef);
                venueMetrics.onActorRemoved(actorRef);
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.error(t, "Error terminating actor %s in venue %s (force=%s, transition %s)", 
                        actorRef, displayName, force, transitionId);
                if (force) {
                    actors.remove(actorRef);
                    outboundControl.onActorTerminated(transitionId, actorRef);
                    inboundControl.onActorRemoved(actorRef);
                    venueMetrics.onActorRemoved(actorRef);
                    outboundControl.onTransitionError(transitionId, t);
                }
            }
        });
        return future;
    }

    public boolean hasActor(ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");
        return actors.containsKey(actorRef);
    }

    private boolean hasActor(String actorId) {
        Preconditions.checkNotNull(actorId, "actorId");
        return hasActor(new BasicActorRef(actorId));
    }

    public Actor getActor(ActorRef actorRef) {
        Preconditions.checkNotNull(actorRef, "actorRef");
        return getActorHandler(actorRef).getActor();
    }

    public Collection<ActorRef> getActorRefs() {
        return ImmutableSet.copyOf(actors.keySet());
    }

    /** Builds the actor ref directly from the actor id; the actor need not be in this venue */
    public ActorRef lookupActorRef(String actorId) {
        Preconditions.checkNotNull(actorId, "actorId");
        return new BasicActorRef(actorId);
    }

    public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
        Set<ActorRef> result = new LinkedHashSet<ActorRef>();
        for (ActorHandlerAsync actor : actors.values()) {
            if (actor.getSpecification().getMovability() == movability) {
                result.add(actor.getActorRef());
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public Set<ActorRef> getActorsMovingOut() {
        return ImmutableSet.copyOf(actorsMovingOut.keySet());
    }

    /**
     * Tell receiver connection and all actors to switch their primary broker to the given one;
     * also update the specification of the brokers used by the JMS admin object so that newly
     * created Actors will know to come up on the right broker.
     */
    public ListenableFuture<?> switchoverPrimaryBroker(final TransitionId transitionId, 
            final BrokerId brokerId) throws InterruptedException {

        LOG.info("Venue %s switching primary broker %s to %s (transition %s)", id,
                jmsAdmin.getPrimaryBroker(), brokerId, transitionId);

        try {
            jmsAdmin.setPrimaryBroker(brokerId);

            if (jmsVenueContext != null) {
                jmsVenueContext.switchoverPrimaryBroker(brokerId);
            }

            List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>(
                    actors.size());
            for (ActorHandlerAsync actor : actors.values()) {
                ListenableFuture<?> future = actor.switchoverPrimaryBroker(transitionId, brokerId);
                futures.add(future);
            }

            ListenableFuture<List<Object>> rawCompoundFuture = Futures.allAsList(futures);
            final FastCallbackFuture<Object> compoundFuture =
                    new FastCallbackFuture<Object>(rawCompoundFuture);

            compoundFuture.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    outboundControl.onBrokerSwitchedOver(transitionId, brokerId);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.warn(t, "Error switching primary broker url to %s: %s", brokerId, t.getMessage());
                    // TODO onActorTerminated?
                    outboundControl.onTransitionError(transitionId, t);
                }
            });

            return compoundFuture;

        } catch (JMSException e) {
            LOG.warn(e, "Error switching primary broker url to %s: %s", brokerId, e.getMessage());
            outboundControl.onTransitionError(transitionId, e);
            throw Throwables.propagate(e);
        }
    }

    public ListenableFuture<?> addBroker(final TransitionId transitionId, final BrokerId brokerId) {
        LOG.info("Venue %s adding broker %s (transition %s)", id, brokerId, transitionId);

        try {
            boolean added = jmsAdmin.addBroker(brokerId);

            // Detect if action is no-op, indicating that the venue already knows about the broker
            // and the no-op can be swallowed as a future result in a "success"
            if (!added) {
                LOG.info("Venue %s already new of broker %s, so add was a no-op (transition %s)", id,
                        brokerId, transitionId);
                return Futures.immediateFuture(null);
            }

            if (jmsVenueContext != null) {
                jmsVenueContext.addBroker(brokerId);
            }

            List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>(
                    actors.size());
            for (ActorHandlerAsync actor : actors.values()) {
                ListenableFuture<?> future = actor.addBroker(transitionId, brokerId);
                futures.add(future);
            }

            ListenableFuture<List<Object>> rawCompoundFuture = Futures.allAsList(futures);
            final FastCallbackFuture<Object> compoundFuture =
                    new FastCallbackFuture<Object>(rawCompoundFuture);

            compoundFuture.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    outboundControl.onBrokerAdded(transitionId, brokerId);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.warn(t, "Error adding broker url %s to venue %s: %s",
                            brokerId, id, t.getMessage());
                    // TODO onActorTerminated?
                    outboundControl.onTransitionError(transitionId, t);
                }
            });

            return compoundFuture;

        } catch (JMSException e) {
            LOG.warn(e, "Error adding broker url %s to venue %s: %s", brokerId, id,
                    e.getMessage());
            outboundControl.onTransitionError(transitionId, e);
            throw Throwables.propagate(e);
        }
    }

    public ListenableFuture<?> removeBroker(final TransitionId transitionId, 
            final BrokerId brokerId) {

        LOG.info("Venue %s removing broker %s (transition %s)", id, brokerId, transitionId);

        try {
            boolean removed = jmsAdmin.removeBroker(brokerId);

            // Detect if action is no-op, indicating that the venue does not know of the broker
            // and the no-op can be swallowed as a future result in a "success"
            if (!removed) {
                LOG.info("Venue %s did not know of broker %s, so remove was a no-op (transition %s)", id,
                        brokerId, transitionId);
                return Futures.immediateFuture(null);
            }

            if (jmsVenueContext != null) {
                jmsVenueContext.removeBroker(brokerId);
            }

            List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>(
                    actors.size());
            for (ActorHandlerAsync actor : actors.values()) {
                ListenableFuture<?> future = actor.removeBroker(transitionId, brokerId);
                futures.add(future);
            }

            ListenableFuture<List<Object>> rawCompoundFuture = Futures.allAsList(futures);
            final FastCallbackFuture<Object> compoundFuture =
                    new FastCallbackFuture<Object>(rawCompoundFuture);

            compoundFuture.setPreCompleteCallback(new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    outboundControl.onBrokerRemoved(transitionId, brokerId);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.warn(t, "Error removing broker url %s from venue %s: %s", brokerId, id, t.getMessage());
                    outboundControl.onTransitionError(transitionId, t);
                }
            });

            return compoundFuture;

        } catch (JMSException e) {
            LOG.warn(e, "Error removing broker url %s from venue %s: %s", brokerId, id, e.getMessage());
            outboundControl.onTransitionError(transitionId, e);
            throw Throwables.propagate(e);
        }
    }

    public BrokerId getPrimaryBroker() {
        return jmsAdmin.getPrimaryBroker();
    }

    public Set<BrokerId> getBrokers() {
        return jmsAdmin.getBrokerIds();
    }

    public JmsVenueContext getJmsVenueContext() {
        return jmsVenueContext;
    }

    @Override
    public String toString() {
        return "Venue(" + getId() + ")";
    }

    public static class Builder {

        private VenueId id;
        private String displayName;
        private JmsAdmin jmsAdmin;
        private ActorFactoryRegistry actorFactoryRegistry;
        private long metricReportingPeriod = 500; // milliseconds
        private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

        public Builder id(VenueId id) {
            this.id = Preconditions.checkNotNull(id, "id");
            this.displayName = id.getId();
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = Preconditions.checkNotNull(displayName, "displayName");
            return this;
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry actorFactoryRegistry) {
            this.actorFactoryRegistry = Preconditions.checkNotNull(actorFactoryRegistry,
                    "actorFactoryRegistry");
            return this;
        }

        public Builder jmsAdmin(JmsAdmin jmsAdmin) {
            this.jmsAdmin = Preconditions.checkNotNull(jmsAdmin, "jmsAdmin");
            return this;
        }

        /** Use specified jmsAdmin and also run {@link JmsAdmin#configure(Map)}. */
        public Builder jmsAdmin(JmsAdmin jmsAdmin, Map<String, String> properties) {
            this.jmsAdmin = Preconditions.checkNotNull(jmsAdmin, "jmsAdmin");
            Preconditions.checkNotNull(properties, "properties");
            this.jmsAdmin.configure(properties);
            return this;
        }

        public Builder metricReportingPeriod(long val, TimeUnit timeUnit) {
            this.metricReportingPeriod = timeUnit.toMillis(val);
            return this;
        }

        public Builder mbeanServer(MBeanServer val) {
            this.mbeanServer = val;
            return this;
        }

        public Venue build() {
            if (actorFactoryRegistry == null) {
                actorFactoryRegistry = new ActorFactoryRegistry();
                actorFactoryRegistry.addFactory("pojo", new PojoFactory());
            }
            Venue result = new Venue(this);
            if (jmsAdmin != null) {
                jmsAdmin.start(id);
            }
            return result;
        }
    }
}
