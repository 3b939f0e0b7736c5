/*
 * Lists detected video links in a RecyclerView, one row per VideoInfo, showing a numbered name, a
 * duration or size, and buttons to cast, download, play or copy the link. The adapter works on the
 * caller's list, which reload empties and refills. Each bind reads the item at its position and
 * installs fresh click listeners that capture that item and position. Casting, and downloads
 * outside one mp3 case, first pass through PayHelper.isThrough. Inside its callback they refuse
 * URLs found in the local report table before acting. Downloads also request storage permission
 * before adding a task to the shared download manager, and a started cast or queued download
 * passes the row position to the injected callback.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.OnPermissionCallback;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.dlan.util.ClingUtils;
import com.vallanex.clouddownload.inf.ICallBack;
import com.vallanex.clouddownload.ui.act.PlayAct;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.model.Result;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.parser.app.util.TimeUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.PermissionsUtils;
import com.vallanex.download.tool.ToastUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LinkInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's own list instance, not a copy, so reload also changes the list the
     * caller holds.
     */
    private final List<VideoInfo> mData;
    /**
     * Click handlers cast this to Activity and AppCompatActivity, so it must be an
     * AppCompatActivity or a click throws ClassCastException.
     */
    private final Context context;
    /**
     * Receives the row position only after a cast starts or a download task is added, never when a
     * step is blocked or denied.
     */
    private ICallBack iCallBack;

    public LinkInfoAdapter(List<VideoInfo> data, Context context, ICallBack iCallBack) {
        mData = data;
        this.context = context;
        this.iCallBack = iCallBack;
    }

    /**
     * Replaces the rows in place and redraws every row, since no per-item change information is
     * computed.
     */
    public void reload(List<VideoInfo> list) {
        mData.clear();
        mData.addAll(list);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_link_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).setData(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * 显示用的基础名：若 SourcePageTitle 为 HTTP/HTTPS URL，
     * 用当前时间戳替换 SourcePageTitle；标题为空时返回文件名
     */
    private static String getDisplayBaseName(VideoInfo info) {
        String title = info.getSourcePageTitle();
        if (isHttpUrl(title)) {
            title = String.valueOf(System.currentTimeMillis());
            // The timestamp is written back into the item, so later binds and the download click
            // see a non-URL title and reuse it instead of making a new timestamp each time.
            info.setSourcePageTitle(title);
        }
        // This check runs after the URL step. TextUtils.isEmpty treats both null and "" as empty,
        // so a missing title falls back to the file name, while a whitespace-only title is kept.
        if (TextUtils.isEmpty(title)) {
            return info.getFileName();
        }
        return title;
    }

    private static boolean isHttpUrl(String s) {
        if (s == null) return false;
        String lower = s.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * These views are bound per row in setData. The click listeners are reassigned on every
         * bind, so a recycled holder never keeps another row's item.
         */
        private TextView mNameTv, mSizeTv, mTimeTv, mPlayTv, mDownloadTv, mDlanTv, mVideoType, mCopyLink;

        public ViewHolder(View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.item_link_info_name_tv);
            mSizeTv = itemView.findViewById(R.id.item_link_info_size_tv);
            mTimeTv = itemView.findViewById(R.id.item_link_info_time_tv);
            mDlanTv = itemView.findViewById(R.id.item_link_info_dlan_tv);
            mPlayTv = itemView.findViewById(R.id.item_link_info_play_tv);
            mDownloadTv = itemView.findViewById(R.id.item_link_info_download_tv);
            mVideoType = itemView.findViewById(R.id.downloadingItemVideoType);
            mCopyLink = itemView.findViewById(R.id.item_link_info_copy_tv);
        }

        /**
         * Click handlers capture this item and its position, and are replaced on every bind.
         */
        public void setData(final int p) {
            // p indexes straight into mData, so it must be a valid adapter position at bind time.
            VideoInfo videoInfo = mData.get(p);
            // getVideoFormat() must be non-null here. A blank format name becomes "未知", which
            // later fails the m3u8 test and takes the size branch.
            String formatName = videoInfo.getVideoFormat().getName();
            if (StringUtils.isBlank(formatName)) {
                formatName = "未知";
            }
            // For example, title "clip" and format "mp4" give "clip.mp4". A URL title gives the
            // current millisecond count plus the extension.
            String name = getDisplayBaseName(videoInfo) + "." + formatName;
            if (mData.size() > 0) {
                // The index is 1-based, so position 2 named clip.mp4 shows as "视频3：clip.mp4".
                name = "视频" + (p + 1) + "：" + name;
            }

            mNameTv.setText(name);
            mVideoType.setText("MP4");
            // m3u8 rows show a duration and an unknown size, and all other formats show a size and
            // an unknown duration. The duration is narrowed to int before formatting.
            if (("m3u8").equals(formatName)) {
                mTimeTv.setText("时间：" + TimeUtil.formatTime((int) videoInfo.getDuration()));
                mSizeTv.setText("大小：未知");
            } else {
                mTimeTv.setText("时间：未知");
                mSizeTv.setText("大小：" + FileUtil.getFormatedFileSize(videoInfo.getSize()));
            }

            // An effectively final copy is needed because formatName is reassigned above, and the
            // anonymous listeners can only capture final locals.
            String finalFormatName = formatName;
            mDlanTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Everything in the callback runs only if and when PayHelper.isThrough invokes
                    // it. The cast passes an empty file name, while the download path passes the
                    // display name.
                    PayHelper.getInstance().isThrough(true, ((Activity) context), "", videoInfo.getSourcePageUrl(), 1, new NetWorkHelper.ICallBack() {
                        @Override
                        public void onCallBack(Result result) throws Exception {
                            // 客户端本地检查：URL在 report 表中存在 → 拦截
                            if (DbReportHelper.urlExists(videoInfo.getUrl())) {
                                // A URL in the report table stops here, with no statistic, no cast
                                // and no callback.
                                MessageDialog.show((AppCompatActivity) context, "提示", "该资源被多人举报，净网管控中，如需申请解封，请联系人工审核");
                                return;
                            }

                            // 百度统计统计投屏量
                            BaiduMTJUtils.add(context, "tp_action", "item");
                            Log.e("testKey", finalFormatName);
                            // 执行投屏
                            if (("m3u8").equals(finalFormatName)) {
                                Log.e("testKey", "1");
                                // m3u8 streams are cast through ClingUtils, and every other format
                                // opens DLANAct with the raw URL.
                                ClingUtils.startM3U8DLAN(context, videoInfo.getUrl());
                            } else {
                                DLANAct.startAct(context, videoInfo.getUrl());
                            }
                            // This is reached only after a cast was started, never after the
                            // report block above.
                            iCallBack.onCallBack(p);
                        }
                    });

                }
            });
            mDownloadTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 若 sourcePageTitle 为 HTTP/HTTPS URL，使用当前时间戳作为文件名
                    String fileName = getDisplayBaseName(videoInfo);

                    // For mp3 items on this one channel value, the PayHelper gate is skipped, and
                    // the handler goes straight to the report check and permission request.
                    // SPUtils.getChannel() must not return null, or equals throws.
                    if (("mp3").equals(finalFormatName) && SPUtils.getChannel().equals("huawei")) {
                        // 客户端本地检查：URL在 report 表中存在 → 拦截
                        if (DbReportHelper.urlExists(videoInfo.getUrl())) {
                            MessageDialog.show((AppCompatActivity) context, "提示", "该资源被多人举报，净网管控中，如需申请解封，请联系人工审核");
                            return;
                        }

                        // The statistic, the enqueue and the callback happen only in onGranted. A
                        // denial shows a toast and leaves the row unchanged.
                        PermissionsUtils.reqManagePermissions(context, "申请文件读写权限，用于保存视频图片。"
                                , new OnPermissionCallback() {
                                    @Override
                                    public void onGranted(List<String> permissions, boolean all) {


                                        BaiduMTJUtils.add(context, "download_action", "item");
                                        // DownloadInit.downloadManager is a static shared manager.
                                        // The VideoInfo object itself, with any timestamp title
                                        // written by getDisplayBaseName, is handed over as the
                                        // task.
                                        DownloadInit.downloadManager.addTask(context, videoInfo);
                                        iCallBack.onCallBack(p);
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions, boolean never) {
                                        ToastUtil.showToast(context, "未成功开启文件读写权限，功能将无法正常使用");
                                    }


                                });

                    } else {
                        // This takes the same gate as casting, but here the display file name is
                        // passed to PayHelper.
                        PayHelper.getInstance().isThrough(true, ((Activity) context), fileName, videoInfo.getSourcePageUrl(), 1, new NetWorkHelper.ICallBack() {
                            @Override
                            public void onCallBack(Result result) throws Exception {
                                // 客户端本地检查：URL在 report 表中存在 → 拦截
                                if (DbReportHelper.urlExists(videoInfo.getUrl())) {
                                    MessageDialog.show((AppCompatActivity) context, "提示", "该资源被多人举报，净网管控中，如需申请解封，请联系人工审核");
                                    return;
                                }

                                // This is the same permission flow as the mp3 branch, reached only
                                // after the gate callback and the report check have both passed.
                                PermissionsUtils.reqManagePermissions(context, "申请文件读写权限，用于保存视频图片。"
                                        , new OnPermissionCallback() {
                                            @Override
                                            public void onGranted(List<String> permissions, boolean all) {


                                                BaiduMTJUtils.add(context, "download_action", "item");
                                                DownloadInit.downloadManager.addTask(context, videoInfo);
                                                iCallBack.onCallBack(p);
                                            }

                                            @Override
                                            public void onDenied(List<String> permissions, boolean never) {
                                                ToastUtil.showToast(context, "未成功开启文件读写权限，功能将无法正常使用");
                                            }


                                        });

                            }
                        });
                    }
                }
            });
            mPlayTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 百度统计 统计播放点击
                    BaiduMTJUtils.add(context, "tp_action", "item_play");
                    // Playing has no PayHelper gate, report check or ICallBack call. It only
                    // counts the click, then plays m3u8 through ClingUtils and other formats
                    // through PlayAct.
                    if (("m3u8").equals(finalFormatName)) {
                        Log.e("testKey", "1");
                        ClingUtils.startM3U8Play(context, videoInfo.getUrl());
                    } else {
                        PlayAct.startAct(context, videoInfo.getUrl());
                    }

                }
            });
            mCopyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception from the clipboard steps is only printed to the log, and the
                    // user sees no error message.
                    try {
                        //获取剪贴板管理器：
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // 创建普通字符型ClipData
                        ClipData mClipData = ClipData.newPlainText("Label", videoInfo.getUrl());
                        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                        // 将ClipData内容放到系统剪贴板里。
                        cm.setPrimaryClip(mClipData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}
