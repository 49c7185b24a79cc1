/*
 * Runs a file-browser list screen that returns a chosen file or directory path, and optionally a
 * text charset, to its caller. listDirectory rebuilds two parallel lists in the same order:
 * entries holds the label and icon rows for the adapter, and displayedPaths holds the matching
 * paths. That lets onListItemClick turn a row position into a path. Clicking a directory navigates
 * into it and records the scroll position, which changeDirectory restores when going back up. The
 * OK button puts RESULT_PATH, and RESULT_CHARSET when a charset is set, into the launching intent
 * and finishes with RESULT_OK.
 */
package com.seldeto.taiwan_news_yt;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileDialog extends ListActivity {

    /**
     * Index-aligned with entries: row n of the list opens or selects the path at
     * displayedPaths[n].
     */
    private List displayedPaths = null;
    private String currentPath = "/";
    /**
     * Only updated when a non-root directory is listed, so at "/" it keeps the previous
     * directory's parent.
     */
    private String parentPath;
    private ArrayList entries;
    private File selectedFile;
    private TextView pathLabel;
    private Button okButton;
    private Button charsetButton;
    private AppUtils.TextEncoding charset = AppUtils.TextEncoding.eNone;
    private String[] formatFilter = null;
    private boolean canSelectDir = false;
    /**
     * Maps a directory path to the row position that was clicked in it, for restoring the scroll
     * when returning.
     */
    private HashMap scrollPositions = new HashMap();

    private void addEntry(String label, int iconId) {
        HashMap row = new HashMap();
        row.put("key", label);
        row.put("image", iconId);
        entries.add(row);
    }

    private void changeDirectory(String path) {
        try {
            // A shorter path counts as moving up. The saved position is read under parentPath
            // before listDirectory overwrites it. Example: in /a/b, parentPath is /a, and clicking
            // "../" lists /a and scrolls to the row saved for /a when b was opened.
            boolean scrollingUp = path.length() < currentPath.length();
            Integer savedPos = (Integer) scrollPositions.get(parentPath);
            listDirectory(path);
            if (savedPos != null && scrollingUp) {
                getListView().setSelection(savedPos);
            }
        } catch (Exception ignored) {
        }
    }

    private void listDirectory(String path) {
        currentPath = path;
        displayedPaths = new ArrayList();
        entries = new ArrayList();
        File dir = new File(currentPath);
        // listFiles gives null for an unreadable or nonexistent directory, so the listing falls
        // back to root.
        File[] children = dir.listFiles();
        if (children == null) {
            currentPath = "/";
            dir = new File(currentPath);
            children = dir.listFiles();
            if (children == null) {
                // If even root cannot be listed, it returns before the label or adapter is
                // touched.
                return;
            }
        }
        pathLabel.setText(getText(R.string.path) + ": " + currentPath);
        // Only non-root listings get the "/" and "../" rows, which take positions 0 and 1 in both
        // lists.
        if (!currentPath.equals("/")) {
            addEntry("/", R.drawable.folder);
            displayedPaths.add("/");
            addEntry("../", R.drawable.folder);
            displayedPaths.add(dir.getParent());
            parentPath = dir.getParent();
        }
        // Names and paths sit in separate TreeMaps with the same keys, so both iterate in the same
        // case-sensitive name order. Keeping directories apart from files lists all directories
        // before any file.
        TreeMap dirNames = new TreeMap();
        TreeMap dirPaths = new TreeMap();
        TreeMap fileNames = new TreeMap();
        TreeMap filePaths = new TreeMap();
        for (File child : children) {
            if (child.isDirectory()) {
                String name = child.getName();
                dirNames.put(name, name);
                dirPaths.put(name, child.getPath());
            } else {
                String name = child.getName();
                String nameLower = name.toLowerCase();
                // A null filter shows every file. Otherwise a file passes when its name ends with
                // one of the extensions, ignoring case; for example ".txt" accepts "NOTES.TXT".
                // Directories are never filtered.
                if (formatFilter != null) {
                    boolean accepted = false;
                    for (String ext : formatFilter) {
                        if (nameLower.endsWith(ext.toLowerCase())) {
                            accepted = true;
                            break;
                        }
                    }
                    if (!accepted) {
                        continue;
                    }
                }
                fileNames.put(name, name);
                filePaths.put(name, child.getPath());
            }
        }
        // tailMap("") covers every key because the empty string sorts first. The values come out
        // in key order, matching the labels appended below.
        displayedPaths.addAll(dirPaths.tailMap("").values());
        displayedPaths.addAll(filePaths.tailMap("").values());
        BaseAdapter adapter = new SimpleAdapter(this, entries, R.layout.file_dialog_row,
                new String[]{"key", "image"}, new int[]{R.id.fd_Entry, R.id.fd_Image});
        for (String folder : (Collection<String>) dirNames.tailMap("").values()) {
            addEntry(folder, R.drawable.folder);
        }
        for (String file : (Collection<String>) fileNames.tailMap("").values()) {
            addEntry(file, R.drawable.file);
        }
        adapter.notifyDataSetChanged();
        setListAdapter(adapter);
    }

    private void confirmSelection(View view) {
        // Does nothing until a file, or a directory when CAN_SELECT_DIR is set, has been selected.
        if (selectedFile != null) {
            getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
            // eNone means no charset was detected or picked, so the caller gets no RESULT_CHARSET
            // extra.
            if (charset != AppUtils.TextEncoding.eNone) {
                getIntent().putExtra("RESULT_CHARSET", charset.getCharsetName());
            }
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    private void cancel(View view) {
        finish();
    }

    private void onCharsetPicked(DialogInterface dialog, int which) {
        // The list omits the first entry (eNone), so indices are shifted by one.
        charset = AppUtils.TextEncoding.values()[which + 1];
        charsetButton.setText(charset.getCharsetName());
        charsetButton.setVisibility(View.VISIBLE);
    }

    /**
     * The names must follow values() order from index 1 so the shift in onCharsetPicked maps each
     * row back to its constant.
     */
    private void showCharsetDialog(View view) {
        List names = new ArrayList();
        int count = AppUtils.TextEncoding.values().length;
        for (int i = 1; i < count; i++) {
            names.add(AppUtils.TextEncoding.values()[i].getCharsetName());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = (CharSequence[]) names.toArray(new CharSequence[names.size()]);
        builder.setItems(items, (dialogInterface, which) -> onCharsetPicked(dialogInterface, which));
        builder.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preset to canceled, so leaving through back or the cancel button returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.file_dialog_main);
        pathLabel = (TextView) findViewById(R.id.path);
        okButton = (Button) findViewById(R.id.fdButtonSelect);
        okButton.setEnabled(false);
        okButton.setOnClickListener(v -> confirmSelection(v));
        formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
        canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        findViewById(R.id.fdButtonCancel).setOnClickListener(v -> cancel(v));
        charsetButton = (Button) findViewById(R.id.fdButtonCharset);
        charsetButton.setOnClickListener(v -> showCharsetDialog(v));
        String startPath = getIntent().getStringExtra("START_PATH");
        if (startPath == null) {
            startPath = "/";
        }
        // In directory mode the start directory is selectable immediately, before any click.
        if (canSelectDir) {
            selectedFile = new File(startPath);
            okButton.setEnabled(true);
        }
        // A null START_PATH starts at root. An unlistable path also ends up at root through
        // listDirectory.
        changeDirectory(startPath);
    }

    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id) {
        // Valid because displayedPaths is rebuilt in step with the rows on every listing.
        File file = new File((String) displayedPaths.get(position));
        if (file.isDirectory()) {
            // Entering a directory disables OK and hides the charset button until a new selection
            // is made.
            okButton.setEnabled(false);
            charsetButton.setVisibility(View.GONE);
            if (file.canRead()) {
                // Saved under the directory being left, so the position can be restored when
                // navigating back up to it.
                scrollPositions.put(currentPath, position);
                changeDirectory((String) displayedPaths.get(position));
                // A directory becomes the selection only after it has been opened.
                if (canSelectDir) {
                    selectedFile = file;
                    view.setSelected(true);
                    okButton.setEnabled(true);
                }
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("[" + file.getName() + "] " + getText(R.string.cant_read_folder))
                        .setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which))
                        .show();
            }
        } else {
            selectedFile = file;
            view.setSelected(true);
            okButton.setEnabled(true);
            // Charset detection runs only for files that exist. Its result replaces any earlier
            // pick, and eNone hides the button so no charset is returned.
            if (selectedFile.exists()) {
                AppUtils.TextEncoding detected = AppUtils.detectCharset(selectedFile.getAbsolutePath());
                charset = detected;
                if (detected != AppUtils.TextEncoding.eNone) {
                    charsetButton.setText(charset.getCharsetName());
                    charsetButton.setVisibility(View.VISIBLE);
                } else {
                    charsetButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
