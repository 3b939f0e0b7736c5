/*
 * One media entry found on a creator page, made Parcelable by writing its seven fields to a Parcel
 * and reading them back in the same order through CREATOR.
 */
package com.vallanex.clouddownload.creator;

import android.os.Parcel;
import android.os.Parcelable;

/** 创作者主页解析出的媒体条目. */
public class MediaItem implements Parcelable {

    /** 视频常量 */
    public static final int TYPE_VIDEO = 0;

    /** 图集/图片常量 */
    public static final int TYPE_IMAGE = 1;

    /** 来源 URL */
    public String sourceUrl;

    /** 缩略图 (video thumbnail 或图片本身) */
    public String thumbnailUrl;

    /** 标题 */
    public String title;

    /** TYPE_VIDEO / TYPE_IMAGE */
    public int type;

    /** 视频时长(毫秒), 未知为 0 */
    public long durationMs;

    /** 图片数量 */
    public int imageCount;

    /** 附加信息 (JSON 格式) */
    public String extraJson;

    public MediaItem() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts and corrupts every later field.
     */
    protected MediaItem(Parcel in) {
        sourceUrl = in.readString();
        thumbnailUrl = in.readString();
        title = in.readString();
        type = in.readInt();
        durationMs = in.readLong();
        imageCount = in.readInt();
        extraJson = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeLong(durationMs);
        dest.writeInt(imageCount);
        dest.writeString(extraJson);
    }

    /**
     * Required by Parcelable for rebuilding single items and arrays of them from a Parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
