/*
 * Runs the Downloader module end to end under Robolectric. Each test serves generated files from a
 * temporary folder through a local SimpleWebServer, calls Downloader's JS methods with a recording
 * callback, and idles the main looper so that Aria's events and status changes arrive. The helpers
 * chain: create calls createDownloadTask, query reads queryById's newest result, and awaitStatus
 * and awaitFile poll query until a status or a complete file shows up. The held flag stalls served
 * bytes so that a download stays in progress. Aria keeps its tasks between calls, so tearDown
 * removes every task and waits before stopping the server.
 */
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
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Drives Downloader as the uni-app host joins it, against files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Creates fresh www and dl folders for each test and deletes them afterwards, so files from
     * one test can't reach the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * www is the server's root; dir is the download folder handed to init as downloadDir.
     */
    File www, dir;
    /**
     * Bound to port 0 in setUp, so url reads the real port back with getListeningPort.
     */
    SimpleWebServer server;
    /** While set, the server holds back the bytes of each file, so that a download keeps running. */
    volatile boolean held;
    Downloader downloader;
    /**
     * Shared by most helpers, which read calls.last(), so each helper must make its Downloader
     * call immediately before it reads.
     */
    Calls calls = new Calls();

    /**
     * Records each Result in arrival order and counts invokeAndKeepAlive calls apart, so a test
     * can check that listener events come through the kept-alive path.
     */
    static class Calls implements UniJSCallback {
        final List<Result<?>> results = new ArrayList<>();
        int keptAlive;
        /**
         * The cast makes a payload that isn't a Result fail the test with ClassCastException.
         */
        @Override public void invoke(Object data) { results.add((Result<?>) data); }
        @Override public void invokeAndKeepAlive(Object data) { keptAlive++; invoke(data); }
        /**
         * Throws IndexOutOfBoundsException when nothing has been recorded yet.
         */
        Result<?> last() { return results.get(results.size() - 1); }
    }

    @Before public void setUp() throws Exception {
        www = tmp.newFolder("www");
        dir = tmp.newFolder("dl");
        server = new SimpleWebServer("127.0.0.1", 0, www, true) {
            @Override public Response serve(IHTTPSession session) {
                Response response = super.serve(session);
                // The check runs once per response at serve time, so only a body that is requested
                // while held is set gets wrapped.
                if (held && response.getData() != null) {
                    response.setData(new FilterInputStream(response.getData()) {
                        @Override public int read(byte[] b, int off, int len) throws IOException {
                            // Each read waits, polling every 20 ms, until held is cleared, so the
                            // request is answered but its bytes don't flow and the download stays
                            // unfinished.
                            try {
                                while (held) Thread.sleep(20);
                            } catch (InterruptedException e) {
                                // Rethrows the interrupt as IOException, the checked exception
                                // that read may throw.
                                throw new IOException(e);
                            }
                            return super.read(b, off, len);
                        }
                    });
                }
                return response;
            }
        };
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions that Aria checks before it downloads.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers 1 << 20 (1048576) total, free and available blocks for dl, so the free-space
        // check passes for every file these tests serve.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
        downloader = new Downloader();
        // Set before init because the module reaches its Context through this instance.
        downloader.mUniSDKInstance = new UniSDKInstance(app);
        // Starts with only downloadDir set, so every test downloads into dl.
        downloader.init(JSONObject.parseObject("{\"downloadDir\": \"" + dir + "\"}"), calls);
    }

    @After public void tearDown() throws Exception {
        // Clears held first, so no server read is left waiting and a running download can end.
        held = false;
        // Waits out Aria's 500 ms window, so removeAllTask isn't dropped for coming too soon after
        // the test's last whole-queue command.
        settle();
        // The argument true also deletes the downloaded files.
        Aria.download(downloader).removeAllTask(true);
        // Waits until Aria lists no tasks, so the next test starts with no leftover records under
        // the same ids.
        await(() -> Aria.download(downloader).getTotalTaskList().isEmpty());
        // A second pause lets Aria finish the removal before the server goes away.
        settle();
        server.stop();
    }

    /**
     * Lets Aria finish handling the last command on the main looper. Aria also drops a whole-queue
     * command that comes within 500 ms of the previous one.
     */
    static void settle() throws InterruptedException {
        // 600 ms is 100 ms past the 500 ms window, and await keeps idling the looper while it
        // waits.
        long end = System.currentTimeMillis() + 600;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * This URL also serves as the task id in queryById, pauseById and the other id methods.
     */
    String url(String name) {
        return "http://127.0.0.1:" + server.getListeningPort() + "/" + name;
    }

    byte[] serve(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with size makes a given size always produce the same bytes, so a.bin and b.bin
        // at 1000 bytes each have identical content.
        new Random(size).nextBytes(data);
        Files.write(new File(www, name).toPath(), data);
        return data;
    }

    /** Lets the main looper run, where Aria delivers its events, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // A 30 s limit; past it, assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives Aria's and the server's threads time to move before the next idle.
            Thread.sleep(20);
        }
    }

    Result<?> create(String name) {
        // Sends the served URL as downUrl and the same name as saveName, so the file lands at
        // dir/name.
        downloader.createDownloadTask(JSONObject.parseObject("{\"downUrl\": \"" + url(name) + "\", \"saveName\": \"" + name + "\"}"), calls);
        return calls.last();
    }

    /** The task's JSON from queryById, or null when there is none. */
    JSONObject query(String name) {
        // The cast yields null when queryById finds no task and passes null data.
        downloader.queryById(url(name), calls);
        return (JSONObject) calls.last().getData();
    }

    void awaitStatus(String name, String status) throws InterruptedException {
        // Each query call runs a fresh queryById; the first one guards against null before the
        // status is read.
        await(() -> query(name) != null && status.equals(query(name).getString("status")));
    }

    void awaitFile(String name, byte[] data) throws Exception {
        File saved = new File(dir, name);
        // Checks the file length first, so the status is only queried once all bytes are on disk.
        await(() -> saved.length() == data.length && "COMPLETED".equals(query(name).getString("status")));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test public void initAppliesKeysWithFloorsAndRetryRule() {
        // Read once, before init runs, so the asserts hold only if init updates this same config
        // object in place.
        DownloadConfig config = Aria.get(RuntimeEnvironment.getApplication()).getDownloadConfig();
        downloader.init(JSONObject.parseObject("{\"maxDownloadTasks\": 3, \"maxDownloadThreads\": 0, \"maxRetryCount\": 5,"
                + " \"retryIntervalMillis\": 0, \"useBlock\": true, \"caName\": \"ca.pem\"}"), calls);
        assertTrue(calls.last().isSuccess());
        // Traces the rule that the asserts expect: 3 tasks pass as given, 0 threads become 1, a
        // retry count of 5 reads 0 and an interval of 0 reads 1.
        assertEquals(3, config.getMaxTaskNum());
        assertEquals(1, config.getThreadNum());
        assertEquals(0, config.getReTryNum());
        assertEquals(1, config.getReTryInterval());
        assertTrue(config.isUseBlock());
        assertEquals("ca.pem", config.getCaName());
        // With openRetry false and maxRetryCount 0, the asserts expect a retry count of 1 and an
        // interval of 1000; minOperateInterval is sent but not checked.
        downloader.init(JSONObject.parseObject("{\"openRetry\": false, \"maxRetryCount\": 0, \"minOperateInterval\": 10}"), calls);
        assertEquals(1, config.getReTryNum());
        assertEquals(1000, config.getReTryInterval());
    }

    @Test public void createDownloadTaskDownloadsTheServedFile() throws Exception {
        byte[] data = serve("a.bin", 300000);
        assertTrue(create("a.bin").isSuccess());
        awaitFile("a.bin", data);
        byte[] b = serve("b.bin", 1000);
        // Adds option params and headers; only success and the file are checked, so the extra keys
        // must not block the download.
        downloader.createDownloadTask(JSONObject.parseObject("{\"downUrl\": \"" + url("b.bin") + "\", \"saveName\": \"b.bin\","
                + " \"option\": {\"params\": {\"n\": 1}, \"headers\": {\"X-N\": 2}}}"), calls);
        assertTrue(calls.last().isSuccess());
        awaitFile("b.bin", b);
    }

    /** A create method refuses an empty JSON, a missing downUrl and a missing saveName. */
    void assertRefusesMissingKeys(BiConsumer<JSONObject, UniJSCallback> create, String name) {
        // Each call lacks one more key than the reference call would need, and each message is
        // compared exactly.
        create.accept(new JSONObject(), calls);
        assertEquals("请正确传入JSON参数", calls.last().getMsg());
        create.accept(JSONObject.parseObject("{\"saveName\": \"" + name + "\"}"), calls);
        assertEquals("请正确传入downUrl参数", calls.last().getMsg());
        create.accept(JSONObject.parseObject("{\"downUrl\": \"" + url(name) + "\"}"), calls);
        assertEquals("请正确传入saveName参数", calls.last().getMsg());
    }

    @Test public void createDownloadTaskRefusesBadInput() throws Exception {
        serve("a.bin", 1000);
        assertRefusesMissingKeys(downloader::createDownloadTask, "a.bin");
        // Creating the same URL twice is refused with a failed Result that carries its own
        // message.
        assertTrue(create("a.bin").isSuccess());
        assertEquals("任务已创建", create("a.bin").getMsg());
        assertFalse(calls.last().isSuccess());
    }

    @Test public void queryAllListsEveryTask() throws Exception {
        // With no tasks, queryAll reports failure rather than an empty list.
        downloader.queryAll(calls);
        assertEquals("列表为空", calls.last().getMsg());
        assertFalse(calls.last().isSuccess());
        byte[] data = serve("a.bin", 1000);
        create("a.bin");
        awaitFile("a.bin", data);
        downloader.queryAll(calls);
        // The only task is the first entry.
        JSONObject task = ((JSONArray) calls.last().getData()).getJSONObject(0);
        assertEquals(url("a.bin"), task.getString("id"));
        assertEquals("a.bin", task.getString("save_name"));
        assertEquals(1000, task.getLongValue("current_size"));
        assertEquals(1000, task.getLongValue("total_size"));
        // Percent is the fraction done, exactly 1.0 for a finished 1000-byte file.
        assertEquals(1.0, task.getDoubleValue("percent"), 0);
        assertEquals("file://" + dir + "/a.bin", task.getString("localPath"));
    }

    @Test public void queryByIdFindsOnlyItsTask() throws Exception {
        byte[] data = serve("a.bin", 1000);
        create("a.bin");
        awaitFile("a.bin", data);
        assertEquals(url("a.bin"), query("a.bin").getString("id"));
        // An empty id is refused with its own message.
        downloader.queryById("", calls);
        assertEquals("id不能为空", calls.last().getMsg());
        // b.bin is never created, so the lookup misses.
        downloader.queryById(url("b.bin"), calls);
        assertEquals("未找到该任务", calls.last().getMsg());
    }

    static String status(Result<?> event) {
        return ((JSONObject) event.getData()).getString("status");
    }

    @Test public void listenerGetsEventsUntilStopListener() throws Exception {
        Calls events = new Calls();
        // Registered before create, so the first event of a.bin is seen.
        downloader.listener(events);
        serve("a.bin", 1000);
        held = true;
        create("a.bin");
        await(() -> !events.results.isEmpty());
        assertNotEquals("COMPLETED", status(events.results.get(0)));
        held = false;
        await(() -> "COMPLETED".equals(status(events.last())));
        // Every listener event must come through invokeAndKeepAlive.
        assertEquals(events.results.size(), events.keptAlive);
        downloader.stopListener();
        int seen = events.results.size();
        serve("b.bin", 1000);
        // After stopListener, b.bin runs to completion, and the extra idle flushes any event that
        // is still queued.
        create("b.bin");
        awaitStatus("b.bin", "COMPLETED");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, events.results.size());
    }

    @Test public void pauseByIdAndResumeById() throws Exception {
        byte[] data = serve("a.bin", 200000);
        held = true;
        create("a.bin");
        // Waits for DOWNLOADING so that the pause hits a running task.
        awaitStatus("a.bin", "DOWNLOADING");
        downloader.pauseById(url("a.bin"));
        awaitStatus("a.bin", "PAUSED");
        held = false;
        // Releases the hold and lets the pause settle before resuming, so the resume isn't
        // dropped.
        settle();
        downloader.resumeById(url("a.bin"));
        awaitFile("a.bin", data);
    }

    @Test public void cancelByIdKeepsTheFileAndDeleteByIdRemovesIt() throws Exception {
        byte[] a = serve("a.bin", 1000), b = serve("b.bin", 1000);
        create("a.bin");
        create("b.bin");
        awaitFile("a.bin", a);
        awaitFile("b.bin", b);
        // cancelById must keep a.bin on disk while deleteById removes b.bin, and both ids must
        // disappear from queries.
        downloader.cancelById(url("a.bin"));
        downloader.deleteById(url("b.bin"));
        await(() -> query("a.bin") == null && query("b.bin") == null);
        assertTrue(new File(dir, "a.bin").exists());
        assertFalse(new File(dir, "b.bin").exists());
    }

    @Test public void pauseAllThenRecoverAllOrInitWithAutoRecovery() throws Exception {
        byte[] a = serve("a.bin", 200000), b = serve("b.bin", 200000), c = serve("c.bin", 200000);
        createAndPauseAll("a.bin", "b.bin");
        downloader.recoverAll();
        awaitFile("a.bin", a);
        awaitFile("b.bin", b);
        createAndPauseAll("c.bin");
        // init with autoRecovery resumes the paused c.bin without a recoverAll call.
        downloader.init(JSONObject.parseObject("{\"autoRecovery\": true}"), calls);
        awaitFile("c.bin", c);
    }

    /** Starts the downloads while the server holds them back, then pauses them all. */
    void createAndPauseAll(String... names) throws Exception {
        held = true;
        for (String name : names) create(name);
        // Waits for every task to run before pauseAll, so none is still pending when the pause is
        // sent.
        for (String name : names) awaitStatus(name, "DOWNLOADING");
        // The pause keeps pauseAll from landing within 500 ms of the earlier commands.
        settle();
        downloader.pauseAll();
        for (String name : names) awaitStatus(name, "PAUSED");
        held = false;
        settle();
    }

    @Test public void deleteAllRemovesEveryTaskAndItsFilesWhenAsked() throws Exception {
        // Runs false.bin with deleteFile false, then true.bin with deleteFile true.
        for (boolean deleteFile : new boolean[] {false, true}) {
            String name = deleteFile + ".bin";
            byte[] data = serve(name, 1000);
            create(name);
            awaitFile(name, data);
            // Keeps deleteAll clear of the 500 ms window after the create.
            settle();
            downloader.deleteAll(deleteFile);
            await(() -> query(name) == null);
            // The file survives only when deleteFile is false.
            assertEquals(!deleteFile, new File(dir, name).exists());
        }
    }

    /** A small VOD playlist of two segments, served with the segments beside it. */
    byte[][] serveM3U8() throws IOException {
        // Segments of 3000 and 4000 bytes get different seeds and so different contents, which
        // lets each listed path be matched to its segment.
        byte[][] segments = {serve("s0.ts", 3000), serve("s1.ts", 4000)};
        // EXT-X-ENDLIST marks the playlist as complete, with two 10-second segments named relative
        // to the playlist URL.
        Files.write(new File(www, "v.m3u8").toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n"
                + "#EXTINF:10.0,\ns1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        return segments;
    }

    /** Downloads the stream as createM3U8Task does and answers the local index file. */
    File downloadM3U8() throws Exception {
        downloader.createM3U8Task(JSONObject.parseObject("{\"downUrl\": \"" + url("v.m3u8") + "\", \"saveName\": \"v\"}"), calls);
        assertTrue(calls.last().isSuccess());
        // saveName v becomes a folder that holds the rewritten index.m3u8.
        File index = new File(dir, "v/index.m3u8");
        // The task id is the playlist URL.
        await(() -> index.exists() && "COMPLETED".equals(query("v.m3u8").getString("status")));
        return index;
    }

    /** The segments that the index lists, by their paths. */
    static List<String> segmentsOf(byte[] index) {
        List<String> paths = new ArrayList<>();
        // \R splits on any line break; lines that don't start with # are segment entries.
        for (String line : new String(index, StandardCharsets.UTF_8).split("\\R")) {
            if (!line.startsWith("#")) paths.add(line);
        }
        return paths;
    }

    @Test public void createM3U8TaskDownloadsTheSegmentsAndIndex() throws Exception {
        byte[][] segments = serveM3U8();
        List<String> listed = segmentsOf(Files.readAllBytes(downloadM3U8().toPath()));
        assertEquals(segments.length, listed.size());
        for (int i = 0; i < segments.length; i++) {
            // Each listed entry is read as a local file path holding the downloaded segment.
            assertArrayEquals(segments[i], Files.readAllBytes(new File(listed.get(i)).toPath()));
        }
        assertRefusesMissingKeys(downloader::createM3U8Task, "w.m3u8");
    }

    /** Fetches url as a player does, checking its content type. */
    static byte[] fetch(URL url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Checks the content type before reading the body.
            assertEquals(contentType, connection.getContentType());
            return in.readAllBytes();
        }
    }

    @Test public void playServesTheStreamUntilClose() throws Exception {
        byte[][] segments = serveM3U8();
        File index = downloadM3U8();
        // With neither filePath nor url, play is refused.
        downloader.play(JSONObject.parseObject("{}"), calls);
        assertEquals("filePath和url参数至少传一个", calls.last().getMsg());
        // w.m3u8 was never downloaded, so no task matches.
        downloader.play(JSONObject.parseObject("{\"url\": \"" + url("w.m3u8") + "\"}"), calls);
        assertEquals("未找到该任务", calls.last().getMsg());
        downloader.play(JSONObject.parseObject("{\"url\": \"" + url("v.m3u8") + "\"}"), calls);
        // The data is the local HTTP URL of the index.
        URL playUrl = new URL((String) calls.last().getData());
        byte[] served = fetch(playUrl, "application/vnd.apple.mpegurl");
        assertArrayEquals(Files.readAllBytes(index.toPath()), served);
        // The listed path is absolute, so resolving it against playUrl targets the same local
        // server.
        assertArrayEquals(segments[0], fetch(new URL(playUrl, segmentsOf(served).get(0)), "video/mp2t"));
        // close stops the server, so the next fetch can't connect.
        downloader.close(calls);
        assertTrue(calls.last().isSuccess());
        assertThrows(ConnectException.class, () -> fetch(playUrl, null));
        // A second close reports that the server isn't running.
        downloader.close(calls);
        assertEquals("服务未开启", calls.last().getMsg());
        // Playing by filePath starts the server again and returns the same index.
        downloader.play(JSONObject.parseObject("{\"filePath\": \"" + index + "\"}"), calls);
        assertArrayEquals(served, fetch(new URL((String) calls.last().getData()), "application/vnd.apple.mpegurl"));
        // Closes the restarted server so that it doesn't outlive the test.
        downloader.close(calls);
    }
}
