package com.vallanex.clouddownload.dlan.entity;

/** 投屏控制点的包装，T 为 UPnP 库的 ControlPoint */
public interface IControlPoint<T> {
    T getControlPoint();
}
