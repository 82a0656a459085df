package monterey.control;

/**
 * Manager for a group (such as all venues or all brokers), locked when its membership must stay fixed.
 */
public class GroupManager implements AbstractMontereyManager {

    private final String id;
    private final TransitionLock mutex = new TransitionLock(this);

    public GroupManager(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public TransitionLock mutex() {
        return mutex;
    }

    @Override
    public String toString() {
        return "GroupManager("+id+")";
    }
}
