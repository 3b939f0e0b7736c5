/*
 * Turns a local video into a server-side subtitle job and later downloads the finished subtitles
 * next to the video. getVideo works on a background thread: it refuses videos over an hour,
 * extracts the audio to an mp3 in the save folder, uploads it through uploadMp3, and stores the
 * returned task id with the video path in DBZMHelper and the download manager. loopTaskId later
 * walks the records DBZMHelper returns by state. For each one it asks getWait for the queue
 * position, writes the task's subtitle text into the srtPath file and marks the download record
 * complete. Callers share one instance from getInstance.
 */
package com.vallanex.clouddownload.ai;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.vallanex.clouddownload.db.DBZMHelper;
import com.vallanex.clouddownload.model.ZmTaskId;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.AudioExtractor;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.model.Result;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.DateUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;
import com.vallanex.download.ui.SrtLoadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.xutils.http.RequestParams;

public class SRTHelper {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same okHttpClient.
     */
    private static SRTHelper srtHelper = new SRTHelper();

    /**
     * Used only by loopTaskId, which derives a client from it per download with newBuilder;
     * uploadMp3 uses NetWorkHelper's client instead.
     */
    OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Every endpoint below is appended to this prefix, for example srt/getSRTID for uploads and
     * srt/getSRTData for results.
     */
    private static final String BASE_URL = APICommon.SERVER_PATH + "api-1.0/";

    private SRTHelper() {
    }

    public static SRTHelper getInstance() {
        return srtHelper;
    }

    /**
     * The subtitles of a video: in its folder, under its file name up to the last dot, plus
     * ".srt". loopTaskId writes the file here, TestAct plays it and CommonUtils.UIDelete deletes it.
     */
    public static String srtPath(String videoPath) {
        File video = new File(videoPath);
        // The regex removes only the final extension: /a/b/clip.v1.mp4 becomes /a/b/clip.v1.srt,
        // and a name with no dot is kept whole, so /a/b/clip becomes /a/b/clip.srt.
        return video.getParent() + "/" + video.getName().replaceFirst("\\.[^.]*$", "") + ".srt";
    }

    /**
     * Returns the container's duration metadata in milliseconds; when the file has no duration
     * entry, extractMetadata yields null and Long.parseLong throws, which getVideo's catch turns
     * into the failure toast.
     */
    public long getVideoDuration(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);// 本地视频的路径
        String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A release error is only logged, so an already read duration is still returned.
        try {
            media.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Long.parseLong(duration);
    }

