package com.vallanex.clouddownload.dlan.entity;

/** 投屏设备的包装，T 为 UPnP 库的 Device */
public interface IDevice<T> {
    T getDevice();
}
