package com.zenvitec.mazec.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers for installing language resources.
 */
public class FileUtil {

    /**
     * @return a new, empty folder of its own in the cache folder
     */
    public static File createWorkingDirectory(Context context) throws IOException {
        return Files.createTempDirectory(context.getCacheDir().toPath(), "work").toFile();
    }

    /**
     * Moves a file or folder to dst, replacing what is there.
     * @return whether it was moved
     */
    public static boolean move(Context context, File src, File dst) {
        delete(dst);
        return src.renameTo(dst);
    }

    /**
     * Deletes a file, or a folder with all it holds; a missing file is no error.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File f : children) delete(f);
        }
        file.delete();
    }
}
