/*
 * Holds app-wide static state (folder paths, mode flags and the live-TV channel lists) together
 * with helpers used across screens: preference access, folder setup, charset detection for the
 * list file, hashing for file names, Glide image loading with asset and saved-icon fallbacks,
 * background styles and small dialogs. initDataDir fills the folder fields, and the helpers that
 * need them call it themselves. Until loadAssetList runs, every image name is treated as an
 * address. Background work, the icon downloads and the picture-of-the-day lookup, runs on a new
 * single-thread executor, and the picture address is posted back to the main thread.
 */
package com.seldeto.taiwan_news_yt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Process-wide settings, folders, flags and helpers shared by every screen.
 */
public class AppUtils {
    /**
     * Every preference read and write in this class goes to this one private file.
     */
    private static final String PREFS_NAME = "taiwan_news_yt";
    /**
     * Its JSON reply carries images[0].url, a path that loadBingImage puts after the site host.
     */
    private static final String BACKGROUND_IMAGE_API = "https://www.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1";

    /**
     * Set by initDataDir to the app's internal files folder.
     */
    public static String dataDir;
    public static String cacheDir;
    public static String iconDir;
    /**
     * Points at the data folder, set in initDataDir.
     */
    public static String downloadDir;
    public static String defaultGroup;
    public static String contentTypeValue;
    public static String openFileSuccessText;

    /** The TV face (leanback) is the one in use. */
    public static boolean tvMode;
    public static boolean adminMode;
    public static boolean greenBackground;
    public static boolean channelPromptPending;
    public static boolean firstLaunch;
    public static boolean flagH;
    public static boolean captureHtml;
    public static boolean debugMode;
    public static boolean darkTheme;
    public static boolean simpleMode;
    public static boolean hideExpandOption;
    public static boolean showStartupNotice;
    public static boolean mediaKeysEnabled;
    public static boolean keepRawDescription;

    /** Live-TV channels of the list file and the pastebin/IPTV lists: Name, Path, Group, Logo, Note, from. */
    public static List<HashMap<String, String>> channelList;
    /** The channels handed to the player as a "get_stream_list..." group: Name, Path. */
    public static ArrayList<HashMap<String, String>> streamList;

    /**
     * Names at the asset root, filled by loadAssetList. While it is empty, imageModel passes every
     * name on unchanged as an address.
     */
    private static List<String> assetList = new ArrayList<>();
    private static int loopIndex;

    /**
     * eNone also maps to UTF-8, so a failed detection still gives a usable charset name.
     */
    public enum TextEncoding {
        eNone("UTF-8"), eUTF8("UTF-8"), eBig5("Big5"), eGBK("GBK"), eUTF16LE("UTF-16LE"), eUTF16BE("UTF-16BE");

        private final String charsetName;

        TextEncoding(String charsetName) {
            this.charsetName = charsetName;
        }

        public String getCharsetName() {
            return charsetName;
        }
    }

    public interface RangeListener {
        void onValue(int newVal);
    }

    public interface UrlCallback {
        void onUrl(String url);
    }

    public interface DrawableCallback {
        void onDrawable(Drawable drawable);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, and its changes are only stored once the caller commits or
     * applies them.
     */
    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getAppPreferences(context).edit();
    }

    /** Makes the data and icon folders and returns the data folder's path. */
    public static String initDataDir(Context context) {
        // dataDir and iconDir are set again on every call, while cacheDir and defaultGroup are
        // only set the first time.
        File dir = context.getFilesDir();
        dataDir = dir.getAbsolutePath();
        File icons = new File(dir, "icons");
        // The result is ignored, and an existing folder is fine.
        icons.mkdirs();
        iconDir = icons.getAbsolutePath();
        downloadDir = dataDir;
        // the group of a channel that has none (ChannelItem.getGroup), as SourceSelector files the user's own
        if (defaultGroup == null) defaultGroup = context.getString(R.string.user_defined);
        if (cacheDir == null) {
            File cache = getCacheDirectory(context);
            // cacheDir stays null when no cache folder is returned, and a later call tries again.
            if (cache != null) cacheDir = cache.getAbsolutePath();
        }
        return dataDir;
    }

