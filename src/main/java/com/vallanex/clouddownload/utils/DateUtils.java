package com.vallanex.clouddownload.utils;

/** 与下载模块的日期工具相同 */
public class DateUtils extends com.vallanex.download.tool.DateUtils {
}
