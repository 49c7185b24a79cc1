/*
 * Shows the channel grid as the launch screen, or passes straight to the TV activity when the
 * stored TV_MODE preference is set. onCreate wires the top buttons to popups and starts the
 * channel load. onStart runs the storage-permission check, which leads to the privacy dialog and
 * then the first-run prompt. onResume sizes cells from the display and builds or refreshes the
 * ItemGridAdapter. Key presses move either the grid selection or, in focus mode, a hover among
 * focusButtonIds chosen by focusIndex; child activities come back through request codes 961, 963
 * and 964, and permission requests use 962.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.GroupPopup;
import app.popup.QuickActionPopup;
import app.popup.SearchPopup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.source.CacheManager;
import app.source.StoredCache;
import app.source.VideoLinkFinder;
import app.source.WebSearch;

import com.seldeto.tv_leanback.TVActivity;
import com.seldeto.tv_leanback.ChannelUpdater;

import java.io.File;

public class MainActivity extends Activity {


	/**
	 * Both stay null in TV mode; listView is found in onCreate, but adapter is made only on the
	 * first onResume, so adapter calls are guarded with null checks.
	 */
	private ListView listView = null;
	private ItemGridAdapter adapter = null;
	/**
	 * columnCount is the column count the adapter was last built with; onResume compares it with
	 * the current setting to decide whether to rebuild. listPosition is the grid row restored from
	 * preferences.
	 */
	private int columnCount = 0, listPosition = 0;

	/**
	 * Created in onCreate before showFocusControls, which needs it to post the delayed hide.
	 */
	private Handler handler;

	// forces the grid to be rebuilt on the next resume
	public static boolean needRefresh = false;
	/**
	 * menuOpen stops hideFocusControls from hiding the buttons while a popup is up; focusMode
	 * sends D-pad keys to the top buttons instead of the grid.
	 */
	private boolean menuOpen = false, focusMode = false;

	/**
	 * Taken from CacheManager on the first onResume and released in onDestroy.
	 */
	private StoredCache backupSource = null;

	private SearchPopup searchMenu;

	private QuickActionPopup popupMenu = null;

	/**
	 * Starts at -1 so the first onResume applies the stored background unless the stored style is
	 * also -1.
	 */
	private int backgroundStyle = -1;

	/**
	 * Index into focusButtonIds; 2 selects cmdSearchGroup when focus mode is first entered.
	 */
	private int focusIndex = 2;

	// buttons reachable with the D-pad while in focus mode
	private int[] focusButtonIds = new int[]{
			R.id.cmdSearchGroups,
			R.id.cmdSearchText,
			R.id.cmdSearchGroup,
			R.id.cmdChList
	};

	/**
	 * Clicks only while the button is hovered, so Enter does nothing after the hover has been
	 * cleared; a missing view or bad index is swallowed.
	 */
	private void clickFocusedButton() {
		try {
			View btn = this.findViewById(focusButtonIds[focusIndex]);
			if (btn != null && btn.isHovered()) {
				btn.callOnClick();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Clamps the index to 0..length-1. With 4 ids, moving right from 3 gives 4, then 4+1 >= 4 sets
	 * it back to 3; moving left from 0 gives -1, which is set to 0.
	 */
	private void moveFocusIndex(int delta) {
		focusIndex += delta;
		if (focusIndex < 0) {
			focusIndex = 0;
		} else if ((focusIndex + 1) >= focusButtonIds.length) {
			focusIndex = focusButtonIds.length - 1;
		}
	}

	/**
	 * Setting hover always applies; clearing touches only a button that is hovered.
	 */
	private void setFocusHovered(boolean hovered) {
		try {
			View btn = this.findViewById(focusButtonIds[focusIndex]);
			if (btn != null && (hovered || btn.isHovered())) {
				btn.setHovered(hovered);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Swaps the logo for three command buttons and posts a hide after 8000 ms. Each call posts its
	 * own hide, and cmdSearchGroup is left as it is.
	 */
	private void showFocusControls() {
		findViewById(R.id.menuButton).setVisibility(View.GONE);
		findViewById(R.id.cmdChList).setVisibility(View.VISIBLE);
		findViewById(R.id.cmdSearchText).setVisibility(View.VISIBLE);
		findViewById(R.id.cmdSearchGroups).setVisibility(View.VISIBLE);
		handler.postDelayed(() -> hideFocusControls(), 8000);
	}

	/**
	 * Does nothing while a popup is open, so the buttons stay up until its dismiss listener shows
	 * them again. Otherwise it also leaves focus mode.
	 */
	private void hideFocusControls() {
		if (!menuOpen) {
			findViewById(R.id.cmdSearchGroups).setVisibility(View.GONE);
			findViewById(R.id.cmdSearchText).setVisibility(View.GONE);
			findViewById(R.id.cmdChList).setVisibility(View.GONE);
			findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
			focusMode = false;
			setFocusHovered(false);
		}
	}

	private void onLogoClick(View ignored) {
		showFocusControls();
	}

	/**
	 * Run from the show listener, once the dialog's positive button exists, so a D-pad user starts
	 * on "agree".
	 */
	private static void focusDialogButton(AlertDialog dlg, DialogInterface ignored) {
		android.widget.Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		// capture focus for button
		btn.setFocusable(true);
		btn.setFocusableInTouchMode(true);
		btn.requestFocus();
	}

	private static void dismissDialog(DialogInterface dialog, int ignored) {
		dialog.dismiss();
	}

	/**
	 * Storing false makes showPrivacyDialog skip straight to the first-run step on later starts.
	 */
	private void onPrivacyAccepted(SharedPreferences persistentData, DialogInterface dialog, int which) {
		dialog.dismiss();
		// indicate privacy had been agreed (no need to show twice)
		SharedPreferences.Editor edt = persistentData.edit();
		edt.putBoolean("show_policies_privacy", false);
		edt.apply();
		// check if warning should be shown
		showFirstRunDialog();
	}

	/**
	 * Without agreement the activity closes.
	 */
	private void onPrivacyDeclined(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}

	private void onPopupItemSelected(QuickActionPopup popup, int actionid) {
		handleMenuItem(actionid);
	}

	/**
	 * Reloads with the current column count after a channel update finishes.
	 */
	private void refreshChannels() {
		if (adapter != null) {
			adapter.reload(columnCount);
		}
	}

	/**
	 * Only status 1 redraws the grid; any other status leaves it unchanged.
	 */
	private void onSourceChanged(int sourceDownloadStatus) {
		if (adapter != null) {
			if (sourceDownloadStatus == 1)
				adapter.notifyDataSetChanged();
		}
	}

	private void reloadItems() {
		if (adapter != null) {
			adapter.reload(columnCount);
		}
	}

	/**
	 * The load status is not used; any completion reloads the grid.
	 */
	private void refreshChannelsFrom(int status) {
		if (adapter != null) {
			adapter.reload(columnCount);
		}
	}

	/**
	 * Item parameters are reset before the reload, because this runs after the groups are rebuilt
	 * from a settings change.
	 */
	private void resetChannels(int status) {
		if (adapter != null) {
			adapter.updateItemParams(columnCount);
			adapter.reload(columnCount);
		}
	}

	/**
	 * findSectionIndex returns -1 when no section matches the key; the selection then stays where
	 * it is.
	 */
	private void scrollToChannel(String key) {
		if (listView != null && key != null) {
			int idx = adapter.findSectionIndex(key);
			if (idx != -1) {
				listPosition = idx;
				adapter.updateSelection(listView, idx);
			}
		}
	}

	/**
	 * Clearing menuOpen before showFocusControls lets the newly posted timer hide the buttons
	 * again.
	 */
	private void resetMenuState() {
		menuOpen = false;
		showFocusControls();
	}

	private void hideMenu() {
		menuOpen = false;
		showFocusControls();
	}

	private void hideActionMenu() {
		menuOpen = false;
		showFocusControls();
	}

	private void refreshAfterSearch(String s) {
		if (adapter != null) {
			adapter.reload(columnCount);
		}
	}

	/**
	 * The popup is reused and opened only if it is not already showing.
	 */
	private void showSearchMenu(View view) {
		if (!searchMenu.isShowing()) {
			menuOpen = true;
			searchMenu.showBelow(view);
		}
	}

	/**
	 * A new popup is built on every click; its dismiss clears menuOpen and restarts the hide
	 * timer.
	 */
	private void showSearchDialog(View view) {
		GroupPopup searchPopup = new GroupPopup(MainActivity.this, getString(R.string.search_by_text),true);
		menuOpen = true;
		searchPopup.setListener(this::refreshAfterSearch);
		searchPopup.setOnDismissListener(this::hideMenu);
		searchPopup.showBelow(view);
	}

	/**
	 * menuOpen is not set here, so the focus controls can hide while this popup is open.
	 */
	private void showChannelSearch(View view) {
		GroupPopup searchPopup = new GroupPopup(MainActivity.this, null,false);
		searchPopup.setListener(this::scrollToChannel);
		searchPopup.showBelow(view);
	}

	/**
	 * menuOpen is set even when the menu is already showing. The ids 1 to 9 given to the items are
	 * the cases of handleMenuItem, and item 1 is added only while the network is connected.
	 */
	private void showPopupMenu(View view) {
		menuOpen = true;
		if (popupMenu == null || !popupMenu.isShowing()) {
			popupMenu = new QuickActionPopup(this, 1);
			if (DataStore.isNetworkConnected(this)) {
				popupMenu.addItemWithIcon(1, R.string.comm_update_title, R.drawable.action_import);
			}
			popupMenu.addItemWithIcon(2, R.string.channellist, R.drawable.action_ch_edit);
			popupMenu.addItemWithIcon(3, R.string.collection, R.drawable.action_bl_edit);
			popupMenu.addItemWithIcon(4, R.string.tvmode, R.drawable.action_tv);
			popupMenu.addItemWithIcon(5, R.string.channelsettings, R.drawable.action_settings);
			popupMenu.addItemWithIcon(6, R.string.desc, R.drawable.action_help);
			popupMenu.addItemWithIcon(7, R.string.agreement, R.drawable.action_account);
			popupMenu.addItemWithIcon(8, R.string.about, R.drawable.action_info);

			popupMenu.addItemWithIcon(9, R.string.checkversion, R.drawable.action_input_get);

			popupMenu.setItemListener(this::onPopupItemSelected);
			popupMenu.setOnDismissListener(this::hideActionMenu);
			popupMenu.showAt(view);
			popupMenu.setAnimationIndex(5);
		}
	}

	/**
	 * Returns true for ids 1 to 9 and false for any other id. Activities started for a result use
	 * 961 (channel edit), 963 (settings) or 964 (list views), and onActivityResult reacts to each.
	 */
	private boolean handleMenuItem(int id) {
		switch (id) {
			case 1: {
				ChannelUpdater.showUpdateDialog(this, this::refreshChannels);
				return true;
			}
			case 2:
				startActivityForResult(new Intent(this, edit_channel_activity.class), 961);
				return true;
			case 3: {
				Intent i = new Intent(this, explain_activity.class);
				i.putExtra("ItemDsp", getString(R.string.collection));
				i.putExtra("ItemSrc", getString(R.string.collection));
				i.putExtra("ItemYT", ChannelItem.ListType.eFavorite.ordinal());
				startActivityForResult(i, 964);
				overridePendingTransition(R.anim.slide_out, R.anim.zoom_in);
				return true;
			}
			case 4: {
				// Saving TV_MODE makes every later onCreate of this activity go straight back
				// here. The clear-task flags make TVActivity the root of a new task, which removes
				// this activity.
				SharedPreferences.Editor edit = AppUtils.getPreferencesEditor(this);
				edit.putBoolean("TV_MODE", true);
				edit.apply();
				AppUtils.tvMode = true;
				try {
					Intent intent = new Intent(this, TVActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} catch (Exception ignored) {

				}
				return true;
			}
			case 5:
				startActivityForResult(new Intent(this, SettingActivity.class), 963);
				return true;
			case 6:
				startActivity(new Intent(this, to_web_activity.class));
				overridePendingTransition(R.anim.slide_out, R.anim.zoom_in);
				return true;
			case 7: {
				Intent intent = new Intent(this, to_web_activity.class);
				intent.putExtra("url", "file:///android_asset/agreement.htm");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_out, R.anim.zoom_in);
				return true;
			}
			case 8:
				AppUtils.showAboutDialog(this);
				return true;
			case 9:
				AppUtils.showVersionDialog(this);
				return true;
			default:
				return false;
		}
	}

	// handle title text input
	private void openSearchResult(String queryText, int engine) {
		// Offline, nothing happens. Engine 3 goes through the web search callback; engine 1 opens
		// a YouTube search list, and any other value opens a DM search list.
		try {
			int itemtype;
			if (DataStore.isNetworkConnected(this)) {
				if (engine == 3) {
					WebSearch.search(this, queryText, this::startActivityWithSort);
				} else {
					Intent i = new Intent(this, explain_activity.class);
					i.putExtra("ItemDsp", getString(R.string.textyt2yt) + ":" + queryText);
					i.putExtra("ItemSrc", queryText);
					if (engine == 1) {
						itemtype = ChannelItem.ListType.eYtSearch.ordinal();
					} else {
						itemtype = ChannelItem.ListType.eDMSearch.ordinal();
					}
					i.putExtra("ItemYT", itemtype);
					startActivityForResult(i, 964);
					overridePendingTransition(R.anim.slide_out, R.anim.zoom_in);
				}
			}
		} catch (Exception ignored) {
		}
	}

	// launch activity
	private void startActivityWithSort(Intent ni) {
		// Adds title sorting and reuses request 964, so the result is handled like the other list
		// views.
		try {
			ni.putExtra("ItemSort", ChannelItem.SortOrder.eTitle.ordinal());
			startActivityForResult(ni, 964);
			overridePendingTransition(R.anim.slide_out, R.anim.zoom_in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * API 29 to 32 asks only for read access, API 23 to 28 asks for write and read, and other
	 * levels go straight to the privacy dialog. When a request is made, the privacy dialog waits
	 * for the grant, which recreates the activity and runs onStart again.
	 */
	void checkStoragePermission() {
		try {
			if (Build.VERSION.SDK_INT < 33) {
				if (Build.VERSION.SDK_INT >= 29) {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						requestPermissions(new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE});
					else
						showPrivacyDialog();
				} else if (Build.VERSION.SDK_INT >= 23) {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						requestPermissions(new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE});
					else
						showPrivacyDialog();
				} else {
					showPrivacyDialog();
				}
			} else {
				showPrivacyDialog();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The preference defaults to true, so the agreement page is shown until it is accepted once.
	 */
	void showPrivacyDialog() {
		final SharedPreferences persistentData = AppUtils.getAppPreferences(this);
		if (persistentData.getBoolean("show_policies_privacy", true)) {
			WebView wv = new WebView(this);
			wv.loadUrl("file:///android_asset/agreement.htm");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.thispage);
			builder.setPositiveButton(R.string.iagree, (dialog, which) ->
					onPrivacyAccepted(persistentData, dialog, which));
			builder.setNegativeButton(R.string.cancel,
					(dialog, id) -> onPrivacyDeclined(dialog, id));
			builder.setView(wv);
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener((dialogInterface) -> {
				focusDialogButton(dialog, dialogInterface);
			});
			dialog.show();
		} else {
			showFirstRunDialog();
		}
	}

	/**
	 * On the call that still finds firsttime07 true, channelPromptPending is set only after the
	 * prompt check. The prompt therefore appears on a later call, such as the next onStart, and
	 * clears its own flag.
	 */
	void showFirstRunDialog() {
		final SharedPreferences persistentData = AppUtils.getAppPreferences(this);
		if (AppUtils.channelPromptPending) {
			AppUtils.channelPromptPending = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.desc);
			builder.setMessage(R.string.channel_prompt);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.OK_Btn,
					(dialog, id) -> dismissDialog(dialog, id)
			);
			AlertDialog alert = builder.create();
			alert.show();
		}
		final boolean dataLoad = persistentData.getBoolean("firsttime07", true);
		if (dataLoad) {
			SharedPreferences.Editor edt = persistentData.edit();
			edt.putBoolean("firsttime07", false);
			edt.apply();
			AppUtils.firstLaunch = true;
			AppUtils.channelPromptPending = true;
		}
	}



	/**
	 * Uses request code 962, which onRequestPermissionsResult checks; below API 23 nothing is
	 * requested.
	 */
	protected void requestPermissions(String[] permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				ActivityCompat.requestPermissions(this, permission,
						962);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		switch (aRequestCode) {
			case 961:
			case 964:
				if (aResultCode == Activity.RESULT_OK || DataStore.isGroupsEmpty()) {
					if (DataStore.isGroupsEmpty()) {
						DataStore.loadChannels(getBaseContext(), false, this::refreshChannelsFrom);
					} else if (adapter != null) {
						adapter.reload(columnCount);
					}
				}
				break;

			case 963:
				if (aResultCode == 1) {
					DataStore.resetGroups();
					DataStore.loadChannels(getBaseContext(), false, this::resetChannels);
				}
				break;

			default:
				super.onActivityResult(aRequestCode, aResultCode, aData);
				break;
		}
	}

	/**
	 * Asks again, which returns to onRequestPermissionsResult, so a refusal can repeat this dialog
	 * until the user cancels.
	 */
	private void onPermissionDialogOk(String[] permission, DialogInterface dialog, int i) {
		dialog.dismiss();
		requestPermissions(permission);
	}

	private void onPermissionDialogCancel(DialogInterface dialog, int aParam1) {
		dialog.cancel();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permission, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permission, grantResults);
		if (requestCode == 962) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				recreate();
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.permission_denied_reason)
						.setPositiveButton(android.R.string.ok,
								(dialog, id) ->
										onPermissionDialogOk(permission, dialog, id))
						.setNegativeButton(android.R.string.cancel,
								(dialog, id) ->
										onPermissionDialogCancel(dialog, id)
						)
						.show();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setNavigationBarColor(Color.TRANSPARENT);
		} catch (Exception ignored) {
		}
		setContentView(R.layout.activity_main);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// determine activity mode
		final SharedPreferences persistentData = AppUtils.getAppPreferences(this);
		final boolean tvMode = persistentData.getBoolean("TV_MODE", false);
		// In TV mode nothing below runs, so listView, handler and searchMenu stay null.
		if (tvMode) {
			handleMenuItem(4);
		} else {
			AppUtils.tvMode = false;
			// cacheDir keeps its previous value when no cache directory is available.
			File cacheDir = AppUtils.getCacheDirectory(this);
			if (cacheDir != null) {
				AppUtils.cacheDir = cacheDir.getAbsolutePath();
			}

			ImageView menuButton = (ImageView) this.findViewById(R.id.menuButton);
			if (menuButton != null) {
				menuButton.setOnClickListener(this::onLogoClick);
			}

			// open main menu
			TextView button = (TextView) this.findViewById(R.id.cmdChList);
			// cmdChList, cmdSearchGroup and cmdSearchText are used without null checks, so the
			// layout must contain them.
			button.setOnClickListener(this::showPopupMenu);
			button = (TextView) this.findViewById(R.id.cmdSearchGroup);
			button.setOnClickListener(this::showChannelSearch);
			button = (TextView) this.findViewById(R.id.cmdSearchGroups);
			if (button != null) {
				button.setOnClickListener(this::showSearchMenu);
				// searchMenu exists only if cmdSearchGroups does; showSearchMenu is reached only
				// through that button.
				searchMenu = new SearchPopup(this);
				searchMenu.setListener(this::openSearchResult);
				searchMenu.setOnDismissListener(this::resetMenuState);
			}
			button = (TextView) this.findViewById(R.id.cmdSearchText);
			button.setOnClickListener(this::showSearchDialog);
			// configure search source
			WebSearch.setSourceConfig(persistentData.getString("ziyuan_userdef",
					persistentData.getString("ziyuan_path", null)));
			AppUtils.openFileSuccessText = getString(R.string.txt_openfilesucc);
			AppUtils.initDataDir(this);
			// load channel collections
			DataStore.loadChannels(this, false, this::onSourceChanged);

			// handler must be set before showFocusControls, which posts the delayed hide with it.
			listView = (ListView) findViewById(R.id.selectionList);
			handler = new Handler();
			showFocusControls();
			// Checks for a channel update, writes to the info text view and reloads the grid when
			// done.
			ChannelUpdater.checkForUpdate(this, findViewById(R.id.infoTextLong), this::reloadItems);

		}
	}

	@Override
	public void onStart() {
		// Runs on every start, so the permission and privacy checks repeat each time the activity
		// becomes visible.
		super.onStart();
		// nothing to do in TV mode
		final SharedPreferences persistentData = AppUtils.getAppPreferences(this);
		final boolean tvMode = persistentData.getBoolean("TV_MODE", false);
		if (tvMode) {
			return;
		}
		AppUtils.initDataDir(this);
		AppUtils.tvMode = false;
		// android 6.0 storage runtime request
		checkStoragePermission();
		// Resets the link finder state on each start.
		VideoLinkFinder.reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		// nothing to do in TV mode
		final SharedPreferences persistentData = AppUtils.getAppPreferences(this);
		final boolean tvMode = persistentData.getBoolean("TV_MODE", false);
		// tvMode also covers the moment after menu item 4, before this activity is gone.
		if (AppUtils.tvMode || tvMode) {
			return;
		}
		if (adapter != null) {
			adapter.closePopup();
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// A stored size of 0 means none was chosen, and the ratio is then derived from the
		// display.
		DataStore.ratio = persistentData.getFloat("explain_font_size", 0);

		if (DataStore.ratio == 0) {
			// if no font size specified, adjust to default
			try {
				// work out scaling ratio
				TextView msg = findViewById(R.id.txtMessage);
				msg.setText(displayMetrics.widthPixels > displayMetrics.heightPixels ? R.string.desc_landscape
						: R.string.desc_portrait);
				msg.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
				float width = msg.getMeasuredWidth();
				// The ratio is the screen width times 11 over the measured width of the sample
				// text. For example, 1080 px over a 540 px measurement gives 22. If measuring
				// throws, the shorter side over 30 is used, so 1080 gives 36.
				DataStore.ratio = displayMetrics.widthPixels * 11f / width;
			} catch (Exception e) {
				DataStore.ratio = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 30f;
			}
		}
		// breakdown device size settings
		int buttonCount;
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) { // landscape
			buttonCount = persistentData.getInt("hori_channel_cnt", 4);
		} else { // portrait
			buttonCount = persistentData.getInt("verti_channel_cnt", 3);
		}
		// Ninety percent of the width is split across the columns, so 1920 px with 4 columns gives
		// 432 px per cell.
		DataStore.cellWidth = (int) (displayMetrics.widthPixels * 0.9f / buttonCount);
		// A saved position defaults to 1, and negative values are clamped to 0.
		listPosition = persistentData.getInt("main_activity_list_pos", 1);
		if (listPosition < 0) listPosition = 0;
		// renew adapter
		if (adapter == null) {
			// The first resume builds the adapter with the current column count and attaches the
			// backup cache.
			columnCount = buttonCount;
			adapter = new ItemGridAdapter(this, columnCount);
			// show the grid view
			listView.setAdapter(adapter);
			adapter.updateSelection(listView, listPosition);
			// setup data backup
			if (backupSource == null) {
				backupSource = CacheManager.getInstance().getCache("Backup");
			}
			adapter.setBackupCache(backupSource);
		} else {
			// A rotation or a changed column setting, or needRefresh, rebuilds the items;
			// otherwise only a redraw is done.
			if (columnCount != buttonCount || needRefresh) {
				columnCount = buttonCount;
				adapter.updateItemParams(buttonCount);
				adapter.reload(buttonCount);
				adapter.updateSelection(listView, listPosition);
			} else {
				// update changes in shown/visible items
				adapter.notifyDataSetChanged();
			}
		}
		// Cleared after each resume, so one request causes one rebuild.
		needRefresh = false;
		// background
		AppUtils.greenBackground = persistentData.getBoolean("background_color", false);
		// The default style is 1 below API 23 and 4 from API 23 on.
		final int defaultBackground = Build.VERSION.SDK_INT < 23 ? 1 : 4;
		int style = persistentData.getInt("background_style", defaultBackground);

		// DataStore.backgroundChanged forces the background to be applied again even when the style is
		// unchanged.
		if (backgroundStyle != style || DataStore.backgroundChanged) {
			DataStore.backgroundChanged = false;
			backgroundStyle = style;
			View bigLayout = findViewById(R.id.main_layout);
			try {
				AppUtils.applyBackgroundStyle(this, bigLayout, displayMetrics.widthPixels, displayMetrics.heightPixels);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each handled key returns true; unhandled cases fall through to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// In focus mode Back only leaves focus mode and highlights the grid again.
				// Otherwise it finishes and also kills the process.
				if (focusMode) {
					focusMode = false;
					setFocusHovered(false);
					if (adapter != null) {
						adapter.setHighlighted(true);
					}
				} else {
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				return true;

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// In focus mode Enter clicks the hovered top button; otherwise it clicks the
				// hovered grid item.
				if (focusMode) {
					clickFocusedButton();
					return true;
				}
				if (adapter != null) {
					adapter.clickHovered();
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (focusMode) {
					setFocusHovered(false);
					moveFocusIndex(-1);
					setFocusHovered(true);
					return true;
				} else if (adapter != null) {
					// A horizontal step is tried first. If selectedRow and selectedIndex do not
					// change, as at an edge, a vertical step is made instead, so Left at the first
					// item moves up a row.
					int oldRow = adapter.selectedRow;
					int oldIdx = adapter.selectedIndex;
					adapter.onScrolled(listView, -1, 0);
					if ((oldIdx == adapter.selectedIndex) && (oldRow == adapter.selectedRow)) {
						adapter.onScrolled(listView, 0, -1);
					}
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (focusMode) {
					setFocusHovered(false);
					moveFocusIndex(1);
					setFocusHovered(true);
					return true;
				} else if (adapter != null) {
					int oldRow = adapter.selectedRow;
					int oldIdx = adapter.selectedIndex;
					adapter.onScrolled(listView, 1, 0);
					if ((oldIdx == adapter.selectedIndex) && (oldRow == adapter.selectedRow)) {
						adapter.onScrolled(listView, 0, 1);
					}
					return true;
				}
				break;


			case KeyEvent.KEYCODE_DPAD_UP:
				// In focus mode Up is not handled here and goes to the default handling.
				if (!focusMode && adapter != null) {
					adapter.onScrolled(listView, 0, -1);
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down always leaves focus mode and moves into the grid.
				if (adapter != null) {
					if (focusMode) {
						focusMode = false;
						setFocusHovered(false);
					}
					adapter.onScrolled(listView, 0, 1);
					return true;
				}
				break;

			case KeyEvent.KEYCODE_MENU:
				// Clicking the logo shows the top buttons. Focus mode is entered only if the
				// layout has cmdSearchGroup, and the grid highlight is then turned off.
				View menuButton = this.findViewById(R.id.menuButton);
				if (menuButton != null) {
					menuButton.callOnClick();
				}
				if (this.findViewById(R.id.cmdSearchGroup) != null) {
					focusMode = true;
					if (adapter != null) {
						adapter.setHighlighted(false);
					}
					setFocusHovered(true);
				}
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				// Shows the controls, enters focus mode and opens the search menu directly;
				// without that button the key goes to the default handling.
				View btn = this.findViewById(R.id.menuButton);
				if (btn != null) {
					btn.callOnClick();
				}
				btn = this.findViewById(R.id.cmdSearchGroups);
				if (btn != null) {
					focusMode = true;
					if (adapter != null) {
						adapter.setHighlighted(false);
					}
					btn.callOnClick();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_SETTINGS:
				// handleMenuItem(5) always opens settings and returns true.
				if (handleMenuItem(5))
					return true;
				break;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onPause() {
		// The first visible row is saved for onResume; in TV mode, or before listView exists,
		// nothing is saved.
		if (!AppUtils.tvMode &&
				listView != null) {
			SharedPreferences.Editor edt = AppUtils.getPreferencesEditor(this);
			edt.putInt("main_activity_list_pos", listView.getFirstVisiblePosition());
			edt.apply();
		}
		super.onPause();
	}


	@Override
	public void onDestroy() {
		// The backup cache is handed back to CacheManager, since it was taken in onResume.
		if (adapter != null) {
			adapter = null;
		}
		if (backupSource != null)
			CacheManager.getInstance().releaseCache(backupSource);
		backupSource = null;
		super.onDestroy();
	}

}
