/*
 * Database row for one browser window, mapped to the BrowWindowInfo table through xUtils
 * annotations. The icon bitmap is stored as PNG bytes so that it fits a blob column.
 */
package com.vallanex.clouddownload.model;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 浏览器窗口。id 由 BrowAct 自己分配（最大 id + 1），所以不自增，saveOrUpdate 才会插入新行。
 */
@Table(name = "BrowWindowInfo")
public class BrowWindowInfo {

    /**
     * The caller chooses the id. With autoGen off, saving a row whose id already exists updates
     * that row instead of adding a new one.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "url")
    private String url;

    @Column(name = "title")
    private String title;

    /** 网站图标，PNG 字节 */
    @Column(name = "logo")
    private byte[] logo;

    @Column(name = "state")
    private int state;

    @Column(name = "wType")
    private String wType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null bitmap clears the stored icon rather than keeping the previous one.
     */
    public void setLogo(Bitmap bitmap) {
        if (bitmap == null) {
            logo = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored, and the new bytes replace any
        // earlier logo.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        logo = out.toByteArray();
    }
}
