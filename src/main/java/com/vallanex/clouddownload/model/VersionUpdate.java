package com.vallanex.clouddownload.model;

/**
 * 本地缓存的版本信息（update_data），与下载模块的同名类一致。
 */
public class VersionUpdate extends com.vallanex.download.model.VersionUpdate {
}
