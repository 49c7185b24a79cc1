/*
 * Drives the settings screen the way a user would and then checks that the saved choices reach the
 * code that uses them. Each test builds the activity, opens a dialog with a button, answers it and
 * presses save. It then reads the stored preferences or calls the launcher and background helpers
 * directly. The main looper must be idled after each click, because dialogs appear and close
 * through posted messages.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import app.source.VideoLauncher;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Runs posted main-looper work first, so the dialog that a click asked for is already shown
     * when it is fetched.
     */
    private static AlertDialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void savedCountsAndPlayMethodReturnResultOneAndTheLauncherPlaysThatWay() {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are ready.
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.btnHoriChannelCount).performClick();
        AlertDialog range = latestDialog();
        ((NumberPicker) shadowOf(range).getView()).setValue(6);
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's dismissal and the positive button's handler finish before the next
        // click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.parkingWay_parking).performClick();
        RadioButton twoWeeks = screen.findViewById(R.id.hourly);   // method 0: ChannelUpdater downloads a list two weeks old
        assertEquals("Update every two weeks", twoWeeks.getText().toString());
        twoWeeks.performClick();
        screen.findViewById(R.id.save).performClick();

        // A result code of 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1).
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The defaults 0 and -1 cannot match the expected values, so these checks only pass if
        // save really wrote the keys.
        assertEquals(6, AppUtils.getAppPreferences(screen).getInt("hori_channel_cnt", 0));
        assertEquals(0, AppUtils.getAppPreferences(screen).getInt("regular_update_method", -1));
        // method 2 ("parking") hands YouTube videos to an outside app
        new VideoLauncher().launchYouTube(screen, "hnDaily001A", null, 0, false, true);
        // getNextStartedActivity removes the recorded intent from the queue, so a later call in
        // this test would not see it again.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/watch?v=hnDaily001A", play.getDataString());
    }

    @Test
    public void theToolAndTheColourAreStoredAtOnceAndUsedByThePlayerAndTheBackground() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.btnSelectPlayer).performClick();
        // only the built-in player and "others" are offered when no player app is installed
        AlertDialog tools = latestDialog();
        // The count covers every row of the tool list, so an extra installed player would change
        // it.
        assertEquals(2, tools.getListView().getCount());
        // Row 1 is the second entry. This choice is stored as soon as it is clicked, before save
        // is pressed.
        shadowOf(tools).clickOnItem(1);
        HashMap<String, String> stream = new HashMap<>();
        stream.put("type", "fullplayer");
        stream.put("id", "https://localhost/vod/201/1.m3u8");
        new VideoLauncher().launchPlayer(screen, stream, "海港风云");
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // With no package set, the system picks the app that opens the stream, rather than the
        // built-in player.
        assertNull(play.getPackage());

        screen.findViewById(R.id.bgStyle_color).performClick();
        GridView swatches = (GridView) shadowOf(latestDialog()).getView();
        // Position 10 with id 10 selects the eleventh swatch. The expected colour below belongs to
        // that slot.
        swatches.performItemClick(null, 10, 10);
        screen.findViewById(R.id.save).performClick();
        View background = new View(screen);
        // The 100 by 100 size is passed to the helper. A plain colour choice comes back as a
        // ColorDrawable.
        AppUtils.applyBackgroundStyle(screen, background, 100, 100);
        assertEquals(Color.parseColor("#2062af"), ((ColorDrawable) background.getBackground()).getColor());
    }
}
