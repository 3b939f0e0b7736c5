package com.vallanex.download.model;

/**
 * EventBus 消息，1101 表示下载列表有变化需要刷新
 */
public class EventBusMessage {
    private int code;

    public EventBusMessage(int code) {
        this.code = code;
    }
}
