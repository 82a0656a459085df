// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import com.google.common.base.Function;

/**
 * Conversions of JMX open data to plain maps.
 */
public class JmxPostProcessors {

    /** Each row of the table, keyed by its index (the values of the table's index columns), as a map of item name to value. */
    public static Map<List<?>, Map<String, ?>> tabularDataToMapOfMaps(TabularData table) {
        Map<List<?>, Map<String, ?>> result = new LinkedHashMap<List<?>, Map<String, ?>>();
        if (table == null) return result;
        for (Object key : table.keySet()) {
            List<?> index = (List<?>) key;
            CompositeData row = table.get(index.toArray());
            result.put(index, compositeDataToMap(row));
        }
        return result;
    }

    public static Map<String, Object> compositeDataToMap(CompositeData data) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (data == null) return result;
        for (String item : data.getCompositeType().keySet()) {
            result.put(item, data.get(item));
        }
        return result;
    }

    public static Function<Object, Map<List<?>, Map<String, ?>>> tabularDataToMapOfMaps() {
        return new Function<Object, Map<List<?>, Map<String, ?>>>() {
            @Override
            public Map<List<?>, Map<String, ?>> apply(Object input) {
                return tabularDataToMapOfMaps((TabularData) input);
            }
        };
    }

    /** The named item of a CompositeData value (null for a null value). */
    public static Function<Object, Object> compositeDataItem(final String item) {
        return new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                return (input == null) ? null : ((CompositeData) input).get(item);
            }
        };
    }
}
