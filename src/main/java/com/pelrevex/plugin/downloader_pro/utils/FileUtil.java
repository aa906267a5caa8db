package com.pelrevex.plugin.downloader_pro.utils;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Makes sure that the folder that is to hold the file at path exists, creating it.
     */
    public static boolean checkDir(String path) {
        File dir = new File(path).getParentFile();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }
}
