// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.java;

import brooklyn.event.basic.BasicAttributeSensor;

/**
 * An entity running in a JVM whose platform MXBeans are read over JMX into these sensors
 * (see JavaAppUtils.connectMXBeanSensors).
 */
public interface UsesJavaMXBeans {
    BasicAttributeSensor<Long> USED_HEAP_MEMORY = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.heap.used", "Current heap size (bytes)");
    BasicAttributeSensor<Long> INIT_HEAP_MEMORY = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.heap.init", "Initial heap size (bytes)");
    BasicAttributeSensor<Long> COMMITTED_HEAP_MEMORY = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.heap.committed", "Commited heap size (bytes)");
    BasicAttributeSensor<Long> MAX_HEAP_MEMORY = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.heap.max", "Max heap size (bytes)");
    BasicAttributeSensor<Long> NON_HEAP_MEMORY_USAGE = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.nonheap.used", "Current non-heap size (bytes)");
    BasicAttributeSensor<Integer> CURRENT_THREAD_COUNT = new BasicAttributeSensor<Integer>(Integer.class,
            "java.metrics.threads.current", "Current number of threads");
    BasicAttributeSensor<Integer> PEAK_THREAD_COUNT = new BasicAttributeSensor<Integer>(Integer.class,
            "java.metrics.threads.max", "Peak number of threads");
    BasicAttributeSensor<Long> START_TIME = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.starttime", "Start time of Java process (UTC)");
    BasicAttributeSensor<Long> UP_TIME = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.uptime", "Uptime of Java process (millis, elapsed since start)");
    BasicAttributeSensor<Long> PROCESS_CPU_TIME = new BasicAttributeSensor<Long>(Long.class,
            "java.metrics.processCpuTime.total", "Process CPU time (total cpu time used by the process, in nanoseconds)");
    BasicAttributeSensor<Double> SYSTEM_LOAD_AVERAGE = new BasicAttributeSensor<Double>(Double.class,
            "java.metrics.systemload.average", "System load average over the last minute");
    BasicAttributeSensor<Integer> AVAILABLE_PROCESSORS = new BasicAttributeSensor<Integer>(Integer.class,
            "java.metrics.processors.available", "Number of processors available to the Java process");
}
