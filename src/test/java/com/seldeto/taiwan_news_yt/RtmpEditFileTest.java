/*
 * Checks the round trip of the list-file editor. A Big5 file is chosen in rtmp_list1 through a
 * faked file-picker result, and its edit button starts rtmp_edit_file with an intent that is
 * reused twice. Back without changes returns RESULT_CANCELED, and Save writes the text back in
 * Big5 and returns RESULT_OK. An OK result for request 187 then makes rtmp_list1 reread the file,
 * so the appended group is shown.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RtmpEditFileTest {

    @Test
    public void theListFileIsEditedInItsCharsetAndSavedOnlyWhenChanged() throws Exception {
        Charset big5 = Charset.forName("Big5");
        String text = "新聞,#genre#\n海港一台,https://localhost/live/harbor1.m3u8\n";
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tv.txt");
        Files.write(file.toPath(), text.getBytes(big5));
        // Preferences are cleared and the static channel list is dropped, so the screen reads only
        // the file chosen below.
        AppUtils.getPreferencesEditor(RuntimeEnvironment.getApplication()).clear().commit();
        AppUtils.initDataDir(RuntimeEnvironment.getApplication());
        AppUtils.channelList = null;
        rtmp_list1 list = Robolectric.buildActivity(rtmp_list1.class).setup().get();
        // the file picked in FileDialog, with the charset chosen there
        list.onActivityResult(188, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()).putExtra("RESULT_CHARSET", "Big5"));
        // The editor is started for a result, and its intent carries what it needs to open the
        // file in the chosen charset.
        list.findViewById(R.id.tvlist_edit_file).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;

        rtmp_edit_file editor = Robolectric.buildActivity(rtmp_edit_file.class, edit).setup().get();
        EditText content = editor.findViewById(R.id.contentEditText);
        // Equal text shows the bytes were decoded as Big5, not in the platform default.
        assertEquals(text, content.getText().toString());
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        // A fresh editor from the same intent starts again from the file as it is stored.
        editor = Robolectric.buildActivity(rtmp_edit_file.class, edit).setup().get();
        content = editor.findViewById(R.id.contentEditText);
        content.append("生活,#genre#\n山頂即時影像,https://localhost/live/trailcam.m3u8\n");
        editor.findViewById(R.id.save_edit_file).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The stored bytes, decoded as Big5, must equal the editor text, so Save kept the charset.
        assertEquals(content.getText().toString(), new String(Files.readAllBytes(file.toPath()), big5));

        // An OK result for request 187 with no data makes the list reread the file and show both
        // groups.
        list.onActivityResult(187, Activity.RESULT_OK, null);
        assertEquals("{新聞=1 channels, 生活=1 channels}", RtmpList1Test.shownGroups(list).toString());
    }
}
