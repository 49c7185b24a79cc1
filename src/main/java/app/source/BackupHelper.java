/*
 * Backs up the app's data directory to a user-chosen document and restores it from one. An export
 * zips the data directory into a cache file, then copies that file to the uri. An import copies
 * the uri into the same cache file, then unpacks it into the data directory. Both copies run on a
 * CopyTask, which drives the shared ProgressDialog: 50–100 for export and 0–50 for import. It then
 * calls finish, which cleans up the temp file and reports to the single stored Callback. tempFile,
 * progressDialog and callback are instance fields set by each public call, so only one operation
 * should run per helper at a time.
 */
package app.source;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class BackupHelper {
    /**
     * Held weakly so a pending backup does not keep the activity alive; each use casts the
     * referent directly, so every stage assumes the activity still exists when it runs.
     */
    private WeakReference activityRef;
    private Callback callback;
    /**
     * Cache-directory zip shared by both chains: filled by zipping before export copies it out,
     * filled from the uri before import unpacks it, and deleted once the chain succeeds.
     * exportToFile and importFile set it to null because they need no intermediate copy.
     */
    private File tempFile = null;
    private ProgressDialog progressDialog = null;

    private class StreamPair {
        FileInputStream input;
        FileOutputStream output;
        ParcelFileDescriptor descriptor;
        
        StreamPair(FileInputStream in, FileOutputStream out, ParcelFileDescriptor pfd) {
            input = in;
            output = out;
            descriptor = pfd;
        }
    }
    
    /**
     * Copies one stream pair off the main thread and maps bytes to dialog progress as start +
     * bytes copied / increase. With increase = size / 50 one copy spans 50 points, e.g. a
     * 1,000,000-byte file gives increase 20000, so after three 16384-byte buffers (49152 bytes)
     * progress is start + 2.
     */
    private static class CopyTask extends AsyncTask<StreamPair, Integer, Boolean> {

        private WeakReference dialogRef;
        private int start;
        private float increase;
        private Callback callback;
        
        CopyTask(ProgressDialog dlg, int startFrom, float incr, Callback cb) {
            dialogRef = new WeakReference(dlg);
            start = startFrom;
            increase = incr;
            callback = cb;
        }

        @Override
        protected Boolean doInBackground(StreamPair... sp) {
            boolean ok = false;
            try {
                FileInputStream fileIn = sp[0].input;
                FileOutputStream fileOut = sp[0].output;
                byte[] buffer = new byte[16384];
                int len;
                int sum = 0;
                while ((len = fileIn.read(buffer, 0, buffer.length)) > 0) {
                    fileOut.write(buffer, 0, len);
                    sum += len;
                    publishProgress((int)(sum / increase));
                }
                fileIn.close();
                fileOut.close();
                // Set only after both closes succeed, so a failure while closing also reports
                // false.
                ok = true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Closed here as well, so a failed copy leaves neither file open.
                try { sp[0].input.close(); } catch (Exception ex) {}
                try { sp[0].output.close(); } catch (Exception ex) {}
                try {                    
                    if (sp[0].descriptor != null) {
                        sp[0].descriptor.close();
                    }
                }
                catch (Exception ex) {}
            }
            return ok ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Runs on the main thread and hands the result to the next stage of the owning chain,
            // finishExport or finishImport.
            if (callback != null) {
                callback.onDone(ok);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ProgressDialog dialog = (ProgressDialog)dialogRef.get();
            dialog.setProgress(start + values[0]);
        }    
    }
    
    public interface Callback {
        void onDone(boolean ok);
    }
    
    public BackupHelper(Activity act) {
        activityRef = new WeakReference(act);
    }
    
    private void finishExport(boolean ok) {
        finish(ok, false);
    }
    
    /**
     * Second export stage, run as the zip step's completion action: copies the temp zip into the
     * chosen uri with progress 50–100. If the resolver returns a null descriptor the chain stops
     * with no callback; an exception reports false.
     */
    private void writeBackup(Uri uri) {
        try {
            ParcelFileDescriptor pfd = ((Activity)activityRef.get()).getContentResolver().openFileDescriptor(uri, "w");
            if (pfd != null) {
                FileOutputStream fileOut = new FileOutputStream(pfd.getFileDescriptor());
                float increase = tempFile.length() / 50.0F;
                FileInputStream fileIn = new FileInputStream(tempFile);
                new CopyTask(progressDialog, 50, increase, (ok) -> finishExport(ok)).execute(new StreamPair(fileIn, fileOut, pfd));
            }
        }
        catch (Exception ex) {
            callback.onDone(false);
        }
    }

    private void deleteTempAndFinish() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        callback.onDone(true);
    }
    
    private void finishImport(boolean ok) {
        finish(ok, true);
    }

    private static void notifyDone(Callback cb) {
        cb.onDone(true);
    }

    /**
     * Shared end of both chains. On import success the temp zip is unpacked into the data
     * directory and the callback fires later from deleteTempAndFinish; on export success the temp
     * zip is removed and the callback gets true. On a failed copy an import-failure toast is shown
     * and the callback gets false.
     */
    private void finish(boolean ok, boolean unzip) {
        boolean completed = false;
        if (ok) {
            if (unzip) {
                new ZipUtils().unzip(tempFile.getAbsolutePath(), AppUtils.initDataDir((Context)activityRef.get()), () -> deleteTempAndFinish());
                return;
            }
            else {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                completed = true;
            }
        }
        else {
            AppUtils.showToastById((Context)activityRef.get(), R.string.import_fail);
        }
        callback.onDone(completed);
    }
 
    /**
     * Export order is zip, then writeBackup, then CopyTask, then finish. The callback and dialog
     * are stored first because the later stages read those fields.
     */
    public void exportTo(Uri uri, ProgressDialog dialog, Callback cb) {
        callback = cb;
        progressDialog = dialog;
        
        tempFile = new File(((Activity)activityRef.get()).getCacheDir(), "temp-backup.zip");
        tempFile.deleteOnExit();
        
        new ZipUtils().zip(AppUtils.initDataDir((Context)activityRef.get()), tempFile.getAbsolutePath(), () -> writeBackup(uri));
    }
    
    /**
     * Zips straight to the given file with no completion action and no callback, so the caller
     * gets no signal when it ends.
     */
    public void exportToFile(File zipFile) {
        tempFile = null;
        new ZipUtils().zip(AppUtils.initDataDir((Context)activityRef.get()), zipFile.getAbsolutePath(), null);
    }
    
    /**
     * Import order is copy from uri into the cache temp file with progress 0–50, then finish
     * unpacks it; the descriptor's stat size scales the progress.
     */
    public void importFromUri(Uri uri, ProgressDialog dialog, Callback cb) {
        callback = cb;
        progressDialog = dialog;
        try {
            ParcelFileDescriptor pfd = ((Activity)activityRef.get()).getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                tempFile = new File(((Activity)activityRef.get()).getCacheDir(), "temp-backup.zip");
                tempFile.deleteOnExit();
                float increase = pfd.getStatSize() / 50.0F;
                FileInputStream fileIn = new FileInputStream(pfd.getFileDescriptor());
                FileOutputStream fileOut = new FileOutputStream(tempFile);
                new CopyTask(progressDialog, 0, increase, (ok) -> finishImport(ok)).execute(new StreamPair(fileIn, fileOut, pfd));
            }
        }
        catch (Exception ex) {
            callback.onDone(false);
        }
    }
    
    /**
     * Unpacks the given zip directly into the data directory and reports true to cb from the unzip
     * completion action; no temp file or progress dialog is involved.
     */
    public void importFile(File zipFile, Callback cb) {
        tempFile = null;
        new ZipUtils().unzip(zipFile.getAbsolutePath(), AppUtils.initDataDir((Context)activityRef.get()), () -> notifyDone(cb));
    }
}
