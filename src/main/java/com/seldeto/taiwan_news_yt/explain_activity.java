/*
 * Shows a list of video and news items in a ListView backed by NewsListAdapter, choosing how to
 * fill it from the list type in the launch intent. Favorites and web search results are built at
 * once; Dailymotion, RSS and other lists are loaded through DataStore, whose callbacks build the
 * adapter from DataStore.getCurrentTab(). A StoredCache taken for the source in onCreate holds the
 * scroll rank and history: the rank is saved in onPause and restored through ensureVisible, and
 * the cache is released in onDestroy. The menu popup and remote keys both go through
 * handleMenuAction. A Timer started in onResume and cancelled in onPause refreshes an on-screen
 * clock, and the adapter's load-more listener fetches further pages using lastItemId as the
 * cursor.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.BookActionMenu;
import app.popup.QuickActionPopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldeto.taiwan_news_yt.ChannelItem.ListType;
import com.seldeto.taiwan_news_yt.ChannelItem.SortOrder;
import com.seldeto.tv_leanback.SearchActivity;
import com.seldeto.ytplayer.YouTubeApiActivity;

import app.source.CacheManager;
import app.source.StoredCache;
import app.source.WebSearch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class explain_activity extends Activity {

    /**
     * Set in onCreate from the "ItemYT" extra used as an ordinal of ListType, and decides which
     * loading branch runs.
     */
    private ListType 	listType;
    private NewsListAdapter 	adapter = null;
    private ListView	listView = null;
    /**
     * Replaced in onResume by a quarter of the screen width in portrait or a fifth in landscape.
     */
    private int			thumbWidth = 70;
    /**
     * Persisted under the "expanded" preference and flipped by menu id 3.
     */
    private boolean 	expanded = false;
    private boolean 	clickTitleToPlayer = true;
    private String		source;
    private String 		filter = null;
    private SortOrder	sortOrder;
    
    /**
     * Paging cursor taken from feed.getBody(); while it is null, onReachEnd requests nothing.
     */
    private String 		lastItemId = null;
    /**
     * Makes the intent's icon group update in onListLoaded apply only on the first load.
     */
    private boolean 	firstLoad = true;

    /**
     * Cache for the current source holding scroll rank and history; obtained in onCreate, released
     * and cleared in onDestroy.
     */
    private StoredCache playlist = null;
    /**
     * Passed to DataStore.loadList on both the first load and each page; onCreate sets it to 0, 1
     * or 20.
     */
    private int limit = 24;
	private Timer refreshTimer;

	/**
	 * Opens a BookActionMenu for the pressed item, with reloadFavorites as its callback, and
	 * consumes the press. It is only registered in the favorites branch of onCreate.
	 */
	private boolean onItemLongPress(AdapterView<?> av, View view,  int position, long index) {
		if (adapter != null) {
	    	new BookActionMenu(explain_activity.this, getTitle().toString(), 
	    			(VideoItem)adapter.getItem(position),  
	    			explain_activity.this::reloadFavorites).show(view);

	    	return true;
	    } else
	    	return false;
	}

	private void onLoadResult(boolean success) {
		// The load finishes asynchronously and may arrive after the activity is gone, so nothing
		// touches views then.
		if (isDestroyed())
			return;

		if (success) {
			FeedCache feed = DataStore.getCurrentTab();
			feed.setSortMode(sortOrder);
			// The feed is sorted by the activity's sortOrder before the adapter is built on its
			// items.
			feed.sortItems(false);
			if (listView != null) {
				adapter = new NewsListAdapter(explain_activity.this, feed.items, thumbWidth, listType);
				if (listView != null) {
					listView.setAdapter(adapter);
					// Scrolls back to the row saved as the cache rank in onPause.
					ensureVisible(listView, playlist.getRank());
					adapter.setAllExpanded(expanded, false);
					adapter.setClickToPlay(clickTitleToPlayer);
					adapter.hideActions();
					if (playlist != null && listType != ListType.eLive)
						adapter.setHistory(playlist);				  
				}
			}
		} else {
			Toast toast = Toast.makeText(explain_activity.this, getString(R.string.noYouTube), Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
	    	toast.show();
		}
		
		// The progress bar shown before loading is hidden on both success and failure.
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	private void onListLoaded() {
		// Callback for the general loadList path; returns early once the activity is destroyed.
		if (isDestroyed())
			return;

		FeedCache feed = DataStore.getCurrentTab();
		// When the loaded tab has no items, feed.load() is called before the adapter is built on
		// feed.items.
		if (feed.items == null || feed.items.size() == 0)
			feed.load();
		
		adapter = new NewsListAdapter(explain_activity.this, feed.items, thumbWidth, listType);
		if (listView != null) {
			listView.setAdapter(adapter);
			ensureVisible(listView, playlist.getRank());
			// The body value becomes the paging cursor, and the load-more listener is attached
			// only when the feed has one, so lists without a continuation never page.
			lastItemId = feed.getBody();
			if (feed.hasBody())
				adapter.setLoadMoreListener(refreshListener);
			
			adapter.setAllExpanded(expanded, false);
			adapter.setClickToPlay(clickTitleToPlayer);
			if (playlist != null && listType != ListType.eLive)
				adapter.setHistory(playlist);

			Intent intent = getIntent();
			// The "ItemAddIn" extra decides whether the adapter enables search, defaulting to
			// false.
			adapter.setSearchEnabled(intent.getBooleanExtra("ItemAddIn", false));
		    // Only for YouTube list and video types on the first load: an "updatePic" extra with
		    // an "icon_name" sets the adapter's group name and marks a pending save.
		    if ((listType == ListType.eYtListItems || listType == ListType.eYtVideos) &&
		    		firstLoad) {
		    	if (intent.getBooleanExtra("updatePic", false)) {
		    		String picName = intent.getStringExtra("icon_name");
		    		if (picName != null) {    			
		    			adapter.setGroupName(picName);
		    			adapter.markPendingSave();
		    		}
		    	}
		    	firstLoad = false;
		    }
		}
		
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	private void onRssLoaded(String url, String search) {
		if (isDestroyed())
			return;

		// RSS items are sorted with sortItems(true), unlike the Dailymotion path, and shown with
		// the eRss type and all rows expanded regardless of the saved setting.
		FeedCache feed = DataStore.getCurrentTab();
		feed.setSortMode(sortOrder);
		feed.sortItems(true);

		adapter = new NewsListAdapter(explain_activity.this, feed.items, thumbWidth, ListType.eRss);
		if (listView != null) {
			listView.setAdapter(adapter);
			ensureVisible(listView, playlist.getRank());
			adapter.setAllExpanded(true, false);
			adapter.setClickToPlay(clickTitleToPlayer);
			if (playlist != null && listType != ListType.eLive)
				adapter.setHistory(playlist);
	    }

		findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	/**
	 * Dialog button handler; any exception thrown while dismissing is swallowed.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
		} catch (Exception error) {
		}
	}

	/**
	 * Shared by the popup menu and remote keys: ids 1 and 2 raise or lower the font ratio by one,
	 * 3 toggles expansion, 4 toggles the background, 5 opens settings and 6 clears the playlist
	 * cache. Each handled id returns true; any other returns false. For example, a ratio of 14.0
	 * becomes 15.0 on id 1 and is saved as "explain_font_size".
	 */
	private boolean handleMenuAction(int id) {
		switch (id) {
			case 1:
			case 2: {
				SharedPreferences preferences = AppUtils.getAppPreferences(this);
				DataStore.ratio += (id == 1) ? 1 : -1;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putFloat("explain_font_size", DataStore.ratio);
				editor.apply();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return true;
			}
			case 3: {
				expanded = !expanded;
				SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(this);
				editor.putBoolean("expanded", expanded);
				editor.apply();
				if (adapter != null)
					adapter.setAllExpanded(expanded, true);

				return true;
			}
			case 4: {
				AppUtils.greenBackground = !AppUtils.greenBackground;
				AppUtils.showToastById(this, AppUtils.greenBackground ?
															R.string.off : R.string.on);
				SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(this);
				editor.putBoolean("background_color", AppUtils.greenBackground);
				editor.apply();
				// The new background is applied at once and the title colour is set again, and
				// rows are redrawn so the change shows without reloading.
				findViewById(R.id.explain_activity).setBackgroundResource(
						(AppUtils.greenBackground) ? R.drawable.bg_green: R.drawable.bg_game);
			    TextView title = (TextView) findViewById(R.id.textTitle);
			    if (title != null)
			    	title.setTextColor (getResources().getColor(R.color.colorCheese));
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return true;
			}
			case 5: {
				// Request code 965 is matched in onActivityResult.
				startActivityForResult(new Intent(this, SettingActivity.class), 965);
				return true;
			}
			case 6: {
				// Clears the cache the adapter uses as history, then redraws the rows.
				if (playlist != null)
					playlist.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return true;
			}
			default: {
				return false;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 965:
				// Only result code 1 (RESULT_FIRST_USER, not RESULT_OK) from the settings screen
				// resets the groups.
				if (resultCode == 1)
					DataStore.resetGroups();

				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window styling is attempted inside a try, so any exception it throws is ignored and the
		// layout is still set.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setNavigationBarColor(Color.TRANSPARENT);
    	} catch (Exception ignored) {
        }
	    setContentView(R.layout.activity_explain);
	    // Defaults to cancelled; the back paths switch it to RESULT_OK only when the adapter
	    // reports changed data.
	    setResult(RESULT_CANCELED);
	    
	    // Both extras are used as enum ordinals, so 0, the default, picks the first constant of
	    // each.
	    listType = ListType.values()[getIntent().getIntExtra("ItemYT", 0)];
		sortOrder = SortOrder.values()[getIntent().getIntExtra("ItemSort", 0)];
	    if (getIntent().hasExtra("ItemFilter"))
	    	filter = getIntent().getStringExtra("ItemFilter");
	    
	    source = getIntent().getStringExtra("ItemSrc");
	    
	    SharedPreferences preferences = AppUtils.getAppPreferences(this);
	    if (preferences != null) {
	    	expanded = preferences.getBoolean("expanded", false);
			clickTitleToPlayer = preferences.getBoolean("ClickTitleToPlayer", true);
		    AppUtils.greenBackground = preferences.getBoolean("background_color", false);
		    findViewById(R.id.explain_activity).setBackgroundResource(
		    		(AppUtils.greenBackground) ? R.drawable.bg_green: R.drawable.bg_game);
	    }

	    ImageView imageView = (ImageView) findViewById(R.id.imageBack);
	    if (imageView != null)
	    	imageView.setOnClickListener(this::onBackClicked);

	    imageView = (ImageView) findViewById(R.id.imageMenu);
	    if (imageView != null)
	    	imageView.setOnClickListener(this::showMenu);

		String desp = getIntent().getStringExtra("ItemDsp");
	    TextView title = (TextView) findViewById(R.id.textTitle);
	    if (title != null && desp != null) {
	    	title.setTextColor (getResources().getColor(R.color.colorCheese));
			title.setText(desp);
			setTitle(desp);
	    }
	    
	    // A user-defined list gets limit 0; otherwise a group contained in the user_defined string
	    // gets 1, and any other group, or none, gets 20.
	    String group = getIntent().getStringExtra("ItemGroup");
	    if (getIntent().getBooleanExtra("ItemUserDefined", false))
	    	limit = 0;
	    else
	    	limit = (group != null && getString(R.string.user_defined).contains(group)) ? 1 : 20;
	    
	    // Paired with releaseCache in onDestroy.
	    playlist = CacheManager.getInstance().getCache(source);
	    listView = (ListView) findViewById(R.id.explain_list);
	    listView.setOnItemClickListener(this::onItemClick);
	    // Favorites are read from storage and shown with the eYoutube type; an empty set shows a
	    // toast and closes the activity.
	    if (listType == ListType.eFavorite) {
	    	ArrayList<VideoItem> videos = 
	    			new ArrayList<>(DataStore.loadFavorites(this).values());
	    	if(videos.size() != 0) {
			    adapter = new NewsListAdapter(explain_activity.this, videos, thumbWidth, ListType.eYoutube);
			    if (listView != null) {
			    	listView.setAdapter(adapter);
			    	adapter.setAllExpanded(expanded, false);
			    	adapter.setClickToPlay(clickTitleToPlayer);
					adapter.hideActions();
		    		if (playlist != null && listType != ListType.eLive)
		    			adapter.setHistory(playlist);
		    	    
			    	listView.setOnItemLongClickListener(this::onItemLongPress);
			    }
	    	} else {
				Toast toast = Toast.makeText(explain_activity.this, getString(R.string.be_best_man), Toast.LENGTH_LONG);
		    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
		    	toast.show();
		    	finish();
	    	}
	    } else if (listType == ListType.eDailymotion || listType == ListType.eDMSearch) {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
	    	// Dailymotion lists request 50 items and finish in onLoadResult.
	    	DataStore.loadChannel(this, listType, source, 50, this::onLoadResult);
	    } else if (listType == ListType.eWebSearch) {
			// Web search merges both result maps into one list; with no results at all it shows a
			// toast and closes.
			ArrayList<VideoItem> videos = new ArrayList<>();
			if (WebSearch.getResults() != null)
				videos.addAll(WebSearch.getResults().values());
			if (WebSearch.getWebResults() != null)
				videos.addAll(WebSearch.getWebResults().values());
			if(videos.size() != 0) {
				adapter = new NewsListAdapter(explain_activity.this, videos, thumbWidth, listType);
				if (listView != null) {
					listView.setAdapter(adapter);
					adapter.setAllExpanded(expanded, false);
					adapter.setClickToPlay(clickTitleToPlayer);
					adapter.hideActions();
					if (playlist != null && listType != ListType.eLive)
						adapter.setHistory(playlist);
				}
			} else {
			    Toast toast = Toast.makeText(explain_activity.this, getString(R.string.noYouTube), Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
			    toast.show();
			    finish();
			}
		} else if (listType == ListType.eRss) {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			DataStore.loadSearch(this, source, this::onRssLoaded);
	    } else {
	    	findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
	    	// Every other type loads its first page with a null cursor, the 50 count and the
	    	// computed limit, finishing in onListLoaded.
	    	DataStore.loadList(this, listType, sortOrder, filter, source, 50, null, limit, true, this::onListLoaded);
	    }
	}
	
	@Override
	public void onDestroy() {
	    // Returns the cache to CacheManager and drops the reference before the base class runs.
	    if (playlist != null)
	    	CacheManager.getInstance().releaseCache(playlist);

	    playlist = null;
	    super.onDestroy();
	}

	private void onBackClicked(View v) {
		// Same exit as the back key: RESULT_OK only if the adapter's data changed, then a
		// slide-down transition.
		if (adapter != null && adapter.isDataChanged())
			setResult(RESULT_OK);
		
		finish();
	    overridePendingTransition(R.anim.hold, R.anim.slide_down_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys that are not consumed here fall through to super.onKeyDown.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {

				YouTubeApiActivity.keyControlUsed = true;
				// Play and right keys click the title view of the selected row, returning that
				// click's result; without a focused list or title view the key goes on to the base
				// class.
				if (listView != null && listView.isFocused()) {
				    View view = listView.getSelectedView();
				    if (view != null) {
				    	view = view.findViewById(R.id.IDyc_title);
				    	if (view != null)
				    		return view.callOnClick();
				    }
				}
				break;
			}
			case KeyEvent.KEYCODE_SEARCH:
				// Opens search and then still passes the key to the base class.
				startActivity(new Intent(this, SearchActivity.class));
				break;
			case KeyEvent.KEYCODE_MENU: {
				// The menu key simulates a tap on the menu icon and is always consumed.
				View view = findViewById(R.id.imageMenu);
				if (view != null)
					view.callOnClick();

				return true;
			}
			case KeyEvent.KEYCODE_BACK:
				if (adapter != null && adapter.isDataChanged())
					setResult(RESULT_OK);
				
				finish();
			    overridePendingTransition(R.anim.hold, R.anim.slide_down_out);
				return true;

			case KeyEvent.KEYCODE_DPAD_UP: {
				YouTubeApiActivity.keyControlUsed = true;
				// Up on the first row moves focus from the list to the back icon, so the D-pad can
				// reach it.
				if (listView != null && listView.isFocused() &&
						listView.getSelectedItemPosition() == 0) {
					listView.clearFocus();
					View view = findViewById(R.id.imageBack);
					if (view != null)
						view.requestFocus();

					return true;
				}
				break;
			}

			case KeyEvent.KEYCODE_DPAD_DOWN: {
				YouTubeApiActivity.keyControlUsed = true;
				break;
			}

			// Zoom, colour and settings keys reuse the menu ids: zoom in 1, zoom out 2, red 3,
			// settings 5, green 4.
			case KeyEvent.KEYCODE_ZOOM_IN: {
				handleMenuAction(1);
				return true;
			}

			case KeyEvent.KEYCODE_ZOOM_OUT: {
				handleMenuAction(2);
				return true;
			}

			case KeyEvent.KEYCODE_PROG_RED: {
				handleMenuAction(3);
				return true;
			}
			
			case KeyEvent.KEYCODE_SETTINGS: {
				handleMenuAction(5);
				return true;
			}

			case KeyEvent.KEYCODE_PROG_GREEN: {
				handleMenuAction(4);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void onItemClick(AdapterView<?> av, View v, int position, long index) {
		if (adapter != null) {
			    // Row clicks are handed to the adapter with the clicked row view.
			    adapter.clickPlayIfVisible(v);
		}
	}
	
	private void onMenuItemSelected(QuickActionPopup qap, int id) {
		handleMenuAction(id);
	}
	
	/**
	 * Builds the popup with ids matching handleMenuAction; the expand item is left out for RSS
	 * lists or when AppUtils.hideExpandOption is set, and labels follow the current state.
	 */
	private void showMenu(View view) {
		QuickActionPopup qa = new QuickActionPopup(this, 1);
		qa.addItemWithIconRes(1, R.string.ffwd, R.drawable.ic_media_ffwd, true);
		qa.addItemWithIconRes(2, R.string.rewd, R.drawable.ic_media_rewd, true);
		if (!AppUtils.hideExpandOption && listType != ListType.eRss)
			qa.addItemWithIcon(3, (expanded) ? R.string.compact : R.string.expand,
					(expanded) ? R.drawable.ic_up : R.drawable.ic_down);

		qa.addItemWithIcon(4, AppUtils.greenBackground ? R.string.on : R.string.off,
				R.drawable.ic_info);
		qa.addItemWithIcon(6, R.string.wake_up, R.drawable.ic_signup);
		qa.addItemWithIcon(5, R.string.action_settings, R.drawable.ic_settings);
		qa.setItemListener(this::onMenuItemSelected);
		qa.showAt(view);
		qa.setAnimationIndex(5);
	}

	@Override
	public void onPause() {
		// Saves the first visible row as the cache rank for ensureVisible, then stops the clock so
		// only the Timer from the next onResume runs.
		if (listView != null && playlist != null)
			playlist.setRank(listView.getFirstVisiblePosition());

		stopClock();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int h = metrics.heightPixels;
		int w = metrics.widthPixels;
		// For example, a 1080x1920 portrait screen gives 270 and a 1920x1080 landscape screen
		// gives 384.
		thumbWidth = (h > w) ? (w / 4) : (w / 5);
		SharedPreferences preferences = AppUtils.getAppPreferences(this);
		if (preferences != null) {
			// A stored ratio of 0 means none was saved, so it is derived from the screen.
			DataStore.ratio = preferences.getFloat("explain_font_size", 0f);
			if (DataStore.ratio == 0f) {
				try {
					// Derive the font ratio from the measured width of a sample text
					TextView txtSize = (TextView) findViewById(R.id.textSize);
					txtSize.setText((metrics.widthPixels > metrics.heightPixels) ?
							R.string.ratio : R.string.tRatio);
					txtSize.measure(metrics.widthPixels, metrics.heightPixels);
					float length = txtSize.getMeasuredWidth();
					// For example, a width of 1080 with a measured text width of 990 gives 11 *
					// 1080 / 990 = 12.0; if measuring fails the fallback uses the shorter side, so
					// 1080 / 30 = 36.0.
					DataStore.ratio = 11 * metrics.widthPixels / length;
				} catch (Exception error) {
					DataStore.ratio = Math.min(metrics.widthPixels, metrics.heightPixels) / 30f;
				}
			}
			// Existing adapters are updated with the new thumbnail width and click setting and
			// redrawn.
			if (adapter != null) {
				adapter.setThumbnailWidth(thumbWidth);
				clickTitleToPlayer = preferences.getBoolean("ClickTitleToPlayer", true);
				adapter.setClickToPlay(clickTitleToPlayer);
				adapter.notifyDataSetChanged();
		    }
		}
		
		((TextView) findViewById(R.id.textClock)).setTextColor(Color.WHITE);
		// Runs once immediately so the clock shows before the first timer tick.
		updateClockTask.run();
		startClock();
		// Gives the list focus so D-pad keys act on its rows.
		if (listView != null && !listView.isFocused())
			listView.requestFocus();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A static flag limits the notice to one showing until it is set again, and the dialog can
		// only be closed with its button.
		if (AppUtils.showStartupNotice) {  
			AppUtils.showStartupNotice = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.orientation_message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.aye,  (dialog, which) -> dismissDialog(dialog, which));

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	// Shows the current time in the clock view
	final Runnable updateClockTask = () -> {
		// Any exception while finding or updating the clock view is ignored.
		try {
			TextView clock = (TextView) findViewById(R.id.textClock);
			clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis()));
		} catch (Exception ignored) {
		}
	};
	
	private void reloadFavorites() {
		// Callback from BookActionMenu that re-reads favorites into the adapter; it is only
		// reachable through a long press, which requires an adapter.
		adapter.setItems(new ArrayList<>(DataStore.loadFavorites(this).values()));
	}
	
	public void startClock() {
		// Set a timer that will update the clock every minute.
		long startTime = System.currentTimeMillis();
		// The first run waits for the milliseconds already past the current minute (startTime %
		// interval), then repeats every 60000 ms. Each tick posts updateClockTask with
		// runOnUiThread, because TimerTask runs on the Timer's own thread.
		refreshTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(updateClockTask);
			}
		};
		long interval = 60 * 1000;  // in millisec
		refreshTimer.schedule(task, startTime % interval, interval);
	}
	
	public void stopClock() {
		// Cancels the timer and clears the field, so a second call does nothing.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Selects vIndex only when it is a valid position that lies before the first visible row or at
	 * or after the last one. For example, with rows 10 to 20 visible, 5 and 20 are selected, 15 is
	 * left alone, and -1 or a value of getCount() or more does nothing.
	 */
	public void ensureVisible(ListView view, int vIndex) {
		if (view == null)
			return;

		// Ensure the specified item is visible on screen
		int first, last;
		if (vIndex >= 0 && vIndex < view.getCount()) {
			first = view.getFirstVisiblePosition();
			last = view.getLastVisiblePosition();
			if (vIndex < first)
				view.setSelection(vIndex);
			else if (vIndex >= last)
				view.setSelection(vIndex);
		}
	}

	/**
	 * Registered with the adapter only when the feed has a body; onReachEnd loads the next page,
	 * and applyLoadedItems swaps in the grown item list.
	 */
	NewsListAdapter.LoadMoreListener refreshListener = new NewsListAdapter.LoadMoreListener() {
		private void applyLoadedItems(final FeedCache feed) {
			if (isDestroyed())
				return;

			try {
				if (getListView() != null && getAdapter() != null) {
					// The selection is read before setItems and restored only if it is still
					// inside the new list.
					int selected = getListView().getSelectedItemPosition();
					if (feed.items != null) {
						getAdapter().setItems(feed.items);
						setLastItemId(feed.getBody());
						if (selected < feed.items.size())
							getListView().setSelection(selected);
					}
				}
			} catch (Exception ignored) {
			}
		}

		@Override
		public void onReachEnd() {
			// Paging needs a cursor and a network connection, and is skipped while the current tab
			// is already loading, so one end-of-list cannot start two requests.
			if (getLastItemId() != null && DataStore.isNetworkConnected(explain_activity.this)) {
				final FeedCache feed = DataStore.getCurrentTab();
				if (feed.loading)
					return;

				// Pages are requested unsorted (SortOrder.eNone) from the lastItemId cursor with
				// the same filter, source, count and limit as the first load.
				DataStore.loadList(explain_activity.this,  getListType(), SortOrder.eNone, getFilter(),
						getSource(), 50, getLastItemId(), getLimit(), false, () -> applyLoadedItems(feed));
			}
		}
	};

	/**
	 * These accessors give the anonymous refreshListener its reads of the activity's fields, and
	 * setLastItemId its write.
	 */
	private ListType getListType() {
		return listType;
	}

	private String getSource() {
		return source;
	}

	private NewsListAdapter getAdapter() {
		return adapter;
	}
	
	private ListView getListView() {
		return listView;
	}

	private String getLastItemId() {
		return lastItemId;
	}

	private void setLastItemId(String id) {
		lastItemId = id;
	}

	private String getFilter() {
		return filter;
	}

	private int getLimit() {
		return limit;
	}
}
