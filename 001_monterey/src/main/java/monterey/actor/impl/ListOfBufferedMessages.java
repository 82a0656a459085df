package monterey.actor.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The messages buffered from one sender on one route, with the changeover control messages that
 * decide when they may be delivered. Lists sort in the order they were created.
 */
public class ListOfBufferedMessages implements Iterable<BufferedMessage>, Comparable<ListOfBufferedMessages> {

    private static final AtomicLong nextSeq = new AtomicLong();

    private final long seq = nextSeq.incrementAndGet();
    private final List<BufferedMessage> messages = new ArrayList<BufferedMessage>();
    private BufferedMessage firstFromNew;
    private BufferedMessage lastFromOld;
    private int nextRouteId;

    public void add(BufferedMessage msg) {
        messages.add(msg);
    }

    public int size() {
        return messages.size();
    }

    /**
     * Ready once the old route has ended (LastFromOld) and the new one has begun (FirstFromNew).
     */
    public boolean readyToFlush() {
        return lastFromOld != null && firstFromNew != null;
    }

    public BufferedMessage getFirstFromNew() {
        return firstFromNew;
    }

    public void setFirstFromNew(BufferedMessage val) {
        firstFromNew = val;
    }

    public BufferedMessage getLastFromOld() {
        return lastFromOld;
    }

    public void setLastFromOld(BufferedMessage val) {
        lastFromOld = val;
    }

    /**
     * The route that follows this one, or 0 when not yet known.
     */
    public int getNextRouteId() {
        return nextRouteId;
    }

    public void setNextRouteId(int val) {
        nextRouteId = val;
    }

    @Override
    public Iterator<BufferedMessage> iterator() {
        return messages.iterator();
    }

    @Override
    public int compareTo(ListOfBufferedMessages o) {
        return Long.compare(seq, o.seq);
    }

    @Override
    public String toString() {
        return "buffered=" + messages.size() + "; firstFromNew=" + (firstFromNew != null) + "; lastFromOld=" + (lastFromOld != null) + "; nextRouteId=" + nextRouteId;
    }
}
