/*
 * Manages download tasks keyed by URL. Public DownloadController calls post messages to a
 * WorkHandler, whose handler starts, cancels, resumes, restarts and deletes tasks in the
 * downloadTasks map, the task DAO and the DownloadRequest objects made by DownloadFactory. Each
 * DownloadRequest reports back through the DownloadCallback methods. These post the event to the
 * work handler, where the downloader id (a start timestamp) is turned back into a URL through
 * startTimes. Changes meant for observers are posted as numbered messages to mainHandler, which
 * keeps one DownloadObserverInfo record per URL and passes each change to the observer registered
 * for that URL. A connectivity receiver also posts to the work handler, which pauses or resumes
 * tasks as Wi-Fi comes and goes.
 */
package com.iflytek.download.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.iflytek.download.DownloadNotification;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.IDownloadNotification;
import com.iflytek.download.api.DownloadFactory;
import com.iflytek.download.callback.DownloadCallback;
import com.iflytek.download.callback.DownloadController;
import com.iflytek.download.callback.DownloadObserver;
import com.iflytek.download.task.DownloadRequest;
import com.iflytek.notification.NotificationConfig;
import com.iflytek.thread.LooperHandler;
import com.iflytek.thread.type.ThreadType;
import com.iflytek.util.device.NetworkUtils;
import com.iflytek.util.device.StorageUtils;
import com.iflytek.util.log.Logging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Plays both roles. Callers drive it as a DownloadController. Every DownloadRequest it starts gets
 * this manager as its listener, so the same object receives the DownloadCallback events.
 */
public class DownloadManager implements DownloadCallback, DownloadController {
    /**
     * Queue for the task bookkeeping. Every public mutating call and every downloader callback is
     * turned into a message here. downloadTasks, startTimes and the DAO are therefore changed in
     * this handler's message handling, not directly in the caller's code.
     */
    private WorkHandler workHandler;
    /**
     * Persistent copy of the tasks. saveTask is called on first insert and updateTask on most
     * state changes. removeByUrl and removeAll drop rows, and queryAll reads them all back in
     * loadAllTasks.
     */
    private DownloadTaskDao taskDao;
    // Key:URL Value:TaskEntry
    private Map<String, TaskEntry> downloadTasks;
    /**
     * Maps the start timestamp that is used as the downloader id back to the task URL. Every
     * downloader callback finds its task through this map, so an id must map to exactly one URL.
     * A task started in the same millisecond as the last one takes the next free key instead.
     */
    private TreeMap<Long, String> startTimes;
    /**
     * Per-URL records handed to observers. They are created and changed by mainHandler messages,
     * and buildObserverInfos rebuilds them from downloadTasks the first time the records are
     * requested.
     */
    private Map<String, DownloadObserverInfo> observerInfos;
    /**
     * Holds at most one observer per URL, filled by registerObserver. Every handler looks its
     * observer up by the task URL, so a task's type plays no part in who is told.
     */
    private HashMap<String, DownloadObserver> observerLists;
    private IDownloadNotification notifier;
    /**
     * Time of the last Wi-Fi resume. handleConnectivityChange resumes waiting tasks again only
     * after more than 3600000 ms have passed. The field starts at 0, so the first Wi-Fi event
     * after construction always passes the check.
     */
    private long lastRecoverTime;
    /**
     * Set by loadAllTasks after it reads the DAO, including when queryAll returns null, so
     * ensureTasksLoaded reads the database once.
     */
    private volatile boolean tasksLoaded;
    /**
     * Becomes true once buildObserverInfos has filled observerInfos from the loaded tasks. Later
     * requests then reuse the same map instead of rebuilding it.
     */
    private boolean observersLoaded;
    /**
     * Bound to the main looper, so observers and observer records are used from the main thread.
     * Message codes: 1 added (obj record), 2 removed (arg1 type, obj URL), 3 status (arg1 status,
     * arg2 error code, obj URL or record with fields to copy), 4 progress (arg1 percent, obj URL),
     * 5 visibility, 6 register and 7 unregister an observer.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleOnAdded((DownloadObserverInfo) msg.obj);
                    break;
                case 2:
                    handleOnRemoved(msg.arg1, (String) msg.obj);
                    break;
                case 3:
                    handleOnStatusChanged(msg.arg1, msg.arg2, msg.obj);
                    break;
                case 4:
                    handleOnProgress((String) msg.obj, msg.arg1);
                    break;
                case 5:
                    handleOnVisibility((DownloadObserverInfo) msg.obj);
                    break;
                case 6:
                    // addObserver and removeObserver post these two codes, so observerLists is
                    // changed on the same thread that reads it in the handlers above.
                    registerObserver((DownloadManager.ObserverRegistration) msg
                            .obj);
                    break;
                case 7:
                    unregisterObserver((String) msg.obj);
                    break;
            }

        }
    };
    /**
     * Passes each connectivity broadcast to the work handler along with the receiving Context. The
     * Wi-Fi check then runs in the same queue as the rest of the task work.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                workHandler.sendMessage(workHandler.obtainMessage(
                        WorkHandler.MAIN_CONNECTIVITY_CHANGE_MSG, context));
            }
        }
    };
    private Context context;
    /**
     * Global cap on tasks whose status is 1, 2 or 3. getMaxConcurrent treats zero or less as 20.
     */
    private int maxConcurrent;
    // Key:Resource type.
    // Value:The max concurrent.
    private SparseIntArray typeLimits;

    /**
     * All setup happens in initialize, which gets a default NotificationConfig.
     */
    public DownloadManager(Context context) {
        super();
        this.context = context;
        initialize(new NotificationConfig());
    }

