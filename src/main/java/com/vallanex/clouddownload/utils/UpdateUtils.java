/*
 * Checks the server for a newer version and saves a support contact value. update posts the
 * current version name and channel to the update endpoint through AllenVersionChecker, parses the
 * reply, and returns dialog data only when the server's required version is higher. If the server
 * lists the current version, it also attaches a force-update handler that ends the app. setQQ
 * fetches one system value and stores it with SPUtils.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.allenliu.versionchecklib.core.http.HttpParams;
import com.allenliu.versionchecklib.core.http.HttpRequestMethod;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.vallanex.clouddownload.model.UpdateInfo;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

public class UpdateUtils {
    public static void update(Context context) {
        try {
            String currentVersion = SPUtils.getAppVersionName();
            HttpParams params = new HttpParams();
            // The current version is sent as coerceVersion together with the channel, and the
            // reply is later compared against that same value.
            params.put("coerceVersion", currentVersion);
            params.put("channel", SPUtils.getChannel());
            AllenVersionChecker
                    .getInstance()
                    .requestVersion()
                    .setRequestMethod(HttpRequestMethod.POST)
                    .setRequestParams(params)
                    .setRequestUrl(APICommon.UPDATE_VERSIONS)
                    .request(new RequestVersionListener() {
                        @Nullable
                        @Override
                        public UIData onRequestVersionSuccess(DownloadBuilder downloadBuilder, String result) {
                            try {
                                // The body is a Result wrapper whose data field is itself JSON,
                                // hence the second parse into UpdateInfo.
                                Result parsedResult = DataParseTools.gson.fromJson(result, Result.class);
                                UpdateInfo updateInfo = DataParseTools.gson.fromJson(parsedResult.getData(), UpdateInfo.class);
                                String remark = updateInfo.getRemark();
                                if (StringUtils.isNotBlank(remark)) {
                                    // remark is a comma-separated list of version names; an exact
                                    // match with the current version attaches the force-update
                                    // handler.
                                    List<String> idList = Arrays.asList(remark.split(","));
                                    if (idList.contains(currentVersion)) {
                                        // When called, the handler finishes the Activity, so
                                        // context must be one, and then kills the process.
                                        downloadBuilder.setForceUpdateListener(() -> {
                                            ((Activity)context).finish();
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(1);
                                        });
                                    }
                                }
                                // Both versions are parsed as decimals: a required "2.1" against a
                                // current "2.0" shows the dialog. Returning null shows no dialog,
                                // and any exception above also returns null.
                                if (Double.valueOf(updateInfo.getCoerceVersion()) > Double.valueOf(currentVersion)) {
                                    UIData uiData = UIData.create()
                                            .setDownloadUrl(updateInfo.getUpdateUrl())
                                            .setTitle("更新")
                                            .setContent(updateInfo.getMessage());
                                    uiData.getVersionBundle().putString("key", "your value");
                                    return uiData;
                                } else {
                                    return null;
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                                return null;
                            }
                        }

                        @Override
                        public void onRequestVersionFailure(String s) {

                        }
                    })
                    .executeMission(context);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * 设置qq
     */
    public static void setQQ() {
        RequestParams xparams = NetWorkHelper.getInstance().getXParams(APICommon.GET_SYS_DATA);
        // Asks for the system value stored under the "feedback_qq" key.
        xparams.addBodyParameter("sys_key", "feedback_qq");
        NetWorkHelper.getInstance().requestByXutils(xparams, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(com.vallanex.download.model.Result result) throws Exception {
                String data = result.getData();
                // Null data keeps the previously saved value.
                if (data != null) {
                    SPUtils.putData("feedback_qq", data);
                }
            }
        });
    }


}
