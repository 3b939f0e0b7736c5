/*
 * File helpers used around downloads: writing text, recursive delete, rename with a copy fallback,
 * clearing a download directory in the background, and readable sizes. Failures are printed and
 * swallowed, so callers get no error signal.
 */
package com.vallanex.download.parser.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FileUtil {

    public static void stringToFile(String content, String path) {
        File file = new File(path);
        // Missing parent directories are created first; a bare file name has no parent and is
        // written relative to the working directory.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件，目录连同其内容一起删除
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteFile(child.getPath());
        }
        file.delete();
    }

    /**
     * 改名，不能直接改名时复制后删除原文件
     */
    public static void safeRename(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        // renameTo can fail, for example across file systems; then the bytes are copied and the
        // source is deleted only if the copy threw nothing, so on failure the source stays and the
        // target may be partial.
        if (src.renameTo(dest)) return;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        src.delete();
    }

    /**
     * 在后台删除目录下除 keepName.mp4 以外的分片和临时文件，完成后执行 onDone
     */
    public static void deleteTsFile(String dir, String keepName, Runnable onDone) {
        new Thread(() -> {
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Keeps only the entry named exactly keepName plus ".mp4"; every other entry,
                    // subdirectories included, is deleted recursively.
                    if (!file.getName().equals(keepName + ".mp4")) deleteFile(file.getPath());
                }
            }
            // onDone runs on this background thread, not on the caller's thread.
            if (onDone != null) onDone.run();
        }).start();
    }

    public static String getFormatedFileSize(long size) {
        if (size < 1024) return size + "B";
        // Division is done in float; e.g. 1536 gives 1536 / 1024 = 1.5, printed as 1.50KB.
        // Locale.ROOT keeps the decimal separator a dot.
        if (size < 1024 * 1024) return String.format(Locale.ROOT, "%.2fKB", size / 1024f);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.2fMB", size / 1024f / 1024f);
        return String.format(Locale.ROOT, "%.2fGB", size / 1024f / 1024f / 1024f);
    }
}
