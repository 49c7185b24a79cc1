/*
 * Plays the channels of a group full screen, picks a player fragment for each link, and drives it
 * from remote-control keys. onCreate reads the intent extras, loads the group's channel maps and
 * calls playChannel. playChannel splits a channel's Path into a stack of alternative links, and
 * playNextUrl pops them one at a time. Each link is either loaded at once through loadFragment or
 * first resolved asynchronously, with the result coming back in onParsedUrls or onResolvedUrl.
 * Every attempt bumps the shared requestId, and callbacks carrying an older id are dropped. A
 * slide-in channel menu with a per-second clock, and a title banner hidden after 5 seconds through
 * hideHandler, are overlays opened and closed by key presses.
 */
package com.seldeto.tv_player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;

import app.source.CacheManager;
import app.source.LinkExtractor;
import app.source.StoredCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends FragmentActivity {
    /**
     * Set in onCreate and used by playChannel and loadFragment, so neither may run before
     * onCreate.
     */
    private FragmentManager fragmentManager;
    /**
     * Channel-list panel; whether it is visible decides which branch many keys take in onKeyDown.
     */
    View menuView;
    private TextView titleView;
    /**
     * Fragment currently placed in R.id.video_player; loadFragment replaces it, except that a
     * youtube.com link reuses an existing YoutubeFragment.
     */
    private BasePlayerFragment playerFragment = null;
    private String groupName;
    /**
     * True only when the group has more than one channel; it gates the menu, the clock and channel
     * switching.
     */
    boolean channelListMode = false;
    /**
     * Highlighted channel in channels. It can run ahead of the playing channel while switchChannel
     * waits 600 ms before selecting.
     */
    private int channelIndex = -1;
    /**
     * Holds HashMap<String, String> entries read through the keys Name, Path and Note.
     */
    private List channels;
    /**
     * Index of the channel last loaded by playChannel; it starts at -2, which no valid index
     * equals, so the first load is never treated as the same channel.
     */
    private int loadedChannelIndex = -2;
    /**
     * Chooses the fragment class in loadFragment: null or "live" gives YoutubeFragment or
     * ExoVideoFragment, "web_iFrame" gives WebVideoFragment, "image" gives CoverFragment, and any
     * other value, such as "full", gives VideoFragment.
     */
    private String fragmentType;
    /**
     * Restored into fragmentType by onParsedUrls, because playNextUrl may have cleared or changed
     * fragmentType for an earlier link.
     */
    private String initialFragmentType;
    private String channelName;
    /**
     * Set per link by a "$FitXY" marker in playNextUrl and read only when loadFragment builds an
     * ExoVideoFragment.
     */
    private boolean fitXY = false;

    /**
     * Message 0 hides the title and reapplies the fullscreen flags; showInfo and hideMenu post it
     * 5 seconds ahead, and showMenu cancels it.
     */
    private final Handler hideHandler;
    /**
     * Posted by switchChannel to play the highlighted channel once key presses pause.
     */
    private Runnable selectRunnable;

    /**
     * Non-null only between startClock and stopClock.
     */
    private Timer clockTimer;
    /**
     * Posted to the UI thread by the clock timer. It writes the time (month/day
     * hour:minute:second) and the channel name to clockTxt, and only while the channel menu is
     * open.
     */
    final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (!channelListMode || menuView.getVisibility() != View.VISIBLE) return;
                final TextView tv = findViewById(R.id.clockTxt);
                String clockStr = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
                tv.setText(TextUtils.isEmpty(channelName) ? clockStr : (clockStr + " " + channelName));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Generation counter for link attempts: each new attempt increments it, and asynchronous
     * results compare against it to detect that they are stale.
     */
    private int requestId = 0;

    /**
     * Starts a timer whose first tick comes after (current millis mod 1000) ms and then every
     * second; each tick hops to the UI thread to run clockUpdater.
     */
    public void startClock() {
        long v = System.currentTimeMillis();
        clockTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(clockUpdater);
            }
        };
        clockTimer.schedule(timerTask, v % 1000, 1000);
    }

    /**
     * Does nothing when no timer is running, so hideMenu can call it whether or not the menu was
     * open.
     */
    public void stopClock() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * Builds the Handler here, so it is bound to the looper of the thread that constructs the
     * activity, and it exists before any key event arrives.
     */
    public VideoPlayerActivity() {
        hideHandler = new Handler(message -> hideInfo(message));
        selectRunnable = () -> selectCurrentItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Hides the navigation and status bars; any failure is ignored and playback continues.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
        }

        try {
            setContentView(R.layout.x_activity_video_player2);

            Intent intent = getIntent();
            // A "delete" extra ends the activity at once, without setting a result.
            if (intent.getBooleanExtra("delete", false)) {
                finish();
                return;
            }

            groupName = intent.getStringExtra("Group");
            channels = AppUtils.getChannelsInGroup(groupName);
            fragmentType = intent.getStringExtra("fragment");
            initialFragmentType = fragmentType; //store to automatically decide the player type in next
            String webUrl = intent.getStringExtra("web_url");
            // With a web_url the activity runs even for an empty group, and an intent data URI, if
            // present, overrides that url. Without a web_url, an empty or missing group cancels.
            if (!TextUtils.isEmpty(webUrl)) {
                if (intent.getData() != null) {
                    webUrl = intent.getData().toString();
                }
            } else if (channels == null || channels.size() == 0) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            fragmentManager = getSupportFragmentManager();

            menuView = findViewById(R.id.menuView);

            titleView = findViewById(R.id.titleTxt);
            if (titleView != null && intent.hasExtra("name")) {
                channelName = intent.getStringExtra("name");
                titleView.setText(channelName);
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // A negative or out-of-range CH_IDX falls back to 0; for example CH_IDX 7 in a group
            // of 5 channels starts at channel 0.
            if (intent.getIntExtra("CH_IDX", 0) >= 0) {
                channelIndex = intent.getIntExtra("CH_IDX", 0);
                if (channels != null && channels.size() <= channelIndex) {
                    channelIndex = 0; //the channel no longer exists
                }
            } else
                channelIndex = 0;

            // Check mode plays the channel's own Path, ignoring web_url, so skipChannel can walk
            // the links and mark dead ones.
            if (intent.getBooleanExtra("CheckCnlMode", false)) {
                playCurrentChannel(); //check if video can be played or not
            } else {
                // A web_url is played in place of the Path of the channel at channelIndex.
                playChannel(webUrl, channelIndex);
            }

            // The menu list is built only for groups with more than one channel; single-channel
            // groups keep channelListMode false and never show the menu.
            if (channels != null && channels.size() > 1) {
                channelListMode = true;

                final List<String> cnlList = new ArrayList<>();
                for (int i = 0; i < channels.size(); i++) {
                    HashMap<String, String> map = (HashMap<String, String>) channels.get(i);
                    String cnlName = map.containsKey("Name") ? map.get("Name") : "?";
                    // Labels are one-based; index 2 named News gives "3 News", and a channel
                    // without a Name shows "?".
                    cnlList.add((i + 1) + " " + cnlName);
                }

                ListView menuList = findViewById(R.id.cannelList);
                menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cnlList) {
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        // setTextAppearance(int) needs API 23, so older devices use the overload
                        // that takes a Context.
                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
                            tv.setTextAppearance(VideoPlayerActivity.this, android.R.style.TextAppearance_Holo_Medium);
                        else
                            tv.setTextAppearance(android.R.style.TextAppearance_Holo_Medium);
                        tv.setTextColor(getResources().getColor(R.color.default_text_color));
                        tv.setSingleLine();
                        tv.setMinHeight(15);
                        tv.setMinimumHeight(15);
                        return view;
                    }
                });
                menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                // Highlights the starting channel so that opening the menu lands on it.
                menuList.setSelection(channelIndex);
                // Clicks, real or simulated by selectCurrentItem, play the item through
                // onChannelItemClick.
                menuList.setOnItemClickListener((parent, view, position, id) -> onChannelItemClick(parent, view, position, id));
            }

            // The menu starts hidden; showMenu reveals it.
            menuView.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any failure during setup, including a missing view, cancels the activity instead of
            // leaving a half-built player.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A case returns true when it consumed the key; a break passes the key on to
        // super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Back or stop first closes an open menu; only a press with the menu closed stops
                // the fragment and finishes with RESULT_OK.
                if (channelListMode && menuView.getVisibility() == View.VISIBLE) {
                    hideMenu();
                    return true;
                }
                if (playerFragment != null) {
                    playerFragment.onStop();
                }

                setResult(RESULT_OK);
                finish();
                return true;
            // Pause is consumed only if something is playing; otherwise the key goes to the
            // superclass.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (playerFragment != null) {
                    try {
                        if (playerFragment.isPlaying()) {
                            playerFragment.pausePlayback();
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (playerFragment != null) {
                    try {
                        if (!playerFragment.isPlaying()) {
                            playerFragment.resumePlayback();
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                break;
            // Play/pause toggles the current state; an exception from the fragment lets the key
            // fall through to the superclass.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playerFragment != null) {
                    try {
                        if (playerFragment.isPlaying()) {
                            playerFragment.pausePlayback();
                        } else {
                            playerFragment.resumePlayback();
                        }
                        return true;
                    } catch (Exception ex) {
                    }
                }
                break;
            // Shows the title, then a paused YoutubeFragment resumes and a VideoFragment toggles
            // its controls. In any other case the menu opens when it is closed.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (playerFragment != null) {
                    showInfo();
                    if (playerFragment instanceof YoutubeFragment) {
                        if (!playerFragment.isPlaying()) {
                            playerFragment.resumePlayback();
                            return true;
                        }
                    } else if (playerFragment instanceof VideoFragment) {
                        ((VideoFragment) playerFragment).toggleControls();
                        return true;
                    }
                }

                if (channelListMode && menuView.getVisibility() != View.VISIBLE) {
                    showMenu();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_INFO:
                if (playerFragment != null) {
                    showInfo();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // dispatchKey reports whether the VideoFragment used the seek; only then is the
                // key consumed.
                if (playerFragment != null && playerFragment instanceof VideoFragment && ((VideoFragment) playerFragment).dispatchKey(-1)) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (playerFragment != null && playerFragment instanceof VideoFragment && ((VideoFragment) playerFragment).dispatchKey(1)) {
                    return true;
                }
                break;
            // A VideoFragment toggles its controls on DOWN; other fragments fall through to the UP
            // and channel handling below.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (playerFragment != null && playerFragment instanceof VideoFragment) {
                    ((VideoFragment) playerFragment).toggleControls();
                    return true;
                }
                // falls through
            case KeyEvent.KEYCODE_DPAD_UP:
                // In a fullscreen VideoFragment, UP or DOWN toggles play and pause. A
                // non-fullscreen VideoFragment ignores the key, and other fragments fall through
                // to channel switching.
                if (playerFragment != null && playerFragment instanceof VideoFragment) {
                    if (((VideoFragment) playerFragment).isFullscreen()) {
                        try {
                            if (playerFragment.isPlaying()) {
                                playerFragment.pausePlayback();
                            } else {
                                playerFragment.resumePlayback();
                            }
                            return true;
                        } catch (Exception ex) {
                        }
                    }
                    break;
                }
                // falls through
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // DOWN, CHANNEL_UP and MEDIA_NEXT step +1; UP, CHANNEL_DOWN and MEDIA_PREVIOUS
                // step -1. The step wraps at both ends and applies only while the menu is closed.
                if (channelListMode && menuView.getVisibility() != View.VISIBLE) {
                    switchChannel((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) ? 1 : -1, true);
                    return true;
                }
                break;
            // With the menu open, LEFT closes it but still passes the key to the superclass.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (channelListMode && menuView.getVisibility() == View.VISIBLE) {
                    hideMenu();
                    break;
                }
                if (playerFragment != null) {
                    // Seeks back in a VideoFragment when there is no channel list or the player is
                    // fullscreen; otherwise LEFT opens the menu.
                    if (playerFragment instanceof VideoFragment
                            && (!channelListMode || ((VideoFragment) playerFragment).isFullscreen())
                            && ((VideoFragment) playerFragment).dispatchKey(-1)) {
                        return true;
                    }
                    if (channelListMode && menuView.getVisibility() != View.VISIBLE) {
                        showMenu();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // When the menu is closed, RIGHT first tries to seek forward in a VideoFragment.
                if (!channelListMode || menuView.getVisibility() != View.VISIBLE) {
                    if (playerFragment != null && playerFragment instanceof VideoFragment && ((VideoFragment) playerFragment).dispatchKey(1)) {
                        return true;
                    }
                }
                // Otherwise, when at least two links are still pending and the type is not "full",
                // RIGHT abandons the current link and tries the next one.
                if (channelListMode && (fragmentType == null || !fragmentType.equals("full")) && hasUrls() && urlStack.size() > 1) {
                    AppUtils.showToastById(this, R.string.switch_link);
                    playNextUrl();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
            case 4090: // key code outside the standard set, handled like MENU
                if (channelListMode) {
                    toggleMenu(menuView.getVisibility() != View.VISIBLE);
                    return true;
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        //save the current channel index of this group
        if (groupName != null && channelIndex >= 0) {
            SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(this);
            editor.putInt("rtmp_group_index_" + groupName, channelIndex);
            editor.apply();
        }
        // The screen may sleep while paused; onResume sets keep-screen-on again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Callback for hideHandler; it does not check message.what, and it returns true so the message
     * counts as handled.
     */
    private boolean hideInfo(Message message) {
        try {
            if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
                titleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Even when the menu is already closed, this restarts the 5-second countdown that hides the
     * title.
     */
    private void hideMenu() {
        try {
            hideHandler.removeMessages(0);
            hideHandler.sendEmptyMessageDelayed(0, 5000);
            if (channelListMode && menuView.getVisibility() == View.VISIBLE) {
                // Slides the panel 500 px to the left over 330 ms while it is set to GONE, and
                // stops the clock because it has nothing to show.
                Animation animation = new TranslateAnimation(0, -500, 0, 0);
                animation.setDuration(330);
                menuView.setAnimation(animation);
                menuView.setVisibility(View.GONE);
                stopClock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels any pending title hide, so the title stays up while the menu is open.
     */
    void showMenu() {
        try {
            hideHandler.removeMessages(0);
            titleView.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.VISIBLE);
            // Runs after the panel is made VISIBLE, because clockUpdater returns early otherwise;
            // this fills the clock before the first timer tick.
            clockUpdater.run();
            startClock();

            Animation animation = new TranslateAnimation(-500, 0, 0, 0);
            animation.setDuration(500);
            menuView.setAnimation(animation);
            // Gives the list focus so D-pad keys move through the channels.
            findViewById(R.id.cannelList).requestFocus();
        } catch (Exception e) {
        }
    }

    /**
     * Only acts when the title is hidden; a visible title keeps its existing hide countdown.
     */
    void showInfo() {
        try {
            if (titleView != null && titleView.getVisibility() != View.VISIBLE) {
                hideHandler.removeMessages(0);
                titleView.setVisibility(View.VISIBLE);
                hideHandler.sendEmptyMessageDelayed(0, 5000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Simulates a click at channelIndex, so onChannelItemClick plays it; the view passed may be
     * null, and that listener does not use it.
     */
    private void selectCurrentItem() {
        ListView menuList = findViewById(R.id.cannelList);
        if (menuList != null) {
            menuList.setSelection(channelIndex);
            menuList.performItemClick(menuList.getChildAt(channelIndex), channelIndex, menuList.getAdapter().getItemId(channelIndex));
        }
    }

    /**
     * Passes a null url so that the channel's Path is played; a click on the channel already
     * playing only closes the menu.
     */
    private void onChannelItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
        channelIndex = position;
        playChannel(null, channelIndex);
    }

    void playCurrentChannel() {
        playChannel(null, channelIndex);
    }

    /**
     * Links still to be tried for the current channel; the top is tried next, and pushUrl adds at
     * the bottom.
     */
    private Stack urlStack = null;

    /**
     * Pops one link and takes one of three routes: extraction through LinkExtractor, id lookup
     * through DataStore.resolveLink, or a direct loadFragment.
     */
    void playNextUrl() {
        if (!hasUrls()) return;
        Thread.currentThread().interrupt();
        String urlVal = (String) urlStack.pop();
        fitXY = false;
        if (urlVal.contains("$FitXY")) {
            // Removes the marker and one preceding ? or &, so "a.m3u8?x=1&$FitXY" becomes
            // "a.m3u8?x=1".
            urlVal = urlVal.replaceFirst("[?&]?\\$FitXY", "");
            fitXY = true;
        }

        if (urlVal.startsWith("hpost$") || urlVal.startsWith("hget$") || urlVal.startsWith("hweb$") || urlVal.startsWith("web$")) {
            // The new requestId tags this extraction; onParsedUrls ignores the result if another
            // attempt has started since.
            new LinkExtractor(this, ++requestId, urlVal, (requestId, urls, error) -> onParsedUrls(requestId, urls, error));
        } else if (urlVal.startsWith("newslive$")) {
            // The resolved YouTube id, or null, comes back in onResolvedUrl with this link's id.
            final int resolveId = ++requestId;
            DataStore.resolveLink(this, urlVal.substring(urlVal.indexOf('$') + 1), (String youtubeId) -> onResolvedUrl(resolveId, youtubeId));
        } else {
            // These prefixes need the web fragment. Any other type is reset to null, except
            // "full", which stays for every link.
            if (urlVal.startsWith("iframe$") || urlVal.startsWith("embed$") || urlVal.startsWith("browse$")) {
                fragmentType = "web_iFrame";
            } else if (fragmentType != null && !fragmentType.equals("full"))
                fragmentType = null;
            // Invalidates any extraction or lookup still pending for an earlier link before
            // loading this one directly.
            requestId++;
            loadFragment(urlVal);
        }
    }

    /**
     * Plays the given url, else the path of the channel at the given index when that index is valid.
     */
    void playChannel(String urlVal, int cIdx) {
        if (channels != null && cIdx >= 0 && cIdx < channels.size()) {
            // Only a playing fragment is stopped and popped here; a paused one is simply replaced
            // later by loadFragment.
            if (playerFragment != null && playerFragment.isPlaying()) {
                if (loadedChannelIndex == cIdx) { //same channel
                    hideMenu();
                    return;
                }
                playerFragment.onStop();
                fragmentManager.popBackStack();
                playerFragment = null;
            }
            loadedChannelIndex = cIdx;
            HashMap<String, String> map = (HashMap<String, String>) channels.get(cIdx);
            // Title shows the one-based number and the name on two lines, for example "3\nNews".
            String cName = (cIdx + 1) + "\n" + map.get("Name");
            titleView.setText(cName);
            titleView.setVisibility(View.VISIBLE);
            hideMenu();
            // Without a url argument the channel's Path is played.
            if (TextUtils.isEmpty(urlVal)) urlVal = map.get("Path");
        }

        // A null url with an invalid index does nothing, and the previous urlStack stays.
        if (urlVal != null) {
            urlStack = new Stack();
            // "#" wins over "$$$" as separator. Parts are pushed last-to-first so the first part
            // is on top: "a#b#c" is tried as a, then b, then c; repeated parts are pushed once.
            if (urlVal.contains("$$$") || urlVal.contains("#")) {
                String[] urlAr = urlVal.split(urlVal.contains("#") ? "#" : "\\$\\$\\$");
                for (int i = urlAr.length - 1; i >= 0; i--) {
                    if (!urlStack.contains(urlAr[i]))
                        urlStack.push(urlAr[i]);
                }
            } else
                urlStack.push(urlVal);

            playNextUrl();
        }
    }

    /**
     * Check mode needs both AppUtils.adminMode and a true CheckCnlMode extra.
     */
    boolean isCheckMode() {
        if (AppUtils.adminMode && getIntent().hasExtra("CheckCnlMode"))
            return getIntent().getBooleanExtra("CheckCnlMode", false);
        return false;
    }

    boolean hasUrls() {
        return urlStack != null && !urlStack.isEmpty();
    }

    /**
     * Adds the url at the bottom of the stack, so it is tried after all others; duplicates are
     * ignored, and it does nothing before the first playChannel.
     */
    void pushUrl(String url) {
        if (url != null && urlStack != null && !urlStack.contains(url))
            urlStack.add(0, url);
    }

    /**
     * Used in check mode. A failed link prefixes the channel's Note with the number of links still
     * pending, so Note "x" with 2 left becomes "DEAD[2],x".
     */
    void skipChannel(boolean connected) {
        if (!connected) {
            //leave debug for failed url
            HashMap<String, String> cnlM = (HashMap<String, String>) channels.get(channelIndex);
            Log.d("MyLog", (channelIndex + 1) + "." + cnlM.get("Name") + "=" + urlStack.size());

            String oldNote = cnlM.containsKey("Note") ? cnlM.get("Note") : "";
            cnlM.put("Note", "DEAD[" + (urlStack.size()) + "]," + oldNote);
        }

        // Tries the channel's next link. Once none are left, it moves to the next channel and
        // stops after the last one, without wrapping.
        if (hasUrls()) {
            playNextUrl();
        } else {
            channelIndex++;
            if (channelIndex >= 0 && channelIndex < channels.size())
                playChannel(null, channelIndex);
        }
    }

    /**
     * The first url is played. Additional urls are pushed on top of the stack, the last one ending
     * on top, so they are tried before older links.
     */
    private void onParsedUrls(int requestId, ArrayList<String> urls, String error) {
        if (this.requestId != requestId) return;
        String urlVal = null;
        if (urls != null && urls.size() > 0) {
            urlVal = urls.get(0);
            if (urls.size() > 1) {
                for (int i = 1; i < urls.size(); i++) {
                    if (!urlStack.contains(urls.get(i)))
                        urlStack.push(urls.get(i));
                }
            }
            // A first result that is itself an hget$ or hpost$ link is queued so that playNextUrl
            // sends it through the extractor again.
            if (urlVal != null
                    && (urlVal.startsWith("hget$") || urlVal.startsWith("hpost$")) && !urlStack.contains(urlVal)) {
                urlStack.push(urlVal);
            }
        }

        // Only results starting with "http" are loaded, using the fragment type the intent asked
        // for.
        if (urlVal != null && urlVal.startsWith("http") && !isDestroyed()) {
            fragmentType = initialFragmentType;
            loadFragment(urlVal);
        } else {
            // On failure, check mode marks the link dead. Otherwise the next pending link is
            // tried, and when none remain a cover image and an error toast are shown.
            if (!isDestroyed()) {
                if (isCheckMode())
                    skipChannel(false);
                else if (hasUrls())
                    playNextUrl();
                else {
                    fragmentType = "image";
                    loadFragment("https://i.ytimg.com/vi/mvM2eyk1frk/hqdefault.jpg");

                    if (error != null)
                        AppUtils.showToast(this, error);
                    else
                        AppUtils.showToastById(this, R.string.error_extracting_link);
                }
            }
        }
    }

    /**
     * Receives the id looked up for a newslive$ link; null shows the cover image.
     */
    private void onResolvedUrl(int requestId, String youtubeId) {
        // A link started since then has made this result stale.
        if (this.requestId != requestId) return;
        if (youtubeId == null) {
            fragmentType = "image";
            youtubeId = "https://i.ytimg.com/vi/mvM2eyk1frk/hqdefault.jpg"; //default picture
        } else {
            // A null type makes loadFragment choose YoutubeFragment for the built watch url.
            fragmentType = null;
            requestId++; //cancel other's call
            youtubeId = "https://www.youtube.com/watch?v=" + youtubeId;
        }
        loadFragment(youtubeId);
    }

    /**
     * Exceptions are swallowed, leaving the previous fragment in place.
     */
    void loadFragment(String url) {
        try {
            Bundle args = new Bundle();
            if (fragmentType == null || fragmentType.equals("live")) {
                // An existing YoutubeFragment loads the new video itself, and no fragment
                // transaction is made.
                if (url.contains("youtube.com")) {
                    if (playerFragment != null && playerFragment instanceof YoutubeFragment) {
                        ((YoutubeFragment) playerFragment).loadVideo(url);
                        return;
                    }

                    playerFragment = new YoutubeFragment();
                } else {
                    playerFragment = new ExoVideoFragment();
                    if (fitXY) ((ExoVideoFragment) playerFragment).enableFitScreen();
                }
            } else if (fragmentType.equals("web_iFrame")) {
                playerFragment = new WebVideoFragment();
            } else if (fragmentType.equals("image")) {
                playerFragment = new CoverFragment();
            } else {
                playerFragment = new VideoFragment();

                // For VideoFragment, a cached position resumes playback. getValue returns -1 for
                // an unknown url, which is then added. A position of 0 passes no startPos, and the
                // url is recorded as the cache title in every case.
                StoredCache scache = CacheManager.getInstance().getCurrent();
                if (url != null && url.length() > 4 && scache != null) {
                    int startPos = scache.getValue(url);
                    if (startPos != -1) {
                        if (startPos > 0) {
                            args.putInt("startPos", startPos);
                        }
                    } else {
                        scache.addEntry(url);
                    }
                    scache.setTitle(url);
                }
            }

            // Every fragment receives its link under "DATA".
            args.putString("DATA", url);
            playerFragment.setArguments(args);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.video_player, playerFragment);
            // Allows state loss because asynchronous link results can arrive after the activity
            // has saved its state.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Moves to the next or previous channel item in the list and selects it after a short delay
     *
     * @param step      increase/decrease channel index
     * @param wrapAround wrap around at the ends of the list instead of failing
     */
    boolean switchChannel(int step, boolean wrapAround) {
        // Only the highlight and title change here; playback starts through selectRunnable. Since
        // each call removes the pending runnable, several presses within 600 ms play only the last
        // channel reached.
        try {
            // With wrapAround the index wraps around. With 5 channels, index 4 +1 gives 0 and index
            // 0 -1 gives 4.
            int cIdx = channelIndex + step;
            if (cIdx < 0) {
                // Wrapping jumps to the far end regardless of the size of step.
                if (wrapAround) channelIndex = channels.size() - 1;
                else return false;
            } else if (cIdx >= channels.size()) {
                if (wrapAround) channelIndex = 0;
                else return false;
            } else {
                channelIndex = cIdx;
            }

            HashMap<String, String> map = (HashMap<String, String>) channels.get(channelIndex);
            if (map != null) {
                String cName = (channelIndex + 1) + "\n" + map.get("Name");
                titleView.setText(cName);
            }

            ListView menuList = findViewById(R.id.cannelList);
            if (menuList != null) {
                menuList.removeCallbacks(selectRunnable);
                menuList.postDelayed(selectRunnable, 600); //select item after certain delay
            }

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    void toggleMenu(boolean show) {
        if (show)
            showMenu();
        else
            hideMenu();
    }
}
