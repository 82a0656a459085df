// Stand-in for the broker host: makes maps with a fixed list of keys.
package org.apache.qpid.server.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pairs each key with the value at its position in an unmodifiable, insertion-ordered map.
 */
public final class FixedKeyMapCreator
{
    private final String[] _keys;

    public FixedKeyMapCreator(String... keys)
    {
        _keys = keys;
    }

    public Map<String, Object> createMap(Object... values)
    {
        if (values.length != _keys.length)
        {
            throw new IllegalArgumentException("Expected " + _keys.length + " values, got " + values.length);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < _keys.length; i++)
        {
            map.put(_keys[i], values[i]);
        }
        return Collections.unmodifiableMap(map);
    }
}
