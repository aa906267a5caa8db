package com.pelrevex.plugin.downloader_pro.model;

/**
 * What the page's JS receives, as JSON: the success flag, the message and the data.
 */
public class Result<T> {
    private final boolean success;
    private final String msg;
    private final T data;

    public Result(boolean success, String msg) {
        this(success, msg, null);
    }

    public Result(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
