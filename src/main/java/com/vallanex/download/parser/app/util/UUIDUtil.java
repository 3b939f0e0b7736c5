/*
 * Returns a random UUID as 32 hex characters with the hyphens removed.
 */
package com.vallanex.download.parser.app.util;

import java.util.UUID;

public class UUIDUtil {

    public static String genUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
