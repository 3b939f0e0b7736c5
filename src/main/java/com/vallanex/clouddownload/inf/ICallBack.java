/*
 * Has a single method, so callers can pass a lambda that takes the row position.
 */
package com.vallanex.clouddownload.inf;

/** 列表行操作完成后的回调，pos 为该行的位置 */
public interface ICallBack {
    void onCallBack(int pos);
}
