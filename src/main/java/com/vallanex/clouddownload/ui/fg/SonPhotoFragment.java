/*
 * Shows image URLs received over EventBus in a two-column staggered grid, and lets the user
 * preview them or queue the checked ones for download. initData registers the fragment, builds the
 * adapter and attaches the click handlers. Event then handles three message names: one appends
 * URLs to data and shows the grid, one clears everything and shows the loading view, and one shows
 * the empty hint if nothing has arrived yet. The preview and download handlers read
 * pictureAdapter.getData() rather than data.
 */
package com.vallanex.clouddownload.ui.fg;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.common.VmMessageEvent;
import com.vallanex.clouddownload.inf.UserEvent;
import com.vallanex.clouddownload.model.ImageBean;
import com.vallanex.clouddownload.ui.adapter.PictureAdapter;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@UserEvent public class SonPhotoFragment extends BaseFragment {
    @BindView(R.id.acSearchLoadLin) LinearLayout acSearchLoadLin;
    @BindView(R.id.recyclerImg) RecyclerView recyclerImg;
    PictureAdapter pictureAdapter;
    /**
     * Grows across set_son_IMG events until video_destroy clears it, and after deduplication it is
     * replaced by a new list.
     */
    List<ImageBean> data = new ArrayList<>();
    @BindView(R.id.btnDownImg) Button btnDownImg;
    @BindView(R.id.fg_download_hint_lin) LinearLayout fgDownloadHintLin;
    @BindView(R.id.imgContent) LinearLayout imgContent;

    @Override protected int getContentId() {
        return R.layout.fragment_son_photo;
    }

    public static SonPhotoFragment getInstance() {
        return new SonPhotoFragment();
    }

    // Stream filter that keeps only the first element for each extracted key
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // putIfAbsent returns null only the first time a key is stored, so the predicate passes
        // one element per key: for URLs a, b, a it yields true, true, false. A new map is made on
        // each call, so seen keys are tracked per stream.
        final Map<Object, Boolean> map = new ConcurrentHashMap<>(16);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
        }
        // Event calls this only inside the same API level check.
        return null;
    }

    @Override public void processLogic() throws Exception {
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void Event(VmMessageEvent messageEvent) {
        String message = messageEvent.getMessage();
        Object obj = messageEvent.getObj();
        if (ObjectUtils.equals(message, "set_son_IMG")) {

            // For this message the payload is cast, unchecked, to a list of URL strings.
            List<String> list = (List<String>) obj;
            if (ObjectUtils.isNotEmpty(list)) {
                // Each URL becomes an unchecked bean appended after earlier ones, so repeated
                // events add to the grid instead of replacing it.
                for (String url : list) {
                    ImageBean bean = new ImageBean();
                    bean.setUrl(url);
                    bean.setChecked(false);
                    data.add(bean);
                }

                // Deduplicates by URL and keeps the first occurrence in order; below API N
                // duplicates stay in the list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    data = data.stream().filter(distinctByKey(bean -> bean.getUrl()))
                            .collect(Collectors.toList());
                }
                pictureAdapter.setNewData(data);
                imgContent.setVisibility(View.VISIBLE);
                recyclerImg.setVisibility(View.VISIBLE);
                btnDownImg.setVisibility(View.VISIBLE);
                fgDownloadHintLin.setVisibility(View.GONE);
            } else {
                // A null or empty payload swaps the grid for the empty hint and leaves existing
                // data unchanged.
                btnDownImg.setVisibility(View.GONE);
                recyclerImg.setVisibility(View.GONE);
                fgDownloadHintLin.setVisibility(View.VISIBLE);
            }
            // The loading view is hidden in both branches once a result has arrived.
            acSearchLoadLin.setVisibility(View.GONE);
        } else if (ObjectUtils.equals(message, "video_destroy")) {
            // video_destroy empties the list and the adapter, then returns the screen to its
            // loading state.
            if (ObjectUtils.isNotEmpty(data)) {
                data.clear();
                pictureAdapter.setNewData(data);
            }
            imgContent.setVisibility(View.GONE);
            fgDownloadHintLin.setVisibility(View.GONE);
            acSearchLoadLin.setVisibility(View.VISIBLE);
        } else if (ObjectUtils.equals(message, "video_photo_NULL")) {
            // The empty hint appears only if no image has arrived yet; otherwise this message is
            // ignored.
            if (data.size() == 0) {
                fgDownloadHintLin.setVisibility(View.VISIBLE);
                acSearchLoadLin.setVisibility(View.GONE);
            }
        }
    }

    @Override public void initData(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // The adapter starts with its own empty list, which the first set_son_IMG event replaces.
        pictureAdapter = new PictureAdapter(new ArrayList<>());
        StaggeredGridLayoutManager staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        recyclerImg.setLayoutManager(staggeredGridLayoutManager);
        recyclerImg.setAdapter(pictureAdapter);
        pictureAdapter.setOnItemClickListener((adapter, view, position) -> {

            // The previewer gets every URL in adapter order along with the clicked position, so
            // the index points at the tapped image.
            ArrayList<String> urlList = new ArrayList<>();
            for (ImageBean bean : pictureAdapter.getData()) {
                urlList.add(bean.getUrl());
            }
            CommonUtils.lookImageView(getActivity(), urlList, view, position);
        });
        // The download runs only in onGranted, after the permission request succeeds.
        btnDownImg.setOnClickListener(view -> PermissionsUtils.reqManagePermissions(getContext(), new OnPermissionCallback() {
            @Override public void onGranted(List<String> permissions, boolean all) {
                List<String> urlList = new ArrayList<>();

                // Only checked beans are collected; every bean starts unchecked, so nothing
                // downloads until the user selects images.
                for (ImageBean bean : pictureAdapter.getData()) {
                    if (bean.isChecked()) {
                        urlList.add(bean.getUrl());
                    }
                }
                // With no selection only a toast is shown and no task is queued.
                if (ObjectUtils.isEmpty(urlList)) {
                    ToastUtils.showShort("暂无可选图片,无法下载");
                } else {
                    // The selected URLs are queued as one image task, then a toast and a
                    // statistics event follow.
                    DownloadInit.downloadManager.addImgTask(urlList);
                    ToastUtils.showShort("成功添加下载任务");
                    BaiduMTJUtils.add(getActivity() ,"qsy_tj", "下载图片");
                }
            }
        }));
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Undoes the register in initData so that messages stop reaching a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override public void initView() {
    }

    @Override public void initListen() {
    }
}
