/*
 * Drives edit_channel_activity end to end. setUp seeds the channel file with three items, loads
 * them and opens the editor. Tests add YouTube channels, playlists, Dailymotion users, feeds,
 * searches and VOD grids through popup menus and dialogs whose lookups LocalServer answers. Others
 * import lists from a picked document or from FileDialog, back up to a zip through Docs and
 * restore from it, and reorder, remove, hide, rename and delete rows. After closing, they check
 * both userdefrss4.dat and DataStore. The helpers find views by text, fill dialog boxes in order
 * and simulate drags.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class EditChannelActivityTest {
    /**
     * Three channels across News and Life. Several tests count rows from this base of three.
     */
    static final String LIST = "<?xml version=\"1.0\"?>\n<channel>\n"
            + "<item group=\"News\" name=\"Harbor\" type=\"yt\" show=\"true\" link=\"UCHarborNewsDesk_000001Q\" url=\"\"/>\n"
            + "<item group=\"News\" name=\"Harbor RSS\" type=\"rss\" show=\"true\" link=\"https://localhost/rss/harbor.xml\" url=\"\"/>\n"
            + "<item group=\"Life\" name=\"Kitchen\" type=\"yt\" show=\"true\" link=\"UCKitchenNotes_00000003w\" url=\"\"/>\n"
            + "</channel>\n";
    private Context context;
    private edit_channel_activity activity;

    /** Stands in for the document picker's provider: content://docs/<name> is the file <name> in its folder. */
    public static class Docs extends ContentProvider {
        /**
         * The folder Docs serves from. It is static because setupContentProvider builds the
         * provider instance itself, and setUp assigns it before registering.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {uri.getLastPathSegment()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file opens in the mode the caller asks for, so the same URI serves both writing
            // a backup and reading it back.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureRunning();
        context = RuntimeEnvironment.getApplication();
        Files.write(new File(AppUtils.getChannelV6Path(context)).toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        // Deleting any saved user channel file makes each test start from the seeded list alone.
        // The back-press test relies on this file still being absent afterwards.
        new File(AppUtils.initDataDir(context), "userdefrss4.dat").delete();
        DataStore.clearChannels(false);
        // With no user file present, exactly the three seeded rows load.
        DataStore.loadChannels(context, true, null);
        Docs.dir = context.getExternalFilesDir(null);
        Robolectric.setupContentProvider(Docs.class, "docs");
        // MainActivity's menu starts the editor this way (request 961)
        activity = open(new Intent(context, edit_channel_activity.class));
    }

    @After
    public void tearDown() {
        DataStore.resetGroups();   // the tests after these start with no channels
    }

    private static edit_channel_activity open(Intent intent) {
        return Robolectric.buildActivity(edit_channel_activity.class, intent).setup().get();
    }

    private ChannelItem row(int i) {
        // Rows are read from the adapter, not from views, so the check sees the list's data even
        // for rows that are not laid out.
        return (ChannelItem) activity.getListAdapter().getItem(i);
    }

    private ChannelItem find(String url) {
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            // Matches on url and returns the first row that matches, or null when no row does.
            if (url.equals(row(i).url)) return row(i);
        }
        return null;
    }

    private static View withText(View v, String text) {
        // Depth-first search for the first TextView whose text equals the label exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void editTexts(View v, List<EditText> out) {
        // Collects every EditText depth-first, in tree order, which is the order fill() assigns
        // texts in.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Picks the entry with this label from the popup menu last shown. */
    private void pick(int label) {
        // Clicks the parent of the label, which is the menu row holding it, in the popup shown
        // most recently.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) withText(content, context.getString(label)).getParent()).performClick();
    }

    /** Opens the menu behind the view and picks the entry with this label. */
    private void menu(int viewId, int label) {
        // The click shows the popup, and pick() then reads the latest popup window.
        activity.findViewById(viewId).performClick();
        pick(label);
    }

    /** Fills the boxes of the dialog last shown, in order (the group box first), then presses OK. */
    private void fill(String... texts) {
        fill(ShadowAlertDialog.getLatestAlertDialog(), texts);
    }

    private void fill(AlertDialog dialog, String... texts) {
        List<EditText> boxes = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), boxes);
        // Fewer texts than boxes leave the later boxes untouched. More texts than boxes make
        // boxes.get throw.
        for (int i = 0; i < texts.length; i++) boxes.get(i).setText(texts[i]);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets posted work run, such as toasts, lookups or follow-up
        // dialogs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private boolean toasted(int text) throws InterruptedException {
        // Lookups finish asynchronously, so this waits for the latest toast. startsWith allows
        // extra text after the resource string.
        return Looper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(context.getString(text)));
    }

    @Test
    public void aYoutubeChannelIsAddedByIdOrHandleIntoItsGroupAndAnUnknownOneIsRefused() throws Exception {
        menu(R.id.btnAdd, R.string.add_yt_feeds_menu);
        // The boxes are group, handle and id. Given an id with an empty handle, the channel is
        // looked up, and the server's title and avatar fill the new row.
        fill("Mine", "", "UCMountainTrails_000002g");
        assertTrue(toasted(R.string.channel_added));
        ChannelItem added = find("UCMountainTrails_000002g");
        assertEquals("Mountain Trails", added.title);
        assertEquals("Mine", added.getGroup());
        assertTrue(added.thumbnailUrl.contains("yt3.ggpht.com/ytc/UCMountainTrails_000002g"));

        menu(R.id.btnAdd, R.string.add_yt_feeds_menu);
        // A handle without an id resolves to the seeded Kitchen channel. That row takes the
        // server's title and moves into group Mine instead of a second row being added.
        fill("Mine", "@kitchennotes", "");
        assertTrue(Looper.idleUntil(() -> "阿嬤的廚房 Kitchen Notes".equals(find("UCKitchenNotes_00000003w").title)));
        assertEquals("Mine", find("UCKitchenNotes_00000003w").getGroup());

        menu(R.id.btnAdd, R.string.add_yt_feeds_menu);
        fill("Mine", "", "UCNoSuchChannel");
        assertTrue(toasted(R.string.channel_not_exists));
        // Clearing toasts stops the next check from matching the refusal that was just shown for
        // the unknown id.
        ShadowToast.reset();
        menu(R.id.btnAdd, R.string.add_yt_feeds_menu);
        fill("Mine", "@nosuchhandle", "");
        assertTrue(toasted(R.string.channel_not_exists));

        // saved, the new group is in the groups the home grid shows
        activity.findViewById(R.id.close_button).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, DataStore.getChannelGroups().get("Mine").size());
    }

    @Test
    public void aPlaylistIsAddedByIdAndAnEmptyOrUnknownIdIsNot() throws Exception {
        menu(R.id.btnAdd, R.string.employ_new_yt_list_items_dialog_title);
        // An empty id is tried first, and nothing is asserted here. The row count at the end shows
        // that it added nothing.
        fill("Cooking", "");
        menu(R.id.btnAdd, R.string.employ_new_yt_list_items_dialog_title);
        fill("Cooking", "PLNoSuchList");
        assertTrue(toasted(R.string.playlist_not_exists));
        menu(R.id.btnAdd, R.string.employ_new_yt_list_items_dialog_title);
        fill("Cooking", "PLKitchenNotesHomeCooking000000003");
        assertTrue(toasted(R.string.playlist_added));
        // A newly added playlist is placed at the top of the list.
        ChannelItem added = row(0);
        assertEquals("家常菜 Home cooking", added.title);
        assertEquals("PLKitchenNotesHomeCooking000000003", added.url);
        assertEquals(ChannelItem.ListType.eYtListItems, added.sourceType);
        // 4 rows means the three seeded ones plus the one playlist, so neither the empty id nor
        // the unknown id added a row.
        assertEquals(4, activity.getListAdapter().getCount());
    }

    @Test
    public void aDailymotionUserIsAddedWithItsAvatarAndAnUnknownOneIsRefused() throws Exception {
        menu(R.id.btnAdd, R.string.add_daily_feeds_dialog_title);
        // The stored url is "user/" plus the id the server returns, not the name that was typed,
        // so the row is found by x2hnews.
        fill("DM", "user/nosuchuser");
        assertTrue(toasted(R.string.daily_not_exists));
        menu(R.id.btnAdd, R.string.add_daily_feeds_dialog_title);
        fill("DM", "user/harbornews");
        assertTrue(toasted(R.string.channel_added));
        ChannelItem added = find("user/x2hnews");
        assertEquals("Harbor News DM", added.title);
        assertEquals("https://s1.dmcdn.net/u/x2hnews/190x190", added.thumbnailUrl);
        assertEquals(ChannelItem.ListType.eDailymotion, added.sourceType);
    }

    @Test
    public void aFeedIsAddedWithItsTitleAndPictureAndAMissingOneIsRefused() throws Exception {
        menu(R.id.btnAdd, R.string.add_rss_feeds_menu);
        fill("Feeds", "https://localhost/rss/nosuchfeed.xml");
        assertTrue(toasted(R.string.rss_not_exists));
        menu(R.id.btnAdd, R.string.add_rss_feeds_menu);
        fill("Feeds", "https://localhost/rss/kitchen.xml");
        // The feed row appears only once its title and picture have been fetched, so the test
        // waits for the row rather than for a toast.
        assertTrue(Looper.idleUntil(() -> find("https://localhost/rss/kitchen.xml") != null));
        ChannelItem added = find("https://localhost/rss/kitchen.xml");
        assertEquals("阿嬤的廚房 食譜", added.title);
        assertEquals("https://localhost/img/logo/kitchen.png", added.thumbnailUrl);
        assertEquals(ChannelItem.ListType.eRss, added.sourceType);
    }

    @Test
    public void keywordSearchesAndAVodGridAreAddedAsTypedAndAGridAddressNeedsAHash() throws Exception {
        menu(R.id.btnAdd, R.string.add_yt_search_feeds_menu);
        // Searches are stored with the keyword as their url and without any lookup, which lets
        // find() locate them by the word typed.
        fill("Search", "料理", "");
        assertEquals(ChannelItem.ListType.eYtSearch, find("料理").sourceType);
        menu(R.id.btnAdd, R.string.add_df_search_feeds_menu);
        fill("Search", "trail", "Trails");
        assertEquals("Trails", find("trail").title);
        assertEquals(ChannelItem.ListType.eDMSearch, find("trail").sourceType);

        menu(R.id.btnAdd, R.string.search_tv_grid);
        // A grid address without '#' is refused with url_not_exists.
        fill("Grid", "kb", "");
        assertTrue(toasted(R.string.url_not_exists));
        menu(R.id.btnAdd, R.string.search_tv_grid);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button opens a second dialog whose OK starts editFeifei_activity. The first
        // dialog stays open so it can be filled afterwards.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(editFeifei_activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isShowing());
        fill(dialog, "Grid", "kb#cid=13", "");
        assertEquals(ChannelItem.ListType.eTVGrid, find("kb#cid=13").sourceType);
        // With the title box left empty, the grid row takes the menu label as its title.
        assertEquals(context.getString(R.string.search_tv_grid), find("kb#cid=13").title);
    }

    @Test
    public void theChannelSearchReturnsTheTickedChannelsWithTheirLinksAndTheyAreAdded() throws Exception {
        menu(R.id.btnAdd, R.string.add_channel_list_menu);
        // The search screen is started for result 962, and the test then builds it from that same
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(962, started.requestCode);
        add_channel_activity search = Robolectric.buildActivity(add_channel_activity.class, started.intent).setup().get();
        ((EditText) search.findViewById(R.id.tbSearch)).setText("trail");
        search.findViewById(R.id.btnSearch).performClick();
        ListView results = search.findViewById(R.id.listChannel);
        assertTrue(Looper.idleUntil(() -> results.getChildCount() > 0));
        results.getChildAt(0).findViewById(R.id.checked).performClick();
        // Back with a null event returns the ticked rows as RESULT_OK under select_channels, each
        // one a map holding name, link and picture.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent picks = shadowOf(search).getResultIntent();
        @SuppressWarnings("unchecked")
        HashMap<String, String> pick = ((ArrayList<HashMap<String, String>>) picks.getSerializableExtra("select_channels")).get(0);
        assertEquals("Mountain Trails", pick.get("name"));
        assertEquals("UCMountainTrails_000002g", pick.get("link"));

        // Handing the result back to the editor adds the pick as a YouTube channel, with its
        // picture as the thumbnail.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picks);
        assertEquals(ChannelItem.ListType.eYoutube, find("UCMountainTrails_000002g").sourceType);
        assertEquals(pick.get("picture"), find("UCMountainTrails_000002g").thumbnailUrl);
    }

    /**
     * Two items without show attributes. The News item has the seeded Harbor link under a new
     * name.
     */
    static final String IMPORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n"
            + "<item group=\"News\" name=\"海港新聞台\" type=\"yt\" link=\"UCHarborNewsDesk_000001Q\"/>\n"
            + "<item group=\"Life\" name=\"Trails\" type=\"dm\" link=\"x3trail\"/>\n"
            + "</channel>\n";

    private void assertImported() {
        // 4 rows, not 5: the Harbor item merges into the seeded row with the same link and renames
        // it at the top, and the dm item is added to Life as a Dailymotion channel.
        assertEquals(4, activity.getListAdapter().getCount());
        assertEquals("海港新聞台", row(0).title);
        assertEquals(ChannelItem.ListType.eDailymotion, find("x3trail").sourceType);
        assertEquals("Life", find("x3trail").getGroup());
    }

    @Test
    public void onAPhoneAListIsImportedFromAPickedDocument() throws Exception {
        Uri picked = Uri.parse("content://picker/list.xml");
        // The resolver shadow answers the picked URI itself, so Docs is not involved in this
        // import.
        shadowOf(context.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(IMPORT.getBytes(StandardCharsets.UTF_8)));
        menu(R.id.btnImport, R.string.import_desc);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // On a phone, the editor asks the system picker for a text document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("text/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertImported();
    }

    @Test
    public void elsewhereAListIsImportedThroughTheFileDialog() throws Exception {
        // A storage root under the cache folder holds an XML list and a PDF, and it is set as
        // external storage.
        File storage = new File(context.getCacheDir(), "storage");
        Files.createDirectories(new File(storage, "lists").toPath());
        Files.write(new File(storage, "lists/tv.xml").toPath(), IMPORT.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, "lists/notes.pdf").toPath(), new byte[1]);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Television mode makes the editor start FileDialog instead of the system document picker.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        menu(R.id.btnImport, R.string.import_desc);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FileDialog files = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
        pickEntry(files, "lists");
        // notes.pdf has no entry, so FileDialog leaves that file out of the listing.
        assertNull(entry(files, "notes.pdf"));
        pickEntry(files, "tv.xml");
        files.findViewById(R.id.fdButtonSelect).performClick();
        Intent result = shadowOf(files).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        // FileDialog returns a charset along with its result, UTF-8 for this file, and the editor
        // reads the list with it.
        assertEquals("UTF-8", result.getStringExtra("RESULT_CHARSET"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertImported();
    }

    private static Integer entry(FileDialog files, String name) {
        for (int i = 0; i < files.getListAdapter().getCount(); i++) {
            // Adapter items are maps, and "key" holds the shown name of the file or folder.
            if (name.equals(((Map<?, ?>) files.getListAdapter().getItem(i)).get("key"))) return i;
        }
        return null;
    }

    private static void pickEntry(FileDialog files, String name) {
        int i = entry(files, name);
        ListView list = files.getListView();
        // performItemClick needs a row view, so one is built from the adapter at that position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void aBackupBringsBackTheChannelsAndFilesChangedSinceAndOnlyABackupNamedZipIsOffered() throws Exception {
        File saved = new File(AppUtils.initDataDir(context), "userdefrss4.dat");
        // Saving first gives a user channel file whose bytes the restore must bring back exactly.
        DataStore.saveUserChannels(context);
        byte[] before = Files.readAllBytes(saved.toPath());
        // This icon is deleted after the backup, to show that restore brings files back as well as
        // channels.
        File icon = new File(AppUtils.iconDir, "Harbor.webp");
        Files.write(icon.toPath(), new byte[] {1, 2, 3});
        menu(R.id.btnImport, R.string.backup_data);
        // OK in the backup dialog chooses export. The later NEGATIVE press chooses restore.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult export = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        String name = export.intent.getStringExtra(Intent.EXTRA_TITLE);
        // The suggested name is "Taiwan News-backup-", then a four-digit year, two-digit month and
        // day, then ".zip".
        assertTrue(name.matches("Taiwan News-backup-\\d{4}-\\d\\d-\\d\\d\\.zip"));
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/" + name)));
        // The export runs behind a dialog, and once that dialog closes the zip in Docs.dir is
        // expected to be written.
        assertTrue(Looper.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(new File(Docs.dir, name).length() > 0);

        // changed since: a channel removed and saved, the icon deleted
        drag(2, -1);
        activity.findViewById(R.id.close_button).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        icon.delete();
        assertEquals(2, DataStore.getAllChannels().size());

        // A new editor reads the saved two-channel state, just as reopening it from the menu
        // would.
        activity = open(new Intent(context, edit_channel_activity.class));
        menu(R.id.btnImport, R.string.backup_data);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult restore = shadowOf(activity).getNextStartedActivityForResult();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A document whose name is not a backup zip is ignored: no new dialog appears.
        shadowOf(activity).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/photos.zip")));
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activity).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/" + name)));
        // OK confirms the restore. The three channels, the saved file's exact bytes and the 3-byte
        // icon all come back.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Looper.idleUntil(() -> DataStore.getAllChannels().size() == 3));
        assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
        assertEquals(3, icon.length());
    }

    /** Drags row from by its handle and lets go over row to, or past the list's right quarter when to is -1. */
    private void drag(int from, int to) {
        ListView list = activity.getListView();
        View handle = list.getChildAt(from).findViewById(R.id.iconDrag);
        Rect r = new Rect();
        handle.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(handle, r);
        // For removal, x is the last pixel of the width, past the right quarter. Otherwise x stays
        // at the handle's centre and y goes one pixel into the target row.
        float x = to == -1 ? list.getWidth() - 1 : r.centerX();
        float y = to == -1 ? r.centerY() : list.getChildAt(to).getTop() + 1;
        // Only DOWN and UP are dispatched, both in list coordinates with time 0, and the drop
        // point is the UP event's position.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aMovedARemovedAndAHiddenChannelSurviveSave() throws Exception {
        // Kitchen moves to the top (Kitchen, Harbor, Harbor RSS), then row 1, which is now Harbor,
        // is dragged out.
        drag(2, 0);
        drag(1, -1);
        // Row 1 is now Harbor RSS, and clicking its checkbox hides it.
        activity.getListView().getChildAt(1).findViewById(R.id.chkEnable).performClick();
        activity.findViewById(R.id.close_button).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Reloading from disk shows that the order, the removal and the visibility were all
        // written to the file, not just held in memory.
        DataStore.resetGroups();
        DataStore.loadChannels(context, false, null);
        List<ChannelItem> all = DataStore.getAllChannels();
        assertEquals(2, all.size());
        assertEquals("Kitchen", all.get(0).title);
        assertTrue(all.get(0).shown);
        assertEquals("Harbor RSS", all.get(1).title);
        assertFalse(all.get(1).shown);
    }

    @Test
    public void fromTheTvSettingsRowTheRowsHaveNoDragHandleAndBackLeavesWithoutSaving() throws Exception {
        // With sortable set to false, the rows are built without drag handles.
        activity = open(new Intent(context, edit_channel_activity.class).putExtra("sortable", false));
        assertEquals(View.GONE, activity.getListView().getChildAt(0).findViewById(R.id.iconDrag).getVisibility());
        // Clicking the ch view on row 0 clears that row's shown flag.
        activity.getListView().getChildAt(0).findViewById(R.id.ch).performClick();
        assertFalse(row(0).shown);
        // Back is sent as a down/up pair through dispatchKeyEvent. It finishes with
        // RESULT_CANCELED and writes no user file, so the change to shown is dropped.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(AppUtils.initDataDir(context), "userdefrss4.dat").exists());
    }

    @Test
    public void aRowIsEditedFromItsMenuAndDeletedWithItsIconFileAndAllCanBeHidden() throws Exception {
        ListView list = activity.getListView();
        // Clicking lanText opens the row's menu. Rename's boxes are group, title and a third box
        // left empty, and the url stays unchanged.
        list.getChildAt(0).findViewById(R.id.lanText).performClick();
        pick(R.string.channel_rename);
        fill("Ports", "Harbor TV", "");
        assertEquals("Harbor TV", row(0).title);
        assertEquals("Ports", row(0).getGroup());
        assertEquals("UCHarborNewsDesk_000001Q", row(0).url);

        File icon = new File(AppUtils.iconDir, "Kitchen.webp");
        Files.write(icon.toPath(), new byte[1]);
        // A long press on the checkbox asks to delete. OK removes the row and also the icon file
        // named after its title.
        list.getChildAt(2).findViewById(R.id.chkEnable).performLongClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, activity.getListAdapter().getCount());
        assertNull(find("UCKitchenNotes_00000003w"));
        assertFalse(icon.exists());

        // Starting from all rows shown, two presses of dmEnableAll leave every row hidden.
        activity.findViewById(R.id.dmEnableAll).performClick();
        activity.findViewById(R.id.dmEnableAll).performClick();
        assertFalse(row(0).shown || row(1).shown);
    }
}
