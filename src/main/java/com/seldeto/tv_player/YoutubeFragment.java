/*
 * A fragment that plays a video in an embedded player view, taking the video link from the "DATA"
 * argument. onViewCreated extracts the video id, registers a state listener that hides or shows
 * the host activity's menu and, in check mode, asks it to skip the channel, then starts playback.
 * The host activity is cast to VideoPlayerActivity throughout. After onDestroy the view reference
 * is null, which turns pausePlayer, resumePlayer, isPlayerPlaying and loadVideo into no-ops.
 */
package com.seldeto.tv_player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import fr.bmartel.youtubetv.YoutubeTvView;

import listener.PlayerListener;
import model.PlayerInfo;
import model.PlayerState;

public class YoutubeFragment extends BasePlayerFragment {

    private String videoId = null;
    YoutubeTvView youtubeView = null;
    /**
     * Flips the host menu's visibility on each click on the progress area; any failure, including
     * a failed cast of the activity, is swallowed.
     */
    private void toggleControls(float timeSec) {

        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((VideoPlayerActivity)activity).toggleMenu(!(((VideoPlayerActivity)activity).menuView.getVisibility() == View.VISIBLE));
            }
        } catch (Exception ignored) {

        }
    }
    /**
     * Examples: "...watch?v=abc&t=10" gives "abc" (cut at '&'); "...embed/xyz?rel=0" gives "xyz"
     * (cut at '?'); ".../v/xyz" gives "xyz". A link without "youtube" or any of these markers
     * gives null.
     */
    private String extractVideoId(String url) {
        if (url == null || !url.contains("youtube")) {
            return null;
        }
        String id = null;
        // The query form is tried first, so a link containing both "?v=" and "embed/" takes its id
        // from the query.
        int pos = url.lastIndexOf("?v=");
        if (pos == -1) {
            pos = url.lastIndexOf("&v=");
        }
        if (pos != -1) {
            id = url.substring(pos + 3);
            pos = id.indexOf('&');
            if (pos != -1) {
                id = id.substring(0, pos);
            }
            return id;
        } else {
            pos = url.indexOf("embed/");
            if (pos != -1) {
                id = url.substring(pos + 6);
            } else {
                // Only reached when "embed/" is absent, since "embed/" also ends with no "v/"
                // match to rely on.
                pos = url.lastIndexOf("v/");
                if (pos != -1) {
                    id = url.substring(pos + 2);
                }
            }
            if (id == null) {
                return null;
            }
            pos = id.indexOf('?');
            if (pos != -1) {
                id = id.substring(0, pos);
            }
            return id;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.youtube_view, container, false);
        youtubeView = rootView.findViewById(R.id.youtube_view);


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Nulling the field after closing makes the null checks in the other methods skip the
        // closed player.
        if (youtubeView != null) {
            youtubeView.closePlayer();
            youtubeView = null;
        }

        super.onDestroy();
    }

    @Override
    boolean isPlayerPlaying() {
        return youtubeView != null && youtubeView.isPlaying();
    }

    @Override
    public void onStopPlayer() {

    }

    @Override
    void pausePlayer() {
        if (youtubeView != null) {
            youtubeView.pause();
        }
    }

    @Override
    public void onResume() {
        // Starts playback on every resume, including the first one after onViewCreated has already
        // requested the video.
        super.onResume();
        if (youtubeView != null) {
            youtubeView.start();
        }
    }

    @Override
    void resumePlayer() {
        if (youtubeView != null) {
            youtubeView.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            videoId = extractVideoId(bundle.getString("DATA"));
        }

        if (videoId != null && youtubeView != null) {
            try {
                // Listener is added only when a video id was found, so a fragment created without
                // a usable link never reacts to player states.
                youtubeView.addPlayerListener(new PlayerListener() {
                    @Override
                    public void onStateChanged(PlayerState playerState, long time, float current, float total, PlayerInfo playerInfo) {
                        FragmentActivity activity = getActivity();
                        switch (playerState) {
                            case PLAYING:
                                if (activity != null) {
                                    ((VideoPlayerActivity)activity).toggleMenu(false);
                                }
                                break;
                            case PAUSED:
                                if (activity != null) {
                                    ((VideoPlayerActivity)activity).showMenu();
                                }
                                break;
                            case ENDED:
                                // Stopping on ENDED leaves the player stopped rather than paused
                                // at the end.
                                if (youtubeView != null) {
                                    youtubeView.stop();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onInfoChanged(PlayerInfo playerInfo) {
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            VideoPlayerActivity playerActivity = (VideoPlayerActivity)activity;
                            // In check mode any info update counts as a working channel (skip with
                            // true) and any error as a failing one (skip with false).
                            if (playerActivity.isCheckMode()) {
                                playerActivity.skipChannel(true);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            VideoPlayerActivity playerActivity = (VideoPlayerActivity)activity;
                            if (playerActivity.isCheckMode()) {
                                playerActivity.skipChannel(false);
                            }
                        }
                    }
                });

                youtubeView.setOnClickProgressListener(this::toggleControls);
                youtubeView.playVideo(videoId);
            } catch (Exception ignored) {

            }
         } 
    } 
 
    /**
     * A url without "youtube" or any id marker sets videoId to null, and then nothing is loaded.
     */
    public void loadVideo(String url) {
        // Only replaces the id and plays it; if onViewCreated found no id, no state listener or
        // click listener was registered and this playback runs without them.
        if (youtubeView != null && url != null) {
            videoId = extractVideoId(url);
            if (videoId != null)
                youtubeView.playVideo(videoId);
        }
    } 
}
