/*
 * Mutable event carried over EventBus. The two-argument constructor sets the type and payload and
 * leaves attrs null until setAttrs is called. The no-argument constructor leaves all three fields
 * null for setter use.
 */
package com.vallanex.clouddownload.common;

/**
 * 去水印页发给各子页的 EventBus 消息：message 是类型（set_son_video、set_son_IMG、video_NULL、
 * video_destroy），obj 是数据，attrs 是附带的文案。
 */
public class VmMessageEvent {

    private String message;
    /**
     * The payload is untyped; receivers cast it according to the message type.
     */
    private Object obj;
    private String attrs;

    public VmMessageEvent() {
    }

    public VmMessageEvent(String message, Object obj) {
        this.message = message;
        this.obj = obj;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getAttrs() {
        return attrs;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }
}
