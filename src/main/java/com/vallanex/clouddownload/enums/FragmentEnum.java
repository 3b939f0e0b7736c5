/*
 * Names the main screen's tabs, and declaration order gives them the ordinals 0, 1 and 2.
 */
package com.vallanex.clouddownload.enums;

/** 主页底部的三个标签 */
public enum FragmentEnum {
    index, download, my
}
