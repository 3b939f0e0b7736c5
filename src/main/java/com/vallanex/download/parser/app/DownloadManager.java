/*
 * Runs download tasks within a concurrency limit: each add saves the task's DownloadInfo, then
 * under downloadWorkThreadCheckLock either starts a thread for it and maps it by task id, or
 * queues it. Task threads report back through IDownloadCall, and taskFinished or taskFailed drop
 * the thread and start the oldest queued task in the freed slot. Cancel, delete and delete-all
 * interrupt running threads; cancel keeps the database record and delete removes it. isEnd lets a
 * starting thread see that its entry is already gone.
 */
package com.vallanex.download.parser.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.downloadtool.ImgDownloadTaskThread;
import com.vallanex.download.downloadtool.M3u8DownloadTaskThread;
import com.vallanex.download.downloadtool.NormalFileDownloadTaskThread;
import com.vallanex.download.downloadtool.VVTaskThread;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.event.ShowToastMessageEvent;
import com.vallanex.download.parser.app.service.DownloadService;
import com.vallanex.download.parser.app.util.UUIDUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DateUtils;
import com.vallanex.download.tool.SPUtils;
import com.vallanex.download.tool.ToastUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class DownloadManager {

    // DB待执行线程队列
    private LinkedBlockingQueue<DownloadInfo> downloadInfoLinkedBlockingQueue = new LinkedBlockingQueue<>();
    //当前正在执行的下载任务线程
    private Hashtable<String, Thread> taskThreadMap = new Hashtable<>();
    // 加锁
    private ReentrantLock downloadWorkThreadCheckLock = new ReentrantLock();

    /**
     * 添加下载任务 由用户触发
     */
    public void addTask(Context context, VideoInfo info) {
        DownloadService.startNofAndService(context);
        // Duplicates are matched by URL against saved records, so re-adding a saved link only
        // shows a toast; context must be an Activity for the runOnUiThread casts.
        final DownloadInfo existing = DBDownloadHelper.getInstance().getDownloadInfoByUrl(info.getUrl());
        if (existing != null) {

            // Any status other than "complete", "error" included, gets the in-progress toast, and
            // no thread is started.
            if (existing.getStatus().equals("complete")) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, "任务已下载完成，不用重新下载了哦~");
                    }
                });
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, "该任务正在下载中");
                    }
                });
            }

            return;
        }
        DownloadInfo downloadInfo;
        // Only the format name "m3u8" selects the segmented type and copies the fragment list;
        // every other format becomes a "normal" single-file task.
        if ("m3u8".equals(info.getVideoFormat().getName())) {
            downloadInfo = new DownloadInfo(UUIDUtil.genUUID(), info.getFileName(), "m3u8", info.getVideoFormat().getName(), info.getUrl(), info.getSourcePageUrl(), info.getSourcePageTitle(), info.getSize());
            downloadInfo.setTsFrag(info.getTsFrag());
        } else {
            downloadInfo = new DownloadInfo(UUIDUtil.genUUID(), info.getFileName(), "normal", info.getVideoFormat().getName(), info.getUrl(), info.getSourcePageUrl(), info.getSourcePageTitle(), info.getSize());
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(context, "下载任务添加成功");
            }
        });
        Log.e("lxy_test_url", info.getUrl());
        addTask(downloadInfo);
    }

    /**
     * 添加字幕任务
     * @param taskId
     */
    public void addTask(String taskId,String key) {
        Log.e("addTask","addTask_zm");
        DownloadService.startNofAndService(null);
        // Builds a subtitle record from the saved task found by its path key: the id is replaced,
        // names get the ai字幕_ prefix and the type becomes "zm". It is only saved with status
        // "loading"; no thread starts and nothing is queued here.
        DownloadInfo downloadInfo = DBDownloadHelper.getInstance().getDownloadInfoByPath(key);
        downloadInfo.setTaskId(taskId);
        downloadInfo.setFileName("ai字幕_"+downloadInfo.getFileName());
        downloadInfo.setVideoType("zm");
        downloadInfo.setSourcePageTitle("ai字幕_"+downloadInfo.getSourcePageTitle());
        downloadInfo.setStatus("loading");
        DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
    }

    public void addTaskNotHint(Context context, VideoInfo info) {
        DownloadService.startNofAndService(context);
        // Same flow as the Context-taking addTask without toasts, so a duplicate URL returns
        // silently and context is never cast to Activity.
        final DownloadInfo existing = DBDownloadHelper.getInstance().getDownloadInfoByUrl(info.getUrl());
        if (existing != null) {
            return;
        }
        DownloadInfo downloadInfo;
        if ("m3u8".equals(info.getVideoFormat().getName())) {
            downloadInfo = new DownloadInfo(UUIDUtil.genUUID(), info.getFileName(), "m3u8", info.getVideoFormat().getName(), info.getUrl(), info.getSourcePageUrl(), info.getSourcePageTitle(), info.getSize());
            downloadInfo.setTsFrag(info.getTsFrag());
        } else {
            downloadInfo = new DownloadInfo(UUIDUtil.genUUID(), info.getFileName(), "normal", info.getVideoFormat().getName(), info.getUrl(), info.getSourcePageUrl(), info.getSourcePageTitle(), info.getSize());
        }
        Log.e("lxy_test_url", info.getUrl());
        addTask(downloadInfo);
    }


    /**
     * 添加下载任务
     * @param downloadInfo
     */
    public void addTask(DownloadInfo downloadInfo) {
        DownloadService.startNofAndService(null);
        // Saving before the slot check means a queued task already has its record while it waits.
        DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
        downloadWorkThreadCheckLock.lock();
        try {
            // With maxConcurrentTask at 3 and three threads mapped, a fourth task goes to the
            // queue until taskFinished or taskFailed frees a slot.
            if (taskThreadMap.size() < DownloadInit.appConfig.maxConcurrentTask) {
                Thread thread = getDownloadTaskThread(downloadInfo);
                // Mapping precedes start() so the new thread's isEnd check finds its own entry.
                taskThreadMap.put(downloadInfo.getTaskId(), thread);
                thread.start();
            } else {
                downloadInfoLinkedBlockingQueue.add(downloadInfo);
            }
        } finally {
            downloadWorkThreadCheckLock.unlock();
        }
    }

    public void addImgTask(List<String> imgList) {
        DownloadService.startNofAndService(null);
        StringBuilder stringBuilder = new StringBuilder();
        // URLs are joined into one string with a trailing separator, e.g. ["a", "b"] becomes
        // "a%%%b%%%", stored as the task's URL.
        for (String img : imgList) {
            stringBuilder.append(img);
            stringBuilder.append("%%%");
        }
        // Image tasks skip the duplicate check and always get a fresh id and a zero size.
        DownloadInfo downloadInfo = new DownloadInfo(UUIDUtil.genUUID(), "", "img", "img", stringBuilder.toString(), "", "", 0l);
        DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
        downloadWorkThreadCheckLock.lock();
        try {
            if (taskThreadMap.size() < DownloadInit.appConfig.maxConcurrentTask) {
                Thread thread = getDownloadTaskThread(downloadInfo);
                taskThreadMap.put(downloadInfo.getTaskId(), thread);
                thread.start();
            } else {
                downloadInfoLinkedBlockingQueue.add(downloadInfo);
            }
        } finally {
            downloadWorkThreadCheckLock.unlock();
        }
    }

    public void addVVTask(VideoInfo videoInfo) {
        DownloadService.startNofAndService(null);
        // Uses the same URL duplicate check, but toasts travel as EventBus events, so no Activity
        // is needed.
        final DownloadInfo existing = DBDownloadHelper.getInstance().getDownloadInfoByUrl(videoInfo.getUrl());
        if (existing != null) {

            if (existing.getStatus().equals("complete")) {
                EventBus.getDefault().post(new ShowToastMessageEvent("任务已下载完成，不用重新下载了哦~"));
            } else {
                EventBus.getDefault().post(new ShowToastMessageEvent("该任务正在下载中"));
            }
            return;
        }
        DownloadInfo downloadInfo = new DownloadInfo(UUIDUtil.genUUID(), videoInfo.getFileName(), "vv", videoInfo.getVideoFormat().getName(), videoInfo.getUrl(), videoInfo.getSourcePageUrl(), videoInfo.getSourcePageTitle(), videoInfo.getSize());
        EventBus.getDefault().post(new ShowToastMessageEvent("下载任务添加成功"));
        Log.e("lxy_test_url", videoInfo.getUrl());
        addTask(downloadInfo);
    }


    /***
     *
     * 创建下载任务线程
     * @param downloadInfo
     * @return
     */
    private Thread getDownloadTaskThread(final DownloadInfo downloadInfo) {
        Thread thread;
        // The callbacks close over the same DownloadInfo the thread mutates, so they save whatever
        // status and progress the thread left on it.
        IDownloadCall downloadCall = new IDownloadCall() {
            @Override
            public void taskFinished() {
                // The slot is released, and any queued task started, before the record is marked
                // complete and saved.
                DownloadManager.this.taskFinished(downloadInfo.getTaskId(), "下载完成");
                downloadInfo.setUpdateTime(DateUtils.getFullTodayTime());
                downloadInfo.setStatus("complete");
                DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
                EventBus.getDefault().post(new EventBusMessage(1101));
            }

            @Override
            public void taskFailed() {
                // Persists the error status and reason the thread set, then lets the manager
                // interrupt it and start the next queued task.
                DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
                DownloadManager.this.taskFailed(downloadInfo.getTaskId());
            }
        };
        try {
            // Ensures the save directory exists before any thread writes; failures are only
            // printed.
            File file = new File(SPUtils.getSavePath());
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Records the task's video type as an event before the thread is chosen.
        BaiduMTJUtils.add(DownloadInit.globalContext, "download_type_action", downloadInfo.getVideoType());
        // Dispatch by video type: "m3u8", "img" and "vv" have their own threads, and every other
        // type, "normal" and "zm" included, gets NormalFileDownloadTaskThread.
        if ("m3u8".equals(downloadInfo.getVideoType())) {
            thread = new M3u8DownloadTaskThread(downloadInfo, downloadCall);
        }else if("img".equals(downloadInfo.getVideoType())){
            thread = new ImgDownloadTaskThread(downloadInfo, downloadCall);
        } else if ("vv".equals(downloadInfo.getVideoType())) {
            thread = new VVTaskThread(downloadInfo, downloadCall);
        } else {
            thread = new NormalFileDownloadTaskThread(downloadInfo, downloadCall);
        }
        return thread;
    }

    /**
     * 线程池中所有任务都停止执行
     */
    public void deleteAllTask() {
        downloadWorkThreadCheckLock.lock();
        try {
            // Clearing the queue first stops the interrupted threads' slots from starting waiting
            // tasks; database records are left as they are.
            downloadInfoLinkedBlockingQueue.clear();
            for (Thread thread : taskThreadMap.values()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    Log.d("DownloadManager", "线程已中止, Pass");
                }
            }
            taskThreadMap.clear();
        } finally {
            downloadWorkThreadCheckLock.unlock();
        }
    }

    /**
     * task执行完成
     *
     * @param taskId
     * @param toastMsg
     */
    public void taskFinished(String taskId, String toastMsg) {
        downloadWorkThreadCheckLock.lock();
        try {
            // A paused or deleted task that still waits leaves the queue, so no freed slot starts it.
            for (DownloadInfo queued : downloadInfoLinkedBlockingQueue) {
                // LinkedBlockingQueue iterators are weakly consistent, so removing during this
                // loop throws no ConcurrentModificationException.
                if (queued.getTaskId().equals(taskId)) downloadInfoLinkedBlockingQueue.remove(queued);
            }
            // A task that was only queued, or already dropped, returns here, so it frees no slot
            // and shows no toast.
            if (!taskThreadMap.containsKey(taskId))
                return;
            taskThreadMap.remove(taskId);
            if (!downloadInfoLinkedBlockingQueue.isEmpty()) {
                // The queue is first-in first-out, so the oldest waiting task takes the freed
                // slot.
                DownloadInfo newDownloadInfo = downloadInfoLinkedBlockingQueue.remove();
                Thread thread = getDownloadTaskThread(newDownloadInfo);
                taskThreadMap.put(newDownloadInfo.getTaskId(), thread);
                thread.start();
            }
            // cancelTask passes an empty message, so a pause shows no toast.
            if (StringUtils.isNotBlank(toastMsg))
                ToastUtil.showToast(DownloadInit.globalContext, toastMsg);
        } finally {
            downloadWorkThreadCheckLock.unlock();
        }
    }

    public boolean isEnd(String id){
        // True when the id has no running thread: never started, still queued, or already dropped
        // by finish, failure, cancel or delete-all.
        return taskThreadMap.get(id)==null;
    }

    /**
     * 任务失败
     *
     * @param taskId
     */
    public void taskFailed(String taskId) {
        downloadWorkThreadCheckLock.lock();
        try {
            // A second failure report, or one for a task already cancelled, finds no entry and
            // does nothing.
            if (!taskThreadMap.containsKey(taskId))
                return;
            Thread thread = taskThreadMap.remove(taskId);
            try {
                // M3U8 threads also get interruptM3U8Thread before the thread itself is
                // interrupted.
                if (thread instanceof M3u8DownloadTaskThread) {
                    M3u8DownloadTaskThread m3u8DownloadTaskThread = (M3u8DownloadTaskThread) thread;
                    m3u8DownloadTaskThread.interruptM3U8Thread();
                }
                thread.interrupt();
            } catch (Exception e) {
                Log.d("DownloadManager", "线程已中止, Pass");
            }
            if (!downloadInfoLinkedBlockingQueue.isEmpty()) {
                DownloadInfo newDownloadInfo = downloadInfoLinkedBlockingQueue.remove();
                Thread nextThread = getDownloadTaskThread(newDownloadInfo);
                taskThreadMap.put(newDownloadInfo.getTaskId(), nextThread);
                nextThread.start();
            }
            taskThreadMap.size();
        } finally {
            downloadWorkThreadCheckLock.unlock();
        }
    }

    /**
     * 删除任务
     */
    public void deleteTask(String taskId) {
        try {
            // The lookup runs without the lock; when the task has no thread, the null reference
            // throws inside this try and is only logged, so deletion still goes on.
            Thread thread = taskThreadMap.get(taskId);
            if (thread instanceof M3u8DownloadTaskThread) {
                M3u8DownloadTaskThread m3u8DownloadTaskThread = (M3u8DownloadTaskThread) thread;
                m3u8DownloadTaskThread.interruptM3U8Thread();
            }
            thread.interrupt();
        } catch (Exception e) {
            Log.d("DownloadManager", "线程已中止, Pass");
        }
        // The record goes first, then taskFinished removes any queued copy, frees the slot and
        // shows the toast if the task was running.
        DBDownloadHelper.getInstance().delete(taskId);
        taskFinished(taskId, "删除成功");
    }


    /**
     * 取消正在下载的任务 不删除任务信息
     */
    public void cancelTask(String taskId) {
        try {
            Thread thread = taskThreadMap.get(taskId);
            if (thread instanceof M3u8DownloadTaskThread) {
                M3u8DownloadTaskThread m3u8DownloadTaskThread = (M3u8DownloadTaskThread) thread;
                m3u8DownloadTaskThread.interruptM3U8Thread();
            }
            // Interrupting while holding the thread's monitor waits out any setDownloadInfo call
            // in progress, so no save happens after the interrupt.
            synchronized (thread) {
                thread.interrupt();
            }
        } catch (Exception e) {
            Log.d("DownloadManager", "线程已中止, Pass");
        }
        // Frees the slot and dequeues the task as finishing would, but keeps the record for a
        // later restart.
        taskFinished(taskId, "");
    }

    /**
     * Callback from a task thread to the manager, made at most once per run: finished after a full
     * download, failed after an error.
     */
    public interface IDownloadCall {
        void taskFinished();

        void taskFailed();
    }

    public interface IEasyDownloadCall {
        void taskFinished(String toastMsg);

        void taskFailed();
    }
}
