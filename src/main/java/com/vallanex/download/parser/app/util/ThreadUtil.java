/*
 * Calls interrupt on each thread in the list and does not wait for any of them to stop.
 */
package com.vallanex.download.parser.app.util;

import java.util.List;

public class ThreadUtil {

    public static void interruptThreadList(List<Thread> threadList) {
        for (Thread thread : threadList) {
            thread.interrupt();
        }
    }
}
