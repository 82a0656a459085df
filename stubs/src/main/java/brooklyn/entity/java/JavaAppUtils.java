// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.java;

import java.lang.management.ManagementFactory;

import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.adapter.JmxObjectNameAdapter;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.adapter.JmxSensorAdapter;

/**
 * Helpers for entities that run in a JVM.
 */
public class JavaAppUtils {

    /**
     * Subscribes the UsesJavaMXBeans sensors of the entity to the platform MXBeans
     * (memory, threads, runtime, operating system) read through the adapter.
     */
    public static void connectMXBeanSensors(EntityLocal entity, JmxSensorAdapter adapter) {
        JmxObjectNameAdapter memory = adapter.objectName(ManagementFactory.MEMORY_MXBEAN_NAME);
        memory.attribute("HeapMemoryUsage").subscribe(UsesJavaMXBeans.USED_HEAP_MEMORY, JmxPostProcessors.compositeDataItem("used"));
        memory.attribute("HeapMemoryUsage").subscribe(UsesJavaMXBeans.INIT_HEAP_MEMORY, JmxPostProcessors.compositeDataItem("init"));
        memory.attribute("HeapMemoryUsage").subscribe(UsesJavaMXBeans.COMMITTED_HEAP_MEMORY, JmxPostProcessors.compositeDataItem("committed"));
        memory.attribute("HeapMemoryUsage").subscribe(UsesJavaMXBeans.MAX_HEAP_MEMORY, JmxPostProcessors.compositeDataItem("max"));
        memory.attribute("NonHeapMemoryUsage").subscribe(UsesJavaMXBeans.NON_HEAP_MEMORY_USAGE, JmxPostProcessors.compositeDataItem("used"));

        JmxObjectNameAdapter threads = adapter.objectName(ManagementFactory.THREAD_MXBEAN_NAME);
        threads.attribute("ThreadCount").subscribe(UsesJavaMXBeans.CURRENT_THREAD_COUNT);
        threads.attribute("PeakThreadCount").subscribe(UsesJavaMXBeans.PEAK_THREAD_COUNT);

        JmxObjectNameAdapter runtime = adapter.objectName(ManagementFactory.RUNTIME_MXBEAN_NAME);
        runtime.attribute("StartTime").subscribe(UsesJavaMXBeans.START_TIME);
        runtime.attribute("Uptime").subscribe(UsesJavaMXBeans.UP_TIME);

        JmxObjectNameAdapter os = adapter.objectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
        os.attribute("ProcessCpuTime").subscribe(UsesJavaMXBeans.PROCESS_CPU_TIME);
        os.attribute("SystemLoadAverage").subscribe(UsesJavaMXBeans.SYSTEM_LOAD_AVERAGE);
        os.attribute("AvailableProcessors").subscribe(UsesJavaMXBeans.AVAILABLE_PROCESSORS);
    }
}
