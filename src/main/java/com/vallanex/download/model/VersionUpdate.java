package com.vallanex.download.model;

/**
 * 版本更新信息，由 SharedPreferences 中 update_data 的 json 数组解析（本模块不读取其字段）
 */
public class VersionUpdate {
}
