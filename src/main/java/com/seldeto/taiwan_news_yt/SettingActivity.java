/*
 * Runs the settings screen and offers static helpers that other screens can call. onCreate reads
 * each stored preference into a widget or field. Listeners then record edits in the fields and
 * raise settingsChanged. savePreferences writes them back when Save is pressed or when the
 * back-key prompt is confirmed. The background image, background color and player tool are written
 * to preferences at once by their own handlers and do not wait for Save. The caller gets
 * RESULT_OK, RESULT_CANCELED, or 1 when the grid counts change or all data is reset.
 */
package com.seldeto.taiwan_news_yt;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import popup.ColorPickerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingActivity extends AppCompatActivity {

    /**
     * Helper text size in dp. The seek bar covers 3 to 84, and savePreferences writes it only when
     * it differs from DataStore.ratio.
     */
    private float explainFontSize = 22;
    private TextView fontSizeLabel = null;
    /**
     * Grid counts held in memory until savePreferences. The pickers limit vertical to 1–6 and
     * horizontal to 3–16.
     */
    private int vertiChannelCount = 3;
    private int horiChannelCount = 4;
    /**
     * Set by either grid-count picker. It makes savePreferences drop cached images, because the
     * cells change size.
     */
    private boolean needsRefresh = false;
    /**
     * Raised by every tracked widget listener and read by hasUnsavedChanges to decide whether the
     * back key asks before leaving.
     */
    private boolean settingsChanged = false;

    /**
     * Receives the package value of the chosen player from showPlayerToolDialog, not its display
     * name.
     */
    public interface ToolSelectListener {
        void onToolSelected(String toolName);
    }

    /**
     * Handles the image picked through pickBackgroundImage, which uses request code 788. Any other
     * result goes to the superclass. An OK result for 788 with no data returns quietly.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK && requestCode == 788) {
            if (data == null) {
                return;
            }

            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                // Asks the media provider for a file path first. That path is stored as the
                // background directly, without copying the image.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    SharedPreferences sp = AppUtils.getAppPreferences(this);
                    SharedPreferences.Editor editor = sp.edit();
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    // Only the first row is read. The URI names a single image.
                    cursor.moveToFirst();
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();
                    // When the provider gives no path, the image is decoded and written as a
                    // full-quality WEBP under a fixed name in the data dir. Each such pick
                    // overwrites the previous copy. If decoding or writing throws, the path stays
                    // empty and the stored background is left unchanged.
                    if (imgDecodableString == null || imgDecodableString.length() == 0) {
                        // no file path available, store a copy of the image instead
                        try {
                            Bitmap myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                            File savedFile = new File(AppUtils.initDataDir(this), "desktop._webp");
                            try (FileOutputStream out = new FileOutputStream(savedFile)) {
                                myBitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                                out.flush();
                            }
                            imgDecodableString = savedFile.getAbsolutePath();
                        } catch (Exception e) {
                        }
                    }
                    // The path is stored only when one was obtained. A failed pick therefore keeps
                    // the old m_sBackground.
                    if (imgDecodableString != null && imgDecodableString.length() > 0) {
                        editor.putString("m_sBackground", imgDecodableString);
                        // The backgroundChanged flag is raised before the new background is written.
                        DataStore.backgroundChanged = true;
                        editor.apply();
                    }
                }
            }
        } else {
            // Reached when the result is not OK or the request code is not 788.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Chooses the external player package. For live streams a non-empty "live_player_tool" takes
     * precedence. Otherwise "player_tool" is used, and "buildin" is the answer when nothing is
     * stored.
     */
    public static String getPlayerTool(Context context, boolean isLive) {
        SharedPreferences sp = AppUtils.getAppPreferences(context);
        if (isLive && sp.contains("live_player_tool")) {
            String liveTool = sp.getString("live_player_tool", null);
            if (!liveTool.isEmpty()) {
                return liveTool;
            }
        }
        return sp.getString("player_tool", "buildin");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        settingsChanged = false;
        SharedPreferences sPref = AppUtils.getAppPreferences(this);
        SeekBar sbExplainFontSize = (SeekBar) findViewById(R.id.sbFontSize);

        // Defaults to the current DataStore.ratio, so a first save with an untouched slider writes
        // nothing.
        explainFontSize = sPref.getFloat("explain_font_size", DataStore.ratio);

        fontSizeLabel = (TextView) findViewById(R.id.tvFontSizeValue);
        fontSizeLabel.setText(getString(R.string.label_help) + " (" + (int) explainFontSize + "dp)");
        sbExplainFontSize.incrementProgressBy(1);
        // Progress is size minus 3, so max 81 gives sizes 3 to 84 dp. For example, 22 dp sets
        // progress 19, and dragging to 40 yields 43 dp.
        sbExplainFontSize.setMax(81);
        sbExplainFontSize.setProgress((int) explainFontSize - 3);

        sbExplainFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                explainFontSize = progress + 3;
                fontSizeLabel.setText(getString(R.string.label_help) + " (" + (int) explainFontSize + "dp)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the end of a drag marks the settings as changed. Intermediate moves just
                // update the label and the field.
                seekBar.setSecondaryProgress(seekBar.getProgress());
                settingsChanged = true;
            }
        });

        vertiChannelCount = sPref.getInt("verti_channel_cnt", 3);
        horiChannelCount = sPref.getInt("hori_channel_cnt", 4);

        Button btnVertiChannelCount = (Button) findViewById(R.id.btnVertiChannelCount);
        if (btnVertiChannelCount != null) {
            btnVertiChannelCount.setText(String.valueOf(vertiChannelCount));
            btnVertiChannelCount.setOnClickListener(this::showVertiChannelPicker);
        }
        Button btnHoriChannelCount = (Button) findViewById(R.id.btnHoriChannelCount);
        if (btnHoriChannelCount != null) {
            btnHoriChannelCount.setText(String.valueOf(horiChannelCount));
            btnHoriChannelCount.setOnClickListener(this::showHoriChannelPicker);
        }

        // Stored play method: 0 is default, 1 is the "Later" option and 2 is parking.
        int play_method_int = sPref.getInt("play_method_int", 0);
        // The "Later" option and the live-to-player checkbox are offered only when the user's
        // pastebin list is in use. Otherwise a stored 1 is shown as default (0), because its
        // button is hidden.
        if (AppUtils.isUserPastebinList(this)) {
            findViewById(R.id.parkingWay_Later).setVisibility(View.VISIBLE);
            CheckBox cb = (CheckBox) findViewById(R.id.cbC7Live2YoutubeBmTvPlayer);
            if (cb != null) {
                cb.setVisibility(View.VISIBLE);
                boolean live2Youtube = sPref.getBoolean("ClickLive2YoutubeBmTvPlayer", false);
                cb.setChecked(live2Youtube);
                cb.setOnCheckedChangeListener(this::onC7Live2YoutubeBmTvPlayerChecked);
            }
        } else {
            if (play_method_int == 1) play_method_int = 0;
            findViewById(R.id.parkingWay_Later).setVisibility(View.GONE);
            findViewById(R.id.cbC7Live2YoutubeBmTvPlayer).setVisibility(View.GONE);
        }
        RadioGroup rgParkingWay = (RadioGroup) findViewById(R.id.rgParkingWay);
        if (rgParkingWay != null) {
            int idParkingWay = R.id.parkingWay_parking;
            // Any value other than 0 or 1 selects the parking button.
            switch (play_method_int) {
                case 0:
                    idParkingWay = R.id.parkingWay_default;
                    break;
                case 1:
                    idParkingWay = R.id.parkingWay_Later;
                    break;
            }
            rgParkingWay.check(idParkingWay);
        }

        Button btnRssContentEdit = (Button) findViewById(R.id.btnRssContentEdit);
        if (btnRssContentEdit != null) {
            btnRssContentEdit.setOnClickListener(this::openEditFeifei);
        }

        Button btnSelectPlayer = (Button) findViewById(R.id.btnSelectPlayer);
        if (btnSelectPlayer != null) {
            btnSelectPlayer.setOnClickListener(this::showPlayerToolPicker);
        }

        // With no stored style, devices below API 23 start at 1 (Once) and newer ones at 4, which
        // shows as the nature button.
        int defaultBackgroundStyle = 1;
        if (android.os.Build.VERSION.SDK_INT >= 23) // API 23 Marshmallow
            defaultBackgroundStyle = 4;
        int background_style = sPref.getInt("background_style", defaultBackgroundStyle);
        RadioGroup rgStyleBackground = (RadioGroup) findViewById(R.id.rgStyleBackground);
        if (rgStyleBackground != null) {
            int idStyleBackground = R.id.bgStyle_nature;
            // Mapping: 1 is Once, 2 Loop, 3 custom and 5 color. Any other value, including 4,
            // checks the nature button. savePreferences reverses this mapping.
            switch (background_style) {
                case 1:
                    idStyleBackground = R.id.bgStyle_Once;
                    break;
                case 2:
                    idStyleBackground = R.id.bgStyle_Loop;
                    break;
                case 3:
                    idStyleBackground = R.id.bgStyle_custom;
                    break;
                case 5:
                    idStyleBackground = R.id.bgStyle_color;
                    break;
            }
            rgStyleBackground.check(idStyleBackground);
        }
        // Tapping the custom or color button opens a picker each time, even if it is already
        // checked. Each picker writes its result immediately.
        RadioButton btnBgStyleCustom = (RadioButton) findViewById(R.id.bgStyle_custom);
        btnBgStyleCustom.setOnClickListener(this::pickBackgroundImage);
        RadioButton btnBgStyleColor = (RadioButton) findViewById(R.id.bgStyle_color);
        btnBgStyleColor.setOnClickListener(c -> {
            showBackgroundColorPicker(sPref, c);
        });

        Button btnRemoteServerReset = (Button) findViewById(R.id.btnRemoteServerReset);
        btnRemoteServerReset.setOnClickListener(this::showResetDialog);

        CheckBox cb = (CheckBox) findViewById(R.id.cbClickTitleToPlayer);
        if (cb != null) {
            boolean checked = sPref.getBoolean("ClickTitleToPlayer", true);
            cb.setChecked(checked);
            cb.setOnCheckedChangeListener(this::onClickTitleToPlayerChecked);
        }


        // Stored update method: 0 is hourly, 1 twice and 2 daily. A missing value shows as daily.
        int regular_update = sPref.getInt("regular_update_method", 2);
        RadioGroup regular = (RadioGroup) findViewById(R.id.radioGroup);
        if (regular != null) {
            switch (regular_update) {
                case 0:
                    regular.check(R.id.hourly);
                    break;
                case 1:
                    regular.check(R.id.twice);
                    break;
                case 2:
                    regular.check(R.id.updaetDaily);
                    break;
            }
            regular.setOnCheckedChangeListener(this::onRegularUpdateChecked);
        }

        cb = (CheckBox) findViewById(R.id.cbAutoGenDrama);
        if (cb != null) {
            boolean checked = sPref.getBoolean("autoGenDrama", false);
            cb.setChecked(checked);
            cb.setOnCheckedChangeListener(this::onAutoGenDramaChecked);
        }

        // Save commits through savePreferences. Cancel leaves every tracked edit unwritten.
        Button btnSave = (Button) findViewById(R.id.save);
        btnSave.setOnClickListener(this::onSaveClicked);
        Button btnCancel = (Button) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(this::onCancelClicked);

        // When AppUtils.flagH is set, the play-later text and the ask/later labels are hidden.
        if (AppUtils.flagH) {
            findViewById(R.id.tvC7PlayLoadLater).setVisibility(View.GONE);
            findViewById(R.id.FourFunAsk).setVisibility(View.GONE);
            findViewById(R.id.FourFunLater).setVisibility(View.GONE);
        }
    }

    private void onC7Live2YoutubeBmTvPlayerChecked(CompoundButton b, boolean c) {
        settingsChanged = true;
    }

    private void openEditFeifei(View v) {
        startActivity(new Intent(this, editFeifei_activity.class));
    }

    /**
     * Passes null as the current value, so the dialog highlights the stored player_tool instead.
     */
    private void showPlayerToolPicker(View v) {
        showPlayerToolDialog(this, null, this::savePlayerTool);
    }

    /**
     * On API 33 and above, READ_MEDIA_IMAGES must be granted first. If it is missing, the request
     * is made with code 62 and nothing else happens. The user has to tap the option again after
     * onRequestPermissionsResult recreates the screen.
     */
    private void pickBackgroundImage(View v) {
        int API = android.os.Build.VERSION.SDK_INT;
        if (API >= 33) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                try {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 62);
                } catch (Exception err) {
                }
                return;
            }
        }

        // API 33+ uses the system photo picker, and older versions use the generic pick action.
        // Both are limited to images.
        Intent photoPickerIntent;
        if (API >= 33) {
            photoPickerIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            photoPickerIntent = new Intent(Intent.ACTION_PICK);
        }
        photoPickerIntent.setType("image/*");
        // Request code 788 must match the check in onActivityResult.
        startActivityForResult(photoPickerIntent, 788);
    }

    /**
     * Offers a fixed palette and preselects the stored m_nBackground. When nothing is stored it
     * defaults to the plain RGB value 0x0F0F0F.
     */
    private void showBackgroundColorPicker(SharedPreferences sPref, View v) {
        ArrayList<String> colors = new ArrayList<>(Arrays.asList(
                "#F7F7F7", "#0000F0", "#00F000", "#F00000", "#F0F000", "#F000F0", "#00F0F0",
                "#666666", "#7F7F7F", "#0F0F0F",
                "#2062af", "#58AEB7", "#F4B528", "#DD3E48", "#BF89AE",
                "#5C88BE", "#59BC10", "#E87034", "#f84c44", "#8c47fb",
                "#51C1EE", "#8cc453", "#C2987D", "#CE7777", "#9086BA"
        ));
        int bk_color = sPref.getInt("m_nBackground", 0x0F0F0F);
        new ColorPickerBuilder(this, this::saveBackgroundColor)
                .setColors(colors)
                .setSelected(bk_color)
                .setTitle(getString(R.string.choose_color))
                .show();
    }

    /**
     * The first argument from the picker is not used. Only the color is stored, and
     * backgroundChanged tells other screens to redraw.
     */
    private void saveBackgroundColor(int i, int color) {
        SharedPreferences.Editor edit = AppUtils.getPreferencesEditor(getApplicationContext());
        edit.putInt("m_nBackground", color);
        DataStore.backgroundChanged = true;
        edit.apply();
    }

    /**
     * Confirms before the irreversible reset. "NO" just closes the dialog.
     */
    private void showResetDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset_title)
                .setMessage(R.string.reset_confirmed);
        builder.setPositiveButton("YES", this::clearAllData);
        builder.setNegativeButton("NO", SettingActivity::cancelDialog);
        builder.show();
    }

    /**
     * Clears the preferences, deletes the user RSS file and asks the system to wipe all app data.
     * An exception from that last call is swallowed, so the earlier deletions still stand.
     */
    private void clearAllData(DialogInterface d, int i) {
        SharedPreferences.Editor edit = AppUtils.getPreferencesEditor(this);
        edit.clear();
        edit.apply();
        deleteFile("userdefrss4.dat");
        try {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } catch (Exception ignored) {
        }
        // Result 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell a
        // reset or a layout change apart.
        setResult(1);
        finish();
    }

    private void onClickTitleToPlayerChecked(CompoundButton b, boolean c) {
        settingsChanged = true;
    }

    private void onRegularUpdateChecked(RadioGroup group, int checkedId) {
        settingsChanged = true;
    }

    private void onAutoGenDramaChecked(CompoundButton b, boolean c) {
        settingsChanged = true;
    }

    /**
     * RESULT_OK is set before savePreferences, so a grid-count change there replaces it with 1.
     */
    private void onSaveClicked(View v) {
        setResult(RESULT_OK);
        savePreferences();
        finish();
    }

    private void onCancelClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows a range dialog from 3 to 16 that starts at the current horizontal count. The choice
     * goes to onHoriChannelPicked.
     */
    private void showHoriChannelPicker(View btnHori) {
        int value = horiChannelCount;
        int minValue = 3;
        int maxValue = 16;
        AppUtils.showRangeDialog(this, minValue, maxValue,
                value, null, newVal -> onHoriChannelPicked(btnHori, newVal));
    }

    /**
     * Updates the field and the button label. The count itself is written only by savePreferences.
     */
    private void onHoriChannelPicked(View v, int newVal) {
        horiChannelCount = newVal;
        ((Button) v).setText(String.valueOf(newVal));
        settingsChanged = true;
        needsRefresh = true;
    }

    /**
     * Vertical count picker, limited to 1 to 6 and handled like the horizontal one.
     */
    private void showVertiChannelPicker(View btnVert) {
        int minValue = 1;
        int maxValue = 6;
        AppUtils.showRangeDialog(SettingActivity.this, minValue, maxValue,
                vertiChannelCount, null, newVal -> onVertiChannelPicked(btnVert, newVal));
    }

    private void onVertiChannelPicked(View v, int newVal) {
        vertiChannelCount = newVal;
        ((Button) v).setText(String.valueOf(newVal));
        settingsChanged = true;
        needsRefresh = true;
    }

    /**
     * The back key is consumed here. With tracked edits the user chooses between saving and
     * discarding. Otherwise the screen closes as cancelled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.setting_confirmed_save);
                builder.setPositiveButton("YES", this::onExitSaveConfirmed);
                builder.setNegativeButton("NO", this::onExitDiscardConfirmed);
                builder.show();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes every tracked setting in one editor and applies it once. Values are read back from
     * the widgets, except font size and grid counts, which come from fields.
     */
    protected void savePreferences() {
        SharedPreferences sp = AppUtils.getAppPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        // Also updates DataStore.ratio in memory so open screens pick up the new size without
        // rereading preferences.
        if (explainFontSize != DataStore.ratio) {
            DataStore.ratio = explainFontSize;
            edit.putFloat("explain_font_size", explainFontSize);
        }
        // Compares against the stored value, so reopening the picker and choosing the same count
        // does not produce result 1.
        if (vertiChannelCount != sp.getInt("verti_channel_cnt", 3)) {
            edit.putInt("verti_channel_cnt", vertiChannelCount);
            setResult(1);
        }
        if (horiChannelCount != sp.getInt("hori_channel_cnt", 4)) {
            edit.putInt("hori_channel_cnt", horiChannelCount);
            setResult(1);
        }

        // A hidden or absent checkbox always stores false, so the option cannot stay on once the
        // pastebin list is no longer in use.
        CheckBox cb = (CheckBox) findViewById(R.id.cbC7Live2YoutubeBmTvPlayer);
        if (cb != null && cb.getVisibility() == View.VISIBLE) {
            edit.putBoolean("ClickLive2YoutubeBmTvPlayer", cb.isChecked());
        } else {
            edit.putBoolean("ClickLive2YoutubeBmTvPlayer", false);
        }

        cb = (CheckBox) findViewById(R.id.cbClickTitleToPlayer);
        edit.putBoolean("ClickTitleToPlayer", cb.isChecked());

        cb = (CheckBox) findViewById(R.id.cbAutoGenDrama);
        edit.putBoolean("autoGenDrama", cb.isChecked());

        RadioGroup regular = (RadioGroup) findViewById(R.id.radioGroup);
        if (regular != null) {
            // No checked button saves 0 (every two weeks), while onCreate reads a missing value
            // as 2 (only when asked).
            int regular_update = 0;
            // hourly, like no checked button, stays at 0.
            switch (regular.getCheckedRadioButtonId()) {
                case R.id.twice:
                    regular_update = 1;
                    break;
                case R.id.updaetDaily:
                    regular_update = 2;
                    break;
            }
            edit.putInt("regular_update_method", regular_update);
        }
        // Reverses the onCreate mapping: Later is 1, default 0 and any other checked id 2. A
        // missing group stores 0.
        RadioGroup rgParkingWay = (RadioGroup) findViewById(R.id.rgParkingWay);
        int play_method_int = 0;
        if (rgParkingWay != null) {
            switch (rgParkingWay.getCheckedRadioButtonId()) {
                case R.id.parkingWay_Later:
                    play_method_int = 1;
                    break;
                case R.id.parkingWay_default:
                    play_method_int = 0;
                    break;
                default:
                    play_method_int = 2;
                    break;
            }
        }
        edit.putInt("play_method_int", play_method_int);

        // Starts at 3 so that the custom case can simply break. No checked button, or the nature
        // button, stores 4, and a missing group stores 1.
        int background_style = 3;
        RadioGroup rgStyleBackground = (RadioGroup) findViewById(R.id.rgStyleBackground);
        if (rgStyleBackground != null) {
            switch (rgStyleBackground.getCheckedRadioButtonId()) {
                case R.id.bgStyle_color:
                    background_style = 5;
                    break;
                case R.id.bgStyle_Loop:
                    background_style = 2;
                    break;
                case R.id.bgStyle_custom:
                    break;
                case R.id.bgStyle_Once:
                    background_style = 1;
                    break;
                default:
                    background_style = 4;
                    break;
            }
        } else {
            background_style = 1;
        }
        edit.putInt("background_style", background_style);
        edit.apply();

        // Cached images are deleted only after a grid-count change in this session. The flag is
        // then cleared so a later save does not delete them again.
        if (needsRefresh) {
            DataStore.deleteCachedImages();
        }
        needsRefresh = false;
    }

    /**
     * Only listener-marked edits count. Background and player choices are saved at once and never
     * trigger the prompt.
     */
    protected boolean hasUnsavedChanges() {
        return settingsChanged;
    }

    /**
     * Same order as onSaveClicked, so a grid-count change still ends with result 1.
     */
    private void onExitSaveConfirmed(DialogInterface dialog, int which) {
        setResult(RESULT_OK);
        savePreferences();
        finish();
    }

    private void onExitDiscardConfirmed(DialogInterface dialog, int which) {
        dialog.cancel();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Closes the whole settings screen when READ_MEDIA_IMAGES is refused, without saving.
     */
    private void onPermissionDenied(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 62 comes from pickBackgroundImage. On a grant the activity is rebuilt from
        // stored preferences, so edits not yet saved return to their stored values.
        if (requestCode == 62) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permission_denied)
                        .setNegativeButton(android.R.string.cancel, this::onPermissionDenied)
                        .show();
            }
        }
    }

    private static void cancelDialog(DialogInterface dialog, int d) {
        dialog.cancel();
    }

    /**
     * Writes the chosen package at once, without going through savePreferences.
     */
    private void savePlayerTool(String toolName) {
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(this);
        editor.putString("player_tool", toolName);
        editor.apply();
    }

    // Static method to show the player tool dialog
    public static void showPlayerToolDialog(Context context, String currentSettingValue, ToolSelectListener listener) {
        // The two resource arrays are parallel: a player's name and package share an index. The
        // names array must therefore be at least as long as the packages array.
        ArrayList<String> optionDisplayNames = new ArrayList<>();
        ArrayList<String> optionValues = new ArrayList<>();
        final String[] playerNames = context.getResources().getStringArray(R.array.player_tools);
        final String[] playerPackages = context.getResources().getStringArray(R.array.player_tools_pkg);

        // Get the persisted value to use as fallback for proper highlighting
        SharedPreferences sPref = AppUtils.getAppPreferences(context);
        String persistedValue = sPref.getString("player_tool", "buildin");
        final PackageManager packageManager = context.getPackageManager();

        int checkedIndex = -1;
        int persistedCheckedIndex = -1;

        // Entries whose package is not installed are skipped, so dialog positions can differ from
        // array indexes. For example, if packages are [buildin, P, others] and P is missing, the
        // options are [buildin, others], and a stored "others" is index 1.
        for (int i = 0; i < playerPackages.length; i++) {
            // the player is either the embedded one, "others", or an installed package
            if (playerPackages[i].equals("buildin")
                    || playerPackages[i].equals("others")
                    || AppUtils.isPackageInstalled(playerPackages[i], packageManager)) {

                optionDisplayNames.add(playerNames[i]);
                optionValues.add(playerPackages[i]);

                // Check against current setting value
                if (currentSettingValue != null && currentSettingValue.equals(playerPackages[i])) {
                    checkedIndex = optionValues.size() - 1;
                }

                // Also check against persisted value for highlighting
                if (persistedValue.equals(playerPackages[i])) {
                    persistedCheckedIndex = optionValues.size() - 1;
                }
            }
        }

        // If no current setting value matches, use persisted value, else the first entry
        if (checkedIndex == -1) {
            // Priority for the highlight: the caller's value, then the stored value, then the
            // first option.
            checkedIndex = persistedCheckedIndex != -1 ? persistedCheckedIndex : 0;
        }

        CharSequence[] dialogItems = optionDisplayNames.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Tapping any item closes the dialog and passes that item's package value to the listener.
        // The listener decides whether to store it.
        AlertDialog toolDialog = builder.setSingleChoiceItems(dialogItems, checkedIndex, (d, which) -> {
            d.dismiss();
            listener.onToolSelected(optionValues.get(which));
        }).create();
        toolDialog.show();
    }

    // Static method to show the play method dialog
    public static void showPlayMethodDialog(Context context) {
        // Builds the choices in stored-method order: ask, then "Later" (pastebin list only), then
        // parking.
        ArrayList<String> choices = new ArrayList<>();
        choices.add(context.getString(R.string.FourFunAsk));
        SharedPreferences sPref = AppUtils.getAppPreferences(context);
        int play_method_int = sPref.getInt("play_method_int", 0);
        if (AppUtils.isUserPastebinList(context)) {
            choices.add(context.getString(R.string.FourFunLater));
        } else if (--play_method_int < 0) {
            play_method_int = 0;
        }
        choices.add(context.getString(R.string.video_play_parking));
        CharSequence[] ChoiceItems = choices.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Selecting an item stores the mapped method immediately and closes the dialog. With three
        // choices the position is stored as-is.
        builder.setSingleChoiceItems(ChoiceItems, play_method_int, (d, which) -> {
            // with only two choices the second one stands for method 2
            int method = (which == 1 && choices.size() == 2) ? 2 : which;
            SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
            editor.putInt("play_method_int", method);
            editor.apply();
            d.dismiss();
        }).create().show();
    }

}
