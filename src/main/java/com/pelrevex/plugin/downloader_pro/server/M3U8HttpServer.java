package com.pelrevex.plugin.downloader_pro.server;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Local HTTP server on 127.0.0.1 that serves downloaded files by their absolute path, so that a
 * player fetches index.m3u8 and then each segment that it lists, from the same server.
 */
public class M3U8HttpServer extends NanoHTTPD {

    public M3U8HttpServer() {
        // Port 0 takes a free port, read back by createLocalHttpUrl.
        super("127.0.0.1", 0);
    }

    /**
     * Starts the server: 200 when it runs, 400 when it can't start.
     */
    public int execute() {
        try {
            start(SOCKET_READ_TIMEOUT, true);
            return 200;
        } catch (IOException e) {
            return 400;
        }
    }

    /**
     * Stops the server: 400 once it is down, 200 while it is still up.
     */
    public int finish() {
        stop();
        return isAlive() ? 200 : 400;
    }

    public String createLocalHttpUrl(String filePath) {
        return String.format("http://127.0.0.1:%d%s", getListeningPort(), Uri.encode(filePath, "/"));
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(session.getUri());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
