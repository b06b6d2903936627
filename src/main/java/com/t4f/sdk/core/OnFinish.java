package com.t4f.sdk.core;

/**
 * Result callback of an SDK call: a code (2000 success, 2001 and up failures), a message and the
 * call's data, which may be null.
 */
public interface OnFinish<T> {
    /**
     * Code 2000 means success; check it before relying on data.
     */
    void onFinish(int code, String msg, T data);
}
