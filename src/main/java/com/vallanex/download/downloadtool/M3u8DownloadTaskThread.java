/*
 * Downloads an HLS (m3u8) video for one DownloadInfo and turns it into a single mp4 file. run
 * fetches the playlist, following a master playlist into one variant. It fills a shared queue of
 * download tasks and an ordered list of segment output paths. Worker threads then drain the queue,
 * fetching, decrypting when a key is set, and saving each segment, while a checker thread
 * publishes progress and speed into the DownloadInfo once a second and saves it to the database.
 * After all workers have joined, the segments are listed in a merge playlist and converted to mp4,
 * and a separate audio playlist, when one was found, is downloaded and muxed in before the task is
 * reported finished. downloadInfo, the queue, filePathList and isInterrupt are shared by all of
 * these threads.
 */
package com.vallanex.download.downloadtool;

import android.text.TextUtils;
import android.util.Log;

import com.jeffmony.m3u8library.VideoProcessManager;
import com.jeffmony.m3u8library.listener.IVideoTransformListener;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.DownloadManager;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.parser.app.util.HttpRequestUtil;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.parser.app.util.ThreadUtil;
import com.vallanex.download.parser.app.util.UUIDUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.OkHttpUtil;
import com.vallanex.download.tool.SPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs one task on its own thread; start it only once, because speedCheckerThread is a field
 * started from run and a Thread cannot be started twice.
 */
public class M3u8DownloadTaskThread extends Thread {

    /**
     * Task record shared by every thread here: status strings, progress, speed and byte counters
     * are written into it, and the checker persists it.
     */
    private DownloadInfo downloadInfo;

    // 文件下载队列
    private LinkedBlockingQueue<Map<String, String>> mDownloadQueue = new LinkedBlockingQueue<>();

    // 保存文件列表
    private ArrayList<String> filePathList = new ArrayList<>();


    /**
     * Receives the task outcome through taskFailed or taskFinished.
     */
    private DownloadManager.IDownloadCall downloadCall;

    /**
     * Workers started by startDownloadThread; interruptM3U8Thread and the join in
     * startDownloadThread both walk this list.
     */
    private List<Thread> workerThread = new ArrayList<>(DownloadInit.appConfig.m3U8DownloadThreadNum);

    /**
     * Set when the task is stopped from outside or the join is interrupted; run and the merge and
     * audio callbacks test it to skip reporting an outcome.
     */
    private boolean isInterrupt = false;
    // Set by a worker when a segment fails every try; the task then fails instead of merging.
    private boolean segmentFailed = false;
    private String mLocalM3U8Path;

    /**
     * Only stores its arguments; nothing runs until start.
     */
    public M3u8DownloadTaskThread(DownloadInfo downloadInfo, DownloadManager.IDownloadCall downloadCall) {
        this.downloadInfo = downloadInfo;
        this.downloadCall = downloadCall;
    }


    /**
     * Stops the task from any thread: flags it, interrupts each worker so its loop ends, and
     * interrupts the checker, whose sleep then throws and ends it. The task thread itself is not
     * interrupted; it leaves startDownloadThread once the workers exit, then sees isInterrupt and
     * returns before merging.
     */
    public void interruptM3U8Thread() {
        isInterrupt = true;
        ThreadUtil.interruptThreadList(workerThread);
        speedCheckerThread.interrupt();
    }

    /**
     * "-" marks that no audio lookup has happened yet; the first parseM3u8 call replaces it with
     * the result of DataParseTools.getAudioSouce, so nested variant playlists cannot overwrite it.
     * A blank or null result means there is no separate audio.
     */
    private String audioM3u8Url = "-";

