/*
 * Receives query results; the shown caller always passes false for saveAll.
 */
package com.iflytek.task;

import java.util.List;

public interface QueryCallback<T> {
    void onResult(List<T> list, boolean saveAll);
}
