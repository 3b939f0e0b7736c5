/*
 * Returns a map's entries ordered ascending by key, by copying them into a TreeMap.
 */
package com.vallanex.clouddownload.utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MapUtils {

    /** 按 key 升序排列的条目 */
    public static Set<Map.Entry<String, String>> sortMapByKey(Map<String, String> map) {
        return new TreeMap<String, String>(map).entrySet();
    }
}
