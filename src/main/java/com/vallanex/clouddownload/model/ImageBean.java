/*
 * Mutable grid item. ImgListAct creates every item checked and later downloads only the items that
 * are still checked.
 */
package com.vallanex.clouddownload.model;

/**
 * 图片网格里的一张图和它的勾选状态。
 */
public class ImageBean {

    private String url;
    private boolean checked;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
