// Stand-in for the engine framework's file helper, which is not served by any registry. Only the
// members this library calls, written from its calls: exclusive file locks and the files they guard.
package com.fennex.modules;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FileUtility {
    private static final String TAG = "FileUtility";
    private static final Map<String, FileLock> locks = new HashMap<>();
    private static String localPath;

    public static void setLocalPath(Context context) {
        localPath = context.getFilesDir().getAbsolutePath();
    }

    public static String getLocalPath() {
        return localPath;
    }

    public static String getPublicPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Creates the file and its folders when missing; false when the lock can't be taken, also when
    // this process holds it already.
    public static synchronized boolean lockFile(String path) {
        if (locks.containsKey(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        RandomAccessFile access = null;
        try {
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            access = new RandomAccessFile(file, "rw");
            FileLock lock = access.getChannel().tryLock();
            if (lock != null) {
                locks.put(path, lock);
                return true;
            }
        } catch (IOException | OverlappingFileLockException e) {
            Log.w(TAG, "Could not lock " + path + ": " + e);
        }
        close(access);
        return false;
    }

    public static String getLockedFileContents(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + path + ": " + e);
            return null;
        }
    }

    public static void writeLockedFile(String path, String content) {
        try {
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + path + ": " + e);
        }
    }

    public static synchronized void unlockFile(String path) {
        FileLock lock = locks.remove(path);
        if (lock != null) {
            close(lock.acquiredBy());
        }
    }

    public static void deleteFile(String path) {
        unlockFile(path);
        new File(path).delete();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
