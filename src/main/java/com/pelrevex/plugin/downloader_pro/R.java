package com.pelrevex.plugin.downloader_pro;

public final class R {
    private R() {
    }
}
