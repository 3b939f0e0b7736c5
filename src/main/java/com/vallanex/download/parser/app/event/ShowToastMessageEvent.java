/*
 * Immutable event whose toast text is fixed at construction and only read afterward.
 */
package com.vallanex.download.parser.app.event;

public class ShowToastMessageEvent {
    private String message;

    public ShowToastMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
