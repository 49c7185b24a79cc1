/*
 * Activities that extend this class answer the system search key by opening SearchActivity, and
 * they return true to report that the request was handled.
 */
package app.leanback.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.seldeto.tv_leanback.SearchActivity;

public abstract class BaseSearchActivity extends FragmentActivity {
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        return true;
    }
}
