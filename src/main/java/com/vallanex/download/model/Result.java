/*
 * Holds a server response whose fields Gson fills by name; isSuccess is true only when code is
 * 200.
 */
package com.vallanex.download.model;

/**
 * 服务端返回 {"code":200,"message":"...","data":"..."}，由 Gson 解析
 */
public class Result {
    /**
     * A response without a code field leaves this 0, so isSuccess is false.
     */
    private int code;
    private String message;
    private String data;

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
