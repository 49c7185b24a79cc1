/*
 * Entry screen for TV mode. When the TV_MODE preference is on, onCreate sets the global app state,
 * picks the web source config and checks for channel updates, reloading TVFragment's loader
 * afterwards. When it is off, it launches MainActivity in a cleared task. Each onStart in TV mode
 * resets VideoLinkFinder and walks a permission-then-policy path: request storage access by API
 * level, retry or exit on denial, recreate on grant, then show the privacy dialog until it is
 * accepted. The menu key and long presses open TVFragment's item menu, and back ends the process.
 */
package com.seldeto.tv_leanback;

import app.leanback.ui.BaseSearchActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import app.source.VideoLinkFinder;
import app.source.WebSearch;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.MainActivity;

import java.io.File;

public class TVActivity extends BaseSearchActivity {
    /**
     * Kept so that showPrivacyPolicy, which runs on every start, does not open a second dialog
     * while one is showing.
     */
    private AlertDialog policyDialog;

    /**
     * Writing false makes later showPrivacyPolicy calls skip the dialog; apply writes it
     * asynchronously.
     */
    private static void savePolicyAccepted(SharedPreferences prefs, DialogInterface d, int id) {
        d.dismiss();

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("show_policies_privacy", false);
        edit.apply();
    }