    public static File getCacheDirectory(Context context) {
        // The external cache is preferred. It is null when shared storage is unavailable, and then
        // the internal cache is used.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static String getChannelV6Path(Context context) {
        // Calling initDataDir here also makes sure the folders exist and the fields are set.
        return new File(initDataDir(context), "channelv6.xml").getPath();
    }

    public static boolean hasChannelV5File(Context context) {
        return new File(initDataDir(context), "channelv5.xml").exists();
    }

    /** The user keeps a live-TV list of his own on pastebin. */
    public static boolean isUserPastebinList(Context context) {
        // An empty id counts as no list, the same as a missing one.
        String id = getAppPreferences(context).getString("tv_list_pastebin", null);
        return id != null && id.length() > 0;
    }

    /**
     * The live-TV list file from pref tv_list_file ("path" or "path$charset"), or null when it
     * does not exist. enc[0], when given, gets the charset named there or the one detected.
     */
    public static File getTvListFile(Context context, TextEncoding[] enc) {
        String spec = getAppPreferences(context).getString("tv_list_file", null);
        if (spec == null) return null;
        // Example: "list.txt$GBK" gives the file list.txt and, when enc is given, eGBK.
        int p = spec.indexOf('$');
        File file = new File(p == -1 ? spec : spec.substring(0, p));
        // A missing file returns null without touching enc.
        if (!file.isFile()) return null;
        if (enc != null) {
            // Detected first, so a charset name that matches no constant leaves the detected one
            // in place.
            enc[0] = detectCharset(file.getPath());
            if (p != -1) {
                for (TextEncoding e : TextEncoding.values()) {
                    // eNone and eUTF8 both name UTF-8, so "utf-8" matches both and the loop keeps
                    // the later one, eUTF8.
                    if (e.getCharsetName().equalsIgnoreCase(spec.substring(p + 1))) enc[0] = e;
                }
            }
        }
        return file;
    }

