/*
 * Reads from the intent in onCreate either one video ID, a comma-separated ID list, or the rest of
 * the current tab, and plays it through the YouTube Player API, with onInitializationSuccess
 * loading one video or the list. When auto-hide is on, controls are hidden with the CHROMELESS
 * style: showControls brings them back and queues message 0 on hideHandler, which hides them again
 * 2.5 s later, and the listeners, the handler and onKeyDown share controlsShown. When
 * initialisation fails or a video is not playable, tryLaunchYouTubeApp hands the video to another
 * app with request 3961, whose result finishes this activity. Request 1 from an error dialog
 * re-initialises the player.
 */
package com.seldeto.tv_player;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.FeedCache;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full-screen player for one video, a comma-separated list, or a run of the current tab's items. It falls
 * back to an external player through tryLaunchYouTubeApp.
 */
public class YouTubeApiActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	
	/**
	 * Current single video; null in playlist mode until onLoaded reports the playing ID.
	 */
	private String videoId = null;
	/**
	 * Start offset for loadVideo; nothing in this class changes it from 0.
	 */
	private int startTimeMillis = 0;
	private YouTubePlayer player = null; 
	private boolean playlistMode;
	/**
	 * Static, so once any D-pad key sets it, it stays set for later instances; nothing in this
	 * class resets it.
	 */
	public static boolean autoHideEnabled;
	/**
	 * IDs played in playlist mode, also used by tryLaunchYouTubeApp while videoId is null.
	 */
	private List<String> videoIds;
	
	/**
	 * Shows the switch message, starts the other player and returns true. Any exception, such as
	 * no activity to take the intent, returns false so callers fall back to a dialog, a toast or a
	 * delayed finish.
	 */
	private boolean tryLaunchYouTubeApp(){
		try{
		findViewById(R.id.messge_switch_youtube_app).setVisibility(View.VISIBLE);
		Intent i = null;
		String vid = videoId == null? videoIds.get(0) : videoId;
		// On televisions from API 21 the YouTubeIntents intents are tried first. If neither applies, a plain
		// ACTION_VIEW watch URL is used.
		if (AppUtils.isTvDevice(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if (YouTubeIntents.canResolvePlayVideoIntentWithOptions(this))
			    i = YouTubeIntents.createPlayVideoIntentWithOptions(this, vid, true, true);
			else if (YouTubeIntents.canResolvePlayVideoIntent(this))
			    i = YouTubeIntents.createPlayVideoIntent(this, vid).putExtra("force_fullscreen",true).putExtra("finish_on_ended", true);
		}
		if (i == null) {
			i = new Intent();
	        i.setAction(Intent.ACTION_VIEW);
            String url = "https://www.youtube.com/watch?v="+ (videoId == null? videoIds.get(0) : videoId);
            if (getIntent().hasExtra("ItemListId")) {
                // In playlist mode the index is ItemIdx plus the current ID's position plus one,
                // e.g. ItemIdx 3 with videoId at position 1 gives 5; otherwise it stays 0.
                int playListIdx = 0;
                if (playlistMode){
                    playListIdx = getIntent().getIntExtra("ItemIdx", 0);
                    if (videoId != null)
                        playListIdx += videoIds.indexOf(videoId) + 1;
                }
                String listId = getIntent().getStringExtra("ItemListId");
                // The list and index are added only for a non-empty ItemListId.
                if (listId != null && listId.length() > 0)
                    url += "&list="+listId+"&index="+playListIdx;
	        }
	        i.setData(Uri.parse(url)).putExtra("force_fullscreen",true).putExtra("finish_on_ended", true);
	    }
		startActivityForResult(i, 3961);
		return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Code 1 matches the dialog from errorReason.getErrorDialog(this, 1). On return the player view is
	    // initialised again.
	    if (requestCode == 1) {
	    	YouTubePlayerView youTubeView = findViewById(R.id.youtube_view);
	    	// Decodes the same string onCreate passes to initialize and starts initialisation
	    	// again, with this activity as listener.
	    	String key = new String(android.util.Base64.decode("QUl6YVN5Q2JUT1B0dWNsNHMydFBjeVFTUy1QTmtKUzU4MndYZmxV", Base64.DEFAULT), Charset.forName("UTF-8"));
            youTubeView.initialize(key, this);
	    }else if (requestCode == 3961){
            // Request 3961 comes from tryLaunchYouTubeApp; once the other player returns, this
            // activity closes too.
            finish();
	    }else
	    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) 
    {
            if (!errorReason.equals(YouTubeInitializationResult.SERVICE_MISSING))
            {
                // Below API 21 the short-circuit skips tryLaunchYouTubeApp, so the error is
                // reported directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !tryLaunchYouTubeApp()) 
                {
                	if (errorReason.isUserRecoverableError())
                		errorReason.getErrorDialog(this, 1).show();
                	else
                		Toast.makeText(this, String.format(getString(R.string.error_player), errorReason.toString()), Toast.LENGTH_LONG).show();
                }
            }
            else 
            {
                // SERVICE_MISSING always gets the dialog with request code 1, whose result
                // re-initialises in onActivityResult.
                errorReason.getErrorDialog(this, 1).show();
            }
    }
    
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) 
    {
    	this.player = player;
    	this.player.setShowFullscreenButton(false);
    	if (autoHideEnabled)
    	{
    		this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
    		// The CHROMELESS style hides the controls.
    		controlsShown = false;
    	}
        this.player.setPlayerStateChangeListener(stateListener);
    	this.player.setPlaybackEventListener(playbackListener);
        // A restored player already holds its videos, so loading happens only on a fresh start.
        if (!wasRestored) {
            try {
                if (playlistMode)
                    this.player.loadVideos(videoIds);
                else 
                    this.player.loadVideo(videoId, startTimeMillis);
            }catch(Exception ex){
            }
        }
    }
    
    /**
     * With start true the hide is scheduled in 2500 ms; with false any pending hide is only
     * cancelled, so controls stay visible while paused or stopped. Does nothing unless
     * autoHideEnabled.
     */
    private void showControls(boolean start) {
    	try{
    		if (autoHideEnabled){
    			if (controlsShown == false && player != null){
    				player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
    				controlsShown = true;
    			}
    			hideHandler.removeMessages(0);
    			if (start)
    				hideHandler.sendEmptyMessageDelayed(0,2500);
    		}
    	}catch(Exception ex){
    	}
    }

    /**
     * True while the DEFAULT style is on; onInitializationSuccess leaves it false when it applies
     * CHROMELESS.
     */
    private boolean controlsShown = false;
    private final YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() 
    {
		@Override
		public void onSeekTo(int newPositionMillis) 
		{
			
		}
		
		@Override
		public void onStopped() 
		{
			showControls(false);
		}
		
		@Override
		public void onBuffering(boolean isBuffering) 
		{
		}
		
		@Override
		public void onPaused() 
		{
			showControls(false);
		}
		
		@Override
		public void onPlaying() 
		{
			showControls(true);
		}
	};
    
    /**
     * Handles message 0 from showControls; the removeMessages(0) calls there and in DPAD_DOWN
     * leave only the latest scheduled hide.
     */
    private final Handler hideHandler = new Handler(new Handler.Callback() 
    {
    	
        @Override
        public boolean handleMessage(Message msg) 
        {
        	try{
        		// The style is switched back only when player.isPlaying() is true, but the flag is reset
        		// either way.
        		if (controlsShown && player != null && player.isPlaying())
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        		controlsShown = false;
        	}catch(Exception ex){
        	}
        	return true;
        }
    });
    
	private final YouTubePlayer.PlayerStateChangeListener stateListener= new YouTubePlayer.PlayerStateChangeListener() 
    {
		@Override
		public void onLoading() 
		{
			
		}
		@Override
		public void onLoaded(String loadedVideoId) 
		{
			// Keeping videoId current lets tryLaunchYouTubeApp open and index the video that was
			// playing.
			if (playlistMode)
				videoId = loadedVideoId;
		}
		@Override
		public void onError(YouTubePlayer.ErrorReason reason) 
		{
			if (reason.equals(YouTubePlayer.ErrorReason.NOT_PLAYABLE))
			{
				// Closes the activity after 3 s when no other player could be started.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !tryLaunchYouTubeApp())
				{
					new Handler().postDelayed(new Runnable() {
						public void run() {
							YouTubeApiActivity.this.finish();
						}}, 3000);
				}
			}
		}
			
		@Override
		public void onAdStarted() 
		{
		}
			
		@Override
		public void onVideoStarted() 
		{
		}
			
		@Override
		public void onVideoEnded() 
		{
			// In playlist mode the player goes on to the next video, so only single-video playback
			// closes here.
			if (!playlistMode)
				finish();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try{
    		super.onCreate(savedInstanceState);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.youtube_api_view);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch(Exception|NoClassDefFoundError ex){
        	finish();
        }
    	// "conti" selects playing the current tab from ItemIdx onward.
    	playlistMode = getIntent().getBooleanExtra("conti", false);
    	if (playlistMode)
    	{
    		int idx = getIntent().getIntExtra("ItemIdx", 0);
        	videoIds = new ArrayList<String>();
        	try{
        		// Takes items from ItemIdx to the end of the current tab. A failed lookup
        		// leaves the list empty and the activity finishes.
        		FeedCache tab = DataStore.getCurrentTab();
        		for(int i = idx; i < tab.items.size(); ++i)
        			videoIds.add(((VideoItem) tab.items.get(i)).getVideoId());
        	}catch(Exception ex){
        	}
        	if (videoIds.size() == 0){
        		finish();
        		return;
        	}
    	}else{
    		videoId = getIntent().getStringExtra("ItemUrl");    
    		if (videoId == null){
    			finish();
    			return;
    		}
    		// Only two or more IDs switch to playlist mode. split drops trailing empties, so
    		// "a,b," gives two IDs and "a," gives one, which becomes videoId. A list clears videoId
    		// until onLoaded reports the current ID, so the external player opens the first one.
    		if (videoId.contains(",")){
        		videoIds = new ArrayList<String>();
        		Collections.addAll(videoIds, videoId.split(","));
        		if (videoIds.size() > 1)
        			playlistMode = true;
        		if (!videoIds.isEmpty())
        			videoId = playlistMode ? null : videoIds.get(0);
        	}
    	}
    	try{
	    	// Hides the switch message that tryLaunchYouTubeApp shows; any failure here closes the
	    	// activity.
	    	YouTubePlayerView youTubeView = findViewById(R.id.youtube_view);
	    	String key = new String(android.util.Base64.decode("QUl6YVN5Q2JUT1B0dWNsNHMydFBjeVFTUy1QTmtKUzU4MndYZmxV", Base64.DEFAULT), Charset.forName("UTF-8"));
	    	youTubeView.initialize(key, this);
	    	findViewById(R.id.messge_switch_youtube_app).setVisibility(View.GONE);
    	}catch(Exception ex){
    		finish();
    	}
    }

    
    @Override
    public void onDestroy() 
    {
    	// The field is nulled after release so onKeyDown no longer uses the player.
    	if (player != null)
    		player.release();
    	player = null;
    	super.onDestroy();
    }
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// MEDIA_PLAY_PAUSE is shared with DPAD_CENTER below. Keys not consumed go to
    	// super.
    	switch(keyCode)
    	{
    	// CENTER, LEFT, RIGHT and DOWN also turn on auto-hide, which the next showControls uses.
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    		autoHideEnabled = true;
    		// falls through to toggle play/pause
    	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    		// With no player the key is not consumed and goes to super.
    		if (player != null) 
    		{
    			if (player.isPlaying())
    				player.pause();
    			else
    				player.play();
    			return true;
    		}
    		break;
    	case KeyEvent.KEYCODE_BACK:
    		finish();
    		return true;
    	case KeyEvent.KEYCODE_MEDIA_NEXT:
    		// NEXT and PREVIOUS are consumed only when there is a following or preceding video, as
    		// in a playlist.
    		if (player != null && player.hasNext()){
    			player.next();
    			return true;
    		}
    		break;
    	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    		if (player != null && player.hasPrevious()) {
    			player.previous();
    			return true;
    		}
    		break;
    	case KeyEvent.KEYCODE_MEDIA_PLAY:
    		if (player != null && !player.isPlaying()) {
    			player.play();
    			return true;
    		}
    		break;
    	case KeyEvent.KEYCODE_MEDIA_PAUSE:
    		if (player != null && player.isPlaying()) {
    			player.pause();
    			return true;
    		}
    		break;
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		autoHideEnabled = true;
    		if (player != null)
    		{
    			try{
	    			// The step is getDurationMillis()/30, e.g. 600000 gives 20000. A step of 0 passes the key to
	    			// super. Left clamps at 0, right at getDurationMillis().
	    			int step = player.getDurationMillis()/30;
	    			if (step > 0)
	    			{
	    				// E.g. at 5000 ms with a 20000 step the target is -15000, which becomes 0.
	    				int videoTime = player.getCurrentTimeMillis() - step;
	    				player.seekToMillis(videoTime > 0 ? videoTime : 0);
	    				return true;
	    			}
    			}catch(Exception ex){}
    		}
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		autoHideEnabled = true;
    		if (player != null)
    		{
    			try{
	    			int step = player.getDurationMillis()/30;
	    			if (step > 0)
	    			{
	    				int videoTime = player.getCurrentTimeMillis() + step;
	    				// E.g. a duration of 600000 at 590000 gives 610000, which is clamped to
	    				// 600000.
	    				player.seekToMillis(videoTime < player.getDurationMillis() ? videoTime : player.getDurationMillis());
	    				return true;
	    			}
    			}catch(Exception ex){}
    		}
    		break;
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		autoHideEnabled = true;
    		if (player != null)
    		{
    			// DOWN toggles: visible controls are hidden at once and the pending hide is
    			// dropped, while hidden ones are shown with a 2.5 s hide scheduled.
    			if (controlsShown) 
    			{
    				hideHandler.removeMessages(0);
					if (player != null)
         				player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
    				controlsShown = false;
    			}
    			else
    				showControls(true);
    			return true;
    		}
    		break;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
 
    @Override
    public void onPause() 
    {
        super.onPause();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    }
  
}
