/*
 * Returns one of a small fixed set of mobile browser user-agent strings, picked at random on each
 * call, for requests that should look like they come from a phone or tablet browser.
 */
package com.vallanex.download.tool;

import java.util.Random;

public class IOSUATool {

    private static final String[] UA = {
            "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (iPad; CPU OS 16_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Mobile/15E148 Safari/604.1",
    };

    public static String getRandomUserAgent() {
        return UA[new Random().nextInt(UA.length)];
    }
}
