package monterey.control;

/**
 * A management-side proxy for one monterey thing (venue, broker, actor or group), guarded by its own lock.
 */
public interface AbstractMontereyManager {

    Object getId();

    TransitionLock mutex();
}