    /** By byte-order mark, else UTF-8 when the bytes decode as UTF-8, else Big5. */
    public static TextEncoding detectCharset(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // Only the first 64 KB is examined, even for larger files.
            byte[] buf = new byte[65536];
            // An empty file reads -1, which becomes 0. The decode of zero bytes then succeeds and
            // the file counts as UTF-8.
            int n = Math.max(in.read(buf), 0);
            if (n >= 2 && (buf[0] & 0xff) == 0xff && (buf[1] & 0xff) == 0xfe) return TextEncoding.eUTF16LE;
            if (n >= 2 && (buf[0] & 0xff) == 0xfe && (buf[1] & 0xff) == 0xff) return TextEncoding.eUTF16BE;
            // a cut at the buffer's end may split a character: drop up to three trailing bytes
            for (int cut = 0; cut < 4 && cut <= n; cut++) {
                try {
                    StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buf, 0, n - cut));
                    return TextEncoding.eUTF8;
                } catch (CharacterCodingException e) {
                    if (n < buf.length) break;
                }
            }
            return TextEncoding.eBig5;
        } catch (Exception e) {
            // A file that cannot be opened or read gives eNone.
            return TextEncoding.eNone;
        }
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes, always 32 characters. A null text throws
     * inside the try and, like a missing MD5 provider, gives null.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x on a byte prints its unsigned value, so a negative byte still gives two digits.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The same key always gives the same hex-only name, usable as a file name in the icon and
     * cache folders.
     */
    public static String toFileName(String key) {
        return md5(key);
    }

    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Shown centred vertically rather than at the default bottom position.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static void showToastById(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            // getPackageInfo throws when the package is not installed, and that throw is the false
            // case.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Only checks that the package is present, not its version or whether it works.
        return isPackageInstalled("com.google.android.gms", context.getPackageManager());
    }

    public static boolean isTvDevice(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a TV, so isPhone then returns true.
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isPhone(Context context) {
        return !isTvDevice(context);
    }

    public static void loadAssetList(Context context) {
        try {
            // Listing "" gives the root of the assets. On failure the earlier list is kept.
            assetList = Arrays.asList(context.getAssets().list(""));
        } catch (Exception e) {
        }
    }

    /** The first address of a list such as ['u1','u2'], or the text itself. */
    public static String firstUrl(String url) {
        if (url != null && url.startsWith("[")) {
            // Example: "['u1','u2']" gives u1, and "['u1']" also gives u1. Text not starting with
            // [ is returned as is.
            url = url.replaceAll("^\\[\\s*'?|'?\\s*(,.*)?\\]$", "");
        }
        return url;
    }

    private static Object imageModel(String url) {
        url = firstUrl(url);
        // An asset name becomes an android_asset file address that Glide can load. Anything else
        // is passed on as given.
        return assetList.contains(url) ? "file:///android_asset/" + url : url;
    }

    public static void loadGlideImage(Context context, String url, ImageView view, int placeholder) {
        // A placeholder of 0 means none is set.
        if (placeholder != 0) {
            Glide.with(context).load(imageModel(url)).placeholder(placeholder).into(view);
        } else {
            Glide.with(context).load(imageModel(url)).into(view);
        }
    }

    /** The saved icon file, else the channel's picture address, else an asset of that name. */
    public static void loadChannelImage(Context context, ChannelItem item, ImageView view, int w, int h) {
        String iconName = item.getIconName(true);
        // Null when the icon folder is not set yet or the channel has no icon name.
        File icon = iconDir == null || iconName == null ? null : new File(iconDir, iconName);
        Object model;
        // A downloaded icon wins over the channel's picture address.
        if (icon != null && icon.isFile()) model = icon;
        else if (item.thumbnailUrl != null && item.thumbnailUrl.length() > 0) model = imageModel(item.thumbnailUrl);
        else model = imageModel(iconName);
        // Every path is loaded at the given size with the same landscape placeholder.
        Glide.with(context).load(model).override(w, h).placeholder(R.drawable.universal_placeholder_landscape).into(view);
    }

    /** Downloads the picture into the icon folder under iconName, where loadChannelImage finds it. */
    public static void savePictureUrl(Context context, String iconName, String url) {
        if (iconDir == null) initDataDir(context);
        File target = new File(iconDir, iconName);
        // A new executor per call, so the download runs off the calling thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try (InputStream in = new java.net.URL(url).openStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                // A partly written file is removed on failure, so loadChannelImage falls back to
                // the picture address.
                target.delete();
            }
        });
    }

    public static void scrollListTo(ListView list, int position) {
        // A row already on screen is left where it is. Only an off-screen row is jumped to.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
    }

    /** Asks the background-image service for today's picture; the callback runs on the main thread. */
    public static void loadBingImage(UrlCallback callback) {
        // Created here so the result can be handed back to the main thread from the worker.
        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            String url = null;
            try {
                String json = DataStore.downloadString(BACKGROUND_IMAGE_API);
                // The reply's url is a path, so the host is put in front.
                url = "https://www.bing.com" + new JSONObject(json).getJSONArray("images").getJSONObject(0).getString("url");
            } catch (Exception e) {
            }
            final String found = url;
            // On any failure the callback never runs and the view keeps its current background.
            if (found != null) handler.post(() -> callback.onUrl(found));
        });
    }

    public static void loadDrawableInto(Context context, String url, int w, int h, DrawableCallback callback) {
        // CustomTarget asks Glide for a drawable of w by h instead of loading into a view.
        Glide.with(context).load(imageModel(url)).into(new CustomTarget<Drawable>(w, h) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                callback.onDrawable(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    /**
     * background_style: 1 one picture, 2 pictures in a loop, 3 the user's picture (m_sBackground),
     * 5 the user's colour (m_nBackground). Null for 4 (the picture of the day), which callers
     * fetch themselves.
     */
    private static Drawable styleDrawable(Activity activity, int style) {
        SharedPreferences sp = getAppPreferences(activity);
        switch (style) {
            case 2: {
                AnimationDrawable loop = new AnimationDrawable();
                // Each frame stays for 8000 ms.
                loop.addFrame(activity.getResources().getDrawable(R.drawable.bg_game), 8000);
                loop.addFrame(activity.getResources().getDrawable(R.drawable.bg_green), 8000);
                // Not one-shot, so the two frames repeat once started.
                loop.setOneShot(false);
                return loop;
            }
            case 3: {
                String path = sp.getString("m_sBackground", null);
                // A missing or deleted file falls back to the bundled picture.
                if (path != null && new File(path).isFile()) {
                    return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(path));
                }
                return activity.getResources().getDrawable(R.drawable.bg_game);
            }
            case 4:
                return null;
            case 5:
                // When no colour was saved, a fixed opaque colour is used.
                return new ColorDrawable(sp.getInt("m_nBackground", 0xff202020));
            default:
                // Style 1 and any unknown value use the bundled picture.
                return activity.getResources().getDrawable(R.drawable.bg_game);
        }
    }

    public static void applyBackgroundStyle(Activity activity, View view, int w, int h) {
        // The default is 4, the picture of the day.
        int style = getAppPreferences(activity).getInt("background_style", 4);
        Drawable drawable = styleDrawable(activity, style);
        if (drawable != null) {
            view.setBackground(drawable);
            // An AnimationDrawable only cycles its frames after start.
            if (drawable instanceof AnimationDrawable) ((AnimationDrawable) drawable).start();
        } else {
            // Fetches the address, loads it at w by h, then sets it as the background. Nothing
            // changes if the fetch fails.
            loadBingImage(url -> loadDrawableInto(activity, url, w, h, view::setBackground));
        }
    }

    public static void applyLeanbackBackgroundStyle(Activity activity, BackgroundManager manager, int w, int h) {
        int style = getAppPreferences(activity).getInt("background_style", 4);
        Drawable drawable = styleDrawable(activity, style);
        if (drawable != null) {
            // Leanback screens take the drawable through the BackgroundManager instead of a view.
            manager.setDrawable(drawable);
        } else {
            loadBingImage(url -> loadDrawableInto(activity, url, w, h, manager::setDrawable));
        }
    }

    private static String versionName(Context context) {
        try {
            // Gives "" when the package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void showAboutDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.about)
                .setMessage(context.getString(R.string.app_name) + " " + versionName(context))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showVersionDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.checkversion)
                .setMessage(versionName(context))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A number picker from min to max; OK hands a changed value to the listener. */
    public static void showRangeDialog(Context context, int min, int max, int value, String title, RangeListener listener) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // An unchanged value on OK does not call the listener.
                    if (picker.getValue() != value) listener.onValue(picker.getValue());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The channels of a live-TV group; "get_stream_list..." names the list handed to the player. */
    public static List<HashMap<String, String>> getChannelsInGroup(String group) {
        // Returns the shared stream list itself, which may be null.
        if (group != null && group.startsWith("get_stream_list")) return streamList;
        List<HashMap<String, String>> result = new ArrayList<>();
        if (channelList != null) {
            for (HashMap<String, String> map : channelList) {
                // Exact match on Group. A null group gives an empty list.
                if (group != null && group.equals(map.get("Group"))) result.add(map);
            }
        }
        return result;
    }

    public static void removeChannel(HashMap map) {
        // HashMap equality compares entries, so the first map with equal contents is removed.
        if (channelList != null) channelList.remove(map);
    }

    /** Group name to channel count, in the order the groups first appear. */
    public static LinkedHashMap<String, Integer> countGroups() {
        LinkedHashMap<String, Integer> groups = new LinkedHashMap<>();
        if (channelList != null) {
            for (HashMap<String, String> map : channelList) {
                String g = map.get("Group");
                // Example: groups A, B, A give {A=2, B=1}. Channels without a group are counted
                // under a null key.
                groups.put(g, groups.containsKey(g) ? groups.get(g) + 1 : 1);
            }
        }
        return groups;
    }
}
