/*
 * xUtils row for a reported domain, holding its URL, a message and a state.
 */
package com.vallanex.clouddownload.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 侵权举报的域名。服务端下发的行带服务端 id，最大 id 是下次 report/query 的游标，所以 id 不自增。
 * 本机举报（ReportAct）不带 id：默认取一个负数，互不冲突，也不会推动游标。
 */
@Table(name = "ReportInfo")
public class ReportInfo {

    @Column(name = "id", isId = true, autoGen = false)
    private int id = -(int) (System.currentTimeMillis() % Integer.MAX_VALUE);

    @Column(name = "url")
    private String url;

    @Column(name = "message")
    private String message;

    @Column(name = "state")
    private int state;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setState(int state) {
        this.state = state;
    }
}
