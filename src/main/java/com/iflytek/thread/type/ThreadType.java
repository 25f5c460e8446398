package com.iflytek.thread.type;

/**
 * Named thread slots whose id keys a HandlerThread in ThreadPools, so types with the same id share
 * one thread and the label becomes that thread's name.
 */
public enum ThreadType {
    LOCAL_ENGINE_THREAD(1, "local_engine"), // 离线线程
    NET_ENGINE_THREAD(2, "net_engine"), // 在线线程
    BACKGROUND_LOG_THREAD(4, "log"), // 后台线程
    DATABASE_IO_THREAD(6, "db_io"), // 数据库 IO 线程
    AITALK_ENGINE_THREAD(7,
            "aitalk"),
    MSC_ENGINE_THREAD(8, "msc"), // MSC_ENGINE
    SPEECH_ENGINE_THREAD(9, "speech"), // SPEECH_ENGINE

    INVALID_THREAD_ID(11, "undefine");

    private ThreadType(int tid, String name) {
        this.id = tid;
        this.name = name;
    }

    private int id;

    private String name;

    public int getId() {
        return id;
    }

    /**
     * Returns the lowercase label such as "local_engine", not the constant name from Enum.name().
     */
    public String getName() {
        return name;
    }
}
