/*
 * Chooses at creation between forwarding to explain_activity and showing the grid fragment. The
 * forward copies every extra of the incoming intent, and finish keeps this activity off the back
 * stack.
 */
package com.seldeto.tv_leanback;

import app.leanback.ui.BaseSearchActivity;
import app.leanback.ui.NewsBrowseFragment;

import android.content.Intent;
import android.os.Bundle;

import com.seldeto.taiwan_news_yt.explain_activity;

/**
 * Hosts the TV grid that the "callFragment" extra names. "gather" shows {@link NewsBrowseFragment},
 * which reads url, title and showduration from this activity's intent. "explain" has no TV
 * fragment, so the same extras go on to explain_activity and this screen closes.
 */
public class VGridActivity extends BaseSearchActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("explain".equals(getIntent().getStringExtra("callFragment"))) {
            Intent intent = new Intent(this, explain_activity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
            // Returning here skips setContentView, so nothing is laid out for a screen that is
            // finishing.
            return;
        }
        setContentView(R.layout.vgrid_activity);
        // After a recreate the fragment manager restores the grid itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vgrid_fragment, new NewsBrowseFragment())
                    .commit();
        }
    }
}
