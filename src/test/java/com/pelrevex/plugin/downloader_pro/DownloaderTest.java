package com.pelrevex.plugin.downloader_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.config.DownloadConfig;
import com.pelrevex.plugin.downloader_pro.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import fi.iki.elonen.SimpleWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Drives Downloader as the uni-app host joins it, against files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File www, dir;
    SimpleWebServer server;
    /** While set, the server sends 2 KB every 50 ms, so that a download keeps running. */
    volatile boolean slow;
    Downloader downloader;
    Calls calls = new Calls();

    static class Calls implements UniJSCallback {
        final List<Result<?>> results = new ArrayList<>();
        @Override public void invoke(Object data) { results.add((Result<?>) data); }
        @Override public void invokeAndKeepAlive(Object data) { results.add((Result<?>) data); }
        Result<?> last() { return results.get(results.size() - 1); }
    }

    @Before public void setUp() throws Exception {
        www = tmp.newFolder("www");
        dir = tmp.newFolder("dl");
        server = new SimpleWebServer("127.0.0.1", 0, www, true) {
            @Override public Response serve(IHTTPSession session) {
                Response response = super.serve(session);
                if (slow && response.getData() != null) {
                    response.setData(new FilterInputStream(response.getData()) {
                        @Override public int read(byte[] b, int off, int len) throws IOException {
                            try {
                                if (slow) Thread.sleep(50);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                            return super.read(b, off, Math.min(len, 2048));
                        }
                    });
                }
                return response;
            }
        };
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
        downloader = new Downloader();
        downloader.mUniSDKInstance = new UniSDKInstance(app);
        downloader.init(JSONObject.parseObject("{\"downloadDir\": \"" + dir + "\"}"), calls);
    }

    @After public void tearDown() {
        slow = false;
        Aria.download(downloader).removeAllTask(true);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getListeningPort() + "/" + name;
    }

    byte[] serve(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(www, name).toPath(), data);
        return data;
    }

    /** Lets the main looper run, where Aria delivers its events, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    Result<?> create(String name) {
        downloader.createDownloadTask(JSONObject.parseObject("{\"downUrl\": \"" + url(name) + "\", \"saveName\": \"" + name + "\"}"), calls);
        return calls.last();
    }

    /** The task's JSON from queryById, or null when there is none. */
    JSONObject query(String name) {
        downloader.queryById(url(name), calls);
        return (JSONObject) calls.last().getData();
    }

    void awaitStatus(String name, String status) throws InterruptedException {
        await(() -> query(name) != null && status.equals(query(name).getString("status")));
    }

    void awaitFile(String name, byte[] data) throws Exception {
        File saved = new File(dir, name);
        await(() -> saved.length() == data.length && "COMPLETED".equals(query(name).getString("status")));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test public void initAppliesKeysWithFloorsAndRetryRule() {
        DownloadConfig config = Aria.get(RuntimeEnvironment.getApplication()).getDownloadConfig();
        downloader.init(JSONObject.parseObject("{\"maxDownloadTasks\": 0, \"maxDownloadThreads\": 3, \"maxRetryCount\": 5,"
                + " \"retryIntervalMillis\": 0, \"useBlock\": true, \"caName\": \"ca.pem\"}"), calls);
        assertTrue(calls.last().isSuccess());
        assertEquals(1, config.getMaxTaskNum());
        assertEquals(3, config.getThreadNum());
        assertEquals(0, config.getReTryNum());
        assertEquals(1, config.getReTryInterval());
        assertTrue(config.isUseBlock());
        assertEquals("ca.pem", config.getCaName());
        downloader.init(JSONObject.parseObject("{\"openRetry\": false, \"maxRetryCount\": 0, \"minOperateInterval\": 10}"), calls);
        assertEquals(1, config.getReTryNum());
        assertEquals(1000, config.getReTryInterval());
    }

    @Test public void createDownloadTaskDownloadsTheServedFile() throws Exception {
        byte[] data = serve("a.bin", 300000);
        assertTrue(create("a.bin").isSuccess());
        awaitFile("a.bin", data);
    }

    @Test public void createDownloadTaskRefusesBadInput() throws Exception {
        serve("a.bin", 1000);
        downloader.createDownloadTask(new JSONObject(), calls);
        assertEquals("请正确传入JSON参数", calls.last().getMsg());
        downloader.createDownloadTask(JSONObject.parseObject("{\"saveName\": \"a.bin\"}"), calls);
        assertEquals("请正确传入downUrl参数", calls.last().getMsg());
        downloader.createDownloadTask(JSONObject.parseObject("{\"downUrl\": \"" + url("a.bin") + "\"}"), calls);
        assertEquals("请正确传入saveName参数", calls.last().getMsg());
        assertTrue(create("a.bin").isSuccess());
        assertEquals("任务已创建", create("a.bin").getMsg());
        assertFalse(calls.last().isSuccess());
    }
}
