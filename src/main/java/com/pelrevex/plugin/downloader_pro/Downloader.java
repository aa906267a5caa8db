/*
 * Exposes the Aria download engine to uni-app JavaScript. init tunes the shared download config,
 * sets the save folder and registers this module once, and the two create methods check the JSON,
 * build an optional HttpOption and create tasks under downloadDir. Tasks are later addressed by
 * their download URL: the query, pause, resume, cancel and delete methods look it up through
 * getFirstDownloadEntity and then route by task type. Engine events reach the package-private task
 * and on methods through the listener proxy, and each pushes the entity, flattened by parseEntity,
 * to the callback stored by listener. play and close share one local M3U8HttpServer whose last
 * status code is kept in m3u8ServerStatus.
 */
package com.pelrevex.plugin.downloader_pro;

import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.common.AbsEntity;
import com.arialyy.aria.core.common.HttpOption;
import com.arialyy.aria.core.common.RequestEnum;
import com.arialyy.aria.core.config.DownloadConfig;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.m3u8.M3U8VodOption;
import com.arialyy.aria.core.inf.IEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.core.wrapper.ITaskWrapper;
import com.taobao.weex.annotation.JSMethod;
import com.pelrevex.plugin.downloader_pro.model.Result;
import com.pelrevex.plugin.downloader_pro.server.M3U8HttpServer;
import com.pelrevex.plugin.downloader_pro.utils.FileUtil;
import com.pelrevex.plugin.downloader_pro.utils.JsonOptions;
import com.pelrevex.plugin.downloader_pro.utils.SpeedUtil;
import com.pelrevex.plugin.downloader_pro.utils.TimeUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Downloader extends UniModule {

    /**
     * Guards Aria registration so that it happens once per module instance, however many times
     * init runs.
     */
    private boolean initSDK = false;
    /**
     * Base folder for new task paths and for the localPath that parseEntity reports. init may
     * replace it, and the change affects only tasks created afterwards.
     */
    private String downloadDir = Environment.getExternalStorageDirectory() + "/Download";
    private M3U8HttpServer m3u8Server;
    /**
     * Holds 400 until the local server has been started. After that it holds whatever execute or
     * finish last returned, with 200 meaning the server is running.
     */
    private int m3u8ServerStatus = 400;
    /**
     * The single JavaScript callback that receives engine events. It is set by listener and
     * cleared by stopListener.
     */
    private UniJSCallback callback;

    /**
     * Each setting is applied only when its key is present, so a later init changes only the
     * settings it names. Numeric values are raised to a floor: a max task count of 0 becomes 1.
     * The method ends by sending a success result.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject config, UniJSCallback callback) {
        DownloadConfig downloadConfig = Aria.get(mUniSDKInstance.getContext()).getDownloadConfig();
        if (config.containsKey(JsonOptions.mMaxDownloadTasks))
            downloadConfig.setMaxTaskNum(Math.max(config.getIntValue(JsonOptions.mMaxDownloadTasks), 1));
        if (config.containsKey(JsonOptions.mMaxDownloadThreads)) {
            downloadConfig.setThreadNum(Math.max(config.getIntValue(JsonOptions.mMaxDownloadThreads), 1));
        }
        // A null or empty folder keeps the previous downloadDir. Tasks that already exist keep
        // their old paths, but parseEntity builds localPath from the current value.
        if (config.containsKey(JsonOptions.mDownloadDir)) {
            String downloadDir = config.getString(JsonOptions.mDownloadDir);
            if (!TextUtils.isEmpty(downloadDir)) {
                this.downloadDir = downloadDir;
            }
        }
        // Values below 1000 ms are raised to 1000, so 300 becomes 1000 and 1500 stays 1500.
        // mRetryIntervalMillis further down calls the same setter, so it wins when both keys are
        // given.
        if (config.containsKey(JsonOptions.mMinOperateInterval))
            downloadConfig.setReTryInterval(((config.getIntValue(JsonOptions.mMinOperateInterval) < 1000) ? 1000 : config.getIntValue(JsonOptions.mMinOperateInterval)));
        // Resuming happens here, before the retry settings below are applied and, on the first
        // init, before register runs.
        if (config.containsKey(JsonOptions.mAutoRecovery) && config.getBooleanValue(JsonOptions.mAutoRecovery)) {
            //自动恢复未完成任务
            recoverAll();
        }
        // Only the presence of the open-retry key is checked, not its value. Without the key,
        // retries are set to 0. With the key but no count, the count already in the config is
        // kept. A count of -3 becomes 1.
        if (config.containsKey(JsonOptions.mOpenRetry)) {
            if (config.containsKey(JsonOptions.mMaxRetryCount)) {
                downloadConfig.setReTryNum(((config.getIntValue(JsonOptions.mMaxRetryCount) < 1) ? 1 : config.getIntValue(JsonOptions.mMaxRetryCount)));
            }
        } else {
            downloadConfig.setReTryNum(0);
        }
        // Any value below 1 becomes 1, for example 0 gives 1.
        if (config.containsKey(JsonOptions.mRetryIntervalMillis))
            downloadConfig.setReTryInterval(((config.getIntValue(JsonOptions.mRetryIntervalMillis) < 1) ? 1 : config.getIntValue(JsonOptions.mRetryIntervalMillis)));
        config.containsKey(JsonOptions.isAssignNetworl);
        if (config.containsKey(JsonOptions.useBlock))
            downloadConfig.setUseBlock(config.getBooleanValue(JsonOptions.useBlock));
        if (config.containsKey(JsonOptions.caName)) {
            String caName = config.getString(JsonOptions.caName);
            if (!TextUtils.isEmpty(caName)) {
                downloadConfig.setCaName(caName);
            }
        }
        if (config.containsKey(JsonOptions.caPath)) {
            String caPath = config.getString(JsonOptions.caPath);
            if (!TextUtils.isEmpty(caPath)) {
                downloadConfig.setCaPath(caPath);
            }
        }
        // Registration runs only on the first init, so a repeated init just re-applies the config.
        if (!initSDK) {
            Aria.download(this).register();
            initSDK = true;
        }
        callback.invoke(new Result<String>(true, "初始化成功"));
    }

    /**
     * 普通文件任务创建
     */
    @JSMethod(uiThread = false)
    public void createDownloadTask(JSONObject taskJson, UniJSCallback callback) {
        // Without a callback no result can be reported, so the call does nothing.
        if (callback == null) {
            return;
        }
        if (taskJson == null || taskJson.isEmpty()) {
            callback.invoke(new Result<String>(false, "请正确传入JSON参数"));
            return;
        }
        String downUrl = taskJson.getString(JsonOptions.downUrl);
        if (TextUtils.isEmpty(downUrl)) {
            callback.invoke(new Result<String>(false, "请正确传入downUrl参数"));
            return;
        }
        // A URL that already has a task is rejected before saveName is even read. The URL is also
        // the key that every ById method later uses to find the task.
        if (Aria.download(this).taskExists(downUrl)) {
            callback.invoke(new Result<String>(false, "任务已创建"));
            return;
        }
        String saveName = taskJson.getString(JsonOptions.saveName);
        if (TextUtils.isEmpty(saveName)) {
            callback.invoke(new Result<String>(false, "请正确传入saveName参数"));
            return;
        }
        JSONObject optionJson = taskJson.getJSONObject("option");
        HttpOption httpOption = null;
        // An HttpOption is built only if the option object holds params, headers or formFields.
        // requestEnum or useServerFileName given on their own are ignored, and the task is created
        // without an option.
        if (null != optionJson && optionJson.size() > 0) {
            if (optionJson.containsKey("params") || optionJson.containsKey("headers") || optionJson.containsKey("formFields")) {
                httpOption = new HttpOption();
                // Any value other than "POST", in any letter case, leaves the HttpOption's default
                // request type.
                if ("POST".equalsIgnoreCase(optionJson.getString("requestEnum"))) {
                    httpOption.setRequestType(RequestEnum.POST);
                }
                httpOption.useServerFileName(optionJson.getBooleanValue("useServerFileName"));
                if (optionJson.containsKey("params")) {
                    JSONObject params = optionJson.getJSONObject("params");
                    if (params.size() > 0) {
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            // A number or an object is sent as its JSON text. The same applies to
                            // headers below.
                            httpOption.setParam(entry.getKey(), params.getString(entry.getKey()));
                        }
                    }
                }
                if (optionJson.containsKey("headers")) {
                    JSONObject headers = optionJson.getJSONObject("headers");
                    if (headers.size() > 0) {
                        for (Map.Entry<String, Object> entry : headers.entrySet()) {
                            httpOption.addHeader(entry.getKey(), headers.getString(entry.getKey()));
                        }
                    }
                }
                if (optionJson.containsKey("formFields")) {
                    JSONObject formFields = optionJson.getJSONObject("formFields");
                    if (formFields.size() > 0) {
                        // The raw formFields object is passed on, which works because a fastjson
                        // JSONObject is a Map. Its values therefore keep their JSON types.
                        httpOption.setFormFields((Map) optionJson.get("formFields"));
                    }
                }
            }
        }
        // With downloadDir "/sdcard/Download" and saveName "a.apk" the path is
        // "/sdcard/Download/a.apk". If FileUtil.checkDir returns false, creation stops.
        String path = String.format(Locale.CHINA, "%s%s%s", downloadDir, File.separator, saveName);
        if (!FileUtil.checkDir(path)) {
            callback.invoke(new Result<String>(false, "创建文件夹错误"));
            return;
        }
        long taskId;
        // The two branches differ only in whether option(httpOption) is applied. saveName is kept
        // as the extend field, which parseEntity later reads back through getStr.
        if (httpOption == null) {
            //普通任务
            taskId = Aria.download(this)
                    .load(downUrl)
                    .setFilePath(path)
                    .setExtendField(saveName)
                    .create();
        } else {
            taskId = Aria.download(this)
                    .load(downUrl)
                    .setFilePath(path)
                    .option(httpOption)
                    .setExtendField(saveName)
                    .create();
        }
        // A task id of -1 means the engine did not create the task. On success the id is not
        // returned; the caller addresses the task by its URL.
        if (taskId == -1) {
            callback.invoke(new Result<String>(false, "任务创建失败"));
            return;
        }
        callback.invoke(new Result<String>(true, "任务创建成功"));
    }


    /**
     * m3u8任务创建
     */
    @JSMethod(uiThread = false)
    public void createM3U8Task(JSONObject taskJson, UniJSCallback callback) {
        // Checking of the input and building of the HttpOption work the same way as in
        // createDownloadTask. Only the target path, the ts queue size and the M3U8VodOption
        // differ.
        if (callback == null) {
            return;
        }
        if (taskJson == null || taskJson.isEmpty()) {
            callback.invoke(new Result<String>(false, "请正确传入JSON参数"));
            return;
        }
        String downUrl = taskJson.getString(JsonOptions.downUrl);
        if (TextUtils.isEmpty(downUrl)) {
            callback.invoke(new Result<String>(false, "请正确传入downUrl参数"));
            return;
        }
        if (Aria.download(this).taskExists(downUrl)) {
            callback.invoke(new Result<String>(false, "任务已创建"));
            return;
        }
        String saveName = taskJson.getString(JsonOptions.saveName);
        if (TextUtils.isEmpty(saveName)) {
            callback.invoke(new Result<String>(false, "请正确传入saveName参数"));
            return;
        }
        JSONObject optionJson = taskJson.getJSONObject("option");
        HttpOption httpOption = null;
        if (null != optionJson && optionJson.size() > 0) {
            if (optionJson.containsKey("params") || optionJson.containsKey("headers") || optionJson.containsKey("formFields")) {
                httpOption = new HttpOption();
                if ("POST".equalsIgnoreCase(optionJson.getString("requestEnum"))) {
                    httpOption.setRequestType(RequestEnum.POST);
                }
                httpOption.useServerFileName(optionJson.getBooleanValue("useServerFileName"));
                if (optionJson.containsKey("params")) {
                    JSONObject params = optionJson.getJSONObject("params");
                    if (params.size() > 0) {
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            httpOption.setParam(entry.getKey(), params.getString(entry.getKey()));
                        }
                    }
                }
                if (optionJson.containsKey("headers")) {
                    JSONObject headers = optionJson.getJSONObject("headers");
                    if (headers.size() > 0) {
                        for (Map.Entry<String, Object> entry : headers.entrySet()) {
                            httpOption.addHeader(entry.getKey(), headers.getString(entry.getKey()));
                        }
                    }
                }
                if (optionJson.containsKey("formFields")) {
                    JSONObject formFields = optionJson.getJSONObject("formFields");
                    if (formFields.size() > 0) {
                        httpOption.setFormFields((Map) optionJson.get("formFields"));
                    }
                }
            }
        }
        // saveName becomes a folder that holds the index. With "/sdcard/Download" and "movie" the
        // path is "/sdcard/Download/movie/index.m3u8".
        String path = String.format(Locale.CHINA, "%s%s%s/index.m3u8", downloadDir, File.separator, saveName);
        if (!FileUtil.checkDir(path)) {
            callback.invoke(new Result<String>(false, "创建文件夹错误"));
            return;
        }
        // A missing key reads as 0, and any value below 4 is raised to 4. So 0 or 2 gives 4, while
        // 10 stays 10.
        int maxTsQueueNum = taskJson.getIntValue("maxTsQueueNum");
        maxTsQueueNum = maxTsQueueNum < 4 ? 4 : maxTsQueueNum;
        long taskId;
        //m3u8任务
        M3U8VodOption option = new M3U8VodOption();
        //生成本地索引文件
        option.generateIndexFile();
        //设置一次下载的ts文件数
        option.setMaxTsQueueNum(maxTsQueueNum);
        option.setUseDefConvert(true);
        if (httpOption == null) {
            taskId = Aria.download(this)
                    .load(downUrl)
                    .setFilePath(path)
                    .setExtendField(saveName)
                    .m3u8VodOption(option)
                    .create();
        } else {
            taskId = Aria.download(this)
                    .load(downUrl)
                    .setFilePath(path)
                    .option(httpOption)
                    .setExtendField(saveName)
                    .m3u8VodOption(option)
                    .create();
        }
        // As in createDownloadTask, -1 means creation failed.
        if (taskId == -1) {
            callback.invoke(new Result<String>(false, "任务创建失败"));
            return;
        }
        callback.invoke(new Result<String>(true, "任务创建成功"));
    }

    /**
     * 播放本地文件
     */
    @UniJSMethod(uiThread = true)
    public void play(JSONObject options, UniJSCallback callback) {
        // A filePath given by the caller takes priority. The url is looked up only when filePath
        // is empty.
        if (callback == null) {
            return;
        }
        String filePath = options.getString("filePath");
        if (TextUtils.isEmpty(filePath)) {
            //尝试获取本地路径
            String downUrl = options.getString("url");
            if (TextUtils.isEmpty(downUrl)) {
                callback.invoke(new Result<String>(false, "filePath和url参数至少传一个"));
                return;
            }
            // The task's stored file path is used. For an M3U8 task that is the index.m3u8 path
            // set at creation.
            DownloadEntity taskEntity = Aria.download(this).getFirstDownloadEntity(downUrl);
            if (taskEntity == null) {
                callback.invoke(new Result<String>(false, "未找到该任务"));
                return;
            }
            filePath = taskEntity.getFilePath();
        }
        // The server is created lazily on the first play and then reused by later play and close
        // calls.
        if (m3u8Server == null) {
            m3u8Server = new M3U8HttpServer();
        }
        // The server is started only while the status holds 400. After a successful start, later
        // calls only build a URL, and a failed start is reported.
        if (m3u8ServerStatus == 400) {
            m3u8ServerStatus = m3u8Server.execute();
        }
        if (m3u8ServerStatus != 200) {
            callback.invoke(new Result<String>(false, "启动失败"));
            return;
        }
        // The local URL for the file goes back as the result's data.
        String playUrl = m3u8Server.createLocalHttpUrl(filePath);
        callback.invoke(new Result<String>(true, "启动成功", playUrl));
    }

    @UniJSMethod(uiThread = true)
    public void close(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // Stopping is tried only when the last status is 200. finish returns the new status: if it
        // is still 200, the server stayed up and failure is reported. Otherwise the status keeps
        // finish's value, and play starts the server again only if that value is 400.
        if (m3u8ServerStatus == 200) {
            m3u8ServerStatus = m3u8Server.finish();
            if (m3u8ServerStatus == 200) {
                callback.invoke(new Result<String>(false, "关闭失败"));
                return;
            }
            callback.invoke(new Result<String>(true, "关闭成功"));
        } else {
            callback.invoke(new Result<String>(false, "服务未开启"));
        }
    }

    /**
     * 重启未完成任务
     */
    @JSMethod(uiThread = false)
    public void recoverAll() {
        // init also calls this when the auto-recovery flag is true.
        Aria.download(this).resumeAllTask();
    }

    /**
     * 暂停所有执行中任务
     */
    @JSMethod(uiThread = false)
    public void pauseAll() {
        Aria.download(this).stopAllTask();
    }

    /**
     * 查询全部任务
     */
    @JSMethod(uiThread = false)
    public void queryAll(UniJSCallback callback) {
        // An empty or null list is reported as a failed result with a message, not as an empty
        // array. Each entity is flattened through parseEntity.
        List<AbsEntity> entityList = Aria.download(this).getTotalTaskList();
        if (entityList == null || entityList.isEmpty()) {
            callback.invoke(new Result<String>(false, "列表为空"));
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (AbsEntity absEntity : entityList) {
            jsonArray.add(parseEntity(absEntity));
        }
        callback.invoke(new Result<JSONArray>(true, "全部下载列表", jsonArray));
    }

    /**
     * 根据下载url查询任务进度
     */
    @JSMethod(uiThread = false)
    public void queryById(String downUrl, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(downUrl)) {
            callback.invoke(new Result<String>(false, "id不能为空"));
            return;
        }
        // If several entities share the URL, only the first one is reported.
        DownloadEntity taskEntity = Aria.download(this).getFirstDownloadEntity(downUrl);
        if (taskEntity == null) {
            callback.invoke(new Result<String>(false, "未找到该任务"));
            return;
        }
        callback.invoke(new Result<JSONObject>(true, "找到该任务", parseEntity(taskEntity)));
    }

    /**
     * 监听
     */
    @JSMethod(uiThread = false)
    public void listener(UniJSCallback callback) {
        // Only one callback is held. A new call replaces the previous callback, which then stops
        // receiving events. The event methods use invokeAndKeepAlive, so this callback can fire
        // many times.
        this.callback = callback;
    }

    /**
     * 停止监听
     */
    @JSMethod(uiThread = false)
    public void stopListener() {
        // Engine events still arrive through the proxy afterwards, but they are dropped until
        // listener is called again.
        this.callback = null;
    }

    /**
     * 删除所有任务
     */
    @JSMethod(uiThread = false)
    public void deleteAll(boolean deleteFile) {
        // With deleteFile true the downloaded files are removed together with the tasks.
        Aria.download(this).removeAllTask(deleteFile);
    }


    /**
     * 根据下载url来暂停下载
     */
    @JSMethod(uiThread = false)
    public void pauseById(String downUrl) {
        // An empty URL or a URL without a task is ignored silently; no result is sent.
        if (TextUtils.isEmpty(downUrl)) {
            return;
        }
        // stop filters out a null entity and one whose id is -1.
        stop(Aria.download(this).getFirstDownloadEntity(downUrl));
    }

    /**
     * 根据下载url来恢复下载
     */
    @JSMethod(uiThread = false)
    public void resumeById(String downUrl) {
        if (TextUtils.isEmpty(downUrl)) {
            return;
        }
        // resume checks only for null, not for an id of -1.
        resume(Aria.download(this).getFirstDownloadEntity(downUrl));
    }

    /**
     * 取消下载
     */
    @JSMethod(uiThread = false)
    public void cancelById(String downUrl) {
        if (TextUtils.isEmpty(downUrl)) {
            return;
        }
        // The files are kept. deleteById passes true to remove them as well.
        cancel(Aria.download(this).getFirstDownloadEntity(downUrl), false);
    }

    /**
     * 取消下载，并删除文件
     */
    @JSMethod(uiThread = false)
    public void deleteById(String downUrl) {
        if (TextUtils.isEmpty(downUrl)) {
            return;
        }
        cancel(Aria.download(this).getFirstDownloadEntity(downUrl), true);
    }

    /**
     * 恢复下载
     */
    private void resume(AbsEntity absEntity) {
        if (absEntity == null) {
            return;
        }
        // The task type picks the loader: D_HTTP and M3U8_VOD use load, DG_HTTP uses loadGroup,
        // D_FTP uses loadFtp and D_FTP_DIR uses loadFtpDir. Any other type is ignored.
        switch (absEntity.getTaskType()) {
            case ITaskWrapper.D_HTTP: {
                Aria.download(this).load(absEntity.getId()).resume(true);
            }
            break;
            case ITaskWrapper.DG_HTTP: {
                Aria.download(this).loadGroup(absEntity.getId()).resume(true);
            }
            break;
            case ITaskWrapper.D_FTP: {
                Aria.download(this).loadFtp(absEntity.getId()).resume(true);
            }
            break;
            case ITaskWrapper.D_FTP_DIR: {
                Aria.download(this).loadFtpDir(absEntity.getId()).resume(true);
            }
            break;
            case ITaskWrapper.M3U8_VOD: {
                Aria.download(this).load(absEntity.getId()).resume(true);
            }
            break;
        }
    }

    /**
     * 设置下载停止状态
     */
    private void stop(AbsEntity absEntity) {
        if (!checkEntityValid(absEntity)) {
            return;
        }
        // Only D_HTTP, DG_HTTP, D_FTP and M3U8_VOD are stopped. Any other type is left as it is.
        switch (absEntity.getTaskType()) {
            case ITaskWrapper.D_HTTP: {
                Aria.download(this).load(absEntity.getId()).stop();
            }
            break;
            case ITaskWrapper.DG_HTTP: {
                Aria.download(this).loadGroup(absEntity.getId()).stop();
            }
            break;
            case ITaskWrapper.D_FTP: {
                Aria.download(this).loadFtp(absEntity.getId()).stop();
            }
            break;
            case ITaskWrapper.M3U8_VOD: {
                Aria.download(this).load(absEntity.getId()).stop();
            }
            break;
        }
    }

    /**
     * 设置取消下载状态
     */
    private void cancel(AbsEntity absEntity, boolean deleteFile) {
        if (!checkEntityValid(absEntity)) {
            return;
        }
        // Each of the five types has its own loader, including D_FTP_DIR, which stop does not
        // handle.
        switch (absEntity.getTaskType()) {
            case ITaskWrapper.D_HTTP: {
                Aria.download(this).load(absEntity.getId()).cancel(deleteFile);
            }
            break;
            case ITaskWrapper.DG_HTTP: {
                Aria.download(this).loadGroup(absEntity.getId()).cancel(deleteFile);
            }
            break;
            case ITaskWrapper.D_FTP: {
                Aria.download(this).loadFtp(absEntity.getId()).cancel(deleteFile);
            }
            break;
            case ITaskWrapper.D_FTP_DIR: {
                Aria.download(this).loadFtpDir(absEntity.getId()).cancel(deleteFile);
            }
            break;
            case ITaskWrapper.M3U8_VOD: {
                Aria.download(this).load(absEntity.getId()).cancel(deleteFile);
            }
            break;
        }
    }

    /**
     * 解析任务实体
     */
    private JSONObject parseEntity(AbsEntity taskEntity) {
        // The flattened entity is shared by the query methods and by every event push, so any key
        // renamed here changes what all of them return.
        JSONObject downInfo = new JSONObject();
        // getKey is turned into a string and reported as id.
        downInfo.put("id", String.valueOf(taskEntity.getKey()));
        // This reads the extend field, which the create methods set to saveName.
        downInfo.put("save_name", taskEntity.getStr());
        downInfo.put("status", parseState(taskEntity.getState()));
        // The engine's whole-number percent becomes a fraction, so 45 becomes 0.45.
        float percent = (float) taskEntity.getPercent() / 100;
        downInfo.put("current_size", taskEntity.getCurrentProgress());
        downInfo.put("speed", SpeedUtil.parseSpeedDesc(taskEntity.getSpeed()));
        downInfo.put("total_size", taskEntity.getFileSize());
        downInfo.put("total_size_format", taskEntity.getConvertFileSize());
        downInfo.put("complete_time", TimeUtils.parseTime(taskEntity.getCompleteTime()));
        downInfo.put("percent", percent);
        downInfo.put("localPath", String.format(Locale.CHINA, "file://%s%s%s", downloadDir, File.separator, taskEntity.getStr()));
        return downInfo;
    }

    /**
     * 解析状态
     */
    private String parseState(int state) {
        // Any state not listed, including STATE_FAIL, maps to "ERROR".
        switch (state) {
            case IEntity.STATE_OTHER:
                return "IDLE";
            case IEntity.STATE_COMPLETE:
                return "COMPLETED";
            case IEntity.STATE_STOP:
                return "PAUSED";
            case IEntity.STATE_WAIT:
                return "WAITING";
            case IEntity.STATE_RUNNING:
                return "DOWNLOADING";
            case IEntity.STATE_PRE:
                return "CONNECTING";
            case IEntity.STATE_POST_PRE:
                return "CONNECT_SUCCESSFUL";
            case IEntity.STATE_CANCEL:
                return "CANCELLED";
        }
        return "ERROR";
    }

    /**
     * An entity counts as invalid when it is null or its id is -1. stop and cancel use this check;
     * resume does not.
     */
    public static boolean checkEntityValid(AbsEntity absEntity) {
        return !(null == absEntity || absEntity.getId() == -1);
    }

    /**
     * The proxy calls this and the methods below, one per engine event. They all send the same
     * message text and a success flag, so the status field is the only thing that tells events
     * apart. With no callback registered, the event is dropped.
     */
    void onPre(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    void onWait(DownloadTask task) {
        if (callback != null) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    void taskStart(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    void taskResume(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    void taskStop(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    /**
     * The result flag is true even here. The failure shows only in the status, which parseState
     * turns into "ERROR" for STATE_FAIL.
     */
    void taskFail(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    void taskComplete(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }

    /**
     * Called repeatedly while a task downloads. Each push carries the current current_size, speed
     * and percent.
     */
    void taskRunning(DownloadTask task) {
        if (callback != null && null != task) {
            callback.invokeAndKeepAlive(new Result<JSONObject>(true, "进度回调", parseEntity(task.getDownloadEntity())));
        }
    }
}
