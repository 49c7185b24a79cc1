/*
 * Downloads an APK from a URL on a single background thread and then hands an install intent to a
 * callback on the main thread. The constructor queues downloadAndNotify, which runs download and
 * then posts notifyInstall to the main looper. apkFile is the only shared state. download sets it
 * to the written file, or to null on any failure, and notifyInstall only calls back when it still
 * points to an existing file.
 */
package com.seldeto.taiwan_news_yt;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApkDownloader {

    public interface InstallCallback {
        void onDownloaded(Intent intent, File apkFile);
    }

    /**
     * Written on the worker thread by download and read on the main thread by notifyInstall; null
     * means there is no usable download.
     */
    private File apkFile = null;

    private void notifyInstall(InstallCallback callback) {
        try {
            if (callback != null && apkFile != null && apkFile.exists()) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // The intent carries only the action and these flags, with no data URI. The
                // read-URI grant covers whatever data URI is attached to this intent later.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                callback.onDownloaded(installIntent, apkFile);
            }
        } catch (Exception ignored) {
        }
    }

    private void downloadAndNotify(String url, Handler h, InstallCallback callback) {
        download(url);
        // Posted only after download returns, so the callback runs on the main thread once the
        // file is fully written, or after apkFile has been cleared on failure.
        h.post(() -> notifyInstall(callback));
    }

    protected void download(String urlStr) {
        try {
            URL url = new URL(urlStr);
            url.openConnection().connect();
            InputStream input = new BufferedInputStream(url.openStream());
            // A fixed file name means every download replaces the previous APK in
            // AppUtils.downloadDir.
            apkFile = new File(AppUtils.downloadDir, "taiwan_news.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }
            FileOutputStream output = new FileOutputStream(apkFile);
            byte[] buf = new byte[1024];
            while (true) {
                int bytesRead = input.read(buf);
                if (bytesRead == -1) {
                    break;
                }
                output.write(buf, 0, bytesRead);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception ignored) {
            // A download that failed is not offered for install.
            apkFile = null;
        }
    }

    ApkDownloader(String url, InstallCallback callback) {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Handler h = new Handler(Looper.getMainLooper());
        try {
            exec.execute(() -> downloadAndNotify(url, h, callback));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // shutdown lets the one queued download finish but accepts no further tasks, so the
            // worker thread ends after this download.
            exec.shutdown();
        }
    }
}