    @Override
    public void run() {
        super.run();
        Log.e("thread_test", "" + new Date().getTime());
        // Status moves from loading to running to merge, with merge plus a percent during
        // conversion, then download_voice and D_VOICE_M when audio is muxed, or error at any
        // failure point.
        downloadInfo.setStatus("loading");
        String saveDir = downloadInfo.getFileSavePath();
        File file = new File(saveDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        String reffer;
        // 解析 m3u8 文件
        try {
            // The referer comes from the page the video was found on, falling back to the stream
            // URL when no page URL was recorded; the same value is sent with every playlist,
            // segment and key request.
            String pageUrl =  downloadInfo.getSourcePageUrl();
            if(StringUtils.isBlank(pageUrl)){
                pageUrl = downloadInfo.getUrl();
            }

            reffer = NetWorkHelper.getInstance().getReferer(pageUrl);

            // Parsing must finish before the checker starts and before workers are created,
            // because the checker divides by the filePathList size and workers exit as soon as
            // they find the queue empty.
            parseM3u8(downloadInfo.getUrl(), "index.m3u8", saveDir, reffer);
            speedCheckerThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LXY_DOWNLOAD", "****************4");
            downloadInfo.setStatus("error");
            downloadInfo.setFailedReason("解析M3U8文件失败");
            downloadCall.taskFailed();
            return;
        }

        workerThread.clear();
        workerThread.clear();
        downloadInfo.setStatus("running");


        // Blocks until every worker has exited, whether the queue drained, a segment ran out of
        // tries or the workers were interrupted.
        startDownloadThread(reffer);

        // isInterrupt is tested first so that a stopped task is not reported as failed even when a
        // worker also gave up on a segment.
        if (isInterrupt) return;
        if (segmentFailed) {
            downloadInfo.setStatus("error");
            downloadInfo.setFailedReason("文件下载失败");
            downloadCall.taskFailed();
            return;
        }
        // 合并视频
        downloadInfo.setStatus("merge");
        // From here on, completion and failure are reported from the conversion listener, not from
        // run.
        meregeTs(saveDir);

        Log.e("thread_test", "" + new Date().getTime());
    }

    public void meregeTs(String saveDir) {

        // 合并视频
        StringBuilder indexMerge = new StringBuilder();
        // Headers are fixed (target duration 4, VOD, sequence 0); the source playlist's own timing
        // is not carried over.
        indexMerge.append("#EXTM3U\n" +
                "#EXT-X-VERSION:3\n" +
                "#EXT-X-TARGETDURATION:4\n" +
                "#EXT-X-PLAYLIST-TYPE:VOD\n" +
                "#EXT-X-MEDIA-SEQUENCE:0\n");

        // init.mp4 exists only when a source playlist had an EXT-X-MAP tag; its absolute path
        // becomes the map URI, so the converter reads the fragmented-MP4 segments with their
        // header.
        String initMp4Path = saveDir + File.separator + "init.mp4";
        if (new File(initMp4Path).exists())
            indexMerge.append("#EXT-X-MAP:URI=\"" + initMp4Path + "\"\n");

        // Segments keep playlist order. A file that is missing, such as one whose decryption
        // failed, or that is smaller than 5120 bytes is left out, and each kept file gets the same
        // nominal 2.083 s duration. Example: files of 300 KB, 2 KB and absent give one listed
        // entry.
        for (String path : filePathList) {
            File tempFile = new File(path);
            if (tempFile.exists() && tempFile.length() >= 1024 * 5)
                indexMerge.append("#EXTINF:2.083,\n" + path + "\n");
        }

        indexMerge.append("#EXT-X-ENDLIST");


        // 保存文件
        String localMergePath = saveDir + File.separator + "merge.m3u8";


        // merge.m3u8 sits beside index.m3u8 and lists absolute local paths.
        FileUtil.stringToFile(indexMerge.toString(), localMergePath);

        String viedoName;
        // The page title is preferred for the output name and is passed through toFileName; the
        // stored file name is used as given.
        if (TextUtils.isEmpty(downloadInfo.getSourcePageTitle())) {
            viedoName = downloadInfo.getFileName();
        } else {
            viedoName = toFileName(downloadInfo.getSourcePageTitle());
        }
        // Example: title "My/Clip" with save folder /data/x gives /data/x/My_Clip.mp4.
        String outputVideoFile = saveDir + File.separator + viedoName + ".mp4";
        VideoProcessManager.getInstance().transformM3U8ToMp4(
                localMergePath,
                outputVideoFile,
                new IVideoTransformListener() {
                    @Override
                    public void onTransformProgress(float v) {
                        // Example: progress 42.7 gives status "merge42".
                        downloadInfo.setStatus("merge" + (int) v);
                        Log.w("lxy_test11", "进度" + v);
                    }

                    @Override
                    public void onTransformFailed(Exception e) {
                        // A partial output is removed, then a url_faild event carrying the stream
                        // URL is recorded and the task fails.
                        File outputFile = new File(outputVideoFile);
                        if (outputFile.exists()) outputFile.delete();
                        Log.e("lxy_mrege", "合并错误");
                        BaiduMTJUtils.add(DownloadInit.globalContext,"url_faild",downloadInfo.getUrl());
                        downloadInfo.setStatus("error");
                        downloadInfo.setFailedReason("视频合并失败");
                        downloadCall.taskFailed();
                    }

                    @Override
                    public void onTransformFinished() {
                        // A null or blank audio URL goes straight to finishing; otherwise the
                        // video-only mp4 is kept while the audio playlist is downloaded into an
                        // audio subfolder.
                        if (StringUtils.isNotBlank(audioM3u8Url)) {
                            downloadInfo.setStatus("download_voice");
                            new EasyM3u8Thread(downloadInfo.getFileSavePath() + File.separator + "audio", audioM3u8Url, new DownloadManager.IEasyDownloadCall() {
                                @Override
                                public void taskFailed() {
                                    Log.e("123", "123");
                                    // A stopped task keeps the record its canceller saved.
                                    if (isInterrupt) return;
                                    downloadInfo.setStatus("error");
                                    downloadInfo.setFailedReason("文件下载失败");
                                    downloadCall.taskFailed();
                                }

                                @Override
                                public void taskFinished(String audioMergePath) {

                                    // The mux writes to a sibling name, e.g. My_Clip_1.mp4,
                                    // because outputVideoFile is one of its inputs.
                                    String remerge = saveDir + File.separator + viedoName + "_1" + ".mp4";
                                    // Muxing runs on its own thread, not on the thread that
                                    // delivered taskFinished.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadInfo.setStatus("D_VOICE_M");
                                            DataParseTools.VVMerege(outputVideoFile, audioMergePath, remerge);

                                            // The original is deleted before the rename, so the
                                            // muxed file takes its name. A mux that wrote nothing
                                            // keeps the merged video.
                                            if (new File(remerge).length() > 0) {
                                                FileUtil.deleteFile(outputVideoFile);
                                                FileUtil.safeRename(remerge, outputVideoFile);
                                            }

                                            // Media is refreshed for the final path whether or not
                                            // the mux produced output.
                                            M3U8Util.refMedia(outputVideoFile);

                                            //下载完成
                                            speedCheckerThread.interrupt();
                                            if (isInterrupt) return;
                                            downloadCall.taskFinished();
                                            // Temporary files are cleared only after taskFinished;
                                            // FileUtil.deleteTsFile gets the folder and video
                                            // name, with a Runnable that refreshes media again.
                                            FileUtil.deleteTsFile(saveDir, viedoName, new Runnable() {
                                                @Override
                                                public void run() {
                                                    M3U8Util.refMedia();
                                                }
                                            });
                                        }
                                    }).start();

                                }
                            }).start();

                        } else {
                            // Without audio the converted mp4 is already the final file.
                            M3U8Util.refMedia(outputVideoFile);
                            speedCheckerThread.interrupt();

                            if (isInterrupt) return;
                            downloadCall.taskFinished();
                            FileUtil.deleteTsFile(saveDir, viedoName, new Runnable() {
                                @Override
                                public void run() {
                                    M3U8Util.refMedia();
                                }
                            });
                        }


                    }
                });
    }

    /**
     * Only path separators are replaced; other characters reach the file name unchanged. Example:
     * "a/b\c" becomes "a_b_c".
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    /**
     * Fetches one playlist, queues a task for each media segment and init map not already present,
     * and writes a local copy with segment URIs replaced by local paths to
     * saveDir/localM3U8FileName. A master playlist is handled by recursing into one variant; the
     * recursion shares the queue and filePathList but keeps its own key, IV and sequence state.
     */
    private void parseM3u8(String m3u8Url, String localM3U8FileName, String saveDir, String reffer) throws IOException {
        // An interrupted caller returns with nothing queued or written.
        if (Thread.currentThread().isInterrupted()) return;

        String m3U8String = null;

        // Up to networkCount fetches, stopping at the first non-blank body.
        for (int i = 0; i < DownloadInit.appConfig.networkCount; i++) {
            m3U8String = HttpRequestUtil.getResponseM3U8String(m3u8Url, reffer);
            if (StringUtils.isNotBlank(m3U8String)) break;
        }
        // Only the outermost call looks for an audio rendition; a relative URI is resolved against
        // this playlist's URL.
        if (audioM3u8Url.equals("-")) {
            audioM3u8Url = DataParseTools.getAudioSouce(m3U8String);
            if (StringUtils.isNotBlank(audioM3u8Url)) {
                if (!audioM3u8Url.startsWith("http://") && !audioM3u8Url.startsWith("https://")) {
                    URL baseUrl = new URL(m3u8Url);
                    URL  audioM3u8URL = new URL(baseUrl, audioM3u8Url);
                    audioM3u8Url = audioM3u8URL.toString();
                }
            }
        }

        String[] tempSourceArr = m3U8String.split("\n");

        String localM3U8Content = "";


        // Key state carries forward: each segment uses the last EXT-X-KEY seen above it in this
        // playlist.
        String method = "", iv = "", key = "";
        // Sequence number of the next segment; HLS uses it as the IV when a key tag has none.
        long sequence = 0;

        // 解析内容文件路径

        boolean nextIsIndex = false;
        for (String tempLine : tempSourceArr) {
            if (StringUtils.isBlank(tempLine)) continue;
            if (tempLine.startsWith("#")) {

                if (tempLine.startsWith("#EXT-X-KEY:")) {
                    // Attributes are split on commas, so each piece is NAME=value; split("=", 2)
                    // keeps any '=' inside the value, as in base64 text or query strings.
                    String[] tempKeyArr = tempLine.split(",");
                    // A new key tag resets all key state, so an absent IV in it falls back to the
                    // sequence number.
                    method = "";
                    iv = "";

                    key = "";

                    for (String temKey : tempKeyArr) {
                        if (temKey.contains("URI")) {
                            key = temKey.split("=", 2)[1];

                            // A blank URI leaves key blank, and a blank key later means the
                            // segment is written without decryption.
                            if (StringUtils.isBlank(key)) continue;

                            if (temKey.contains("NONE")) continue;

                            key = key.replaceAll("\"", "");
                            key = key.replaceAll("\r", "");

                            if (key.contains("http")) continue;


                            URL baseUrl = new URL(m3u8Url);
                            URL keyUrl = new URL(baseUrl, key);
                            key = keyUrl.toString();


                        } else if (temKey.contains("METHOD")) {
                            // METHOD and IV keep their raw attribute text; M3U8Util.decrypt
                            // receives them as-is.
                            method = temKey.split("=", 2)[1];
                        } else if (temKey.contains("IV")) {
                            iv = temKey.split("=", 2)[1];
                        }
                    }

                }
                // A variant line in a master playlist marks the next URI as another playlist
                // rather than a segment.
                if (tempLine.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsIndex = true;
                }
                if (tempLine.startsWith("#EXT-X-MAP:URI=")) {
                    try {
                        String initMp4Path = saveDir + File.separator + "init.mp4";

                        // Quotes and the tag prefix are stripped; a relative map URI is then
                        // resolved against this playlist's URL.
                        String initMp4Url = tempLine.trim().replace("\"", "").replace("#EXT-X-MAP:URI=", "");

                        if (!initMp4Url.startsWith("http://") && !initMp4Url.startsWith("https://")) {
                            URL baseUrl = new URL(m3u8Url);
                            URL absoluteUrl = new URL(baseUrl, initMp4Url);
                            initMp4Url = absoluteUrl.toString();
                        }


                        // init.mp4 uses the key state seen so far, and its download path has no
                        // yqdata_de part, so its raw and decrypted files share one path.
                        HashMap<String, String> taskUrlMap = new HashMap<>();
                        taskUrlMap.put("url", initMp4Url);
                        taskUrlMap.put("key", key);
                        taskUrlMap.put("iv", iv);
                        taskUrlMap.put("method", method);
                        taskUrlMap.put("downloadPath", initMp4Path);

                        // An existing init.mp4 is not fetched again; errors for this tag are only
                        // logged, so a bad map line does not fail the parse.
                        if (!M3U8Util.isExistsFile(initMp4Path)) {
                            mDownloadQueue.add(taskUrlMap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (tempLine.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // The prefix is 22 characters long; e.g. "#EXT-X-MEDIA-SEQUENCE:100" sets 100,
                    // and segments without an IV then get IV strings 100, 101 and so on. A
                    // non-numeric value throws and fails the parse.
                    sequence = Long.parseLong(tempLine.substring(22).trim());
                }
                // Tag lines are copied into the local playlist unchanged.
                localM3U8Content += tempLine + "\n";
            } else {
                // 下载内容文件
                String subM3U8LocalPath = UUIDUtil.genUUID();

                tempLine = tempLine.trim();
                String taskUrl = tempLine;

                if (!tempLine.startsWith("http://") && !tempLine.startsWith("https://")) {
                    URL baseUrl = new URL(m3u8Url);
                    URL absoluteUrl = new URL(baseUrl, tempLine);
                    taskUrl = absoluteUrl.toString();
                }

                if (nextIsIndex) {
                    // DataParseTools.getSouce picks the variant from the whole master text, with
                    // this first URI as fallback; only one variant is followed and the loop then
                    // stops, so later lines of the master are not read.
                    String indexUrl = DataParseTools.getSouce(m3U8String);
                    if (StringUtils.isBlank(indexUrl)) indexUrl = tempLine.trim();
                    if (!indexUrl.startsWith("http://") && !indexUrl.startsWith("https://")) {
                        URL baseUrl = new URL(m3u8Url);
                        URL absoluteUrl = new URL(baseUrl, indexUrl);
                        indexUrl = absoluteUrl.toString();
                    }

                    localM3U8Content += "/" + downloadInfo.getFileName() + "/" + subM3U8LocalPath + ".m3u8" + "\n";
                    parseM3u8(indexUrl, UUIDUtil.genUUID() + ".m3u8", saveDir, reffer);
                    break;
                }
                // Numbering by list size keeps names unique across recursive calls: the fourth
                // segment overall is saved raw as 3yqdata_de.ts_tmp and decrypted as 3.ts_tmp.
                int segmentIndex = filePathList.size();
                String localFilePath = saveDir + File.separator + segmentIndex + "yqdata_de.ts_tmp";


                HashMap<String, String> taskUrlMap = new HashMap<>();
                taskUrlMap.put("url", taskUrl);
                taskUrlMap.put("key", key);
                // An explicit IV wins; otherwise the decimal sequence number is passed, and
                // sequence advances for every segment whether or not it had an IV.
                taskUrlMap.put("iv", StringUtils.isNotBlank(iv) ? iv : String.valueOf(sequence));
                sequence++;
                taskUrlMap.put("method", method);
                taskUrlMap.put("downloadPath", localFilePath);
                // The path is recorded even when the download is skipped, so progress and merging
                // still count it.
                filePathList.add(localFilePath.replace("yqdata_de", ""));
                // The task is queued unless M3U8Util.isExistsFile reports the raw file already
                // present.
                if (!M3U8Util.isExistsFile(localFilePath)) {
                    mDownloadQueue.add(taskUrlMap);
                }
                // The local playlist points at the decrypted path.
                localM3U8Content += localFilePath.replace("yqdata_de", "") + "\n";

            }
        }

        // 将本地m3u8写入
        FileUtil.stringToFile(localM3U8Content, saveDir + File.separator + localM3U8FileName);
    }

    /**
     * Polls once a second until it is interrupted or the SPUtils value stored under this task id
     * reads "1".
     */
    private Thread speedCheckerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    // When the manager reports the task ended, interruptM3U8Thread also interrupts
                    // this thread, so the following sleep throws and the loop ends.
                    if (DownloadInit.downloadManager.isEnd(downloadInfo.getTaskId())) {
                        interruptM3U8Thread();
                    }
                    Thread.sleep(1000);

                    // Progress counts tasks taken off the queue, including ones still in flight.
                    // Example: 40 segments with 10 still queued gives 0.75, i.e. 75. With no
                    // segments, 0/0 is NaN and the int cast gives 0.
                    float totalProgress = ((float) (filePathList.size() - mDownloadQueue.size())) / filePathList.size();
                    int percent = (int) (totalProgress * 100);
                    downloadInfo.setProgress(percent);
                    // Speed covers bytes counted since the previous tick: workers add to
                    // LastDurationDownloadSize and this loop reads and resets it. Example: 512000
                    // bytes over 1000 ms gives 512000 B/s.
                    long lastClearSpeedTime = downloadInfo.getLastClearSpeedTime();
                    downloadInfo.setLastClearSpeedTime(System.currentTimeMillis());
                    long totalSize = downloadInfo.getLastDurationDownloadSize();
                    downloadInfo.setLastDurationDownloadSize(0);

                    long currentTime = System.currentTimeMillis();
                    long duration = currentTime - lastClearSpeedTime;// ms
                    // A non-positive interval skips the speed update and the database save for
                    // this tick.
                    if (duration <= 0) continue;
                    long currentSpeed = (totalSize * 1000) / duration; // byte/s
                    downloadInfo.setCurrentSpeed(currentSpeed);
                    if (SPUtils.getData(downloadInfo.getTaskId(), "0").equals("1")) {
                        speedCheckerThread.interrupt();
                        return;
                    }
                    // Saved every tick so progress and speed are kept in the database.
                    DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Log.d("M3U8_Download", "thread (" + downloadInfo.getTaskId() + ") :Interrupted");
            }


        }
    });

    /**
     * Starts up to m3U8DownloadThreadNum workers sharing the queue, then waits for all of them.
     * Fewer start if the queue empties first; with nothing queued none start and the method
     * returns at once.
     */
    private void startDownloadThread(String reffer) {
        if (Thread.currentThread().isInterrupted()) return;

        for (int i = 0; i < DownloadInit.appConfig.m3U8DownloadThreadNum; i++) {
            if (mDownloadQueue.size() == 0) break;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Log.d("M3U8_Download", "thread (" + downloadInfo.getTaskId() + ") :start");
                    Map<String, String> taskMap;
                    // Each worker takes tasks until the queue is empty, it is interrupted, or one
                    // task runs out of tries.
                    while (!Thread.currentThread().isInterrupted()) {

                        try {
                            // remove rather than take, so an empty queue ends the worker instead
                            // of blocking it.
                            taskMap = mDownloadQueue.remove();
                        } catch (NoSuchElementException e) {
                            Log.d("M3U8_Download", "thread (" + downloadInfo.getTaskId() + ") :exited");
                            return;
                        }

                        if (Thread.currentThread().isInterrupted()) {
                            Log.d("M3U8_Download", "download thread (" + downloadInfo.getTaskId() + ") :return early");
                            return;
                        }

                        Log.d("M3U8_Download", "start download taskUrl=" + taskMap.get("url"));
                        int i = 0;
                        // Each task is tried up to networkCount times. After the last failure,
                        // this worker marks the task failed, quits and leaves its share of the
                        // queue to the other workers.
                        while (!Thread.currentThread().isInterrupted() && !downloadFile(taskMap, reffer)) {
                            i++;
                            // Example with networkCount 3: failures on tries 1, 2 and 3 bring i to
                            // 3 and stop. With networkCount 0 or less there is still one try.
                            if (i >= DownloadInit.appConfig.networkCount) {
                                segmentFailed = true;
                                return;
                            }
                        }


                    }

                    Log.d("M3U8_Download", "thread (" + downloadInfo.getTaskId() + ") :interrupted");
                }

                // Turns any exception into a failed try, which the retry loop then repeats.
                private boolean downloadFile(Map<String, String> taskMap, String reffer) {
                    try {
                        return okHttpSaveFile(taskMap, reffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("M3U8_Download", "fail IO错误 taskUrl=" + taskMap.get("url"));
                        return false;
                    }
                }

                // Downloads into the raw path, then writes the decrypted or copied bytes to the
                // same path without yqdata_de and deletes the raw file unless it is init.mp4.
                private boolean okHttpSaveFile(final Map<String, String> taskMap, String reffer) throws IOException {

                    String downloadPath = taskMap.get("downloadPath");

                    // A one-element array lets the callback set a result the enclosing method can
                    // read; it is read right after OkHttpUtil.downloadFile returns, so it carries
                    // the response's result only if the callback has run by then, and onFailure
                    // leaves it false.
                    final boolean[] isSuccess = {false};
                    String url = taskMap.get("url");


                    // 跳过该类地址
                    if (url.contains("iqiyi.com/videos/ots")) return true;

                    OkHttpUtil.downloadFile(url, downloadInfo.getUrl(), downloadInfo.getTsFrag(), reffer, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            byte[] buf = new byte[1024];
                            int len = 0;
                            FileOutputStream fos = null;
                            FileOutputStream temfos = null;
                            FileInputStream fis = null; //用于读取下载后的文件
                            // 响应内容的输入流
                            InputStream is = null;
                            File file = new File(downloadPath);
                            // A raw file left by an earlier try is removed first.
                            if (file.exists()) file.delete();
                            try {
                                if (response != null) {
                                    is = response.body().byteStream();

                                    // 非 200 响应视为失败
                                    if (response.code() > 200) {
                                        // Any code above 200, including 206, counts as a failure
                                        // and nothing is written.
                                        isSuccess[0] = false;
                                        Log.w("test3", response.code() + "");
                                        return;
                                    } else {
                                        isSuccess[0] = true;
                                    }

                                    try {
                                        fos = new FileOutputStream(file);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // Each chunk is added both to the per-tick counter the checker
                                    // turns into speed and to the running total.
                                    while ((len = is.read(buf)) != -1) {
                                        if (Thread.currentThread().isInterrupted()) return;

                                        downloadInfo.addLastDurationDownloadSize(len);
                                        downloadInfo.addTotalDownloaded(len);
                                        // 写入ts片段
                                        fos.write(buf, 0, len);

                                    }
                                    fos.flush();
                                    is.close();


                                    // 获取ts片段的data
                                    fis = new FileInputStream(file);
                                    // available() serves as the length of the local file; a file
                                    // of 1024 bytes or less reuses buf, and only temLen bytes of
                                    // it are used.
                                    int temLen = fis.available();
                                    byte[] buffer;
                                    if (1024 < temLen) {
                                        buffer = new byte[temLen];
                                    } else {
                                        buffer = buf;
                                    }
                                    fis.read(buffer);

                                    // For init.mp4 both paths are equal, so this reopens and
                                    // rewrites the file just read into buffer.
                                    File tempFile = new File(downloadPath.replace("yqdata_de", ""));
                                    temfos = new FileOutputStream(tempFile);

                                    // The variable holds the key URI, not the method; a blank key
                                    // writes the bytes unchanged.
                                    String method = taskMap.get("key");
                                    if (StringUtils.isNotBlank(method)) {
                                        // 解密后得到byte
                                        byte[] resultData = M3U8Util.decrypt(buffer, temLen, method, taskMap.get("iv"), taskMap.get("method"), reffer);

                                        // On a null result the output file is passed to
                                        // FileUtil.deleteFile and the try still counts as success,
                                        // so this segment is dropped from the merge rather than
                                        // retried.
                                        if (resultData == null) {
                                            Log.w("lxy_decrypt", "解密失败" + tempFile.getName());
                                            FileUtil.deleteFile(tempFile.getPath());
                                        } else {
                                            Log.w("lxy_decrypt", "解密成功");
                                            // 解密成功就写入解密后的
                                            temfos.write(resultData);
                                        }
                                    } else {
                                        Log.w("lxy_decrypt", "key is null");
                                        temfos.write(buffer, 0, temLen);
                                    }



                                    // init.mp4 不删除
                                    if (!file.getPath().contains("init.mp4"))
                                        FileUtil.deleteFile(file.getPath());

                                    // 记录缓存的成功
                                    SPUtils.putData(downloadInfo.getUrl(), 1);

                                }
                            } finally {
                                // Streams are closed here on every path, including the early
                                // return for a bad status code and an interrupted read.
                                if (fos != null) {
                                    fos.flush();
                                    fos.close();
                                }
                                if (temfos != null) {
                                    temfos.flush();
                                    temfos.close();
                                }
                                if (is != null) {
                                    is.close();
                                }
                                if (fis != null) {
                                    fis.close();
                                }

                            }

                        }
                    });


                    return isSuccess[0];

                }


            });
            // Registered before starting so interruptM3U8Thread can reach each running worker.
            workerThread.add(thread);
            thread.start();
        }
        // Joins in start order; a worker that finished earlier makes its join return at once.
        try {
            for (Thread thread : workerThread) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // Reached when the task thread itself is interrupted while waiting for the workers.
            e.printStackTrace();
            // A stopped task is neither merged nor reported finished.
            isInterrupt = true;
            ThreadUtil.interruptThreadList(workerThread);
        }
    }

    public void downloadVicAndMeg(Runnable success) {
    }
}