    /**
     * Nothing is saved, so the dialog returns on the next start.
     */
    private void onPolicyDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Runs from the show listener because the button exists only once the dialog is shown; giving
     * it focus lets a D-pad user accept directly.
     */
    private static void focusDialogButton(AlertDialog dialog, DialogInterface ignored) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE); // positive button
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }

    private static void onSourceUpdateDone(int result) {
    }

    private static void onSourceUpdateFailed(int result) {
    }

    /**
     * Passed to ChannelUpdater as the callback; it does nothing unless the fragment in tvFragment
     * is a TVFragment.
     */
    private void reloadTvFragment() {
        try {
            int fragmentId = R.id.tvFragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            final Fragment tvFragment = fragmentManager.findFragmentById(fragmentId);
            if (tvFragment instanceof TVFragment) {
                // 在 Tv Channel 內 onCreateLoader()
                LoaderManager.getInstance(tvFragment).restartLoader(TVFragment.MAIN_ITEMS_LOADER, null, (TVFragment) tvFragment);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks again for the same permissions, and the result comes back through
     * onRequestPermissionsResult, repeating until granted or cancelled.
     */
    private void retryPermissionRequest(String[] permissions, DialogInterface d, int id) {
        d.dismiss();
        requestPermissionsCompat(permissions);
    }

    private void exitOnPermissionDenied(DialogInterface d, int id) {
        d.cancel();
        finish();
    }

    // 需要時先要求儲存權限，否則顯示隱私政策
    void requestStoragePermissions() {
        try {
            // API 33 and up request nothing, 29 to 32 request READ only, and 23 to 28 request
            // WRITE plus READ when WRITE is missing. For example, on API 30 without READ, the code
            // requests it and returns, so the policy dialog waits for the recreate that follows a
            // grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {// 33

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) /*29*/ {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissionsCompat(PERMISSIONS);
                        return;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissionsCompat(PERMISSIONS);
                        return;
                    }
                }
            }
            showPrivacyPolicy();
        } catch (Exception e) {
        }
    }

    void showPrivacyPolicy() {

        Context context = this;
        SharedPreferences prefs = AppUtils.getAppPreferences(context);

        // Shows only while the preference is unset or true and no policy dialog is already
        // showing.
        if (prefs.getBoolean("show_policies_privacy", true) && (policyDialog == null || !policyDialog.isShowing())) {
            WebView webView = new WebView(context);
            // Loads the agreement text bundled in the app's assets.
            webView.loadUrl("file:///android_asset/agreement.htm");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.privacy_agreement);
            builder.setPositiveButton(R.string.agree, (dialog, which) -> savePolicyAccepted(prefs, dialog, which));
            builder.setNegativeButton(R.string.disagree, (d, i) -> onPolicyDeclined(d, i));
            builder.setView(webView);
            AlertDialog dialog = builder.create();
            policyDialog = dialog;
            dialog.setOnShowListener(di -> focusDialogButton(dialog, di));
            dialog.show();
        }
    }

    protected void requestPermissionsCompat(String[] PERMISSIONS) {
        // Below API 23 nothing is requested at runtime. The request code matches the 0x3C2 case in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0x3c2);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes handled here never reach super; other codes fall through to it.
        if (requestCode == 0x3c3) {
            // The groups are cleared before the channels load again.
            if (resultCode == RESULT_FIRST_USER) {
                DataStore.resetGroups();
                Context context = getBaseContext();
                DataStore.LoadedListener listener = TVActivity::onSourceUpdateFailed;
                DataStore.loadChannels(context, false, listener);
            }
        } else if (requestCode == 0x3c1 || requestCode == 0x3c4) {
            // Together with the inner check, channels load only when the result is OK and the
            // groups are empty. OK with groups present does nothing, and a non-OK result never
            // loads.
            if (resultCode == RESULT_OK || !DataStore.isGroupsEmpty()) {
                if (DataStore.isGroupsEmpty()) {
                    Context context = getBaseContext();
                    DataStore.LoadedListener listener = TVActivity::onSourceUpdateDone;
                    DataStore.loadChannels(context, false, listener);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the whole process after the normal back handling, which also drops static state
        // such as AppUtils and DataStore fields.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_activity);
        Context context = this;

        SharedPreferences prefs = AppUtils.getAppPreferences(context);
        // TV mode is on unless the preference has been set false.
        if (prefs.getBoolean("TV_MODE", true)) {
            AppUtils.tvMode = true;

            File cacheDir = AppUtils.getCacheDirectory(context);
            if (cacheDir != null)
                AppUtils.cacheDir = cacheDir.getAbsolutePath();

            try {
                // A user-defined config path wins over ziyuan_path, and the value is null if
                // neither is set.
                String ziyuanFileName = prefs.getString("ziyuan_userdef", prefs.getString("ziyuan_path", null));
                WebSearch.setSourceConfig(ziyuanFileName);

                ChannelUpdater.checkForUpdate(this, findViewById(R.id.tv_root_layout),
                        this::reloadTvFragment);

            } catch (Exception e) {
            }
        } else {
            try {
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, replacing this
                // activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                AppUtils.tvMode = false;
            } catch (Exception e) {
            }
        }
    }

    /*
     * 選單鍵開啟 TVFragment 的項目選單
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either key code opens the menu and consumes the event when a TVFragment is present;
        // otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == 4090) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                int fragmentId = R.id.tvFragment;
                final Fragment tvFragment = fragmentManager.findFragmentById(fragmentId);
                if (tvFragment instanceof TVFragment) {
                    ((TVFragment) tvFragment).showItemMenu();
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 長按確認鍵或返回鍵開啟 TVFragment 的項目選單
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Stays false when no TVFragment is found, so super handles the long press.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BACK:
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    int fragmentId = R.id.tvFragment;
                    final Fragment tvFragment = fragmentManager.findFragmentById(fragmentId);
                    if (tvFragment instanceof TVFragment) {
                        ((TVFragment) tvFragment).showItemMenu();
                        result = true;
                    }
                } catch (Exception e) {
                }
                break;
        }
        if (!result) {
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }

    /**
     * 處理儲存權限的請求結果
     *
     * @param requestCode  請求代碼
     * @param permissions  要求的權限
     * @param grantResults 並儲存對應權限是否通過的陣列
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked, so for the WRITE plus READ request, WRITE alone
        // decides.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //進行權限結果的判斷
            case 0x3C2:
                //如果使用者不給權限，重新問一次
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    new AlertDialog.Builder(this).setMessage(R.string.permission_denied)
                            .setPositiveButton(android.R.string.ok, (d, i) -> retryPermissionRequest(permissions, d, i))
                            .setNegativeButton(android.R.string.cancel, (d, i) -> exitOnPermissionDenied(d, i))
                            .show();
                } else {
                    // Recreating reruns onStart, where requestStoragePermissions now passes its
                    // check and shows the policy.
                    recreate();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = AppUtils.getAppPreferences(this);
        // Runs on every start, including returns from other activities, so the permission and
        // policy checks repeat until satisfied.
        if (prefs.getBoolean("TV_MODE", true)) {
            AppUtils.tvMode = true;
            VideoLinkFinder.reset();
            requestStoragePermissions();
        }

    }

}
