/*
 * Downloads an HLS stream into savePath and turns it into one MP4 file. run first parses the
 * playlist, following a single variant when it meets a master playlist. This fills mDownloadQueue
 * with segment tasks and filePathList with the final segment paths in playlist order. A pool of
 * worker threads then drains the queue; each worker fetches a segment, decrypts it when a key was
 * given, and writes it to disk. Once every worker has joined, meregeTs writes a local playlist of
 * the saved segments and hands it to VideoProcessManager for conversion. The outcome reaches
 * downloadCall as taskFailed, taskFinished with the MP4 path, or nothing at all when the wait was
 * interrupted.
 */
package com.vallanex.download.downloadtool;

import android.util.Log;

import com.jeffmony.m3u8library.VideoProcessManager;
import com.jeffmony.m3u8library.listener.IVideoTransformListener;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.parser.app.DownloadManager;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.parser.app.util.HttpRequestUtil;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.parser.app.util.ThreadUtil;
import com.vallanex.download.parser.app.util.UUIDUtil;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.OkHttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class EasyM3u8Thread extends Thread {
    private DownloadManager.IEasyDownloadCall downloadCall;

    private String m3u8Url;

    /**
     * A random name used for the output MP4 and for the variant line written into a rewritten
     * master playlist. It stays fixed for the life of the thread.
     */
    String videoName = UUIDUtil.genUUID();

    private String savePath;

    /**
     * Pending segment tasks. Each map holds url, key, iv, method and downloadPath. parseM3u8 fills
     * the queue before any worker starts, and the workers then consume it concurrently.
     */
    private LinkedBlockingQueue<Map<String, String>> mDownloadQueue = new LinkedBlockingQueue<>();

    /**
     * Final segment paths in playlist order. meregeTs lists the segments in this order, so this
     * list sets the play order even though workers finish out of order.
     */
    private ArrayList<String> filePathList = new ArrayList<>();

    private String mLocalM3U8Path;

    /**
     * The size given here is only a capacity hint; startDownloadThread adds the threads and joins
     * them.
     */
    private List<Thread> workerThread = new ArrayList<>(DownloadInit.appConfig.m3U8DownloadThreadNum);

    /**
     * Set only when the join in startDownloadThread is interrupted. run and the conversion
     * callback both check it, so a stopped task reports no result.
     */
    private boolean isInterrupt = false;

    // Set by a worker when a segment fails every try; the download then fails instead of merging.
    private boolean segmentFailed = false;

    private String audioM3u8Url = "";

    public EasyM3u8Thread(String savePath, String m3u8Url, DownloadManager.IEasyDownloadCall downloadCall) {
        this.savePath = savePath;
        this.m3u8Url = m3u8Url;
        this.downloadCall = downloadCall;
    }

    @Override
    public void run() {
        super.run();
        Log.e("thread_test",""+new Date().getTime());
        final String path = savePath;
        // savePath holds the segment files and also index.m3u8, merge.m3u8 and the final MP4.
        File m3u8File = new File(path);
        if (!m3u8File.exists()) {
            m3u8File.mkdirs();
        }
        try {
            // The root playlist is saved as index.m3u8. Any exception during parsing, such as a
            // malformed relative URL, fails the task before any segment is fetched.
            parseM3u8(m3u8Url, "index.m3u8",path,"");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LXY_DOWNLOAD","****************4");
            downloadCall.taskFailed();
            return;
        }
        // Clears the list so that only the threads started next are joined.
        workerThread.clear();
        workerThread.clear();
        // Blocks until every worker has ended or the wait is interrupted.
        startDownloadThread("");

        if (isInterrupt){
            return;
        }
        // This read sees the flag set by any worker, because Thread.join gives a happens-before
        // edge from each joined thread.
        if (segmentFailed) {
            downloadCall.taskFailed();
            return;
        }

        // The result of the conversion is reported through the listener inside meregeTs, not by
        // run.
        meregeTs(path);

        Log.e("thread_test",""+new Date().getTime());
    }


    public void meregeTs(String path){
        StringBuilder content = new StringBuilder();
        // The header declares a VOD playlist. Every segment gets the same fixed EXTINF duration,
        // because the source durations are not carried over.
        content.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
        String initPath = path + File.separator + "init.mp4";
        // When an init segment was downloaded, it is declared as EXT-X-MAP ahead of the segments,
        // as fragmented-MP4 HLS requires.
        if(new File(initPath).exists()){
            content.append("#EXT-X-MAP:URI=\""+initPath+"\"\n");
        }
        for (String s : filePathList) {
            File file = new File(s);
            // Segments that are missing or smaller than 5120 bytes are left out rather than
            // failing the merge. One example is a segment whose decrypted output was deleted after
            // decryption failed.
            if (!file.exists() || file.length() < 1024 * 5) {
                continue;
            }
            content.append("#EXTINF:2.083,\n" + s + "\n");
        }
        content.append("#EXT-X-ENDLIST");
        String mergePath = path + File.separator + "merge.m3u8";
        // merge.m3u8 lists absolute local paths, so the converter reads the segment files
        // directly.
        FileUtil.stringToFile(content.toString(),mergePath);

        String outputPath = path+File.separator+videoName+".mp4";

        VideoProcessManager.getInstance().transformM3U8ToMp4(mergePath, outputPath, new IVideoTransformListener() {
            @Override
            public void onTransformProgress(float progress) {
                Log.w("lxy_test11","进度"+progress);
            }

            @Override
            public void onTransformFailed(Exception e) {
                // Removes any partial MP4 so a failed conversion leaves no half-written output.
                File file = new File(outputPath);
                if(file.exists()){
                    file.delete();
                }
                Log.e("lxy_mrege","合并错误");
                downloadCall.taskFailed();
            }

            @Override
            public void onTransformFinished() {
                // A stop that arrives while the conversion runs suppresses the finished report and
                // skips the cleanup.
                if (isInterrupt){
                    return;
                }
                downloadCall.taskFinished(outputPath);

                // Cleanup starts only after taskFinished has been sent. FileUtil.deleteTsFile
                // receives the directory and videoName, with M3U8Util.refMedia as its follow-up
                // step.
                FileUtil.deleteTsFile(path, videoName, new Runnable() {
                    @Override
                    public void run() {
                        M3U8Util.refMedia();
                    }
                });
            }
        });

    }

    public void downloadVicAndMeg(Runnable runnable){

    }

    /**
     * 解析m3u8文件内容
     */
    private void parseM3u8(String m3u8Url, String fileName,String path,String refer) throws IOException {
        // An interrupted thread returns right away and writes no playlist file.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        String basePath = path;
        String m3u8Content = null;
        // Tries the fetch up to networkCount times and stops at the first non-blank body. If every
        // try is blank, the last result is used as it is.
        for (int i = 0; i < DownloadInit.appConfig.networkCount; i++) {
            //根据url获取内容
            m3u8Content = HttpRequestUtil.getResponseM3U8String(m3u8Url,refer);
            if (StringUtils.isNotBlank(m3u8Content)) {
                break;
            }
        }

        audioM3u8Url = DataParseTools.getAudioSouce(m3u8Content);

        String[] lines = m3u8Content.split("\n");
        String keyUri = "";
        String method = "";
        String iv = "";
        // Sequence number of the next segment; HLS uses it as the IV when a key tag has none.
        long sequence = 0;
        String newContent = "";

        boolean mainM3u8 = false;
        for (String line : lines) {
            if(StringUtils.isBlank(line)){
                continue;
            }
            if (line.startsWith("#")) {
                //key
                if (line.startsWith("#EXT-X-KEY:")) {
                    //AES-128  URI IV  METHOD
                    String[] arr = line.split(",");
                    // Each key tag replaces the previous key state. A tag without an IV therefore
                    // clears any earlier IV, and later segments fall back to the sequence number.
                    keyUri = "";
                    method = "";
                    iv = "";
                    for (String str : arr) {
                        if (str.contains("URI")) {
                            // A split limit of 2 keeps any "=" characters inside the value, such
                            // as base64 padding.
                            keyUri = str.split("=", 2)[1];

                            if (StringUtils.isBlank(keyUri) || str.contains("NONE")) {
                                continue;
                            }

                            keyUri = keyUri.replaceAll("\"", "").replaceAll("\r", "");
                            if (keyUri.contains("http")) {
                                continue;
                            }
                            URL u = new URL(new URL(m3u8Url), keyUri);
                            keyUri = u.toString();
                        } else if (str.contains("METHOD")) {
                            // METHOD and IV values are kept exactly as read and are handed to
                            // M3U8Util.decrypt with each segment.
                            method = str.split("=", 2)[1];
                        } else if (str.contains("IV")) {
                            iv = str.split("=", 2)[1];
                        }
                    }
                }

                // Marks a master playlist, so the next URI line is treated as a variant playlist
                // instead of a segment.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    mainM3u8 = true;
                }

                // The init segment is queued with the current key state and saved as init.mp4
                // beside the segments. It stays out of filePathList because meregeTs adds it
                // separately.
                if (line.startsWith("#EXT-X-MAP:URI=")) {
                    try {
                        final String subDownloadPath = basePath + File.separator + "init.mp4";

                        String subUrl = line.trim();

                        subUrl = subUrl.replace("\"", "").replace("#EXT-X-MAP:URI=", "");
                        if (!subUrl.startsWith("http://") && !subUrl.startsWith("https://")) {
                            URL url = new URL(new URL(m3u8Url), subUrl);
                            subUrl = url.toString();
                        }

                        Map<String, String> itemTask = new HashMap<>();
                        itemTask.put("url", subUrl);
                        itemTask.put("key", keyUri);
                        itemTask.put("iv", iv);
                        itemTask.put("method", method);
                        itemTask.put("downloadPath", subDownloadPath);

                        // An existing init.mp4 is not queued again, so a resumed task keeps it.
                        if (!M3U8Util.isExistsFile(subDownloadPath)) {
                            mDownloadQueue.add(itemTask);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // substring(22) drops the 22-character tag prefix. A value that is not a
                    // number throws and fails the whole parse.
                    sequence = Long.parseLong(line.substring(22).trim());
                }
                // Tags are copied unchanged into the rewritten playlist.
                newContent += line + "\n";
                continue;
            }



            String itemFileName = UUIDUtil.genUUID();

            String taskUrl = line.trim();
            // Relative segment URIs are resolved against the URL of the playlist that lists them.
            if (!taskUrl.startsWith("http://") && !taskUrl.startsWith("https://")) {
                URL url = new URL(new URL(m3u8Url), taskUrl);
                taskUrl = url.toString();
            }

            if(mainM3u8){
                // For a master playlist, DataParseTools.getSouce may pick a variant from the whole
                // content. When it returns blank, the first URI line after the stream tag is used
                // instead.
                String souce = DataParseTools.getSouce(m3u8Content);
                if (StringUtils.isBlank(souce)) {
                    souce = line.trim();
                }
                String url = souce;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    URL absoluteUrl = new URL(new URL(m3u8Url), url);
                    url = absoluteUrl.toString();
                }
                String tempLine = "/" + videoName + "/" + itemFileName + ".m3u8";
                newContent += tempLine + "\n";
                // Only one variant is followed. The recursive call saves its own playlist under a
                // random name in the same directory and fills the shared queue and list, and then
                // this loop stops.
                parseM3u8(url, UUIDUtil.genUUID() + ".m3u8", path,refer);
                break;
            }

            int count = filePathList.size();
            // Files are named by position. The raw download goes to "<n>yqdata_de.ts_tmp" and the
            // final copy to "<n>.ts_tmp"; for example, the third segment ends up as 2.ts_tmp.
            String itemFilePath = path + File.separator + count + "yqdata_de.ts_tmp";
            Map<String, String> itemTask = new HashMap<>();
            itemTask.put("url", taskUrl);
            itemTask.put("key", keyUri);
            // Without an explicit IV, the segment's sequence number is passed instead. For
            // example, MEDIA-SEQUENCE 100 gives IVs "100", "101" and so on for successive
            // segments.
            itemTask.put("iv", StringUtils.isNotBlank(iv) ? iv : String.valueOf(sequence));
            sequence++;
            itemTask.put("method", method);
            itemTask.put("downloadPath", itemFilePath);

            filePathList.add(itemFilePath.replace("yqdata_de",""));

            // A segment already decrypted on disk is not queued again, so a restarted task resumes
            // instead of refetching.
            if (!M3U8Util.isExistsFile(itemFilePath)) {
                mDownloadQueue.add(itemTask);
            }
            String tempLine = itemFilePath.replace("yqdata_de","");
            newContent += tempLine + "\n";
        }

        // The rewritten playlist points each segment at its local final path and is saved as
        // fileName in the base directory.
        String m3u8Path = basePath + File.separator + fileName;

        //存储新的m3u8文件
        FileUtil.stringToFile(newContent, m3u8Path);
    }

    private void startDownloadThread(String refer) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Starts up to m3U8DownloadThreadNum workers but stops starting more once the queue is
        // seen empty. With an empty queue no thread starts, and the join below returns at once.
        for (int i = 0; i < DownloadInit.appConfig.m3U8DownloadThreadNum; i++) {
            if (mDownloadQueue.size() == 0) {
                break;
            }
            Thread downloadTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        Map<String, String> taskMap;
                        try {
                            // remove throws instead of blocking, so a worker ends as soon as the
                            // queue runs dry. This class never refills the queue while
                            // downloading.
                            taskMap = mDownloadQueue.remove();
                        } catch (NoSuchElementException e) {
                            //队列中已经没有任务了
                            return;
                        }
                        if (Thread.currentThread().isInterrupted()){
                            return;
                        }
                        boolean taskFinished = false;
                        Log.d("M3U8_Download", "start download taskUrl=" + taskMap.get("url"));
                        int retry = 0;
                        // do-while makes at least one attempt even when networkCount is 0 or less;
                        // otherwise a segment gets up to networkCount attempts.
                        do {
                            if (Thread.currentThread().isInterrupted()){
                                break;
                            }
                            //获取需要下载的内容
                            taskFinished = downloadFile(taskMap,refer);
                            if (taskFinished) {
                                break;
                            }
                            retry++;
                        } while (retry < DownloadInit.appConfig.networkCount);
                        // a worker stops once a segment fails on every attempt, failing the download
                        if (!taskFinished && !Thread.currentThread().isInterrupted()) {
                            // Only this worker stops. The others keep draining the queue, and run
                            // checks the flag after all of them have joined.
                            segmentFailed = true;
                            break;
                        }
                    }
                }
                private boolean downloadFile(Map<String, String> taskMap,String refer) {
                    try {
                        return okHttpSaveFile(taskMap,refer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("M3U8_Download", "fail IO错误" + " taskUrl=" + taskMap.get("url"));
                        return false;
                    }
                }

                private boolean okHttpSaveFile(Map<String, String> taskMap, String referer) throws IOException {
                    final String downloadPath = taskMap.get("downloadPath");
                    final boolean[] flag = {false};

                    String url = taskMap.get("url");
                    // A URL containing this path counts as done without being fetched or saved.
                    if(url.contains("iqiyi.com/videos/ots")){
                        return true;
                    }
                    // The result is read from flag[0] right after this call returns, so success
                    // depends on the callback having run by then.
                    OkHttpUtil.downloadFile(url,m3u8Url,m3u8Url,referer, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A transport failure leaves flag[0] false, so the caller counts the
                            // attempt as failed.
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            InputStream inputStream = null;
                            InputStream is = null;
                            FileOutputStream fileOutputStream = null;
                            OutputStream outputStream = null;
                            try {
                                File downloadedFile = new File(downloadPath);
                                // Removes a raw file left over from an earlier try before writing
                                // again.
                                if (downloadedFile.exists()) {
                                    downloadedFile.delete();
                                }

                                byte[] buf = new byte[1024];
                                if(response != null){
                                    inputStream = response.body().byteStream();
                                    // Any status above 200, redirects and errors alike, counts as
                                    // failure. flag[0] stays false, so the segment is retried.
                                    if(response.code() > 200){
                                        flag[0] = false;
                                        Log.w("test3",""+response.code());
                                        return;
                                    }
                                    flag[0] = true;
                                    try {
                                        outputStream = new FileOutputStream(downloadedFile);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // Copies the body into the raw "yqdata_de" file in reads of up
                                    // to 1024 bytes.
                                    while (true) {
                                        int len = inputStream.read(buf);
                                        if (len != -1) {
                                            if (Thread.currentThread().isInterrupted()) {
                                                return;
                                            }
                                            outputStream.write(buf, 0, len);
                                        } else {
                                            break;
                                        }
                                    }
                                    outputStream.flush();
                                    inputStream.close();

                                    is = new FileInputStream(downloadedFile);
                                    // Reads the whole raw file back into memory, using available()
                                    // as its size. The 1024-byte buf is reused when the file fits
                                    // in it.
                                    int available = is.available();
                                    byte[] data = null;
                                    if (buf.length < available)
                                        data = new byte[available];
                                    else
                                        data = buf;
                                    is.read(data);

                                    // The final output goes to the path without "yqdata_de", which
                                    // is the name recorded in filePathList.
                                    File newFile = new File(downloadPath.replace("yqdata_de",""));
                                    fileOutputStream = new FileOutputStream(newFile);

                                    String keyStr = taskMap.get("key");
                                    if (StringUtils.isNotBlank(keyStr)) {
                                        // Decryption gets the bytes, their length, and the key
                                        // URI, IV, method and referer from the task. A null result
                                        // deletes the output file, which meregeTs then skips.
                                        byte[] decrypted = M3U8Util.decrypt(data,available,keyStr,taskMap.get("iv"),
                                                taskMap.get("method"),referer);
                                        if(decrypted == null){
                                            Log.w("lxy_decrypt","解密失败"+newFile.getName());
                                            FileUtil.deleteFile(newFile.getPath());
                                        }else{
                                            Log.w("lxy_decrypt","解密成功");
                                            fileOutputStream.write(decrypted);
                                        }
                                    } else{
                                        Log.w("lxy_decrypt","key is null");
                                        // Without a key, the raw bytes are copied unchanged.
                                        fileOutputStream.write(data,0,available);
                                    }

                                    // For init.mp4 the raw path and the final path are the same
                                    // file, already overwritten with the final bytes, so it must
                                    // not be deleted.
                                    if(!downloadedFile.getPath().contains("init.mp4")) {
                                        FileUtil.deleteFile(downloadedFile.getPath());
                                    }
                                }
                            }finally {
                                // Closes every stream whether or not the copy finished.
                                if (outputStream != null) {
                                    outputStream.flush();
                                    outputStream.close();
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                }
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }
                    });
                    return flag[0];
                }
            });
            workerThread.add(downloadTask);
            downloadTask.start();
        }
        try {
            //主线程等待所有线程下载完成
            for (Thread thread : workerThread) {
                // The calling thread waits here until each worker has returned.
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // A stopped download is neither merged nor reported finished.
            isInterrupt = true;
            // Interrupts the workers, whose loops check their interrupt status before taking or
            // retrying a segment.
            ThreadUtil.interruptThreadList(workerThread);
        }
    }
}