    /**
     * Runs for message 1, sent by sendAddedInfo for every request. When the URL has no record yet,
     * the incoming record is stored unless its error code is 900 or 801801, the two codes
     * checkNetworkState returns. When a record exists, it keeps its progress and status and takes
     * only the new extra bundle, visibility and net type. The URL's observer is told in both
     * cases.
     */
    private void handleOnAdded(DownloadObserverInfo extra) {
        if (extra == null) {
            return;
        }
        DownloadObserverInfo info = null;
        if (observerInfos == null) {
            observerInfos = new HashMap<String, DownloadObserverInfo>();
        }
        String url = extra.getUrl();
        info = observerInfos.get(url);
        int errorCode = extra.getErrorCode();
        if (info == null) {
            if (errorCode != 900 && errorCode != 801801) {
                observerInfos.put(extra.getUrl(), extra);
            }
        } else {
            Logging.d("DownloadManager", "handleOnAdded" + ", extra is:"
                    + extra.getExtra());
            info.setExtra(extra.getExtra());
            info.setVisibility(extra.isVisibility());
            info.setNetType(extra.getNetType());
            // From here on the observer receives the stored record, not the incoming copy, so it
            // sees the current status and progress.
            extra = info;
        }

        if (observerLists != null) {
            // 获取任务类型
            int type = extra.getType();
            DownloadObserver observers = null;
            // 获取被观察者
            observers = observerLists.get(url);

            if (observers == null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager", "handleOnAdded " + type
                            + " observerList = null");
                }
            } else {
                // 通知被观察者新任务到来
                observers.onAdded(extra);
            }
        }
    }

    /**
     * Runs for message 3. extra is either a bare URL or a DownloadObserverInfo carrying fields to
     * copy. Either way the stored record is found by URL, and the change is dropped when no record
     * exists. So a status message that reaches the main thread after a removal message for the
     * same URL is lost.
     */
    private void handleOnStatusChanged(final int status, int errorCode,
                                       Object extra) {
        if (extra == null)
            return;

        DownloadObserverInfo info = null;
        DownloadObserverInfo extraInfo = null;

        if (extra instanceof DownloadObserverInfo) {

            extraInfo = (DownloadObserverInfo) extra;
            String url = extraInfo.getUrl();
            if (observerInfos != null) {
                info = observerInfos.get(url);
            }
            if (info == null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager",
                            "handleOnStatusChanged : by url: " + " status"
                                    + url + status + "observerInfo == null");
                }
                return;
            }
        } else {
            String url = (String) extra;
            if (observerInfos != null) {
                info = observerInfos.get(url);
            }
            if (info == null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager",
                            "handleOnStatusChanged : by url: " + " status"
                                    + url + status + "observerInfo == null");
                }
                return;
            } 
        }
        // The fields copied depend on the status. Status 1 takes the last download time (from
        // startTask), 2 takes total bytes, file path and mime type (from onTaskStarted), and 4
        // takes the file path (from onTaskFinished). A bare URL carries nothing to copy.
        if (status == 1) {
            if (extraInfo != null)
                info.setLastDownloadTime(extraInfo.getLastDownloadTime());
        } else if (status == 2) {
            if (extraInfo != null) {
                info.setTotleBytes(extraInfo.getTotleBytes());
                info.setFilePath(extraInfo.getFilePath());
                info.setMimeType(extraInfo.getMimeType());
            }
        } else if (status == 4) {
            if (extraInfo != null) {
                info.setFilePath(extraInfo.getFilePath());
            }
        } else if(status == 8){
            if(extraInfo != null)
            {
                // For status 8 the change is made on a new record built with the copy constructor.
                // The stored record keeps its old path, status and error code, and only the
                // observer sees the copy.
                info = new DownloadObserverInfo(info);
                info.setFilePath(extraInfo.getFilePath());
            }
        }
        // Status and error code are set on every path that gets this far, including the 901 and
        // 903 replies from doResumeTask, which arrive as bare URLs.
        info.setStatus(status);
        info.setErrorCode(errorCode);

        if (observerLists != null) {
            // 获取任务类型
            int type = info.getType();
            DownloadObserver observers = null;
            // 获取被观察者
            observers = observerLists.get(info.getUrl());

            if (observers == null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager", "handleOnStatusChanged "
                            + type + " observerList = null");
                }
            } else {
                // 通知被观察者状态变化
                observers.onStatusChanged(info);
            }
        }
    }

    /**
     * Message 4 carries only a percentage, so current bytes are derived from the stored total.
     * Example: 2,000,000 total bytes at 37 percent gives 2,000,000 * 37 / 100 = 740,000. The long
     * multiplication runs before the division, so only the final division truncates. A record
     * whose total is still 0 reports 0 bytes.
     */
    private void handleOnProgress(String url, int percent) {
        DownloadObserverInfo info = null;
        if (observerInfos != null) {
            info = observerInfos.get(url);
        }
        if (info == null) {

            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "handleOnProgress" + " : " + "by"
                        + " url " + url + "observerInfo == null");
            }
        } else {
            // Progress implies status 3 for the observer even when the status message from
            // onTaskProgress has not been handled yet.
            info.setStatus(3);
            info.setCurrentBytes(info.getTotleBytes() * percent / 100);

            if (observerLists != null) {
                // 获取任务类型
                int type = info.getType();
                DownloadObserver observers = null;
                // 获取被观察者
                observers = observerLists.get(info.getUrl());

                if (observers == null) {
                    if (Logging.isDebugLogging()) {
                        Logging.d("DownloadManager", "handleOnProgress " + type
                                + " observerList = null");
                    }
                } else {
                    // 通知被观察者进度变化
                    observers.onProgress(info);
                }
            }
        }
    }

    /**
     * Runs for message 2. The stored record is dropped, then handed to the URL's observer; the
     * observer gets null when no record existed. Any status message for the URL that is handled
     * after this finds no record.
     */
    private void handleOnRemoved(int type, String url) {
        DownloadObserverInfo info = null;
        if (observerInfos != null) {
            info = observerInfos.get(url);
            observerInfos.remove(url);
        }

        if (observerLists != null) {
            DownloadObserver observers = null;
            observers = observerLists.get(url);

            if (observers != null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager",
                            "handleOnRemoved notify 1 observers");
                }
                observers.onRemoved(info);
            }
        }
    }

    /**
     * Runs for message 5. Only the stored record changes; no observer is called for a visibility
     * change.
     */
    private void handleOnVisibility(DownloadObserverInfo extra) {
        if (extra == null) {
            return;
        }
        DownloadObserverInfo info = null;

        String url = extra.getUrl();
        boolean visibility = extra.isVisibility();

        if (observerInfos != null) {
            info = observerInfos.get(url);
        }
        if (info == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "handleOnProgress" + " : "
                        + "by url " + url + "observerInfo == null");
            }
        } else {
            info.setVisibility(visibility);
        }
    }

    // Initialize
    public void initialize(NotificationConfig config) {
        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager", "onCreate");
        }
        workHandler = new WorkHandler(this);
        notifier = new DownloadNotification(context, config);
        taskDao = new DownloadDatabase(context).getDao(DownloadTaskDao.class);
        downloadTasks = Collections
                .synchronizedMap(new HashMap<String, TaskEntry>());

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(connectivityReceiver, filter);
        // Queued last, after the work handler exists. Requests posted after construction therefore
        // come behind the load in the same queue.
        workHandler.sendEmptyMessage(WorkHandler.MSG_GET_ALL_DOWNLOADS);
    }

    /**
     * On Wi-Fi, every task with status 6 is marked ready and resumed, at most once per hour;
     * inside the hour the same check is posted again with a one-hour delay. Example: resume at 0
     * ms, event at 1,800,000 ms; 1,800,000 is not above 3,600,000, so a recheck is queued for
     * 5,400,000 ms, which passes. Off Wi-Fi, every ready task not in a final status is cancelled
     * and given status 6, which makes it a candidate for the next Wi-Fi resume.
     */
    private void handleConnectivityChange(Context context) {
        if (NetworkUtils.isWifiConnected(context)) {
            if (System.currentTimeMillis() - lastRecoverTime > (3600000L)) {
                ArrayList<DownloadTask> waitingTasks = getWaitingForWifiInfos();
                if (waitingTasks == null
                        || waitingTasks.isEmpty()) {
                    if (Logging.isDebugLogging()) {
                        Logging.d(
                                "DownloadManager",
                                "CONNECTIVITY_CHANGE in wifi handleErrorRange: empty");
                    }
                } else {
                    lastRecoverTime = System.currentTimeMillis();
                    if (Logging.isDebugLogging()) {
                        Logging.d("DownloadManager",
                                "CONNECTIVITY_CHANGE in wifi handleErrorRange: lastrecover time : "
                                        + lastRecoverTime);
                    }

                    for (DownloadTask info : waitingTasks) {
                        if (info != null) {
                            if (Logging.isDebugLogging()) {
                                Logging.d("DownloadManager",
                                        "CONNECTIVITY_CHANGE in wifi resume: "
                                                + info.getUrl());
                            }
                            // Marked ready before the resume. If startTask cannot start the task,
                            // a later loss of Wi-Fi still finds it; if it does start, startTask
                            // sets ready again from the Wi-Fi bit.
                            info.setReady(true);
                            doResumeTask(info.getUrl());
                        }
                    }
                }
            } else {
                if (Logging.isDebugLogging()) {
                    Logging.d(
                            "DownloadManager",
                            "CONNECTIVITY_CHANGE in wifi handleErrorRange: < half hour");
                }

                // reschedule
                workHandler
                        .sendMessageDelayed(
                                workHandler.obtainMessage(
                                        WorkHandler.MAIN_CONNECTIVITY_CHANGE_MSG,
                                        context), 3600000L);
            }
        } else { // either it's a network disconnect event, or something else.
            ArrayList<DownloadTask> readyTasks = getWifiDownloadInfos();
            if (readyTasks == null
                    || readyTasks.isEmpty()) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager",
                            "CONNECTIVITY_CHANGE no wifi: empty");
                }
            } else {
                for (DownloadTask info : readyTasks) {
                    if (info != null) {
                        if (!TaskStatus.isFinalStatus(info.getStatus())) {
                            // doCancelTask keeps a range task in the map, so it ends with status 6
                            // there and can be resumed later. A task without range is removed from
                            // the map, the DAO and disk, so status 6 lands only on the detached
                            // object.
                            doCancelTask(info.getUrl());
                            info.setStatus(6);
                            if (Logging.isDebugLogging()) {
                                Logging.d("DownloadManager",
                                        "CONNECTIVITY_CHANGE not wifi set error : "
                                                + info.getUrl());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects every task with status 6, whatever its net flags. Returns null rather than an empty
     * list when nothing matches, which handleConnectivityChange checks for.
     */
    public ArrayList<DownloadTask> getWaitingForWifiInfos() {
        ArrayList<DownloadTask> infos = null;
        if (downloadTasks == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager",
                        "getDownloadInfosInWIFImDownloadTasks == null ");
            }
        } else {
            Collection<TaskEntry> items = downloadTasks.values();
            for (TaskEntry item : items) {
                if (item != null) {
                    DownloadTask downloadInfo = item.info;
                    if (downloadInfo != null) {
                        if (downloadInfo.getStatus() == 6) {
                            if (infos == null) {
                                infos = new ArrayList<DownloadTask>();
                            }
                            infos.add(downloadInfo);
                        }
                    }
                }
            }
        }
        return infos;
    }

    /**
     * Collects tasks whose ready flag is set. startTask sets that flag for Wi-Fi-only tasks it
     * actually starts. Returns null when nothing matches.
     */
    public ArrayList<DownloadTask> getWifiDownloadInfos() {
        ArrayList<DownloadTask> infos = null;
        if (downloadTasks == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager",
                        "getDownloadInfosInWIFImDownloadTasks == null ");
            }
        } else {
            Collection<TaskEntry> items = downloadTasks.values();
            for (TaskEntry item : items) {
                if (item != null) {
                    DownloadTask downloadInfo = item.info;
                    if (downloadInfo != null) {
                        if (downloadInfo.isReady()) {
                            if (infos == null) {
                                infos = new ArrayList<DownloadTask>();
                            }
                            infos.add(downloadInfo);
                        }
                    }
                }
            }
        }
        return infos;
    }

    /**
     * Used for new requests (codes 0 and 907 in prepareDownload). An empty URL fails with 801701
     * and a failed saveTask fails with 905. Both report status 6 to observers and add no entry.
     * Otherwise the saved row goes on to startTask.
     */
    private void insertDownload(DownloadTask info) {
        Logging.d("DownloadManager", "insertDownload :" + info.toString());
        if (TextUtils.isEmpty(info.url)) {
            info.setStatus(6);
            info.setErrorCode(801701);
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 6,
                    801701, info.getUrl()));
        } else {
            if (!taskDao.saveTask(info)) {
                info.setStatus(6);
                info.setErrorCode(905);
                mainHandler.sendMessage(mainHandler.obtainMessage(
                        3, 6,
                        905, info.getUrl()));
            } else {
                Logging.d("DownloadManager", "insertDownload :" + info.toString());
                startTask(info);
            }
        }
    }

    /**
     * Checks the environment again, then refuses a task that is already running, reporting 801704.
     * Otherwise it either starts a DownloadRequest, when canStartDownload allows, or parks the
     * task with status 0. A task that is already waiting and still cannot start is left as it is;
     * it is only saved again.
     */
    private void startTask(DownloadTask downloadInfo) {
        Logging.d("DownloadManager", "startDownload" + "," + " " + "info"
                + " is: " + downloadInfo.toString());

        int errorCode = checkNetworkState(context);
        int netType = downloadInfo.getNetType();
        // An environment failure reports status 6 and returns before the final updateTask, so the
        // failure is not saved to the DAO here.
        if (errorCode != 0) {
            downloadInfo.setStatus(6);
            downloadInfo.setErrorCode(errorCode);
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 6, errorCode,
                    downloadInfo.getUrl()));
        } else if (isDownloading(downloadInfo.url)) {
            downloadInfo.setStatus(6);
            downloadInfo.setErrorCode(801704);
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 6,
                    801704, downloadInfo.getUrl()));
        } else {
            boolean isWaiting = isWaiting(downloadInfo.url);
            if (canStartDownload(downloadInfo)) {
                if (startTimes == null) {
                    startTimes = new TreeMap<Long, String>();
                }
                long startTime = System.currentTimeMillis();
                // Keeps ids strictly rising even when the clock repeats or goes back. Example:
                // with a last key of 5,000 and the clock reading 5,000 or 4,990, the new key is
                // 5,001.
                if (!startTimes.isEmpty() && startTime <= startTimes.lastKey()) {
                    startTime = startTimes.lastKey() + 1;
                }

                // startTimes entries are never removed, so any old id still resolves to its URL.
                // Whether the task still exists is decided by the later lookup in downloadTasks.
                startTimes.put(startTime, downloadInfo.getUrl());
                DownloadRequest downloader = DownloadFactory.createDownloader(startTime,
                        downloadInfo.type, null);

                // Routes onStart, onProgress, onComplete and onError for this request back to this
                // manager, which forwards them to the work handler.
                downloader.setListener(this);

                boolean wifiOnly = DownloadFlags
                        .isWifiFlag(netType);
                boolean anyNetwork = DownloadFlags
                        .isAnyNetworkFlag(netType);
                // The request object is always created and attached, but start() is called only
                // when the Wi-Fi bit is set and Wi-Fi is up, or when the any-network bit is set or
                // the Wi-Fi bit is not: a task with neither bit may use any network.
                if ((wifiOnly && NetworkUtils
                        .isWifiConnected(context))
                        || anyNetwork || !wifiOnly) {

                    downloader.start(downloadInfo.getUrl(),
                            downloadInfo.getFilePath(),
                            downloadInfo.getSpecifiedPath(),
                            downloadInfo.isHidden(), downloadInfo.getEtag());
                    // The last download time and the ready flag change only when start() actually
                    // ran.
                    downloadInfo.setLastDownload(System.currentTimeMillis());
                    // A Wi-Fi-only task running on Wi-Fi is one the connectivity change stops.
                    downloadInfo.setReady(wifiOnly);
                }

                TaskEntry item = new TaskEntry();
                item.info = downloadInfo;
                item.downloader = downloader;

                // Status 1 is set whether or not start() ran. A Wi-Fi-only task created while off
                // Wi-Fi therefore counts as active in countActiveTasks and isDownloading.
                downloadInfo.status = 1;
                downloadTasks.put(downloadInfo.getUrl(), item);

                // Carries the last download time that handleOnStatusChanged copies into the
                // observer record for status 1.
                DownloadObserverInfo extra = new DownloadObserverInfo();
                extra.setUrl(downloadInfo.getUrl());
                extra.setLastDownloadTime(downloadInfo.getLastDownload());

                mainHandler.sendMessage(mainHandler.obtainMessage(
                        3, 1, 0,
                        extra));
                if (downloadInfo.isVisibility()) {
                    notifier.updateNotification(downloadInfo);
                }
            } else if (!isWaiting) {
                // Status 0 marks a waiting task. startNextPendingTask looks for this status when a
                // slot frees up.
                downloadInfo.status = 0;

                TaskEntry item = new TaskEntry();
                item.info = downloadInfo;

                downloadTasks.put(downloadInfo.getUrl(), item);

                mainHandler.sendMessage(mainHandler.obtainMessage(
                        3, 0, 0,
                        downloadInfo.getUrl()));

                if (downloadInfo.isVisibility()) {
                    notifier.updateNotification(downloadInfo);
                }
            }
            // The task is persisted through updateTask on every path that gets past the
            // environment and busy checks.
            taskDao.updateTask(downloadInfo);
        }
    }

    /**
     * A start is allowed when fewer tasks than the global limit have status 1, 2 or 3 and the
     * task's type still has room. The type count is skipped when the type limit already exceeds
     * the total active count, since a type cannot have more active tasks than the total. Example
     * with type limit 3: 5 active, 2 of this type, gives 3 > 2, start; 3 of this type is refused.
     */
    private boolean canStartDownload(DownloadTask info) {
        boolean canStart = false;

        int maxConcurrent = getMaxConcurrent();
        int typeLimit = getTypeLimit(info.type);

        int total = countActiveTasks();
        if (total < maxConcurrent) {
            if (typeLimit > total) {
                canStart = true;
            } else {
                int sum = countActiveTasksOfType(info.type);
                if (typeLimit > sum) {
                    canStart = true;
                }
            }
        }

        return canStart;
    }

    /**
     * Acts only on tasks that are running or waiting. Observers get message 5 only when the
     * visibility really changes. The notification is refreshed or cancelled, and the task is
     * saved, on every call for such a task.
     */
    private void setTaskVisibility(String url, boolean visibility) {
        if (isDownloading(url) || isWaiting(url)) {
            TaskEntry item = findTaskByUrl(url);
            DownloadTask downloadInfo = null;
            if (item != null) {
                downloadInfo = item.info;
            }
            if (downloadInfo != null) {
                // Changed and update notification.
                if (downloadInfo.isVisibility() != visibility) {
                    downloadInfo.setVisibility(visibility);
                    DownloadObserverInfo extra = new DownloadObserverInfo();
                    extra.setUrl(url);
                    extra.setVisibility(visibility);
                    mainHandler.sendMessage(mainHandler.obtainMessage(
                            5, extra));
                }
            }
            if (visibility) {
                if (downloadInfo != null) {
                    notifier.updateNotification(downloadInfo);
                }
            } else {
                notifier.cancelNotification(downloadInfo.getUrl());
            }

            taskDao.updateTask(downloadInfo);
        }
    }

    /**
     * Applies to every task in the map whatever its status. Each task is saved and reported
     * through message 5, then the notifications are refreshed in one batch or all cancelled.
     */
    private void setAllVisibility(boolean visibility) {
        ArrayList<DownloadTask> infos = new ArrayList<DownloadTask>();
        final Collection<TaskEntry> items = downloadTasks.values();
        for (TaskEntry item : items) {
            DownloadTask downloadInfo = item.info;
            if (downloadInfo != null) {
                downloadInfo.setVisibility(visibility);
                infos.add(downloadInfo);
                taskDao.updateTask(downloadInfo);
                DownloadObserverInfo extra = new DownloadObserverInfo();
                extra.setUrl(downloadInfo.getUrl());
                extra.setVisibility(visibility);
                mainHandler
                        .sendMessage(mainHandler.obtainMessage(
                                5, extra));
            }
        }
        if (visibility) {
            notifier.updateNotification(infos);

        } else {
            notifier.cancelAllNotification();
        }
    }

    /**
     * Stops the request and sets status 5. A range task stays in the map and is saved. Any other
     * task is removed from the map, the DAO and disk, and its record removal is posted. The
     * removal message is queued before the status 5 message, so handleOnStatusChanged then finds
     * no record and the observer of a non-range task sees only onRemoved.
     */
    private void doCancelTask(String url) {
        TaskEntry item = findTaskByUrl(url);
        if (item != null) {
            if (item.downloader != null) {
                item.downloader.cancel();
            }

            DownloadTask downloadInfo = item.info;
            downloadInfo.status = 5;

            if (downloadInfo.isRange()) {
                taskDao.updateTask(downloadInfo);
            } else {
                // Remove from downloadTasks.
                downloadTasks.remove(downloadInfo.getUrl());
                // Remove from database.
                taskDao.removeByUrl(downloadInfo.getUrl());

                deleteFile(downloadInfo.filePath);
                // Remove from observerInfos.
                mainHandler.sendMessage(mainHandler.obtainMessage(2,
                        downloadInfo.getType(), 0, downloadInfo.getUrl()));
            }
            // Update the UI status.
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 5, 0,
                    downloadInfo.getUrl()));
            if (downloadInfo.isVisibility()) {
                notifier.updateNotification(downloadInfo);
            }

            // The cancelled task no longer counts as active, so a waiting task may now fit under
            // the limits.
            startNextPendingTask();
        }
    }

    /**
     * Stops any running request, rechecks the environment, then clears the error code, etag and
     * both lengths, resets the retry count to 3, deletes the partial file and hands the task to
     * startTask. On an environment failure it returns after the cancel, leaving the entry with
     * status 6.
     */
    private void restartTask(String url, boolean legacy) {
        TaskEntry item = findTaskByUrl(url);
        if (item == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "restart" + " " + url
                        + " " + "mDownloadTasks" + " " + "is empty");
            }
        } else {
            if (item.downloader != null) {
                item.downloader.cancel();
            }

            DownloadTask downloadInfo = item.info;

            int errorCode = checkNetworkState(context);
            if (errorCode != 0) {
                downloadInfo.setStatus(6);
                downloadInfo.setErrorCode(errorCode);
                mainHandler.sendMessage(mainHandler.obtainMessage(
                        3, 6,
                        errorCode, downloadInfo.getUrl()));
                return;
            }
            // Reset errorCode to initial state
            downloadInfo.errorCode = 0;

            downloadInfo.etag = null;
            downloadInfo.currentLength = 0;
            downloadInfo.totalLength = 0;
            // Try three times by default.
            downloadInfo.retryCount = 3;

            deleteFile(downloadInfo.filePath);
            startTask(downloadInfo);

        }
    }

    /**
     * A task that is running or waiting gets a 901 reply and an unknown URL gets 903; in both
     * cases nothing changes in the map. Otherwise, once the environment check passes, a task with
     * retries left continues through startTask with its existing file and etag. A task whose
     * retries are spent is restarted from zero.
     */
    private void doResumeTask(String url) {
        if (isDownloading(url) || isWaiting(url)) {
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 6,
                    901, url));
            return;
        }

        TaskEntry item = findTaskByUrl(url);
        DownloadTask info = null;

        if (item != null) {
            info = item.info;
        }
        if (info == null) {
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 6,
                    903, url));
            return;
        }

        int errorCode = checkNetworkState(context);
        if (errorCode != 0) {
            info.setStatus(6);
            info.setErrorCode(errorCode);
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 6, errorCode,
                    info.getUrl()));
            return;
        }

        // retryCount drops in onTaskFailed only for failures before any progress. Example: created
        // with 3, three failures without progress leave 0, so the next resume restarts and sets it
        // back to 3.
        if (info.retryCount <= 0) {
            restartTask(url, false);
        } else {
            startTask(info);
        }
    }

    /**
     * Stops the request, then removes the task from the map, the DAO and disk, drops its observer
     * record and notification, and lets a waiting task take the freed slot. An entry with no task
     * object is cancelled but left in the map.
     */
    private void doDeleteTask(String url) {
        TaskEntry item = findTaskByUrl(url);

        if (item == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "deleteDownload" + " " + "by"
                        + " " + url + "item == null");
            }
            return;
        }

        if (item.downloader != null) {
            item.downloader.cancel();
        }

        DownloadTask info = item.info;
        if (info == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "deleteDownload" + " " + "by"
                        + " " + url + " " + "info == null");
            }
            return;
        }

        // Remove it from mDownloadTasks
        downloadTasks.remove(info.getUrl());
        // Remove it from database
        taskDao.removeByUrl(info.getUrl());

        deleteFile(info.getFilePath());
        // Remove it from mObserverInfos
        mainHandler.sendMessage(mainHandler.obtainMessage(2,
                info.getType(), 0, info.getUrl()));

        notifier.cancelNotification(item.info.getUrl());

        startNextPendingTask();

    }

    /**
     * getDownloadTasksByType returns a new list, so doDeleteTask can remove map entries while this
     * loop runs.
     */
    private void removeTasksOfType(int type) {
        ArrayList<DownloadTask> infos = getDownloadTasksByType(type);

        if (infos == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "remove type" + ": " + type
                        + "infos == null");
            }
        } else {
            for (DownloadTask info : infos) {
                if (info != null) {
                    if (Logging.isDebugLogging()) {
                        Logging.d("DownloadManager", "remove type" + ": "
                                + type + "info.mUrl" + " " + info.url);
                    }
                    doDeleteTask(info.url);
                }
            }
        }

    }

    /**
     * Iterates over a copy because each task is removed and put back by startTask inside the loop.
     */
    private void restartAllTasks() {
        final Collection<TaskEntry> items = new ArrayList<TaskEntry>(downloadTasks.values());
        for (TaskEntry item : items) {
            if (item != null) {
                if (item.downloader != null) {
                    item.downloader.cancel();
                }
                DownloadTask downloadInfo = item.info;
                if (downloadInfo != null) {
                    downloadInfo.errorCode = 0;
                    downloadInfo.etag = null;
                    downloadInfo.currentLength = 0;
                    downloadInfo.totalLength = 0;
                    downloadInfo.status = 0;
                    deleteFile(downloadInfo.filePath);

                    // Removing the entry first means isDownloading and isWaiting find nothing, so
                    // startTask treats the task as new and builds a fresh entry.
                    downloadTasks.remove(downloadInfo.getUrl());

                    startTask(downloadInfo);
                }
            }
        }
    }

    /**
     * Cancels every request, deletes every file and posts every record removal while walking the
     * live map, without changing it. The map, the DAO rows and all notifications are cleared
     * afterwards. No waiting task is started, since nothing is left.
     */
    private void deleteAllTasks() {
        if (downloadTasks == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "deleteAllDownload mDownloadTasks == null");
            }

        } else {
            final Collection<TaskEntry> items = downloadTasks.values();
            for (TaskEntry item : items) {
                if (item.downloader != null) {
                    item.downloader.cancel();
                }
                DownloadTask downloadInfo = item.info;
                if (downloadInfo != null) {
                    deleteFile(downloadInfo.getFilePath());
                    mainHandler.sendMessage(mainHandler.obtainMessage(2,
                            downloadInfo.getType(), 0, downloadInfo.getUrl()));

                }
            }
            downloadTasks.clear();

            taskDao.removeAll();
            notifier.cancelAllNotification();
        }
    }

    /**
     * Every task whose status is not 4 is handled. Tasks that are both range and visible are
     * started again. Tasks without range are removed along with their file. Range tasks that are
     * not visible are kept untouched.
     */
    private void resumeStoppedTasks() {
        if (downloadTasks == null || downloadTasks.isEmpty()) {
            return;
        }
        // A copy is needed because the loop removes entries and startTask puts entries back.
        Collection<TaskEntry> items = new ArrayList<TaskEntry>(downloadTasks.values());
        for (TaskEntry item : items) {
            if (item != null) {
                DownloadTask downloadInfo = item.info;
                if (downloadInfo.status != 4) {
                    // loadAllTasks clears visibility on each task it stops. Such tasks qualify
                    // here only after setNotificationEnabled(true) turns visibility back on;
                    // setTaskFlag skips them because they are neither running nor waiting.
                    if (downloadInfo.isRange() && downloadInfo.isVisibility()) {
                        startTask(downloadInfo);
                        continue;
                    }
                    if (!downloadInfo.isRange()) {
                        downloadTasks.remove(downloadInfo.getUrl());
                        taskDao.removeByUrl(downloadInfo.getUrl());
                        deleteFile(downloadInfo.filePath);
                        mainHandler.sendMessage(mainHandler.obtainMessage(2,
                                downloadInfo.getType(), 0,
                                downloadInfo.getUrl()));

                    }
                }
            }
        }
    }

    /**
     * Handles only entries that have a DownloadRequest. Waiting tasks and tasks loaded from the
     * DAO have none, so they keep their status. Range tasks are saved with status 5; other tasks
     * are removed from the map, the DAO and disk. No waiting task is started afterwards.
     */
    private void cancelAllTasks() {
        if (downloadTasks.size() > 0) {
            Collection<TaskEntry> items = new ArrayList<TaskEntry>(downloadTasks.values());
            for (TaskEntry item : items) {
                if (item.downloader != null) {
                    item.downloader.cancel();

                    DownloadTask info = item.info;
                    info.status = 5;
                    if (info.isRange()) {
                        taskDao.updateTask(info);
                        mainHandler.sendMessage(mainHandler.obtainMessage(3,
                                5, 0,
                                info.getUrl()));
                    } else {
                        downloadTasks.remove(info.getUrl());
                        taskDao.removeByUrl(info.getUrl());

                        deleteFile(info.getFilePath());
                        mainHandler.sendMessage(mainHandler.obtainMessage(2,
                                info.getType(), 0, info.getUrl()));
                    }
                }
            }
        }
    }

    // Info receiver
    private void onTaskFailed(int errorCode, String errorMessage,
                              long id) {
        String url = startTimes.get(id);
        TaskEntry item = downloadTasks.get(url);

        if (item != null) {
            DownloadTask downloadInfo = item.info;
            // Status 3 means onTaskProgress has already seen data, so failures after progress do
            // not use up a retry.
            if (downloadInfo.status != 3) {
                downloadInfo.retryCount--;
            }
            downloadInfo.status = 6;
            downloadInfo.errorCode = errorCode;
            // Told before a removal below, which would drop the observer record the change needs.
            mainHandler.sendMessage(mainHandler.obtainMessage(3,
                    6, errorCode,
                    downloadInfo.getUrl()));

            /*
             * Unless the task is a range task, remove the failed entry.
             */
            if (downloadInfo.isRange()) {
                taskDao.updateTask(downloadInfo);
            } else {
                downloadTasks.remove(url);
                taskDao.removeByUrl(downloadInfo.getUrl());
                deleteFile(downloadInfo.getFilePath());
                mainHandler.sendMessage(mainHandler.obtainMessage(2,
                        downloadInfo.getType(), 0, downloadInfo.getUrl()));
            }
            if (downloadInfo.isVisibility()) {
                notifier.updateNotification(downloadInfo);
            }

            onFailedHook(downloadInfo.getType(),
                    downloadInfo.getUrl(), errorCode, errorMessage);

            startNextPendingTask();
        }
    }

    /**
     * The first progress report moves the task to status 3, saves it and tells observers. After
     * that, progress is passed on only once at least 1% of the total has arrived since the last
     * report. Example: total 10,000,000 sets a threshold of 100,000; from 2,000,000, a report at
     * 2,050,000 is skipped and one at 2,100,000 is sent. With a total of 0 the threshold is 0, so
     * every report passes.
     */
    private void onTaskProgress(long currentBytes, int percentage,
                                long id) {
        String url = startTimes.get(id);
        TaskEntry item = downloadTasks.get(url);

        if (item != null) {
            DownloadTask downloadInfo = item.info;

            // lastSize holds the bytes at the last report.
            long totalSize = downloadInfo.totalLength;
            long lastSize = downloadInfo.currentLength;

            if (downloadInfo.status != 3) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager", "downloadProgress update db");
                }
                downloadInfo.status = 3;
                taskDao.updateTask(downloadInfo);
                mainHandler.sendMessage(mainHandler.obtainMessage(
                        3, 3, 0,
                        downloadInfo.getUrl()));
            }
            // Only report when at least 1% more has been downloaded.
            if (currentBytes - lastSize >= totalSize * 0.01) {
                // Updated only when a report is sent, which keeps the threshold measured from the
                // last sent value. The new length is not written to the DAO here.
                downloadInfo.currentLength = currentBytes;

                if (downloadInfo.isVisibility()) {
                    notifier.updateNotification(downloadInfo);
                }

                mainHandler.sendMessage(mainHandler.obtainMessage(
                        4, percentage, 0, downloadInfo.getUrl()));
            }
        }
    }

    /**
     * Marks the task with status 4, saves the final path, and reports status 4 with the path
     * before any removal message. The removal message is queued second, so the observer still
     * finds its record. Only when the task has notify off and auto-resume on is it dropped from
     * the map, the DAO and the observer records; its file stays on disk.
     */
    private void onTaskFinished(String filename, long id) {
        String url = startTimes.get(id);
        TaskEntry item = downloadTasks.get(url);

        if (item != null) {
            DownloadTask info = item.info;

            info.setFilePath(filename);
            info.status = 4;

            taskDao.updateTask(info);
            if (info.isVisibility()) {
                notifier.updateNotification(info);
            }
            onFinishedHook(info.getType(), info.getUrl());

            DownloadObserverInfo extra = new DownloadObserverInfo();
            extra.setUrl(info.getUrl());
            extra.setFilePath(filename);
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 4, 0, extra));
            // Remove downloaded item from mDownloadTasks
            if (!info.isNotify() && info.isAutoResume()) {
                downloadTasks.remove(url);
                taskDao.removeByUrl(info.getUrl());
                mainHandler.sendMessage(mainHandler.obtainMessage(2,
                        info.getType(), 0, info.getUrl()));
            }

            // The finished task no longer counts as active, so a waiting task may start.
            startNextPendingTask();
        }
    }

    /**
     * Stores the response details the downloader reports (total length, mime type, final path,
     * etag), saves them, and reports status 2 with the fields handleOnStatusChanged copies for
     * that status.
     */
    private void onTaskStarted(long totalBytes, String mimeType,
                               String newPathname, String etag, long id) {
        String url = startTimes.get(id);
        TaskEntry item = downloadTasks.get(url);

        if (item != null) {
            DownloadTask info = item.info;

            info.status = 2;
            info.totalLength = totalBytes;
            info.mimeType = mimeType;
            info.filePath = newPathname;
            info.etag = etag;

            taskDao.updateTask(info);
            if (info.isVisibility()) {
                notifier.updateNotification(info);
            }

            onStartedHook(info.getType(), info.getUrl());

            DownloadObserverInfo extra = new DownloadObserverInfo();
            extra.setUrl(info.getUrl());
            extra.setTotleBytes(info.totalLength);
            extra.setFilePath(info.filePath);
            extra.setMimeType(mimeType);

            mainHandler.sendMessage(mainHandler.obtainMessage(
                    3, 2, 0, extra));
        }
    }

    /**
     * Starts at most one waiting task per call: the first status 0 entry in HashMap iteration
     * order, which is not the order of arrival. The loop breaks after that entry even when limits
     * block it, so it does not go on iterating a map that startTask has just written to.
     */
    private void startNextPendingTask() {
        Collection<TaskEntry> items = downloadTasks.values();
        for (TaskEntry item : items) {
            DownloadTask info = item.info;
            if (info != null) {
                if (info.getStatus() == 0) {
                    if (canStartDownload(item.info)) {
                        startTask(item.info);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Null or empty paths are ignored, and a failed delete is not reported.
     */
    private void deleteFile(String path) {
        if (TextUtils.isEmpty(path))
            return;
        File file = new File(path);
        file.delete();
    }

    /**
     * Rebuilds the map from the DAO. Tasks with status 0 to 3 cannot be running after a reload, so
     * they are set to status 5 with visibility off and reported. Their current length is re-read
     * from the file when a total is known. Example: total 5,000,000 and a file of 1,200,000 bytes
     * gives currentLength 1,200,000. Tasks with other statuses are loaded as stored.
     */
    private void loadAllTasks() {
        // Read all tasks from database
        if (downloadTasks == null) {
            downloadTasks = Collections
                    .synchronizedMap(new HashMap<String, TaskEntry>());
        }
        downloadTasks.clear();
        List<DownloadTask> infos = taskDao.queryAll();
        if (infos == null) {
            tasksLoaded = true;
        } else {
            for (DownloadTask info : infos) {
                if (info != null) {
                    Logging.d("DownloadManager", "readAllTask :" + info.toString());

                    TaskEntry item = new TaskEntry();
                    item.info = info;

                    int status = info.getStatus();

                    // If the task is not end then set to suspend.
                    boolean unfinished = status == 3
                            || status == 2
                            || status == 1
                            || status == 0;
                    if (unfinished) {
                        // Recheck the actual downloaded length.
                        if (info.getTotalLength() > 0) {
                            if (!TextUtils.isEmpty(info.filePath)) {
                                File file = new File(info.filePath);
                                if (file.exists()) {
                                    info.setCurrentLength(file.length());
                                }
                            }
                        }
                        // Here, we can't start the download.
                        info.setStatus(5);
                        info.setVisibility(false);
                        mainHandler.sendMessage(mainHandler.obtainMessage(
                                3, 5, 0,
                                info.getUrl()));
                    }

                    if (Logging.isDebugLogging()) {
                        Logging.i("DownloadManager", "readAllTask"
                                + " " + info.getId());
                    }
                    downloadTasks.put(info.getUrl(), item);
                }
            }
            tasksLoaded = true;
        }
    }

    // Download Info Change
    @Override
    public void onError(int errorCode, String errorMessage,
                        DownloadRequest downloader) {
        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager", "onError errorCode : " + errorCode);
        }
        if (errorCode == 0) {
            errorCode = -1;
        }
        if (workHandler != null && downloader != null) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.id = downloader.getTaskId();
            errorInfo.type = downloader.getSessionType();
            errorInfo.errorCode = errorCode;
            errorInfo.errorMessage = errorMessage;

            workHandler.sendMessage(workHandler.obtainMessage(
                    WorkHandler.MSG_ERROR, errorInfo));
        }
    }

    @Override
    public void onComplete(String fileName, DownloadRequest downloader) {
        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager", "onFinish" + " " + "filename"
                    + " : " + fileName);
        }

        if (workHandler != null && downloader != null) {
            DownloadTask info = new DownloadTask();
            info.setId(downloader.getTaskId());
            info.filePath = fileName;

            workHandler.sendMessage(workHandler.obtainMessage(
                    WorkHandler.MSG_FINISH, info));
        }
    }

    @Override
    public void onProgress(long currentBytes, int percents,
                           DownloadRequest downloader) {
        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager", "onProgress" + " " + "percent"
                    + " : " + percents + " " + "currentBytes" + " : "
                    + currentBytes
                    + Thread.currentThread().toString());
        }
        if (workHandler != null && downloader != null) {
            DownloadTask info = new DownloadTask();
            info.setId(downloader.getTaskId());
            info.currentLength = currentBytes;
            workHandler.sendMessage(workHandler.obtainMessage(
                    WorkHandler.MSG_PROGRESS, percents, downloader.getSessionType(), info));
        }
    }

    @Override
    public void onStart(long totalBytes, String mimeType,
                        String newPathname, String etag, DownloadRequest downloader) {
        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager",
                    "onStart" + " " + "length" + " : "
                            + totalBytes + " " + "mimeType" + " : "
                            + mimeType + " " + "newPath" + " : "
                            + newPathname + " " + "eTag" + " : " + etag);
        }

        if (workHandler != null && downloader != null) {
            DownloadTask info = new DownloadTask();
            info.setId(downloader.getTaskId());
            info.totalLength = totalBytes;
            info.mimeType = mimeType;
            info.filePath = newPathname;
            info.etag = etag;
            workHandler.sendMessage(workHandler.obtainMessage(
                    WorkHandler.MSG_START, info));
        }
    }

    // Some helpers

    // Empty hooks, called when a task has started, finished or failed.
    private void onStartedHook(int type, String url) {
    }

    private void onFinishedHook(int type, String url) {
    }

    private void onFailedHook(int type, String url,
                              int errorCode, String errorMessage) {
    }

    /**
     * A waiting task is any entry whose status is 0, whether or not it has a DownloadRequest.
     */
    private boolean isWaiting(String url) {
        if (downloadTasks == null || downloadTasks.size() == 0) {
            return false;
        }

        TaskEntry item = findTaskByUrl(url);

        return (item != null && item.info != null
                && item.info.getStatus() == 0);
    }

    /**
     * Running requires both a DownloadRequest and status 1, 2 or 3. Entries loaded from the DAO
     * have no request, so they never count as running here.
     */
    private boolean isDownloading(String url) {
        if (downloadTasks == null || downloadTasks.size() == 0) {
            return false;
        }

        TaskEntry item = findTaskByUrl(url);

        if (item != null && item.downloader != null && item.info != null) {
            int status = item.info.getStatus();
            return status == 1
                    || status == 2
                    || status == 3;
        }

        return false;
    }

    /**
     * Counts status 1, 2 or 3 without looking at the DownloadRequest, unlike isDownloading.
     */
    private int countActiveTasks() {
        int count = 0;
        final Collection<TaskEntry> items = downloadTasks.values();
        for (TaskEntry item : items) {
            DownloadTask info = item.info;

            if (info != null) {
                int status = info.getStatus();
                if (status == 3
                        || status == 1
                        || status == 2) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countActiveTasksOfType(int type) {
        int count = 0;
        final Collection<TaskEntry> items = downloadTasks.values();
        for (TaskEntry item : items) {
            DownloadTask info = item.info;

            if (info != null) {
                int status = info.getStatus();
                if (info.getType() == type
                        && (status == 3
                        || status == 1 || status == 2)) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getMaxConcurrent() {
        // Falls back to 20 when no positive limit is set.
        return maxConcurrent > 0 ? maxConcurrent : 20;
    }

    public int getTypeLimit(int type) {
        int limit = 20;
        if (typeLimits != null) {
            // SparseIntArray.get returns 0 for a missing key, which the check below turns into the
            // default of 20.
            int value = typeLimits.get(type);
            if (value > 0) {
                limit = value;
            }
        }
        return limit;
    }

    /**
     * Storage is checked before the network, so with both missing the result is 801801. Returns 0
     * when both checks pass.
     */
    public int checkNetworkState(Context context) {
        int errorCode = 0;

        if (!StorageUtils.isExternalStorageMounted()) {
            errorCode = 801801;
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            errorCode = 900;
        }

        return errorCode;
    }

    /**
     * Turns an existing task into the code prepareDownload switches on; no task gives 0. Status 4,
     * 7 or 8 with a path gives 907 when the file's length equals the stored total, else 908, and
     * 902 without a path. Status 0, 1 or 3 gives 901; any other status, including 2, 5 and 6,
     * gives 902. Example: status 4, total 3,000, file of 3,000 bytes gives 907.
     */
    private int taskErrorCode(DownloadTask item) {
        int errorCode = 0;

        if (item != null) {
            final int status = item.getStatus();
            switch (status) {
                case 4:
                case 7:
                case 8:
                    if (!TextUtils.isEmpty(item.getFilePath())) {
                        File file = new File(item.getFilePath());
                        errorCode = (file.exists() && file.length() == item
                                .getTotalLength()) ? 907
                                : 908;
                    } else {
                        errorCode = 902;
                    }
                    break;
                case 0:
                case 1:
                case 3:
                    errorCode = 901;
                    break;
                default:
                    errorCode = 902;
            }
        }

        return errorCode;
    }

    /**
     * Scans the values and compares each task's own URL instead of using a key lookup, returning
     * the first match or null.
     */
    private TaskEntry findTaskByUrl(String url) {
        TaskEntry item = null;
        if (downloadTasks != null) {
            Collection<TaskEntry> entries = downloadTasks.values();

            for (TaskEntry entry : entries) {
                if (entry != null) {
                    DownloadTask info = entry.info;

                    if (info != null && info.getUrl().equals(url)) {
                        item = entry;
                        break;
                    }
                }
            }
        } else {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadByUrl" + " "
                        + "mDownloadTasks == null");
            }
        }

        return item;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Interfaces exported to public.
    // /////////////////////////////////////////////////////////////////////////
    public void registerObserver(
            DownloadManager.ObserverRegistration o) {
        if (observerLists == null) {
            observerLists = new HashMap<>();
        }
        if (observerLists.get(o.url) == null) {
            observerLists.put(o.url, o.observer);
        }
    }

    public void unregisterObserver(String url) {
        if (observerLists == null || observerLists.size() == 0) {
            return;
        }

        observerLists.remove(url);

    }

    /**
     * Sends the added record to observers first, then acts on the code. 0 and 907 insert the
     * request as a new task. 901 (running or waiting) only copies the flag onto the stored task.
     * 902 resumes the stored task. 908 copies the flag and restarts from zero. Environment codes
     * 900 and 801801 match no case, so the request is only reported.
     */
    public void prepareDownload(DownloadTask downloadInfo) {
        Logging.d("DownloadManager", "startingDownload :" + downloadInfo.toString());

        String url = downloadInfo.getUrl();
        int errorCode = checkNetworkState(context);

        DownloadTask existingInfo = null;
        if (errorCode == 0) {
            existingInfo = getDownloadInfo(url);
            if (existingInfo != null) {
                Logging.d("DownloadManager", "startingDownload :"
                        + " && existDownInfo is:" + existingInfo.toString());
            }
            // Get the status of the task.
            errorCode = taskErrorCode(existingInfo);
        }

        // Set the error code so that observers can read it.
        downloadInfo.setErrorCode(errorCode);
        // Observers are told about the request on every path, including environment errors,
        // before any status change of the task. handleOnAdded decides whether to keep it.
        sendAddedInfo(downloadInfo);

        switch (errorCode) {
            case 0:
                insertDownload(downloadInfo);
                break;
            // Example: a request for a URL whose task has status 3 gets 901, and no second
            // download is started.
            case 901:
                // save exist download info
                copyExistingState(downloadInfo, existingInfo);
                break;
            case 902:

                doResumeTask(url);
                break;
            case 907:
                insertDownload(downloadInfo);
                break;
            case 908:
                // save exist download info
                copyExistingState(downloadInfo, existingInfo);
                // download again if exist but has not finished
                restartTask(url, true);
                break;
        }
    }

    /**
     * Puts the new request's flag onto the stored task. The stored task is not saved here; a later
     * updateTask does that.
     */
    private void copyExistingState(DownloadTask newInfo,
                                   DownloadTask existingInfo) {
        if (newInfo != null && existingInfo != null) {
            existingInfo.setFlag(newInfo.getFlag());
            existingInfo.setBundle(existingInfo.getBundle());
        }
    }

    /**
     * Send the added information to mainHandler.
     */
    private void sendAddedInfo(DownloadTask info) {
        DownloadObserverInfo extra = new DownloadObserverInfo();
        extra.setTitle(info.getTitle());
        extra.setDesc(info.getDesc());
        extra.setType(info.getType());
        extra.setUrl(info.getUrl());
        extra.setExtra(info.getBundle());
        extra.setSpecifiedPath(info.getSpecifiedPath());
        extra.setVisibility(info.isVisibility());
        extra.setRange(info.isRange());
        extra.setNetType(info.getNetType());
        extra.setErrorCode(info.getErrorCode());
        mainHandler.sendMessage(mainHandler.obtainMessage(1, extra));
    }

    /**
     * Lists the live record objects themselves, which later mainHandler messages keep changing.
     * Returns null when there are no records.
     */
    public ArrayList<DownloadObserverInfo> getAllDownloadInfos() {
        ArrayList<DownloadObserverInfo> arrinfos = null;
        if (observerInfos == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getAllDownloadInfos mDownloadTasks == null ");
            }

        } else {
            Collection<DownloadObserverInfo> infos = observerInfos.values();
            for (DownloadObserverInfo info : infos) {
                if (info != null) {
                    if (arrinfos == null) {
                        arrinfos = new ArrayList<>();
                    }
                    arrinfos.add(info);
                }
            }
        }
        return arrinfos;
    }

    /**
     * Filters the same records by type; returns null when none match.
     */
    public ArrayList<DownloadObserverInfo> getDownloadInfosByType(int type) {
        ArrayList<DownloadObserverInfo> arrinfos = null;
        if (observerInfos == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadInfo mObserverInfos == null "
                        + type);
            }

        } else {
            Collection<DownloadObserverInfo> infos = observerInfos.values();
            for (DownloadObserverInfo info : infos) {
                if (info != null && info.getType() == type) {
                    if (arrinfos == null) {
                        arrinfos = new ArrayList<>();
                    }
                    arrinfos.add(info);
                }
            }
        }
        return arrinfos;
    }

    /**
     * Collects the loaded tasks whose type matches and returns null when nothing is collected.
     */
    public ArrayList<DownloadTask> getDownloadTasksByType(int type) {
        ArrayList<DownloadTask> arrinfos = null;
        if (downloadTasks == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager",
                        "getDownloadInfo mDownloadTasks == null " + type);
            }

        } else {
            Collection<TaskEntry> infos = downloadTasks.values();
            for (TaskEntry info : infos) {
                if (info != null) {
                    DownloadTask downloadInfo = info.info;
                    if (downloadInfo != null
                            && downloadInfo.getType() != type) {
                        continue;
                    }
                    if (arrinfos == null) {
                        arrinfos = new ArrayList<>();
                    }
                    arrinfos.add(downloadInfo);
                }
            }
        }
        return arrinfos;
    }

    /**
     * Plain lookup by URL; null when the records have not been built or the URL has no record.
     */
    public DownloadObserverInfo getDownloadObserverInfo(String url) {
        DownloadObserverInfo info = null;
        if (observerInfos == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager",
                        "getDownloadObserverInfo mObserverInfos == null " +url);
            }

        } else {
            info = observerInfos.get(url);
        }
        return info;
    }

    /**
     * Looks up by the task's own URL through findTaskByUrl; null when there is no match.
     */
    private DownloadTask getDownloadInfo(String url) {
        DownloadTask info = null;
        if (downloadTasks == null) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager",
                        "getDownloadInfo mDownloadTasks == null ");
            }

        } else {
            TaskEntry item = findTaskByUrl(url);
            if (item != null) {
                info = item.info;
            }
        }
        return info;
    }

    /**
     * The order matters: the records are built from downloadTasks, so the tasks must be loaded
     * first.
     */
    private void initObserverInfos() {
        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager",
                    "initObserverInfos");
        }
        ensureTasksLoaded();
        buildObserverInfos();

    }

    /**
     * Runs once. Creates a new map, which replaces any records handleOnAdded made before it, and
     * fills it with one copy-constructed record per loaded task. A null task map leaves the flag
     * unset, so a later call tries again.
     */
    private void buildObserverInfos() {
        if(!observersLoaded) {
            if (downloadTasks == null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager",
                            "getAllDownloadInfos mDownloadTasks == null ");
                }
            } else {
                observerInfos = new HashMap<>();

                for (TaskEntry item : downloadTasks.values()) {
                    if (item != null && item.info != null) {
                        observerInfos.put(item.info.getUrl(), toObserverInfo(item.info));
                    }
                }

                observersLoaded = true;
            }
        }
    }

    private DownloadObserverInfo toObserverInfo(DownloadTask downloadInfo) {
        return downloadInfo != null ? new DownloadObserverInfo(downloadInfo) : null;
    }

    /**
     * Runs on the worker thread, for the load queued at initialize and for getAllTasks and
     * similar calls, so a load never overlaps the task bookkeeping.
     */
    private void ensureTasksLoaded() {
        if(!tasksLoaded) {
            loadAllTasks();
        }
    }

    /**
     * Registration is posted to the main thread, so it takes effect only after messages already
     * queued there.
     */
    @Override
    public void addObserver(String url, DownloadObserver observer) {
        DownloadManager.ObserverRegistration registration =
                new DownloadManager.ObserverRegistration(url, observer);

        mainHandler.sendMessage(mainHandler.obtainMessage(6,
                0, 0, registration));
    }

    @Override
    public void removeObserver(String url) {
        mainHandler.sendMessage(mainHandler.obtainMessage(7,
                0, 0, url));
    }

    /**
     * A null URL is dropped without any reply. filePath is used as the directory the temp file
     * goes under.
     */
    @Override
    public void startDownload(int type, String title, String description,
                              String url, String filePath, Bundle extra, int flag) {
        if (url != null) {
            DownloadTask info = createDownloadInfo(title,
                    url,
                    description,
                    filePath,
                    type,
                    extra,
                    flag);

            workHandler.sendMessage(workHandler.obtainMessage(
                    WorkHandler.MSG_START_DOWNLOAD, info));
        }
    }

    /**
     * The DownloadTask here only carries the URL and visibility to the work handler.
     */
    @Override
    public void setTaskFlag(String url, boolean visible) {
        DownloadTask info = new DownloadTask();
        info.setUrl(url);
        info.setVisibility(visible);
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MAIN_SET_VISIBILITY_MSG, info));
    }

    @Override
    public void setNotificationEnabled(boolean enabled) {
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MAIN_SET_ALL_VISIBILITY_MSG, enabled));
    }

    @Override
    public void resumeTask(String url) {
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MSG_RESUME_TASK, url));
    }

    @Override
    public void resumeAll() {
        workHandler.sendEmptyMessage(WorkHandler.MSG_RESUME_ALL);
    }

    @Override
    public void restartTask(String url) {
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MSG_RESTART_TASK, url));
    }

    @Override
    public void restartAll() {
        workHandler.sendEmptyMessage(WorkHandler.MSG_RESTART_ALL);
    }

    @Override
    public void cancelTask(String url) {
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MSG_CANCEL_TASK, url));
    }

    @Override
    public void cancelAll() {
        workHandler.sendEmptyMessage(WorkHandler.MSG_CANCEL_ALL);
    }

    @Override
    public void deleteTask(String url) {
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MSG_DELETE_TASK, url));
    }

    @Override
    public void removeTasks(int type) {
        workHandler.sendMessage(workHandler.obtainMessage(
                WorkHandler.MSG_REMOVE_TASKS, type));
    }

    @Override
    public void releaseAll() {
        workHandler.sendEmptyMessage(WorkHandler.MSG_RELEASE);
    }

    /**
     * Blocks the caller for up to 5 seconds while the records load on the worker thread, after the
     * work queued before. Returns null on timeout, interruption or failure, and also when there
     * are no records.
     */
    @Override
    public List<DownloadObserverInfo> getAllTasks() {
        // Wrapped in a FutureTask and posted to the work handler, so the load and the read run
        // after the work already queued there.
        Callable<ArrayList<DownloadObserverInfo>> loadTask = new Callable<ArrayList<DownloadObserverInfo>>() {
            @Override
            public ArrayList<DownloadObserverInfo> call() throws Exception {
                initObserverInfos();
                return getAllDownloadInfos();
            }
        };
        FutureTask<ArrayList<DownloadObserverInfo>> task = new FutureTask<ArrayList<DownloadObserverInfo>>(loadTask);

        if (Logging.isDebugLogging()) {
            Logging.d("DownloadManager", "getAllDownload time"+ System.currentTimeMillis());
        }

        workHandler.post(task);
        try {
            // Waits at most 5 seconds; on timeout the task stays queued and its result is
            // discarded.
            return task.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getAllDownloadObserverInfo InterruptedException", e);
            }
        } catch (ExecutionException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getAllDownloadObserverInfo ExecutionException", e);
            }
        } catch (TimeoutException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getAllDownloadObserverInfo ExecutionException", e);
            }
        }
        return null;
    }

    /**
     * Same pattern as getAllTasks: waits up to 5 seconds, and returns null on timeout,
     * interruption, failure, or when no record has this type.
     */
    @Override
    public List<DownloadObserverInfo> getTasksByType(final int type) {

        Callable<ArrayList<DownloadObserverInfo>> loadTask = new Callable<ArrayList<DownloadObserverInfo>>() {
            @Override
            public ArrayList<DownloadObserverInfo> call() throws Exception {
                initObserverInfos();
                return getDownloadInfosByType(type);
            }
        };
        FutureTask<ArrayList<DownloadObserverInfo>> task = new FutureTask<ArrayList<DownloadObserverInfo>>(loadTask);
        workHandler.post(task);
        try {
            return task.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadObserverInfo InterruptedException", e);
            }
        } catch (ExecutionException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }
        } catch (TimeoutException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }

        }
        return null;
    }



    /**
     * Same pattern for one URL; returns null when the URL has no record.
     */
    @Override
    public DownloadObserverInfo getTaskInfo(final String url) {

        Callable<DownloadObserverInfo> loadTask = new Callable<DownloadObserverInfo>() {
            @Override
            public DownloadObserverInfo call() throws Exception {
                initObserverInfos();
                return getDownloadObserverInfo(url);
            }
        };
        FutureTask<DownloadObserverInfo> task = new FutureTask<DownloadObserverInfo>(loadTask);
        workHandler.post(task);
        try {
            return task.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadObserverInfo InterruptedException", e);
            }
        } catch (ExecutionException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }
        } catch (TimeoutException e) {
            if (Logging.isDebugLogging()) {
                Logging.d("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }

        }
        return null;
    }


    /**
     * The temp file always sits under the given directory, for example "/sdcard/dl" gives
     * "/sdcard/dl/temp".
     */
    private DownloadTask createDownloadInfo(String title, String url, String description, String specifiedPath, int type,
                                          Bundle extra, int flag) {
        // The task starts with 3 retries, the same value restartTask resets to. Visibility and net
        // type are not set here.
        DownloadTask downloadInfo = new DownloadTask();
        downloadInfo.setUrl(url);
        downloadInfo.setSpecifiedPath(specifiedPath);
        String tempFile = specifiedPath + "/temp";
        downloadInfo.setFilePath(tempFile);

        downloadInfo.setDesc(description);
        downloadInfo.setType(type);
        downloadInfo.setTitle(title);

        downloadInfo.setRetryCount(3);
        downloadInfo.setBundle(extra);

        downloadInfo.setFlag(flag);

        Logging.d("DownloadManager", "initDownloadInfo :" + downloadInfo.toString());

        return downloadInfo;
    }

    /**
     * Runs the manager's work from a message queue. Codes 1 to 4 come from the downloader
     * callbacks; the rest come from the public API, initialize and the connectivity receiver. The
     * manager is held weakly, so messages arriving after it has been collected are ignored.
     */
    static class WorkHandler extends LooperHandler {

        public static final int MSG_START = 1;
        public static final int MSG_ERROR = 2;
        public static final int MSG_FINISH = 3;
        public static final int MSG_PROGRESS = 4;

        public static final int MSG_START_DOWNLOAD = 5;
        public static final int MSG_DELETE_TASK = 6;
        private static final int MSG_REMOVE_TASKS = 7;
        private static final int MSG_RELEASE = 8;

        private static final int MSG_GET_ALL_DOWNLOADS = 9;
        private static final int MAIN_SET_ALL_VISIBILITY_MSG = 10;
        private static final int MAIN_SET_VISIBILITY_MSG = 11;
        private static final int MSG_RESTART_TASK = 12;
        private static final int MSG_RESTART_ALL = 13;
        private static final int MSG_RESUME_TASK = 14;
        private static final int MSG_RESUME_ALL = 15;
        private static final int MSG_CANCEL_TASK = 16;
        private static final int MSG_CANCEL_ALL = 17;

        private static final int MAIN_CONNECTIVITY_CHANGE_MSG = 19;

        WeakReference<DownloadManager> managerRef;

        public WorkHandler(DownloadManager manager) {
            super(ThreadType.INVALID_THREAD_ID, 0);
            managerRef = new WeakReference<DownloadManager>(manager);
        }

        @Override
        public void onHandleMessage(Message msg) {
            DownloadManager manager = managerRef.get();

            if (manager != null) {
                if (Logging.isDebugLogging()) {
                    Logging.d("DownloadManager", "handleMessage " + msg.what);
                }

                switch (msg.what) {
                    case MSG_START: {
                        DownloadTask info = (DownloadTask) msg.obj;
                        if (info != null) {
                            // The carrier's id is the start timestamp, which onTaskStarted maps
                            // back to a URL through startTimes.
                            manager.onTaskStarted(info.totalLength, info.mimeType, info.filePath, info.etag, info.getId());
                        }
                    }
                    break;
                    case MSG_ERROR: {
                        ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                        manager.onTaskFailed(errorInfo.errorCode, errorInfo.errorMessage, errorInfo.id);
                        break;
                    }

                    case MSG_FINISH: {
                        DownloadTask info = (DownloadTask) msg.obj;
                        if (info != null) {
                            manager.onTaskFinished(info.filePath, info.getId());
                        }
                    }
                    break;

                    case MSG_PROGRESS: {
                        DownloadTask info = (DownloadTask) msg.obj;
                        if (info != null) {
                            // arg1 is the percentage from onProgress; the bytes travel in the
                            // carrier.
                            manager.onTaskProgress(info.currentLength, msg.arg1, info.getId());
                        }
                    }
                    break;

                    case MSG_START_DOWNLOAD: {
                        DownloadTask info = (DownloadTask) msg.obj;
                        manager.prepareDownload(info);
                        break;
                    }

                    case MSG_DELETE_TASK: {
                        manager.doDeleteTask((String) msg.obj);
                        break;
                    }

                    case MSG_REMOVE_TASKS: {
                        manager.removeTasksOfType(((Integer) msg.obj).intValue());
                        break;
                    }

                    case MSG_RELEASE: {
                        manager.deleteAllTasks();
                        break;
                    }

                    case MSG_GET_ALL_DOWNLOADS: {
                        manager.initObserverInfos();
                        break;
                    }
                    case MAIN_SET_ALL_VISIBILITY_MSG: {
                        boolean visibility = (Boolean) msg.obj;
                        manager.setAllVisibility(visibility);
                        break;
                    }
                    case MAIN_SET_VISIBILITY_MSG: {
                        DownloadTask info = (DownloadTask) msg.obj;
                        manager.setTaskVisibility(info.getUrl(), info.isVisibility());
                        break;
                    }

                    case MSG_RESTART_TASK: {
                        // A user restart takes the same path as the internal one from
                        // prepareDownload.
                        manager.restartTask((String) msg.obj, true);
                        break;
                    }

                    case MSG_RESTART_ALL: {
                        manager.restartAllTasks();
                        break;
                    }

                    case MSG_RESUME_TASK: {
                        manager.doResumeTask((String) msg.obj);
                        break;
                    }

                    case MSG_RESUME_ALL: {
                        manager.resumeStoppedTasks();
                        break;
                    }

                    case MSG_CANCEL_TASK: {
                        manager.doCancelTask((String) msg.obj);
                        break;
                    }

                    case MSG_CANCEL_ALL: {
                        manager.cancelAllTasks();
                        break;
                    }

                    case MAIN_CONNECTIVITY_CHANGE_MSG: {
                        manager.handleConnectivityChange((Context) msg.obj);
                        break;
                    }


                }
            }
        }

    }

    /**
     * Links a task with its running request. The request is null for waiting tasks and for tasks
     * loaded from the DAO, which isDownloading and cancelAllTasks rely on.
     */
    static class TaskEntry {
        DownloadTask info;
        DownloadRequest downloader;
    }

    /**
     * Carries onError's values to the work handler; id is the downloader id used to find the URL.
     */
    static class ErrorInfo {
        long id;
        int type;
        int errorCode;
        String errorMessage;
    }

    /**
     * Carries a URL and its observer through message 6 to registerObserver on the main thread.
     */
    class ObserverRegistration {
        String url;
        DownloadObserver observer;

        public ObserverRegistration(String url,
                                    DownloadObserver observer) {
            super();
            this.url = url;
            this.observer = observer;
        }

    }
}
