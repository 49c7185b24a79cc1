/*
 * Checks the VOD source editor that the settings screen's source button opens. Each test starts
 * from one configured source and one unnamed source, then goes through a different path. The first
 * adds a source and saves it on back, then runs a search that queries the new source. The second
 * resets the list from stored defaults. The third uses a row's menu to list a site's classes and
 * open the grid with an edited query.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.source.WebSearch;
import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class EditFeifeiActivityTest {
    /**
     * The editor built in setUp from the settings screen's start intent; every test drives this
     * one instance.
     */
    private editFeifei_activity editor;

    @Before
    public void setUp() {
        LocalServer.ensureRunning();
        // Stored as false before either screen is built, so both start with this flag already
        // cleared.
        AppUtils.getPreferencesEditor(RuntimeEnvironment.getApplication()).putBoolean("firsttime64", false).commit();
        // the second entry has no name and is left out
        WebSearch.setSourceConfig("['kb#$localhost/api.php/provide/vod$KB影視','ff#$localhost/ff/api/vod']");
        // started by SettingActivity's VOD source button
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The click only records the start intent on the settings shadow; building the editor from
        // that recorded intent gives it the extras the button really sends.
        settings.findViewById(R.id.btnRssContentEdit).performClick();
        editor = Robolectric.buildActivity(editFeifei_activity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /**
     * Dialogs are shown through the main looper, so it is idled first; otherwise the latest dialog
     * can still be the previous one.
     */
    private static AlertDialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of a row's menu; its items (edit, test, open, delete) sit between separators. */
    private void rowMenu(int row, int item) {
        // The item index is doubled to skip the separators, so item 1 (test) is child 2 and item 2
        // (open) is child 4.
        ListView list = editor.findViewById(R.id.lvRegular);
        // No row view is passed; position and id are both the row number.
        list.performItemClick(null, row, row);
        ViewGroup tracks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        tracks.getChildAt(item * 2).performClick();
    }

    @Test
    public void anAddedSourceIsSavedAndTheNextSearchAsksItToo() throws Exception {
        ListView list = editor.findViewById(R.id.lvRegular);
        // Only the kb entry appears at first, so adding one must raise the count to 2.
        assertEquals(1, list.getCount());
        editor.findViewById(R.id.addButton).performClick();
        AlertDialog entry = latestDialog();
        // The add dialog is a ScrollView whose first child holds the form; the fields at odd
        // indexes 1, 3 and 5 take the name, address and key.
        ViewGroup fields = (ViewGroup) ((ScrollView) shadowOf(entry).getView()).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("YJ資源");
        ((EditText) fields.getChildAt(3)).setText("https://localhost/yj/api.php/provide/vod");
        ((EditText) fields.getChildAt(5)).setText("yj");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, list.getCount());

        // Back asks for confirmation first; only the positive button saves and finishes.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        String saved = "['kb#$localhost/api.php/provide/vod$KB影視','yj#$localhost/yj/api.php/provide/vod$YJ資源']";
        assertEquals(saved, AppUtils.getAppPreferences(editor).getString("ziyuan_userdef", null));
        // Saving also replaces the source list WebSearch holds in memory, so the next search needs
        // no restart.
        assertEquals(saved, WebSearch.getSourceConfig());

        // the search asks kb# and yj# (pref ziyuan_search's default)
        Intent[] found = {null};
        // The callback writes into a one-element array, because a lambda cannot assign a local
        // variable.
        WebSearch.search(editor, "山城", intent -> found[0] = intent);
        assertTrue(Looper.idleUntil(() -> found[0] != null));
        VideoItem show = (VideoItem) WebSearch.getResults().get("山城往事");
        // The source key doubles as the failure message, so a failing run shows what was actually
        // found.
        assertTrue(show.getSourceKey(), show.getSourceKey().contains("'yj#202'"));
    }

    @Test
    public void resetShowsTheDefaultSources() {
        // ziyuan_path holds the defaults that reset restores, here two named sources.
        AppUtils.getPreferencesEditor(editor).putString("ziyuan_path",
                "['kb#$localhost/api.php/provide/vod$KB影視','yj#$localhost/yj/api.php/provide/vod$YJ資源']").commit();
        editor.findViewById(R.id.optionsButton).performClick();
        RtmpList2Test.clickMenuItem(editor.getString(R.string.reset));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = editor.findViewById(R.id.lvRegular);
        assertEquals(2, list.getCount());
        // A row's text is the key, a space, a comma and the name.
        assertEquals("yj ,YJ資源", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void testShowsTheSiteClassesAndOpenStartsTheGridWithTheEnteredQuery() throws Exception {
        rowMenu(0, 1);
        // The test request finishes asynchronously, so the looper is run until a dialog appears.
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("国产剧"));

        rowMenu(0, 2);
        AlertDialog open = latestDialog();
        EditText query = (EditText) shadowOf(open).getView();
        // The open dialog is pre-filled with the source key and a class query.
        assertEquals("kb#t=7", query.getText().toString());
        query.setText("kb#t=13");
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent grid = shadowOf(editor).getNextStartedActivity();
        assertEquals(collectGridActivity.class.getName(), grid.getComponent().getClassName());
        // The edited query, not the pre-filled one, reaches the grid as its url extra.
        assertEquals("kb#t=13", grid.getStringExtra("url"));
    }
}
