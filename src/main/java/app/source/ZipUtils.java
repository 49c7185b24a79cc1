/*
 * Compresses a directory's contents into a zip file, or extracts a zip file into a directory, each
 * on its own single-thread executor, then posts the done callback to the main looper. Errors
 * during the work are swallowed, so the callback runs after a failed job too and callers cannot
 * tell success from failure. Zip entries are named relative to the source directory. Extraction
 * refuses file entries whose canonical path falls outside the target directory, and that refusal
 * ends the rest of the extraction.
 */
package app.source;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.google.common.io.Files;

public class ZipUtils {

    public interface DoneCallback {
        void onDone();
    }

    /**
     * srcPath must be a directory; its children, not the directory itself, become the top-level
     * entries of dstPath.
     */
    void zip(String srcPath, String dstPath, DoneCallback callback) {
        new ZipTask(callback, srcPath, dstPath);
    }

    void unzip(String srcPath, String dstPath, DoneCallback callback) {
        new UnzipTask(callback, srcPath, dstPath);
    }

    static class ZipTask {
        /**
         * str is the source path then the destination path, in the order zip passes them.
         */
        ZipTask(DoneCallback callback, String... str) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                executor.execute(() -> {
                    zipDirectory(str);
                    handler.post(() -> {
                        if (callback != null) {
                            try {
                                callback.onDone();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                executor.shutdown();
            }
        }
        /**
         * If sourcePath is not a directory, nothing is written and no target file is created.
         */
        protected void zipDirectory(String... str) {
            try {
                String sourcePath = str[0];
                String targetPath = str[1];

                if (!sourcePath.endsWith(File.separator)) {
                    sourcePath = sourcePath + File.separator;
                }
                File sourceFile = new File(sourcePath);
                if (sourceFile.isDirectory()) {
                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetPath));
                    ZipOutputStream zipos = new ZipOutputStream(os);
                    File[] files = sourceFile.listFiles();
                    if (files != null) for (File file : files) {
                        addToZip(file, "",zipos);
                    }
                    // finish closes the last open entry and writes the zip's central directory
                    // before the stream is closed.
                    zipos.finish();
                    zipos.close();
                }
            } catch (Exception e) {}
        }

        /**
         * zipPath is the parent's entry prefix, either empty or ending in "/". A non-empty
         * directory only recurses, in sorted path order, and gets no entry of its own. An empty
         * directory falls through and gets an entry ending in "/" with no data. For a source
         * holding b/c.txt and an empty d, the entries are "b/c.txt" and "d/".
         */
        void addToZip(File file,String zipPath,ZipOutputStream zipos)throws IOException {
            String path = zipPath + file.getName();
            if (file.isDirectory()) {
                path = path + "/";
                File[] files = file.listFiles();
                if (files != null && files.length>0) {
                    Arrays.sort(files);
                    for (File f:files) {
                        addToZip(f, path, zipos);
                    }
                    return;
                }
            }
            ZipEntry entry = new ZipEntry(path);
            entry.setTime(file.lastModified());
            // putNextEntry closes the previous entry first, so no explicit closeEntry is needed
            // between files.
            zipos.putNextEntry(entry);
            if (file.isFile()) {
                Files.asByteSource(file).copyTo(zipos);
            }
        }

    }
    static class UnzipTask {
        UnzipTask(DoneCallback callback, String... str) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                executor.execute(() -> {
                    unzipArchive(str);
                    handler.post(() -> {
                        if (callback != null) {
                            try {
                                callback.onDone();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                executor.shutdown();
            }
        }
        /**
         * str is the zip path then the target directory, which is created if missing.
         */
        protected void unzipArchive(String... str) {
            try {
                String sourcePath = str[0];
                String targetPath = str[1];

                File targetDir = new File(targetPath);
                if (!targetDir.isDirectory()) {
                    targetDir.mkdirs();
                }
                // entries must resolve inside the target directory
                String targetRoot = targetDir.getCanonicalPath() + File.separator;
                final int BUFFER_SIZE = 1024;
                File file;
                ZipInputStream zin = new ZipInputStream(new FileInputStream(sourcePath));

                ZipEntry entry;

                while ((entry = zin.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        file = new File(targetPath,entry.getName());

                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        file = new File(targetPath,entry.getName());
                        String path = file.getCanonicalPath();
                        // With target /data/x the root is "/data/x/", so an entry "../y.txt"
                        // resolves to /data/y.txt and is refused. The trailing separator also
                        // keeps a sibling such as /data/xy from passing the prefix test. The
                        // SecurityException is caught below, so extraction stops there and files
                        // already written remain.
                        if (!path.startsWith(targetRoot)) {
                            throw new SecurityException( "File path not allowed, " + path);
                        }
                        // Parent folders are created here when the entry name includes a
                        // separator, since a zip need not list directory entries before their
                        // files.
                        if (entry.getName().contains(File.separator) && !file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file receives only its own bytes, copied in 1024-byte chunks.
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        zin.closeEntry();
                        out.close();
                    }
                }
                zin.close();
            } catch (Exception e) {}
        }

    }
}
