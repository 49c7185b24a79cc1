/*
 * Lets the user view, add, edit, test and delete a list of source entries, then save the list back
 * as one string. loadEntries parses the string from WebSearch.getSourceConfig into the shared
 * entries list of maps with "key", "data" and "name". A SimpleAdapter shows that same list object,
 * so every change to it is followed by notifyDataSetChanged. Add, edit and delete set the modified
 * flag. handleBack then offers to serialize the list into preferences and WebSearch, or to discard
 * it. The test actions pass a URL to openUrl, which either opens it in to_web_activity or first
 * probes it on a background thread with Jsoup.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.OptionMenuDialog;
import app.popup.QuickActionPopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldeto.tv_leanback.VGridActivity;

import app.source.WebSearch;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class editFeifei_activity extends Activity {
    /**
     * Stays null until onCreate builds it, and handleBack treats null as nothing to save.
     */
    private SimpleAdapter adapter = null;
    /**
     * Holds the dialog shown most recently, so showEntryDialog and the delete path can refuse to
     * stack a second dialog over it.
     */
    private AlertDialog dialog = null;
    /**
     * Each element is a HashMap with "key", "data" (the URL, always with a scheme after loading)
     * and "name". The adapter reads this same object, so it is cleared and refilled, never
     * replaced.
     */
    ArrayList entries = null;
    /**
     * Set by add, edit and delete, and cleared by save and reset, so handleBack asks about saving
     * only when the list was changed.
     */
    boolean modified = false;
    private QuickActionPopup popup = null;
    /**
     * Static, so a new toast from any instance first cancels the one still on screen instead of
     * queueing behind it.
     */
    private static Toast currentToast = null;

    /**
     * Pretty-prints by scanning characters: after an opener the indent grows and a newline is
     * added, before a closer the indent shrinks, and after each comma a newline is added. An empty
     * pair stays on one line. For example "[{}]" becomes "[", newline, two spaces, "{}", newline,
     * "]". Quotes are not tracked, so brackets and commas inside string values are handled the
     * same way.
     */
    public static String formatJson(String jsonStr) {
        StringBuilder sb = new StringBuilder();
        int indent = 0;

        char[] ca = jsonStr.toCharArray();
        for (int i=0; i < ca.length; i++) {
            String s = String.valueOf(ca[i]);
            if (s.equals("}") || s.equals("]")) {
                indent--;
                if (!String.valueOf(ca[i - 1]).equals("[") &&
                    !String.valueOf(ca[i - 1]).equals("{")) {
                    sb.append(indent(indent));
                }
            }
            sb.append(s);
            if (s.equals("{") || s.equals("[")) {
                indent++;
                if (!String.valueOf(ca[i + 1]).equals("]") &&
                    !String.valueOf(ca[i + 1]).equals("}")) {
                    sb.append(indent(indent));
                }

            }
            if (s.equals(",")) {
                sb.append(indent(indent));
            }
        }
        return sb.toString();
    }

    /**
     * Leaves at once when there are no edits. Otherwise it asks whether to save, discard or stay.
     * Cancel keeps the activity open with its edits.
     */
    public void handleBack() {
        if (adapter == null || !modified) {
            finish();
            return;
        }

        AlertDialog.Builder dialogBuilder =
            new AlertDialog.Builder(editFeifei_activity.this);

        dialogBuilder.setMessage(R.string.saveChanges)
            .setPositiveButton(R.string.save,
                (d,w) -> {
                    d.dismiss();

                    StringBuilder sb = new StringBuilder();
                    sb.append('[');

                    boolean append = false;

                    for (Object obj : entries) {
                        StringBuilder iBuilder = new StringBuilder();
                        HashMap mp = (HashMap) obj;
                        try {
                            // The comma goes inside the entry's own builder, so an entry whose
                            // fields throw is dropped whole.
                            if (append) iBuilder.append(',');
                            else append = true;

                            iBuilder.append('\'')
                                .append((String) mp.get("key"))
                                .append("#$");

                            String url = (String) mp.get("data");
                            if  (url.startsWith("https://"))
                                url = url.substring(8);

                            iBuilder.append(url)
                                .append('$')
                                .append((String) mp.get("name"))
                                .append('\'');

                            sb.append(iBuilder);
                        } catch (Exception ignored) {}
                    }
                    sb.append(']');

                    SharedPreferences.Editor editor =
                        AppUtils.getPreferencesEditor(editFeifei_activity.this);

                    // The list is stored in preferences and also given to WebSearch, so the new
                    // sources apply without a restart. An empty list saves as "[]", which
                    // loadEntries reads as no entries.
                    editor.putString("ziyuan_userdef", sb.toString());
                    editor.apply();

                    WebSearch.setSourceConfig(sb.toString());

                    modified = false;
                    finish();
                })
            .setNeutralButton(R.string.discard,
                (d,w) -> { d.dismiss(); finish(); })
            .setNegativeButton(R.string.cancel_,
                (d,w) -> d.cancel())
            .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_source);

        // The back button is required by the layout, but the options and add buttons are checked
        // for null because a layout may leave them out.
        findViewById(R.id.backButton)
            .setOnClickListener(this::onBackClicked);

        View optionsButton = findViewById(R.id.optionsButton);
        if  (optionsButton != null)
             optionsButton
                .setOnClickListener(this::showOptionsPopup);

        View addButton  = findViewById(R.id.addButton);
        if  (addButton  != null)
             addButton
                .setOnClickListener(this::onAddClicked);

        // Must run before the adapter is built, because the adapter is bound to the entries list
        // object that this creates.
        loadEntries(WebSearch.getSourceConfig());

        ListView lvBasicListView = findViewById(R.id.lvRegular);

        this.adapter = new SimpleAdapter
            (this, this.entries,
            android.R.layout.simple_list_item_2,
            new String[]{"name", "data"},
            new int[]{android.R.id.text1, android.R.id.text2})

        {
            // Replaces the first line's text from the name alone to "key ,name", while the second
            // line stays the URL. The size check guards against a position past the list end.
            @Override // override getView() to show key and name of entry as the title
            public View getView(int pos, View child, ViewGroup parent) {
                View view = super.getView(pos, child, parent);
                TextView curTitle = view.findViewById(android.R.id.text1);

                if (editFeifei_activity.this.entries != null &&
                    editFeifei_activity.this.entries.size() > pos) {
                    HashMap mp = (HashMap) editFeifei_activity.this
                                 .entries.get(pos);
                    String source = (String) mp.get("key") + " ," +
                        (String) mp.get("name");
                    curTitle.setText(source);
                }
                return view;
            }
        };
        lvBasicListView.setAdapter(adapter);

        // Position i is captured here and used by every menu action as the index into entries.
        lvBasicListView.setOnItemClickListener((p,v,i,l) -> {
                final OptionMenuDialog popupMenu =
                    new OptionMenuDialog(this, 0);

                popupMenu.addItem
                    (0, R.string.edit);
                popupMenu.addItem
                    (1, R.string.test);
                popupMenu.addItem
                    (2, R.string.open);

                popupMenu.addItem
                    (3, R.string.delete);

                popupMenu.setItemListener(
                    (p1,item) ->
                        onItemMenuSelected(i,p1,item)
                );
                popupMenu.showAt(v);
                popupMenu.setAnimationIndex(4);
            }
        );
    }

    private void onAddClicked(View addButton) {
        try {
            showEntryDialog(false,
                new HashMap<>());
        } catch (Exception ignored) {}
    }

    private void onBackClicked(View back) {
        handleBack();
    }

    /**
     * Handles the ids added in showOptionsPopup: 2 opens a reset confirmation and 4 shows the help
     * text. Any other id returns false and shows nothing.
     */
    private boolean showMenuDialog(int item) {
        AlertDialog.Builder dialogBuilder = null;
        switch(item) {
            case 2: //  Menu Reset
                dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.reset)
                    .setPositiveButton(R.string.ok,
                        this::onResetConfirm)
                    .setNegativeButton(R.string.cancel_,
                        (d,w) -> d.cancel());
                break;

            case 4: //  HELP
                dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.editFeifei)
                    .setNeutralButton(R.string.ok,
                        (d,w) -> d.cancel()
                    );
                break;

            default:
                return false;
        }
        dialogBuilder.show();
        return true;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Back goes through handleBack so unsaved edits are offered for saving. Menu fires the
        // options button, and both keys are consumed even when that button is absent.
        if  (code != KeyEvent.KEYCODE_BACK) {
        if  (code != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(code, event);
        }

        // Fast call to optionsButton
        //
        final View btnMenu = findViewById(R.id.optionsButton);
        if  (!(btnMenu == null)) btnMenu
              .callOnClick();
              return true;
        }

        handleBack();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences sp =
            AppUtils.getAppPreferences(this);

        // The flag is cleared before the help is shown, so the help appears only on the first
        // start after install, or after preferences are cleared.
        boolean firstTime =
            sp.getBoolean("firsttime64", true);

        if (firstTime) {
            SharedPreferences.Editor edt = sp.edit();
                edt.putBoolean("firsttime64",
                    false);
                edt.apply();

            showMenuDialog(4); // Show HELP
        }
    }

    private void loadEntries(String source) {
        // The list object is kept once made, so the adapter built on it also shows a reset.
        if (this.entries == null) this.entries = new ArrayList();
        this.entries.clear();
        // A null string or a string without the quoted-bracket wrapper leaves the list empty. The
        // list is cleared beforehand, so a reset to an unusable string empties the screen.
        if (source == null ||
            !source.startsWith("['") ||
            !source.endsWith("']")) return;

        // Cuts off the two wrapper characters at each end, then splits on a quote, comma, quote
        // sequence with optional spaces around the comma.
        String[] contents = source
            .substring(2, source.length() - 2)
            .split("'\\s*?,\\s*?'");

        if (contents.length > 0) {
            for (String content : contents) {
                try  {
                    String[] fields = content
                        .split("\\$");

                    HashMap map = new HashMap();

                    // Each part splits on '$' into key, URL and name. A part with fewer than three
                    // fields throws ArrayIndexOutOfBounds and is skipped by the catch. Extra '$'
                    // pieces are ignored.
                    String key_name = fields[0],
                           data = fields[1],
                           name = fields[2];

                    // Removes the '#' that the save format puts before '$', so "a#" becomes "a".
                    if  (key_name.endsWith("#")) {
                         key_name = key_name
                              .substring(0, key_name
                              .length   () - 1);
                    }
                    map.put("key",  key_name);

                    if (!data.startsWith("http"))
                         data = "https://" + data;

                    map.put("data", data   );
                    map.put("name", name   );

                    this.entries.add(map);
                } catch (Exception ignored) {} }
        }
    }

    /**
     * Returns a newline followed by two spaces per level. A zero or negative count gives only the
     * newline.
     */
    private static String indent(int tabCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (int i=0; i < tabCount; i++) {
             sb.append("  ");
        }
        return sb.toString();
    }

    /**
     * The built-in list is read from the "ziyuan_path" preference and handed to WebSearch first,
     * because loadEntries reads it back through getSourceConfig. The saved user list is then
     * removed, and modified is cleared, so leaving does not save over the reset.
     */
    private void onResetConfirm(DialogInterface dlg, int which) {
        dlg.dismiss();

        SharedPreferences sp = AppUtils
            .getAppPreferences(this);

        WebSearch.setSourceConfig(
            sp.getString("ziyuan_path", null));

        loadEntries(WebSearch.getSourceConfig());

        SharedPreferences.Editor ed = sp.edit();
        ed.remove("ziyuan_userdef");
        ed.apply();
        modified = false;

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void openOptionsMenu() {
        Configuration config =
            getResources().getConfiguration();

        // Only size classes above LARGE take this path. For the duration of the superclass call
        // the configuration reports LARGE, and then the real value is put back.
        if  ((config.screenLayout &
              Configuration.SCREENLAYOUT_SIZE_MASK)

              > Configuration.SCREENLAYOUT_SIZE_LARGE) {

        int  originalScreenLayout =
             config.screenLayout;

             config.screenLayout =
             Configuration.SCREENLAYOUT_SIZE_LARGE;

             super.openOptionsMenu();

             config.screenLayout =
             originalScreenLayout;
        }
        else super.openOptionsMenu();
    }

    /**
     * Used for both adding and editing. On add, entry is a fresh empty map that onSaveEntry fills
     * and then appends. On edit it is the live element of entries, so changes show in place.
     */
    private void showEntryDialog(boolean isEdit, HashMap entry){

        if (this.dialog != null
            && this.dialog.isShowing())
            return;

        AlertDialog.Builder diaBuilder =
            new AlertDialog.Builder(this);

        diaBuilder.setTitle(isEdit ?
            R.string.edit: R.string.next_foward);

        LinearLayout ll =
            new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);

        TextView nameView =
            new TextView(this);
            nameView.setText(R.string.name);
        ll.addView(nameView);

        EditText nameEdit =
            new EditText(this);

                 if (isEdit)
                     nameEdit.setText((String) entry
                    .get("name"));
        ll.addView(nameEdit);

        TextView urlView =
            new TextView(this);
            urlView.setText ( R.string.url );
        ll.addView(urlView);

        EditText urlEdit =
            new EditText(this);

                 if (isEdit)
                     urlEdit.setText((String) entry
                    .get("data"));
        ll.addView(urlEdit);

        TextView keyView =
            new TextView(this);
            keyView.setText(R.string.key);
        ll.addView(keyView);

        EditText keyEdit =
            new EditText(this);

                 if (isEdit)
                     keyEdit.setText((String) entry
                    .get("key"));
        ll.addView(keyEdit);

        ScrollView sv =
            new ScrollView(this);
            sv.   addView(ll) ;
        // Test and OK get empty listeners here only so the buttons exist. Their real handlers are
        // set after show(), because getButton returns null before the dialog is shown.
        diaBuilder
           .setView(sv)
           .setNeutralButton(R.string.test,
            (d,w) -> { })
            .setPositiveButton
            (R.string.ok, (d,w) -> { })
            .setNegativeButton
            (R.string.cancel_,
            (d,w) -> d.cancel());

        this.dialog = diaBuilder
            .create();
        this.dialog
            .show();

        // prevent dialog auto-dismiss on TEST button tap
        //
        dialog.getButton(Dialog.BUTTON_NEUTRAL)
            .setOnClickListener(
            view -> onAddTestClicked(urlEdit, view));

        // Replacing the click listener keeps the dialog open on bad input. onSaveEntry dismisses
        // it itself only after all fields pass.
        dialog.getButton(Dialog.BUTTON_POSITIVE)
            .setOnClickListener(
            view -> onSaveEntry(nameEdit, entry,
                    keyEdit, urlEdit, isEdit, view));
    }

    private void openUrl(String url) {
        boolean addDbg = false;
        if (url.contains(".php") ||
            url.contains("provide/vod"))
            addDbg = true;

        String dbgUrl = url + (addDbg ?
            "/?ac=list" : "/?cid=99");

        if (!addDbg) {
        Intent intent =
        new Intent(this, to_web_activity.class);
        intent.putExtra("url", dbgUrl);
        startActivity(intent);
        return;
        }

        new Thread() {
            // An empty result means nothing was extracted, so the page opens in to_web_activity.
            // Otherwise the extracted text is shown in a dialog.
            private void showResult(String out, String dbgUrl) {
                if (out.isEmpty()) {
                    Intent intent = new Intent(editFeifei_activity.this,
                        to_web_activity.class);
                    intent.putExtra("url", dbgUrl);
                    editFeifei_activity.this.startActivity(intent);
                } else {
                    AlertDialog.Builder diaBuilder = new AlertDialog.Builder(editFeifei_activity.this);
                    diaBuilder.setMessage(out);
                    diaBuilder.setNeutralButton(R.string.ok, (d, w) -> d.cancel());
                    diaBuilder.create().show();
                }
            }

            private void openWebPage(String dbgUrl) {
                Intent intent = new Intent(editFeifei_activity.this, to_web_activity.class);
                intent.putExtra("url", dbgUrl);
                editFeifei_activity.this.startActivity(intent);
            }

            @Override
            public void run() {
                try {
                    // Runs off the main thread because the network call blocks for up to the 5000
                    // ms timeout.
                    final Element body = Jsoup.connect(dbgUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.54 Safari/537.36")
                        .referrer("https://www.google.com")
                        .timeout(5000).get();

                    String jsonStr;
                    // Elements named "class" in the page are tried first. If there are none, the
                    // page text is parsed as JSON and its "class" array is pretty-printed. A
                    // missing "class" key gives an empty string.
                    final Elements excerpt = body.select("class");
                    if (excerpt.size() > 0) jsonStr = excerpt.html();
                    else {
                        JSONObject json = new JSONObject(body.text());
                        jsonStr = json.has("class") ? formatJson(json.getJSONArray("class").toString()) : "";
                    }
                    // The Thread object serves only as a Runnable here, so its run method executes
                    // on the UI thread, where dialogs and activity starts must happen.
                    editFeifei_activity.this.runOnUiThread(new Thread(() -> showResult(jsonStr, dbgUrl)));

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, whether network, timeout or text that is not JSON, falls back
                    // to showing the page itself.
                    editFeifei_activity.this.runOnUiThread(new Thread(() -> openWebPage(dbgUrl)));
                }
            }
        }.start();

    }

    /**
     * Offset moves the toast vertically from the centre, and every current caller passes 0.
     */
    private void showToastById(int strId, int offset) {
        showToastAt
            (strId, offset, Gravity.CENTER_VERTICAL);
    }

    private void showToastAt(int strId, int offset, int position) {
        if  (currentToast != null) {
             currentToast.cancel();
        }
             currentToast =
             Toast.makeText(this,
                strId , Toast.LENGTH_SHORT);
             currentToast
            .setGravity(position, 0, offset);
             currentToast.show();
    }

    private void onSaveEntry(EditText nameEdit, HashMap entry,
                             EditText keyEdit,  EditText urlEdit,
                             boolean isEdit, View button) {
        // Fields are checked in the order name, key, URL. Each empty field shows a toast and
        // returns with the dialog still open.
        String name = nameEdit.getText().toString().trim();
            if (name.length() == 0) {
                showToastById(R.string.enter_name,0);
                return;
            }

        // This local flag shadows the field. It records whether this save changed the map, and
        // only then is the field set.
        boolean modified = false;
        if (!name.equals(entry.get("name"))) {
             entry.put("name", name);
            modified = true;
        }

        String key = keyEdit.getText().toString().trim();
            if (key.length() == 0) {
                showToastById(R.string.enter_name, 0);
                return;
            }

        if (!key .equals(entry.get("key" ))) {
             entry.put("key",  key);
            modified  = true;
        }

        String data = urlEdit
                .getText().toString().trim();
            if (data.length() == 0) {
                showToastById(R.string.enter_name, 0);
                return;
            }

        if (!data.equals(entry.get("data"))) {
             entry.put("data", data);
            modified  = true;
        }

        // On add, any non-empty name differs from the empty map, so a new entry is always appended
        // here.
        if (modified  && this
           .adapter  != null) {
            if (!isEdit)
                this .entries.add( entry);
                this.modified = true;
                this.adapter.notifyDataSetChanged();
        }
        // Also runs when nothing changed, so OK on an unchanged edit simply closes the dialog.
        dialog.dismiss();
    }

    /**
     * Tests the URL as typed, without saving it into any entry.
     */
    private void onAddTestClicked(EditText urlEdit, View view) {
        final String data = urlEdit.getText().toString().trim();
        if (data.length()  == 0) {
            showToastById(R.string.enter_name,   0);
            return;
        }

        openUrl(data);
    }

    /**
     * Item numbers match the ids given to addItem in onCreate: 0 edit, 1 test, 2 open, 3
     * delete.
     */
    private void onItemMenuSelected(int index, OptionMenuDialog p, int item) {
        switch (item) {
            case 0: showEntryDialog(true,
                (HashMap) entries.get(index));
                break;

            // The key with "#t=7" appended is offered for editing. OK passes the text to
            // openCollectGrid, and Test, rebound after show(), probes the entry's URL without
            // closing this dialog.
            case 2: EditText keyInput = new EditText(this);
                keyInput.setText(((String) ((HashMap) entries.get(index)).get("key")).trim() + "#t=7");
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.open)
                        .setMessage(R.string.testNo)
                        .setView(keyInput)
                        .setNeutralButton(R.string.test, (d, w) -> { })
                        .setPositiveButton(R.string.ok, (d, w) -> openCollectGrid(keyInput, d, w))
                        .setNegativeButton(R.string.cancel_,
                                (d, w) -> d.cancel()
                        ).create();
                dialog.show();
                dialog.getButton(Dialog.BUTTON_NEUTRAL)
                        .setOnClickListener(
                                v -> onTestClicked(index, v));
                break;

            case 1:
                openUrl(((String) ((HashMap) entries
                    .get(index)).get("data")).trim());
                break;

            case 3:
                // Does nothing while another dialog from this activity is still showing.
                if (dialog != null
                    && dialog.isShowing())
                    return;

                dialog = new AlertDialog.Builder(this)
                    .setTitle("Confirm Delete...")
                    .setMessage(getString( R.string.delete) +
                    (String) (( HashMap) entries
                    .get(index)).get(  "name"))
                    .setIcon(R.drawable.ic_warning_amber_200_24dp)
                    .setNegativeButton(R.string.cancel_,
                        editFeifei_activity::onDeleteCancel)
                    .setPositiveButton(R.string.ok,
                        (d,w) -> onDeleteConfirm(index, d, w))
                    .create();
                dialog.show();
                break;
        }
    }

    /**
     * The index was captured when the row was tapped. The AlertDialog button dismisses the dialog
     * itself, and modified makes back offer to save.
     */
    private void onDeleteConfirm(int index, DialogInterface dlg, int i) {
        entries.remove(index);
        adapter.notifyDataSetChanged();
        modified = true;
    }

    private static void onDeleteCancel(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private void onTestClicked(int index, View view) {
        openUrl(((String) ((HashMap) entries.get(index)).get("data")).trim());
    }

    /**
     * Blank input starts nothing, but the OK button still closes the dialog. In TV mode the grid
     * opens in VGridActivity instead of collectGridActivity.
     */
    private void openCollectGrid(EditText txtView, DialogInterface dlg, int which) {
        final String input = txtView.getText().toString().trim();

        if (input.length() != 0)
        {
            Intent intent = new Intent(this, AppUtils.tvMode ?
                    VGridActivity.class : collectGridActivity.class);
            intent.putExtra("callFragment", "gather");
            intent.putExtra("url", input);
            intent.putExtra("title", input);

            intent.putExtra("showduration", true);
            startActivity(intent);
        }
    }

    private void onPopupItemSelected(QuickActionPopup parent, int item) {
        showMenuDialog(item);
    }

    /**
     * A new popup is built each time. Its item ids 2 and 4 are the cases handled in
     * showMenuDialog, and a popup already showing is left as it is.
     */
    private boolean showOptionsPopup(View anchor) {
        if (this.popup != null &&
            this.popup.isShowing())
            return true;

        this.popup =
        new QuickActionPopup(this, 1);

        this.popup.setItemListener(
            (p,item) -> onPopupItemSelected(p,item)
        );

        this.popup.addItemByStringRes(
            0, 2, 0, R.string.reset);
        this.popup.addItemByStringRes(
            0, 4, 0, R.string.hint);
        this.popup.showAt(anchor);
        this.popup.setAnimationIndex(4);
        return true;
    }
}
