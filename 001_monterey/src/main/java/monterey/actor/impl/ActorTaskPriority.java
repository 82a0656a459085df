package monterey.actor.impl;

/** Priorities of actor tasks, highest first. */
public enum ActorTaskPriority {
    CONTROL_TASK,
    DATAPLANE_TASK
}
