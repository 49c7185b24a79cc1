/*
 * Decides when to fetch the channel list and acts on the fetcher's result. checkForUpdate runs at
 * most once per process; it judges the age of the channel file against the regular_update_method
 * preference. showUpdateDialog offers a manual refresh that forces the write, clears .yt cache
 * files and resets DataStore. When content changed, set_pref lines become string preferences. The
 * channels are then reloaded at once or after the user confirms, or the next reminder is
 * postponed. Every reload clears and reloads DataStore, saves user channels and then calls onDone.
 */
package com.seldeto.tv_leanback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class ChannelUpdater{
    public interface UpdateCallback {
        void onDone();
    }

    /**
     * Static, so once set no further automatic check runs in this process. An exception before it
     * is set leaves a later call free to retry.
     */
    private static boolean checked = false;
    /**
     * Read again by onChannelsLoaded; 0 means the fetch overwrote the file and the reload runs
     * without asking.
     */
    private static int updateMethod = 0;

    private static void reloadAndNotify(Context context, UpdateCallback onDone) {
        DataStore.clearChannels(AppUtils.isUserPastebinList(context));
        DataStore.loadChannels(context, true, nCh ->
                onReloadDone(context, onDone, nCh));
    }

    /**
     * The channel count from loadChannels is not used.
     */
    private static void onReloadDone(Context context, UpdateCallback callback, int channels) {
        DataStore.saveUserChannels(context);
        if (callback != null)
            callback.onDone();
    }

    public static void checkForUpdate(Context ctx, View progressBar,
                                      UpdateCallback onDone) {
        try {
            String channelPath = AppUtils.getChannelV6Path(ctx);
            if (!checked && channelPath != null) {
                SharedPreferences sp = AppUtils.getAppPreferences(ctx);
                File f1 = new File(channelPath);
                boolean exists = f1.exists();
                if (exists) {
                    boolean outOfDate = true;
                    updateMethod = sp.getInt("regular_update_method", 2);
                    long lastUpdate = f1.lastModified();
                    long now = System.currentTimeMillis();
                    switch (updateMethod) {
                        case 2: // allow immediate manual update
                            outOfDate = false;
                            checked = true;
                            break;
                        // 0: clear and update immediately
                        case 1: // 2 months grace period, after that ask before updating
                            // Counts from the later of the file time and the last postpone, e.g. a
                            // 70-day-old file postponed 10 days ago is not out of date.
                            lastUpdate = Math.max(lastUpdate, sp.getLong("ask_next_time_update", 0));
                            outOfDate = (now - lastUpdate) >= (60*24*60*60*1000L);
                            break;
                        default: // check for update every 2 week
                            // Also reached for a stored method 0, which then fetches with a forced
                            // write.
                            outOfDate = (now - lastUpdate) >= (14*24*60*60*1000L);
                            break;
                    }
                    if (!outOfDate) {
                        checked = true;
                    }
                } else { // need an update
                    // No file yet, so the fetch forces the write and the result is loaded without
                    // a dialog.
                    updateMethod = 0;
                }

                if (!checked) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    fetchChannels(ctx, (updateMethod == 0), (result, lines) ->
                            onChannelsLoaded(progressBar, ctx, onDone, f1, result, lines));
                    // Set before the asynchronous fetch returns, so repeated calls do not start a
                    // second download.
                    checked = true;
                }
            }
        } catch (Exception e) {}
    }

    private static void fetchChannels(Context ctx, boolean forceUpdate,
                                      ChannelListFetcher.LoadCallback onDone) {
        text.BookPageParser f4Parser = text.BookPageParser.getInstance(ctx);
        SharedPreferences sp = AppUtils.getAppPreferences(ctx);
        new ChannelListFetcher(forceUpdate,
                sp.getBoolean("autoGenDrama", false),
                "channel_210606", "channelv6", f4Parser, onDone);
    }

    private static void onChannelsLoaded(View progressBar, Context ctx,
                                         UpdateCallback onDone, File clf,
                                         int updateResult, ArrayList prefLines) {
        try {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // Only changed content is acted on; results 0 and 1 just hide the progress bar.
            if (updateResult == 2) {
                SharedPreferences.Editor e = AppUtils.getPreferencesEditor(ctx);
                if (prefLines != null && prefLines.size() > 0) {
                    for (Object pl : prefLines) {
                        String line = (String)pl;
                        // Splits at the first '=' so values may contain '=', e.g. "a=b=c" stores
                        // "b=c" under "a"; lines without '=' are skipped.
                        int p1 = line.indexOf('=');
                        if (p1 != -1) {
                            String key = line.substring(0, p1);
                            line = line.substring(p1 + 1);
                            e.putString(key, line);
                        }
                    }
                    e.apply();
                }
                if (updateMethod == 0)
                    reloadAndNotify(ctx, onDone);
                else {
                    new AlertDialog.Builder(ctx)
                            .setMessage(R.string.new_channel_list_found)
                            .setPositiveButton(R.string.msg_yes, (d, w) ->
                                    onConfirmUpdate(clf, ctx, onDone, d, w))
                            .setNegativeButton(R.string.msg_to_be_continued, (d, w) ->
                                    onPostponeUpdate(clf, e, d, w))
                            .show();
                }
            }
        } catch (Exception e) {}
    }

    private static void onConfirmUpdate(File clf, Context ctx, UpdateCallback onDone,
                                        DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            // Same name the fetcher gives its unforced output, since its base name is "channelv6"
            // under the same data directory.
            File tmpf = new File(AppUtils.dataDir, "channelv6.tmp");
            if (clf.exists())
                clf.delete();
            tmpf.renameTo(clf);
            reloadAndNotify(ctx, onDone);
        } catch (Exception e) {}
    }

    private static void onPostponeUpdate(File clf, SharedPreferences.Editor edit,
                                         DialogInterface dialog, int which) {
        dialog.cancel();
        try {
            long now = System.currentTimeMillis();
            // Touching the file and storing the time both restart the grace period, so method 1
            // asks again after 60 days.
            if (clf.exists())
                clf.setLastModified(now);
            edit.putLong("ask_next_time_update", now);
            edit.apply();
        } catch (Exception e) {}
    }

    /**
     * Stores pref lines and reloads whatever the result; only the toast text depends on whether
     * content changed.
     */
    private static void onManualUpdateDone(Context ctx, UpdateCallback onDone,
                                           int updateResult, ArrayList prefLines) {
        if (prefLines != null && prefLines.size() > 0) {
            SharedPreferences.Editor e = AppUtils.getPreferencesEditor(ctx);
            for (Object pl : prefLines) {
                String line = (String)pl;
                int p1 = line.indexOf('=');
                if (p1 != -1) {
                    String key = line.substring(0, p1);
                    line = line.substring(p1 + 1);
                    e.putString(key, line);
                }
            }
            e.apply();
        }
        reloadAndNotify(ctx, onDone);
        Toast t = Toast.makeText(ctx, updateResult == 2?
                        R.string.channels_updated: R.string.no_channel_update,
                Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.show();
    }

    private static void onClearAndUpdate(Context ctx, UpdateCallback onDone,
                                         DialogInterface dialog, int which) {
        dialog.dismiss();
        // The fetch is asynchronous, so the .yt deletion and DataStore.reset below run without
        // waiting for the download.
        fetchChannels(ctx, true, (result, lines) ->
                onManualUpdateDone(ctx, onDone, result, lines));
        if (AppUtils.cacheDir != null)
        try {
            File f1 = new File(AppUtils.cacheDir);
            if (f1.exists() && f1.isDirectory()) {
                File[] subFiles = f1.listFiles();
                if (subFiles != null) {
                    for (File sf: subFiles) {
                        String name = sf.getName();
                        if (name.endsWith(".yt")) {
                            sf.delete();
                        }
                    }
                }
            }
        } catch (Exception ie) {}
        DataStore.reset();
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public static void showUpdateDialog(Context ctx, UpdateCallback onDone) {
        String message = ctx.getString(R.string.update_channel_msg);
        String fPath = AppUtils.getChannelV6Path(ctx);
        if (fPath != null) {
            File f = new File(fPath);
            if (f.exists()) {
                // The date pattern itself comes from the channel_upd_msg resource.
                SimpleDateFormat sdf = new SimpleDateFormat(ctx.getString(R.string.channel_upd_msg),
                        Locale.getDefault());
                message += sdf.format(f.lastModified());
            }
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.title_activity_channel_updater)
                .setMessage(message)
                .setPositiveButton(R.string.msg_yes, (d, w) ->
                        onClearAndUpdate(ctx, onDone, d, w))
                .setNegativeButton(R.string.msg_no, (d, w) ->
                        onCancelClicked(d, w))
                .show();
    }
}
