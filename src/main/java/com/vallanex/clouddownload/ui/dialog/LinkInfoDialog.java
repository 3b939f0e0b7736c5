/*
 * Lists parsed video links in a height-limited RecyclerView, shows the save folder, and offers a
 * button that opens the page's images in ImgListAct. Constructors and setSource only store data;
 * onCreate builds LinkInfoAdapter over mData and sets up the views. reload refreshes the list
 * afterwards, so it must not be called before the dialog is created. Both the item callback and
 * the image button log an analytics event and record a download-history entry; picking an item
 * also closes the dialog. A loading view stands in while the video list is empty.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.engine.DownloadHistoryRepo;
import com.vallanex.clouddownload.inf.ICallBack;
import com.vallanex.clouddownload.ui.act.ImgListAct;
import com.vallanex.clouddownload.ui.adapter.LinkInfoAdapter;
import com.vallanex.clouddownload.ui.view.MaxHeightRecyclerView;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.mingle.widget.LoadingView;

import java.net.URL;
import java.util.List;

public class LinkInfoDialog extends Dialog {

    private List<VideoInfo> mData;
    private Context mContext;
    private MaxHeightRecyclerView mRv;
    private LoadingView mLoadView;
    private LinkInfoAdapter linkInfoAdapter;
    private TextView mPathTv;
    private ImageView mCloseIv;

    private List<String> mImgList;
    private TextView mDownloadImgTv;

    /**
     * Page-level source used for history records. When it is empty, an item pick falls back to
     * that item's own source page url and title.
     */
    private String sourcePageUrl;
    private String sourcePageTitle;

    private final int PER_CODE = 0x03EC;

    public LinkInfoDialog(Context context, List<VideoInfo> data) {
        super(context, R.style.loadingDialogStyle);
        this.mContext = context;
        this.mData = data;
    }

    public LinkInfoDialog(Context context, List<VideoInfo> data, List<String> imgList) {
        super(context, R.style.loadingDialogStyle);
        this.mContext = context;
        this.mData = data;
        this.mImgList = imgList;
    }

    public LinkInfoDialog(Context context, List<VideoInfo> data, List<String> imgList, String sourcePageUrl, String sourcePageTitle) {
        super(context, R.style.loadingDialogStyle);
        this.mContext = context;
        this.mData = data;
        this.mImgList = imgList;
        this.sourcePageUrl = sourcePageUrl;
        this.sourcePageTitle = sourcePageTitle;
    }

    public void setSource(String url, String title) {
        this.sourcePageUrl = url;
        this.sourcePageTitle = title;
    }

    /**
     * 数据刷新更新
     *
     * @param data
     */
    public void reload(List<VideoInfo> data) {
        linkInfoAdapter.reload(data);
        // An empty list shows the loading view in place of an empty list, the same rule onCreate
        // applies.
        if (data.size() == 0) {
            mLoadView.setVisibility(View.VISIBLE);
        } else {
            mLoadView.setVisibility(View.GONE);
        }
    }

    /**
     * 数据刷新更新
     *
     * @param data
     */
    public void reload(List<VideoInfo> data, List<String> imgList) {
        // Needs onCreate to have run. The image button label is rebuilt from the new imgList. A
        // list other than the one shown is copied in; the shown list only needs a refresh.
        this.mImgList = imgList;
        refImgUI();
        if (data != mData) linkInfoAdapter.reload(data);
        linkInfoAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_link_info);
        mRv = findViewById(R.id.dialog_link_info_rv);
        mLoadView = findViewById(R.id.dialog_link_lv);
        mPathTv = findViewById(R.id.dialog_link_info_path_tv);
        mDownloadImgTv = findViewById(R.id.dialog_link_info_download_btn);
        mCloseIv = findViewById(R.id.dialog_link_info_close_tv);
        linkInfoAdapter = new LinkInfoAdapter(mData, mContext, new ICallBack() {
            @Override
            public void onCallBack(int pos) {
                // 统计百度网页统计 下载网站
                try {
                    String oUrl = mData.get(pos).getSourcePageUrl();
                    URL url = new URL(oUrl);
                    String host = url.getHost();
                    BaiduMTJUtils.add(mContext, "download_website", host);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 记录下载历史
                String url = sourcePageUrl;
                String title = sourcePageTitle;
                // If the item lookup throws, the empty page values are recorded as they are.
                if (TextUtils.isEmpty(url)) {
                    try {
                        url = mData.get(pos).getSourcePageUrl();
                        title = mData.get(pos).getSourcePageTitle();
                    } catch (Exception e) {
                    }
                }
                // Item picks record with the values 1 and 0, while the image button records 0 and
                // the image count.
                DownloadHistoryRepo.record(url, title, 1, 0);
                dismiss();
            }
        });
        mRv.setAdapter(linkInfoAdapter);
        setPathUI(SPUtils.getSavePath());
        refImgUI();
        if (mData.size() == 0) {
            mLoadView.setVisibility(View.VISIBLE);
        } else {
            mLoadView.setVisibility(View.GONE);
        }

        // The close icon only dismisses the dialog; nothing is recorded.
        mCloseIv.setOnClickListener(view -> {
            dismiss();
        });


        mDownloadImgTv.setOnClickListener(v -> {
            BaiduMTJUtils.add(mContext, "download_img_action", "linkinfo");

            // 记录下载历史
            int imgCount = mImgList == null ? 0 : mImgList.size();
            DownloadHistoryRepo.record(sourcePageUrl, sourcePageTitle, 0, imgCount);

            ImgListAct.startAct(mContext, mImgList);

        });

    }

    // 设置图片
    public void refImgUI() {

        // A null or empty list hides the button; otherwise it is shown with the image count.
        if (mImgList != null && mImgList.size() != 0) {
            mDownloadImgTv.setText("点击下载网页中的" + mImgList.size() + "张图片");
            mDownloadImgTv.setVisibility(View.VISIBLE);
        } else {
            mDownloadImgTv.setVisibility(View.GONE);
        }
    }

    // 设置保存路径
    public void setPathUI(String mPath) {
        // Only the last path segment is shown: "/storage/emulated/0/Download" becomes
        // ".../Download", and a bare "/storage/emulated/0" ends in "0", which is shown as
        // ".../sdcard". split drops trailing empty strings, so a trailing slash still yields the
        // last folder name.
        String[] segments = mPath.split("/");
        String pFileName = segments[segments.length - 1];
        if (pFileName.equals("0"))
            pFileName = "sdcard";
        pFileName = ".../" + pFileName;
        mPathTv.setText(pFileName);
    }
}
