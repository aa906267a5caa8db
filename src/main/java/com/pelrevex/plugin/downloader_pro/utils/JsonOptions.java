/*
 * Gives each setting that the page's JS may send to init and the create methods a constant holding
 * its exact JSON key. The string value, not the field name, is what callers must send.
 */
package com.pelrevex.plugin.downloader_pro.utils;

/**
 * The JS keys that init and the create methods read.
 */
public final class JsonOptions {
    public static final String mMaxDownloadTasks = "maxDownloadTasks";
    public static final String mMaxDownloadThreads = "maxDownloadThreads";
    public static final String mDownloadDir = "downloadDir";
    public static final String mMinOperateInterval = "minOperateInterval";
    public static final String mAutoRecovery = "autoRecovery";
    public static final String mOpenRetry = "openRetry";
    public static final String mMaxRetryCount = "maxRetryCount";
    public static final String mRetryIntervalMillis = "retryIntervalMillis";
    public static final String isAssignNetworl = "isAssignNetworl";
    public static final String useBlock = "useBlock";
    public static final String caName = "caName";
    public static final String caPath = "caPath";
    /**
     * A create call needs both of these keys, and the tests expect a separate refusal message for
     * each missing one.
     */
    public static final String downUrl = "downUrl";
    public static final String saveName = "saveName";

    private JsonOptions() {
    }
}
