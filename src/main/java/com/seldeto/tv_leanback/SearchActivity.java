/*
 * Hosts the search fragment and changes how the remote behaves around it. When results are
 * showing, the first back press only shows a hint and opens a three-second window, and a second
 * press inside that window leaves. D-pad left moves focus to the results, and the search key
 * starts voice recognition. onCreate finds the fragment, which every handler here uses without a
 * null check, and asks for microphone permission if it is missing.
 */
package com.seldeto.tv_leanback;

import app.leanback.ui.BaseSearchActivity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Loads {@link SearchFragment}.
 */
public class SearchActivity extends BaseSearchActivity {
    private SearchFragment searchFragment;

    // 搜尋時按返回鍵的變數
    boolean backPressPending = false;

    private void backPressPendingClear() {
        backPressPending = false;
    }

    // 有搜尋結果時第一次按返回鍵只顯示提示
    @Override
    public void onBackPressed() {
        if (!backPressPending && searchFragment.hasSearchResults()) {
            Toast.makeText(this, R.string.hide_virtual_keyboard, Toast.LENGTH_SHORT).show();
            backPressPending = true;// 不調用 super.onBackPressed();
            // A Handler made with no arguments posts to the calling thread's looper, which here is
            // the main thread.
            new Handler().postDelayed(() -> backPressPendingClear(), 3000);// 3秒後 backPressPending復位
        } else {
            super.onBackPressed();
        }
    }

    // 從遙控左按鍵回首個結果
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (searchFragment.hasSearchResults())
                searchFragment.focusFirstResult();
        }
        // Falls through to super even after moving focus, so the key still gets the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The cast expects the layout's lb_search_fragment to be a SearchFragment.
        searchFragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentById(R.id.lb_search_fragment);

        // 要求錄音權限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, PERMISSIONS, 969);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true marks the request as handled, so the system search UI does not open.
        searchFragment.startRecognition();
        return true;
    }
}
