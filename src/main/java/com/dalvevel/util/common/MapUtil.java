/*
 * Builds String-keyed maps: subMap copies chosen entries out of a larger map, and mapOf turns an
 * alternating key, value argument list into a new HashMap.
 */
package com.dalvevel.util.common;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {
    private MapUtil() {}
    
    /**
     * Given fullMap, return a subMap that includes entries with the given keys.
     * @param fullMap
     * @param keys
     * @return
     */
    public static Map<String,Object> subMap(Map<String,Object> fullMap, String...keys) {
        Map<String,Object> subMap = new HashMap<String,Object>();
        for (String key : keys) {
            // containsKey is used instead of testing get for null, so a key mapped to null is
            // still copied.
            if (fullMap.containsKey(key)) {
                Object value = fullMap.get(key);
                subMap.put(key, value);
            }
        }
        return subMap;
    }

    public static Map<String, Object> mapOf(Object... values)
            throws ArrayIndexOutOfBoundsException, IllegalArgumentException {
        // An odd count would leave a key without a value, so mapOf("a", 1, "b") throws here.
        if ((values.length) % 2 != 0) {
            throw new ArrayIndexOutOfBoundsException("Query needs pairs");
        }
        Map<String, Object> m = new HashMap<String, Object>();
        
        for (int i = 0; i < values.length; i += 2) {
            if (values[i] instanceof String) {
                // A repeated key keeps its last value, so mapOf("a", 1, "a", 2) maps a to 2.
                m.put((String) values[i], values[i+1]);
            } else {
                throw new IllegalArgumentException("Key should be string!");
            }
        }
        return m;
    }
}
