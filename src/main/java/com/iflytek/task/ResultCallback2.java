package com.iflytek.task;

import java.util.List;

/**
 * Receives query results; saveAll is passed as false by QueryTask.
 */
public interface ResultCallback2<T> {
    void onResult(List<T> list, boolean saveAll);
}
