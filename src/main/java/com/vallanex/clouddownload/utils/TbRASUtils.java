/*
 * Declares an empty utility class with no fields or methods.
 */
package com.vallanex.clouddownload.utils;

public class TbRASUtils {
}
