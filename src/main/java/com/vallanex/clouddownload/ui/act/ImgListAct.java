/*
 * Shows a two-column grid of image URLs passed in by intent, all selected at the start, and turns
 * the selected ones into one image download task. Selection state lives in the ImageBean list
 * handed to PictureAdapter. The download button reads that state back through getData once the
 * permission request is granted.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.hjq.permissions.OnPermissionCallback;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.ImageBean;
import com.vallanex.clouddownload.ui.adapter.PictureAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.tool.PermissionsUtils;
import com.vallanex.download.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页图片：列出网页中的图片（默认全选），把选中的图片作为一个图片任务下载。
 */
public class ImgListAct extends BaseActivity {
    private static final String EXTRA_IMG_LIST = "img_list";

    PictureAdapter mAdapter;

    public static void startAct(Context context, List<String> imgList) {
        Intent intent = new Intent(context, ImgListAct.class);
        // Copied into an ArrayList because this intent extra accepts only that type.
        intent.putStringArrayListExtra(EXTRA_IMG_LIST, new ArrayList<>(imgList));
        context.startActivity(intent);
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_img_list;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        List<ImageBean> data = new ArrayList<>();
        // Each URL becomes a checked bean, so tapping download right away takes every image.
        for (String url : getIntent().getStringArrayListExtra(EXTRA_IMG_LIST)) {
            ImageBean bean = new ImageBean();
            bean.setUrl(url);
            bean.setChecked(true);
            data.add(bean);
        }
        mAdapter = new PictureAdapter(data);
    }

    @Override
    public void initView() {
        setTitle("网页图片");
        RecyclerView rv = findViewById(R.id.ac_img_list_rv);
        // Two vertical columns. The staggered layout lets images of different heights pack
        // together without gaps between rows.
        rv.setLayoutManager(new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL));
        rv.setAdapter(mAdapter);
    }

    @Override
    public void initListen() {
        // Checked images are collected only after the permission callback, so nothing is queued
        // while permission is refused.
        findViewById(R.id.ac_img_list_download_btn).setOnClickListener(v ->
                PermissionsUtils.reqManagePermissions(this, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Collected in adapter order, so the task lists the images in the order
                        // they are shown.
                        List<String> urlList = new ArrayList<>();
                        for (ImageBean bean : mAdapter.getData()) {
                            if (bean.isChecked()) {
                                urlList.add(bean.getUrl());
                            }
                        }
                        // With nothing checked, no task is created and the screen stays open.
                        if (urlList.isEmpty()) {
                            ToastUtil.showToast(ImgListAct.this, "暂无可选图片,无法下载");
                            return;
                        }
                        // All checked URLs go into a single task rather than one task per image.
                        DownloadInit.downloadManager.addImgTask(urlList);
                        ToastUtil.showToast(ImgListAct.this, "成功添加下载任务");
                        // The screen closes only after the task is added.
                        finish();
                    }
                }));
    }

    @Override
    public void processLogic() {

    }
}