    /**
     * Starts a subtitle job for one local video and returns at once; the loading dialog stays up
     * until the worker posts one of three outcomes to the UI thread (too long, started or failed),
     * and each outcome dismisses it only if it is still showing.
     */
    public void getVideo(Activity activity, String videoPath) {

        //弹出加载框
        SrtLoadDialog srtLoadDialog = new SrtLoadDialog(activity);
        srtLoadDialog.show();

        //获取音频文件，发送到服务器生产SRt
        Date date = new Date();

        String savePath = SPUtils.getSavePath();
        // The audio file is named by the current time in milliseconds, for example
        // savePath/1234567.mp3, so separate calls get separate files unless they start in the same
        // millisecond.
        String audioPath = savePath + "/" + date.getTime() + ".mp3";
        try {
            new Thread(() -> {
                try {
                    //先判断时长
                    long duration = getVideoDuration(videoPath);
                    // 1 * 60 * 60 * 1000 is 3,600,000 ms: a video of 3,600,001 ms is refused
                    // before any extraction or upload, while exactly one hour passes.
                    if (duration > 1 * 60 * 60 * 1000) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(activity, "暂不支持1小时以上视频");
                                if (srtLoadDialog.isShowing()) {
                                    srtLoadDialog.dismiss();
                                }
                            }
                        });
                        // Returning here skips the shared failure toast at the end, so only the
                        // length message is shown.
                        return;
                    }


                    //先提取音频
                    AudioExtractor audioExtractor = new AudioExtractor();
                    audioExtractor.extractAudio(videoPath, audioPath);

                    // Blocks until the server answers, which is why it runs on this worker thread;
                    // an empty string means the upload or the server reply failed.
                    String data = uploadMp3(audioPath);

                    if (StringUtils.isNotBlank(data)) {
                        //插入数据
                        DBZMHelper.getInstance().insert(videoPath, data);

                        //注册数据
                        DownloadInit.downloadManager.addTask(data, videoPath);

                        //提示任务开始
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaiduMTJUtils.add(activity, "zm_task", "ok");
                                ToastUtil.showToast(activity, "开始字幕任务");
                                if (srtLoadDialog.isShowing()) {
                                    srtLoadDialog.dismiss();
                                }
                            }
                        });
                        // Returning skips the failure toast below, which is reached both when
                        // uploadMp3 returns blank and when any step above throws.
                        return;
                    }
                } catch (Exception e) {
                    // 视频读不出（无时长）、没有音轨等
                    e.printStackTrace();
                }
                // 提取或上传失败：关掉加载框并提示
                activity.runOnUiThread(() -> {
                    ToastUtil.showToast(activity, "字幕任务提交失败");
                    if (srtLoadDialog.isShowing()) {
                        srtLoadDialog.dismiss();
                    }
                });
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the mp3 as a multipart field named file and parses the JSON reply into Result; returns
     * getData when isSuccess is true, and a network error, missing body, parse error or
     * unsuccessful result all end in the empty string.
     */
    private String uploadMp3(String path) {
        File file = new File(path);

        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "filename", fileBody)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + "srt/getSRTID")
                .post(requestBody)
                .build();
        Call call = NetWorkHelper.getInstance().getOkHttpClient().newCall(request);
        try {
            ResponseBody body = call.execute().body();
            // A null body throws here and is caught below, so the method returns the empty string.
            Objects.requireNonNull(body);
            Result result = DataParseTools.gson.fromJson(body.string(), Result.class);
            if (result.isSuccess()) {
                return result.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns without starting a thread when DBZMHelper has no matching records; otherwise handles
     * the jobs one after another on a single worker thread, so a slow request delays the ones
     * after it.
     */
    public void loopTaskId() {

        //先检查是否有是未完成任务
        List<ZmTaskId> allData = DBZMHelper.getInstance().getAllDataByState();
        if (allData.size() == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (ZmTaskId data : allData) {
                    Log.e("testL", data.getTaskId());
                    // getWait only starts its own request, which later stores the queue position
                    // under wait_ plus the task id; the download below does not wait for it.
                    getWait(data.getTaskId());

                    String downUrlStr = BASE_URL + "srt/getSRTData?taskId=" + data.getTaskId();
                    try {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.addHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg,"
                                + "application/x-shockwave-flash, application/xaml+xml,"
                                + "application/vnd.ms-xpsdocument, application/x-ms-xbap,"
                                + "application/x-ms-application, application/vnd.ms-excel,"
                                + "application/vnd.ms-powerpoint, application/msword, */*");
                        requestBuilder.addHeader("Accept-Language", "zh-CN");
                        requestBuilder.addHeader("Charset", "UTF-8");
                        requestBuilder.addHeader("Connection", "close");
                        requestBuilder.url(downUrlStr);
                        Request request = requestBuilder.build();
                        // newBuilder shares the base client's connection pool and settings, so
                        // each download gets its own client object without a new pool.
                        OkHttpClient client = okHttpClient.newBuilder().build();
                        Call call = client.newCall(request);

                        String realSavePath = srtPath(data.getVideoPath());

                        try {
                            Response response = call.execute();
                            // A status above 300 closes the response and moves to the next job
                            // without writing a file or changing any record; a status of exactly
                            // 300 still goes on to be saved.
                            if (response.code() > 300) {
                                response.close();
                                continue;
                            }

                            InputStream inputStream = response.body().byteStream();
                            // Opened in append mode, so the downloaded bytes are added after
                            // whatever the .srt file already holds.
                            FileOutputStream fileOutputStream = new FileOutputStream(realSavePath, true);
                            byte inBuffer[] = new byte[2048];
                            int len = 0;
                            while (-1 != (len = inputStream.read(inBuffer))) {
                                if (Thread.currentThread().isInterrupted()) {
                                    //状态为未运行
                                    continue;
                                }
                                fileOutputStream.write(inBuffer, 0, len);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            inputStream.close();

                            // getVideo registered the download with addTask under the task id, so
                            // the record is looked up by that id; the record, the DBZMHelper row
                            // and event 1101 are updated only when the record exists.
                            DownloadInfo info = DBDownloadHelper.getInstance().getDownloadInfoById(data.getTaskId());
                            if (info != null) {
                                info.setStatus("complete");
                                info.setUpdateTime(DateUtils.getFullTodayTime());
                                DBDownloadHelper.getInstance().addOrUpdate(info);

                                DBZMHelper.getInstance().update(data.getId());
                                EventBus.getDefault().post(new EventBusMessage(1101));
                            }


                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }


    //获取当前已经在排队的数
    public void getWait(String taskId) {
        String url = BASE_URL + "srt/getWaitInLine?taskId=" + taskId;
        RequestParams xParams = NetWorkHelper.getInstance().getXParams(url);
        // The reply arrives by callback, and its data string is saved through the download
        // module's SPUtils, not the clouddownload SPUtils imported above.
        NetWorkHelper.getInstance().requestByXutils(xParams, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(Result result) throws Exception {
                String data = result.getData();
                com.vallanex.download.tool.SPUtils.putData("wait_" + taskId, data);
            }
        });
    }

}
