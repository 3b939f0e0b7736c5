/*
 * Null-safe emptiness check: true for a null collection or one of size 0.
 */
package com.vallanex.clouddownload.dlan.util;

import java.util.Collection;

public class ListUtils {
    public static boolean isEmpty(Collection c){
        return c==null||c.size()==0;
    }
}
