/*
 * Robolectric tests that run TVActivity on a landscape television configuration. Each test gets
 * the activity started, either from the leanback launcher intent or from the phone face's TV mode
 * entry, and waits on the looper until TVFragment's rows adapter is filled. It then clicks cards
 * by row and column and checks the intents, dialogs and popups that result. setUp writes the
 * channel file before every test, and startAgreed stores the accepted agreement first.
 * AppUtils.tvMode is a static flag that starting the TV face sets, so the After method clears it
 * for the next test.
 */
package com.seldeto.tv_leanback;

import static com.seldeto.tv_leanback.Leanback.card;
import static com.seldeto.tv_leanback.Leanback.first;
import static com.seldeto.tv_leanback.Leanback.headers;
import static com.seldeto.tv_leanback.Leanback.idle;
import static com.seldeto.tv_leanback.Leanback.row;
import static com.seldeto.tv_leanback.Leanback.withText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;

import app.popup.GroupPopup;
import app.popup.ImageGridDialog;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.MainActivity;
import com.seldeto.taiwan_news_yt.SettingActivity;
import com.seldeto.taiwan_news_yt.edit_channel_activity;
import com.seldeto.taiwan_news_yt.to_web_activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TVActivityTest {
    private Application app;
    /**
     * Kept in a field so a test can drive the same activity through further lifecycle steps after
     * startAgreed returns.
     */
    private ActivityController<TVActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives every test a local channel list to build rows from; the download test deletes this
        // file to force a fresh fetch instead.
        Leanback.writeChannelFile(app);
    }

    @After
    public void leaveTvMode() {
        // Static state outlives the activity and would leak into the next test in the same JVM, so
        // it is reset after each one.
        AppUtils.tvMode = false;
    }

    private Intent leanbackLaunch() {
        // Asks the package manager for the entry a TV home screen launches, so the test starts
        // TVActivity through its declared leanback launcher intent rather than by naming the
        // class.
        return app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
    }

    private static TVFragment rows(TVActivity activity) {
        // Looks the rows fragment up by its container id; anything other than a TVFragment there
        // fails with a ClassCastException.
        return (TVFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tvFragment);
    }

    /** Starts the TV face with the agreement already given, and waits for its rows. */
    private TVActivity startAgreed(Intent intent) throws Exception {
        // False is the value accepting the agreement stores (the first test checks this), so the
        // activity starts as if the user had already agreed.
        AppUtils.getPreferencesEditor(app).putBoolean("show_policies_privacy", false).apply();
        // setup() runs create, start, resume and makes the window visible before the rows are
        // awaited.
        controller = Robolectric.buildActivity(TVActivity.class, intent).setup();
        TVActivity activity = controller.get();
        // More than one row means channel rows have been added alongside the settings row, which
        // the tests always find at the last index.
        assertTrue(Looper.idleUntil(() -> rows(activity).getAdapter().size() > 1));
        return activity;
    }

    @Test
    public void theLeanbackStartDownloadsTheChannelListAndBuildsItsRows() throws Exception {
        // The channel list download below is served by the local test server.
        LocalServer.ensureRunning();
        // ChannelUpdater keeps this flag in a static field, which survives between tests in one
        // JVM; clearing it lets this start run the update check again.
        ReflectionHelpers.setStaticField(ChannelUpdater.class, "checked", false);   // a new process
        // With no channel file on disk, the rows can only come from the download.
        new File(AppUtils.getChannelV6Path(app)).delete();
        TVActivity activity = Robolectric.buildActivity(TVActivity.class, leanbackLaunch()).setup().get();
        TVFragment rows = rows(activity);
        // Six rows: the five downloaded groups plus the settings row, as the header assertion
        // below lists.
        assertTrue(Looper.idleUntil(() -> rows.getAdapter().size() == 6));
        // the update hides its progress view, not the screen
        assertEquals(View.GONE, activity.findViewById(R.id.tv_root_layout).getVisibility());
        assertTrue(rows.getView().isShown());
        assertTrue(AppUtils.tvMode);
        assertEquals(Arrays.asList("新聞", "生活", "直播", "網頁", "戲劇", app.getString(R.string.action_settings)),
                headers(rows.getAdapter()));
        // The drama row holds three channels and then the more item at index 3.
        assertEquals(app.getString(R.string.more_item), ((ChannelItem) row(rows.getAdapter(), 4).get(3)).title);
        // The settings row has eight cards, indices 0 to 7, each opened in the next test.
        assertEquals(8, row(rows.getAdapter(), 5).size());
        ImageCardView first = (ImageCardView) card(rows.getRowsSupportFragment(), 0, 0);
        assertEquals("海港新聞台", first.getTitleText());
        assertEquals("海港新聞台 每日晚間新聞", first.getContentText());
        // the headers column (kept hidden here) names the rows through the fading header presenter
        TextView header = rows.getHeadersSupportFragment().getView().findViewById(R.id.row_header);
        assertEquals("新聞", header.getText().toString());
        // The header's parent carries the unselected alpha from the leanback fraction resource,
        // compared within 0.01.
        assertEquals(app.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1),
                ((View) header.getParent()).getAlpha(), 0.01f);

        // the agreement, as on the phone
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.privacy_agreement), shadowOf(agreement).getTitle());
        // Accepting the agreement writes show_policies_privacy as false, which the next assertion
        // reads back.
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AppUtils.getAppPreferences(app).getBoolean("show_policies_privacy", true));
    }

    @Test
    public void theSettingsRowOpensEachTarget() throws Exception {
        TVActivity activity = startAgreed(leanbackLaunch());
        TVFragment rows = rows(activity);
        // The settings row is always the last row of the adapter.
        int settings = rows.getAdapter().size() - 1;

        card(rows.getRowsSupportFragment(), settings, 0).performClick();
        assertEquals(app.getString(R.string.title_activity_channel_updater),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        card(rows.getRowsSupportFragment(), settings, 1).performClick();
        // Card 1 shows a GroupPopup; it is dismissed before the next card is clicked.
        PopupWindow groups = shadowOf(app).getLatestPopupWindow();
        assertTrue(groups instanceof GroupPopup && groups.isShowing());
        groups.dismiss();

        card(rows.getRowsSupportFragment(), settings, 2).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(edit_channel_activity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is started with sortable set to false; the default of true makes the
        // assertion fail if the extra is missing.
        assertFalse(edit.getBooleanExtra("sortable", true));
        card(rows.getRowsSupportFragment(), settings, 3).performClick();
        Intent phone = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), phone.getComponent().getClassName());
        // Flags are compared exactly, so the handover to the phone face must carry both task flags
        // and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, phone.getFlags());
        // Leaving for the phone face also writes TV_MODE as false in the preferences.
        assertFalse(AppUtils.getAppPreferences(app).getBoolean("TV_MODE", true));
        card(rows.getRowsSupportFragment(), settings, 4).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        card(rows.getRowsSupportFragment(), settings, 5).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), terms.getComponent().getClassName());
        // The terms card opens the web activity on the agreement page bundled in the app's assets.
        assertEquals("file:///android_asset/agreement.htm", terms.getStringExtra("url"));

        card(rows.getRowsSupportFragment(), settings, 6).performClick();
        assertEquals(app.getString(com.seldeto.taiwan_news_yt.R.string.about),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        card(rows.getRowsSupportFragment(), settings, 7).performClick();
        assertEquals(app.getString(com.seldeto.taiwan_news_yt.R.string.checkversion),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aChannelOpensItsListAComboItsDetailsAGridItsVodPagesAndMoreItsPicker() throws Exception {
        TVActivity activity = startAgreed(leanbackLaunch());
        TVFragment rows = rows(activity);

        // A plain channel opens its list: VGridActivity in explain mode, with the channel id as
        // ItemSrc.
        card(rows.getRowsSupportFragment(), 0, 0).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(VGridActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("explain", list.getStringExtra("callFragment"));
        assertEquals("UCHarborNewsDesk_000001Q", list.getStringExtra("ItemSrc"));

        // Row 1 is the drama group in the channel file written by setUp, and its first card is a
        // combo that opens the details screen.
        card(rows.getRowsSupportFragment(), 1, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("feifei", false));
        assertEquals("海港風雲", ((ChannelItem) details.getSerializableExtra("mainItem")).title);

        card(rows.getRowsSupportFragment(), 1, 1).performClick();
        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        // The address typed into the dialog's first EditText is passed unchanged as the url of a
        // gather grid.
        first(address.getWindow().getDecorView(), EditText.class).setText("kb#cid=13");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(VGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("gather", grid.getStringExtra("callFragment"));
        assertEquals("kb#cid=13", grid.getStringExtra("url"));

        // more: the group's channels as pictures; one switched off is gone from the row
        card(rows.getRowsSupportFragment(), 0, 2).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ImageGridDialog);
        // Lets the picker's grid create its child views before getChildAt reads them.
        idle();
        GridView pictures = first(picker.getWindow().getDecorView(), GridView.class);
        // Clicking the icon of the second cell switches that channel off.
        pictures.getChildAt(1).findViewById(com.seldeto.taiwan_news_yt.R.id.icon).performClick();
        // by keys too: on the picker as opened, left hovers the selected cell's icon and enter toggles it
        pictures.requestFocus();
        idle();
        // The first channel is captured before the keys act on it, so its shown flag can be
        // checked after each toggle.
        ChannelItem firstChannel = (ChannelItem) pictures.getItemAtPosition(0);
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // Only ACTION_DOWN is sent for enter; each one flips firstChannel.shown, first to false
        // and then back to true.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(firstChannel.shown);
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(firstChannel.shown);
        // Cancelling the picker starts the reload that rebuilds the rows.
        picker.cancel();
        // the rows are rebuilt by the loader's background thread
        assertTrue(Looper.idleUntil(() -> rows.getAdapter().size() > 0 && row(rows.getAdapter(), 0).size() == 2));
        assertEquals("海港新聞台", ((ChannelItem) row(rows.getAdapter(), 0).get(0)).title);
    }

    @Test
    public void theMenuKeyPinsTheSelectedChannelAndTheSelectionIsKeptOverAReturn() throws Exception {
        TVActivity activity = startAgreed(leanbackLaunch());
        TVFragment rows = rows(activity);
        // Fetching the card at row 1, column 1 leaves it selected; the asserts after the restart
        // depend on that selection.
        card(rows.getRowsSupportFragment(), 1, 1);
        // A full stop and restart, as when the user comes back from another screen.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, rows.getRowsSupportFragment().getSelectedPosition());
        assertEquals("影視庫", ((ChannelItem) rows.selectedItem).title);

        // The menu key opens a popup whose bookmark entry pins the currently selected channel.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ((View) withText(menu.getContentView(), app.getString(com.seldeto.taiwan_news_yt.R.string.action_bookmark)).getParent()).performClick();
        // Pinning adds a top row ahead of the others, headed by top_item, with the pinned channel
        // first.
        assertTrue(Looper.idleUntil(() -> rows.getAdapter().size() > 0
                && app.getString(R.string.top_item).equals(headers(rows.getAdapter()).get(0))));
        assertEquals("影視庫", ((ChannelItem) row(rows.getAdapter(), 0).get(0)).title);
    }

    @Test
    public void theFaceSwitchesAndItsKeys() throws Exception {
        // the main menu's TV mode hands over to the TV start, which shows the channels loaded there
        AppUtils.getPreferencesEditor(app).putBoolean("show_policies_privacy", false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone face's channel list button opens the menu that holds the TV mode entry.
        main.findViewById(com.seldeto.taiwan_news_yt.R.id.cmdChList).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ((View) withText(menu.getContentView(), app.getString(com.seldeto.taiwan_news_yt.R.string.tvmode)).getParent()).performClick();
        // The intent MainActivity started is replayed to build the TV activity.
        TVActivity activity = startAgreed(shadowOf(main).getNextStartedActivity());
        // Only the two groups from the channel file written in setUp appear, plus settings.
        assertEquals(Arrays.asList("新聞", "戲劇", app.getString(R.string.action_settings)), headers(rows(activity).getAdapter()));
        assertTrue(AppUtils.tvMode);

        activity.onSearchRequested();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back finishes the TV face and also kills the process, which ShadowProcess records for
        // the current pid.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // TV_MODE off: the TV start hands over to the phone face
        AppUtils.getPreferencesEditor(app).putBoolean("TV_MODE", false).apply();
        TVActivity off = Robolectric.buildActivity(TVActivity.class, leanbackLaunch()).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(off).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppUtils.tvMode);
    }
}
