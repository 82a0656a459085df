/*
 * Exposes a broker's id through both getId and getBrokerId, plus its running and terminated state.
 */
package monterey.control;

import monterey.venue.management.BrokerId;

/**
 * Management-side proxy for a broker.
 */
public interface BrokerManager extends AbstractMontereyManager {

    BrokerId getId();

    BrokerId getBrokerId();

    boolean isRunning();

    boolean isTerminated();

    void setTerminated();
}
