/*
 * Remembers a per-path on/off selection in a map that is written with Java object streams to a
 * file in the app data directory. load reads that file, or, when it is absent, imports
 * colon-separated entries from a legacy preference key, deletes the key and saves at once.
 * setSelected changes the map and marks it dirty. save writes a boolean flag, then the map only
 * when it is non-empty, and clears the dirty mark.
 */
package app.source;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldeto.taiwan_news_yt.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class ChannelSelection {

    private HashMap<String, Boolean> selections;
    /**
     * True when the in-memory map holds changes that save has not yet written.
     */
    private boolean dirty;

    public ChannelSelection() {

        selections = new HashMap<>();
        dirty = false;
    }

    public boolean hasSelection(String filepath) {

        return selections.containsKey(filepath);
    }

    public boolean isSelected(String filepath) {

        return selections.get(filepath);
    }

    public void load(Context ctx) {

        try {
            File f = new File(AppUtils.initDataDir(ctx), "channel_select.obj");
            if (f.exists()) {
                FileInputStream is = new FileInputStream(f);
                ObjectInputStream objIn = new ObjectInputStream(is);
                // The leading boolean mirrors save: false means an empty map was saved and no
                // object follows, so the current map is kept.
                if (objIn.readBoolean()) {
                    selections = (HashMap<String, Boolean>) objIn.readObject();
                }
                objIn.close();
                dirty = false;
            }
            else {
                // migrate selections kept in the older preference entry
                SharedPreferences prefs = AppUtils.getAppPreferences(ctx);
                if (prefs != null) {
                    String ritems = prefs.getString("showchannel_toggle", null);
                    if (ritems != null) {
                        String c[] = ritems.split(":");
                        for (String e : c) {
                            // Pieces of length 0 or 1 are skipped, such as the empty piece that
                            // splitting "a::b" produces.
                            if (e.length() > 1) {
                                dirty = true;
                                selections.put(e, true);
                            }
                        }
                        prefs.edit().remove("showchannel_toggle").apply();
                        if (dirty) {
                            save(ctx);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    public void setSelected(String filepath, boolean state) {

        try {
            if (hasSelection(filepath)) {
                // An unchanged value returns early so the dirty flag is not raised for a no-op.
                if (state == isSelected(filepath)) return;
                selections.put(filepath, state);
            }
            else {
                selections.put(filepath, state);
            }
            dirty = true;
        }
        catch (Exception e) {
        }
    }

    public void save(Context ctx) {

        try {
            File f = new File(AppUtils.initDataDir(ctx), "channel_select.obj");
            FileOutputStream os = new FileOutputStream(f);
            ObjectOutputStream objOut = new ObjectOutputStream(os);
            // For an empty map only the flag is written, and load reads it back without calling
            // readObject.
            if (selections.size() > 0) {
                objOut.writeBoolean(true);
                objOut.flush();
                objOut.writeObject(selections);
            } else {
                objOut.writeBoolean(false);
            }
            objOut.flush();
            objOut.close();
            dirty = false;
        }
        catch (Exception e) {
        }
    }
}
