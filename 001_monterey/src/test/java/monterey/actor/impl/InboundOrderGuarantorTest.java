/*
 * Tests the inbound ordering classes by calling their listener methods directly and recording, in
 * delivered, each payload they pass on, plus "complete" when forwarding ends. The first test
 * drives a sender's switch from route 1 to route 2 through InboundOrderGuarantor; the second
 * drives HandoverForwardeeReceiver in the new venue. Each test asserts the exact order of
 * delivered.
 */
package monterey.actor.impl;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

public class InboundOrderGuarantorTest {

    private final ActorRef sender = new BasicActorRef("sender");
    private final BrokerId broker = new BrokerId("tcp://localhost:1");
    /**
     * JUnit makes a new test-class instance per test method, so each test starts with an empty
     * list.
     */
    private final List<Object> delivered = new ArrayList<Object>();

    /**
     * Typed as a HandoverForwardingListener so the forwardee test can cast it back and so
     * onForwardingComplete can be recorded.
     */
    private final JmsMessageListener recorder = new HandoverForwardingListener() {
        @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            delivered.add(payload);
        }
        @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            delivered.add(payload);
        }
        @Override public void onForwardingComplete() {
            delivered.add("complete");
        }
    };

    /**
     * Builds the message properties: the route id always, and the control flag only for control
     * messages, so data messages carry no control key.
     */
    private static Map<String, Object> route(int routeId, boolean control) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("JMS_monterey_routeId", routeId);
        if (control) result.put("JMS_monterey_control", true);
        return result;
    }

    /** Messages on the sender's new route wait until its old route has ended. */
    @Test
    public void newRouteIsHeldUntilTheOldOneEnds() {
        InboundOrderGuarantor guarantor = new InboundOrderGuarantor(new BasicActorRef("self"), new VenueId("v"), recorder);
        guarantor.onDirectMessage(broker, sender, "m1", route(1, false));
        // This control message on route 2 announces the switch from route 1 to route 2; the
        // assertions show control payloads are never recorded in delivered.
        guarantor.onDirectMessage(broker, sender, new ControlMessages.FirstFromNew(sender, 1, 2), route(2, true));
        guarantor.onDirectMessage(broker, sender, "m3", route(2, false));
        guarantor.onDirectMessage(broker, sender, "m2", route(1, false));
        // m3 on the new route is held, while m2, arriving later on the old route, still passes
        // straight through.
        assertEquals(Arrays.asList("m1", "m2"), delivered);
        // LastFromOld ends route 1, which releases the held m3.
        guarantor.onDirectMessage(broker, sender, new ControlMessages.LastFromOld(sender, 1, 2), route(1, true));
        guarantor.onDirectMessage(broker, sender, "m4", route(2, false));
        // Once the old route has ended, m4 on route 2 is delivered at once, after m3.
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4"), delivered);
    }

    /** In the new venue, messages received there wait for those forwarded from the old venue. */
    @Test
    public void forwardeeDeliversForwardedMessagesFirst() {
        // The receiver expects forwarding from one broker and no topics, and passes everything on
        // to the recorder.
        HandoverForwardeeReceiver receiver = new HandoverForwardeeReceiver(sender, new VenueId("v"),
                Collections.singleton(broker), Collections.<String>emptySet(), (HandoverForwardingListener) recorder);
        // "live" arrives directly before any forwarded message, so it is held.
        receiver.onDirectMessage(broker, sender, "live", route(1, false));
        receiver.onForwardedMessage(ControlMessages.ForwardedMessage.newDirectMessage(broker, sender, "forwarded", route(1, false)));
        // LastForwarded ends forwarding: the receiver delivers the forwarded message first, then
        // the held live one, then calls onForwardingComplete.
        receiver.onForwardedMessage(ControlMessages.ForwardedMessage.newControlMessage(new ControlMessages.LastForwarded(sender), route(1, true)));
        assertEquals(Arrays.asList("forwarded", "live", "complete"), delivered);
    }
}
