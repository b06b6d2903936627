/*
 * Single-method callback that reports a success flag, an integer message ID and a message string.
 */
package com.prirarel.channel.global.listener;

public interface IGetCodeListener {
    void onResult(boolean isSuccess, int msgId, String msg);
}
