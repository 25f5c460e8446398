package com.iflytek.thread;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.iflytek.thread.type.ThreadType;

/**
 * 需要建立新线程的 Handler，在手动 new 子类 Handler 时，需要构建新线程的，应该使用这个 Handler，避免手动 new 的时候去进行手动管理消息队列 获取线程分级为 THREAD_PRIORITY_BACKGROUND
 * 的标准后台线程，如需高优先级的线程，请使用带 threadPrio 参数的构造函数
 *
 */
public abstract class LooperHandler extends Handler {

    /**
     * Runs on the shared thread for this type; all handlers of one type share one looper and
     * queue.
     */
    public LooperHandler(ThreadType type) {
        super(ThreadUtils.createHandlerThread(type.getId(), type.getName(),
                Process.THREAD_PRIORITY_BACKGROUND).getLooper());
    }

    /**
     * Priority is ignored if a live thread for this type already exists.
     */
    public LooperHandler(ThreadType type, int threadPrio) {
        super(ThreadUtils.createHandlerThread(type.getId(), type.getName(),
                threadPrio).getLooper());
    }

    /**
     * Forwards every message to onHandleMessage for subclasses.
     */
    @Override
    public void handleMessage(Message msg) {
        onHandleMessage(msg);
    }

    protected abstract void onHandleMessage(Message msg);
}
