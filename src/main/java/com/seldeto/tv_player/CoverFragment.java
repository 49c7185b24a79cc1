/*
 * Shows an image as the fragment's whole view and turns taps on it into player controls. The image
 * is loaded by Glide from the string in the "DATA" argument. A tap goes through toggleControls,
 * which treats the host activity as VideoPlayerActivity and either opens the channel menu or shows
 * the info overlay, doing nothing while the menu is visible.
 */
package com.seldeto.tv_player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

public class CoverFragment extends BasePlayerFragment {

    // A tap on the cover opens the channel menu or the info overlay, unless the menu is already shown.
    private static void toggleControls(FragmentActivity activity, View v) {

        if (activity == null) {
            return;
        }

        // The cast requires the fragment to be hosted by VideoPlayerActivity; any other host
        // throws ClassCastException on the first tap.
        VideoPlayerActivity parent = (VideoPlayerActivity) activity;

        if (parent.menuView.getVisibility() == View.VISIBLE)
            return;

        if (parent.channelListMode)
            parent.toggleMenu(true);
        else
            parent.showInfo();
    }

    private ImageView imageView = null;
    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No layout is inflated; onViewCreated supplies the image.
        imageView = new ImageView(inflater.getContext());
        return imageView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The activity is read once here, so a null host at this point makes every later tap a
        // no-op.
        final FragmentActivity activity = getActivity();
        Bundle bundle = getArguments();
        // Missing arguments, a missing "DATA" key or an exception thrown by the load call all
        // leave the image empty.
        if (bundle != null) {
            String data = bundle.getString("DATA");
            if (data != null) {
                try { com.bumptech.glide.Glide.with(this).load(data).into(imageView); }
                catch (Exception ignored) {  }
            }
        }
        // The listener is attached even when no image was loaded, so taps still reach the
        // controls.
        imageView.setOnClickListener(v -> toggleControls(activity, v));
    }
}
