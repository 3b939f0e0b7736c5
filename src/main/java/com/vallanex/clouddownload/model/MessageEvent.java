/*
 * Immutable payload set only by the constructor. Receivers branch on the message string and cast
 * obj to the type that message carries.
 */
package com.vallanex.clouddownload.model;

/**
 * EventBus 消息：message 说明做什么（cut/delete/add/acc_login/code...），obj 是附带的数据。
 */
public class MessageEvent {

    private String message;
    private Object obj;

    public MessageEvent(String message, Object obj) {
        this.message = message;
        this.obj = obj;
    }

    public String getMessage() {
        return message;
    }

    public Object getObj() {
        return obj;
    }
}
