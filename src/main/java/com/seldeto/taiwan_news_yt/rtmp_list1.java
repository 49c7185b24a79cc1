/*
 * Shows the live-TV channel groups as a list and lets the user choose where channels come from: a
 * local file, a paste list id, or chosen entries of a downloadable IPTV index cached as
 * iptv74.csv. reloadChannels rebuilds the shared AppUtils.channelList from the local file at once
 * and starts network loaders, whose parsed channels are appended later. Each loader's completion
 * is counted down in pendingLoads, and checkAndRefresh redraws the group adapter only when that
 * count reaches zero. Source settings live in SharedPreferences under the tv_list_* keys, and
 * every menu action that changes one clears the channel list and reloads. Row clicks, icon clicks
 * or remote-control keys open a group list or start playback.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.QuickActionPopup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.seldeto.tv_player.VideoPlayerActivity;

import app.source.HttpFetcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class rtmp_list1 extends Activity {

	/**
	 * Completion hook used by the loaders and by loadIptvList; the loaders always deliver it on
	 * the main looper.
	 */
	static interface Callback {
		void onDone();
	}

	/**
	 * Turns a map from group name to channel count into list rows; row order follows the map's
	 * insertion order, which a LinkedHashMap keeps.
	 */
	private class GroupAdapter extends BaseAdapter {
		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView count;
		}

		/**
		 * A null map behaves as an empty list: getCount returns 0 and getItem returns null.
		 */
		private LinkedHashMap groupCounts;

		/**
		 * Swaps in a fresh count map and invalidates the list, so every visible row is rebuilt
		 * rather than just rebound.
		 */
		void update(LinkedHashMap counts) {
			try {
				this.groupCounts = counts;
				this.notifyDataSetInvalidated();
			} catch (Exception ex) {
			}
		}

		GroupAdapter(LinkedHashMap _counts) {
			this.groupCounts = _counts;
		}

		public int getCount() {
			if (this.groupCounts == null) {
				return 0;
			}
			return this.groupCounts.size();
		}

		/**
		 * Copies the key set into a list on each call to reach index idx, so a lookup costs time
		 * in proportion to the number of groups; an out-of-range index or missing map yields null.
		 */
		public Object getItem(int idx) {
			if (this.groupCounts == null || idx < 0
					|| idx >= this.groupCounts.size()) {
				return null;
			}
			ArrayList keys = new ArrayList(this.groupCounts.keySet());
			return keys.get(idx);
		}

		String keyAt(int idx) {
			return (String) this.getItem(idx);
		}

		public long getItemId(int idx) {
			return idx;
		}

		/**
		 * Inflates a row only when no recycled view is given and caches its child views in a
		 * ViewHolder tag; text sizes are set only at inflation, from the textSize computed in
		 * onResume.
		 */
		public View getView(int idx, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = rtmp_list1.this.getLayoutInflater();
				convertView = inflater.inflate(R.layout.tvlist_group_row, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.tvlist_group_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvlist_group_title);
				holder.title.setTextSize(rtmp_list1.this.textSize);
				holder.count = (TextView) convertView
						.findViewById(R.id.tvlist_group_count);
				// Count text is 45% of the title size, e.g. a title size of 28 gives 12.6.
				holder.count.setTextSize(rtmp_list1.this.textSize * 0.45F);
				holder.count.setTextColor(Color.GRAY);
				holder.count.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null key leaves the recycled row's old text in place; only the icon, tags and
			// listeners below are reset.
			String strKey = this.keyAt(idx);
			if (strKey != null) {
				holder.title.setText(strKey);
				holder.count.setText(String.format(
						rtmp_list1.this.getString(R.string.group_count),
						this.groupCounts.get(strKey)));
			}
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(R.drawable.ic_live_group);
			holder.icon.setPadding(0, 0, 5, 0);
			holder.icon.setEnabled(true);
			// The group name is stored on both the icon and the row under R.id.tag_group;
			// openGroup and playGroup read it back from whichever view was clicked.
			holder.icon.setTag(R.id.tag_group, strKey);
			holder.icon.setOnClickListener(rtmp_list1.this.openGroupListener);
			LinearLayout parentLayout = (LinearLayout) convertView
					.findViewById(R.id.tvlist_group_row);
			// The first row gets the top selector and the last row the bottom one; with a single
			// row the first test wins, so it gets the top selector.
			parentLayout
					.setBackgroundResource(idx == 0 ? R.drawable.menulist_top_selector
							: idx == this.getCount() - 1 ? R.drawable.menulist_bottom_selector
									: R.drawable.menulist_selector);
			convertView.setTag(R.id.tag_group, strKey);
			convertView.setOnClickListener(rtmp_list1.this.playGroupListener);
			return convertView;
		}
	}

	/**
	 * Fetches one channel list and appends its channels to the shared AppUtils.channelList. params
	 * are, in order: list id or full http URL, format ("json" picks the JSON parser, anything else
	 * the M3U/plain-text parser), the source tag stored under "from", and the default group name.
	 */
	private static class ChannelLoader {
		private static void parseStream(String[] params, Callback callback,
				InputStream inStream) {
			// A null stream means the fetch produced nothing; the callback is still posted, so the
			// caller's pendingLoads count is still decremented.
			if (inStream != null) {
				try {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(inStream, "UTF-8"));
					if (params[1].equals("json")) {
						parseJsonChannels(br, params[2], AppUtils.channelList,
								params[3]);
					} else {
						parseM3uChannels(br, params[2], AppUtils.channelList,
								params[3]);
					}
				} catch (Exception ex) {
				}
			}
			// Posting to the main looper lets the callback touch views and the activity's counters
			// on the UI thread, whatever thread delivered the stream.
			new Handler(Looper.getMainLooper())
					.post(() -> ChannelLoader.notifyCallback(callback));
		}

		private static void notifyCallback(Callback callback) {
			if (callback != null) {
				try {
					callback.onDone();
				} catch (Exception e) {
				}
			}
		}

		ChannelLoader(Callback callback, String... params) {
			// An id that does not start with http is appended to a fixed raw-paste URL prefix; a
			// value starting with http is fetched as is.
			String itemId = params[0], url = params[0].startsWith("http") ? itemId
					: "https://pastebin.com/raw/" + itemId;
			new HttpFetcher(url, null, inStream -> parseStream(params,
					callback, inStream));
		}
	}

	/**
	 * Downloads the IPTV index into iptv74.csv in AppUtils.dataDir, replacing its content, then
	 * posts the callback on the main looper whether or not the write worked; readCsvFile later
	 * parses the file.
	 */
	private static class IptvDownloader {
		private static void saveStream(Callback callback, InputStream inStream) {
			if (inStream != null) {
				try {
					File f = new File(AppUtils.dataDir, "iptv74.csv");
					f.createNewFile();
					InputStream in = new BufferedInputStream(inStream);
					OutputStream out = new FileOutputStream(f);
					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					byte buffer[] = new byte[1024];
					int length;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					out.flush();
					out.close();
				} catch (Exception ex) {
				}
			}
			new Handler(Looper.getMainLooper())
					.post(() -> IptvDownloader.notifyCallback(callback));
		}

		private static void notifyCallback(Callback callback) {
			if (callback != null) {
				try {
					callback.onDone();
				} catch (Exception e) {
				}
			}
		}

		IptvDownloader(String url, Callback callback) {
			new HttpFetcher(url, null,
					inStream -> saveStream(callback, inStream));
		}
	}

	/**
	 * Created lazily by setupAdapter; callers update it when it exists and create it otherwise.
	 */
	GroupAdapter adapter = null;
	private View.OnClickListener openGroupListener = this::openGroup;
	private View.OnClickListener playGroupListener = this::playGroup;
	/**
	 * Zero means not yet measured; onResume computes it once and GroupAdapter reads it when
	 * inflating rows.
	 */
	private float textSize = 0.0F;
	/**
	 * Kept so showActionMenu can tell whether a popup is already open.
	 */
	private QuickActionPopup actionPopup = null;
	/**
	 * Last applied background style; -1 makes the first onResume apply one.
	 */
	private int backgroundStyle = -1;
	/**
	 * One-slot array passed to AppUtils.getTvListFile; reloadChannels decodes the local file with
	 * the charset in slot 0.
	 */
	private AppUtils.TextEncoding[] encodings = new AppUtils.TextEncoding[] { AppUtils.TextEncoding.eNone };
	/**
	 * Number of network channel loads still running; incremented before each ChannelLoader starts
	 * and decremented in checkAndRefresh as each completes.
	 */
	private int pendingLoads = 0;
	/**
	 * Cleared by loadChannelList before reloading; set again by any loader that finishes.
	 */
	private boolean listReady = false;

	/**
	 * Both loader kinds finish the same way: mark the list ready and let checkAndRefresh count
	 * this load off.
	 */
	private void onPastebinLoaded() {
		this.listReady = true;
		this.checkAndRefresh();
	}

	private void onLookupLoaded() {
		this.listReady = true;
		this.checkAndRefresh();
	}

	/**
	 * Fills the three parallel lists from iptv74.csv, downloading the file first when needed, then
	 * runs callback. With a null callback any existing file is read regardless of age. With a
	 * callback, an existing file is reused only if it was modified less than 103680008 ms ago;
	 * otherwise it is downloaded again from the saved list id. Lists passed as null are left
	 * unfilled.
	 */
	private void loadIptvList(ArrayList<String> titles,
			ArrayList<String> types, ArrayList<String> urls, Callback callback) {
		try {
			File iptvFile = new File(AppUtils.dataDir, "iptv74.csv");
			if (iptvFile.exists()
					&& (callback == null
							|| System.currentTimeMillis()
							- iptvFile.lastModified() < 103680008)) {
				this.readCsvFile(iptvFile, titles, types, urls);
				if (callback != null) {
					callback.onDone();
				}
			} else {
				SharedPreferences prefs = AppUtils.getAppPreferences(this);
				String pastebinId = prefs
						.getString("tv_list_user_pastebin_list", null);
				// No saved id: whatever file exists is read as is, and a missing file leaves the
				// lists empty because readCsvFile swallows the open failure.
				if (pastebinId != null) {
					// An id beginning with "0000" selects a fixed built-in list address instead of
					// a paste id.
					String url = pastebinId.startsWith("0000") ? "https://lists.example/tvsample/master/iptv_list_180704.txt"
							: "https://pastebin.com/raw/"
									+ pastebinId;
					// The download finishes asynchronously; the lists are filled, and callback
					// runs, only after the file is written.
					new IptvDownloader(url,
							() -> this.readIptvFileThenNotify(iptvFile, titles,
									types, urls, callback));
				} else {
					this.readCsvFile(iptvFile, titles, types, urls);
					if (callback != null) {
						callback.onDone();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs after the load started by savePastebinId; it does nothing if the activity was destroyed
	 * meanwhile, so no dialog is opened on a dead window.
	 */
	private void onPastebinLoadFinish(View progressBar) {
		if (!this.isDestroyed()) {
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			this.showLookupDialog();
		}
	}

	/**
	 * pastebinName has the form written by saveLookupChoices, e.g. "LookupIPTV$$News $$Sports",
	 * split on the literal "$$". For each name, the first title starting with it is loaded by a
	 * ChannelLoader using that row's url and type; break ignores later matches. The leading
	 * LookupIPTV token is also tried as a prefix. titles, urls and types must be index-aligned,
	 * which readCsvFile keeps by adding to all three per row.
	 */
	private void loadLookupChannels(String pastebinName,
			ArrayList<String> titles, ArrayList<String> urls,
			ArrayList<String> types) {
		String[] names = pastebinName.split("\\$\\$");
		for (String name : names) {
			for (int i = 0; i < titles.size(); i++) {
				if (titles.get(i).startsWith(name)) {
					String displayName = titles.get(i);
					// Cut at the first underscore and trimmed to form the default group, e.g.
					// "News_HD" becomes "News".
					if (displayName.contains("_")) {
						displayName = displayName.substring(0,
								displayName.indexOf('_')).trim();
					}
					// Counted before the loader starts, so checkAndRefresh cannot reach zero until
					// this load also finishes.
					this.pendingLoads++;
					new ChannelLoader(() -> this.onLookupLoaded(),
							urls.get(i), types.get(i), "web",
							displayName);
					break;
				}
			}
		}
	}

	/**
	 * Opens the tagged group's channel list in rtmp_list2; request code 191 makes onActivityResult
	 * refresh the group counts on return. Offline, only a centred toast is shown.
	 */
	private void openGroup(View button) {
		if (DataStore.isNetworkConnected(this)) {
			try {
				String groupName = (String) button.getTag(R.id.tag_group);
				Intent intent = new Intent(this, rtmp_list2.class);
				intent.putExtra("Group", groupName);
				this.startActivityForResult(intent, 191);
			} catch (Exception ex) {
			}
		} else {
			Toast toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.network_off), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Plays a group directly in the built-in player when the configured tool name contains
	 * "buildin". It starts at the channel index stored under "rtmp_group_index_" plus the group
	 * name, or 0 if none is stored. With any other tool it falls back to opening the group list.
	 */
	private void playGroup(View button) {
		if (DataStore.isNetworkConnected(this)) {
			try {
				String tool = SettingActivity.getPlayerTool(this, true);
				if (tool.contains("buildin")) {
					String groupName = (String) button.getTag(R.id.tag_group);
					Intent intent = new Intent(this, VideoPlayerActivity.class);
					intent.putExtra("Group", groupName);
					int channelIdx = AppUtils.getAppPreferences(this).getInt(
							"rtmp_group_index_" + groupName, 0);
					intent.putExtra("CH_IDX", channelIdx);
					this.startActivity(intent);
				} else {
					this.openGroup(button);
				}
			} catch (Exception e) {
			}
		} else {
			Toast toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.network_off), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Used as the download callback so the freshly written file is parsed before the caller's
	 * callback runs.
	 */
	private void readIptvFileThenNotify(File iptvFile,
			ArrayList<String> titles, ArrayList<String> types,
			ArrayList<String> urls, Callback callback) {
		this.readCsvFile(iptvFile, titles, types, urls);
		if (callback != null) {
			callback.onDone();
		}
	}

	/**
	 * Parses iptv74.csv line by line into whichever lists are non-null. Rows with four or more
	 * comma fields give title, type and url from fields 0, 1 and 3, ignoring field 2. Two fields
	 * give title and url with type "csv". One field is a url titled untitled_list plus a number.
	 * Three-field rows are dropped. Any I/O error ends parsing and keeps what was read so far.
	 */
	private void readCsvFile(File iptvFile, ArrayList<String> titles,
			ArrayList<String> types, ArrayList<String> urls) {
		// With nothing to fill the file is not even opened; savePastebinId relies on this so its
		// call only makes sure the file is downloaded.
		if (titles == null && types == null && urls == null) {
			return;
		}
		try {
			// Preference lines are applied only when urls are wanted, so the title-only read for
			// the lookup dialog never writes settings.
			Editor editor = urls != null ? AppUtils.getPreferencesEditor(this) : null;
			BufferedReader br = new BufferedReader(new FileReader(iptvFile));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				if (line.charAt(0) == '#') {
					// "#SET_PREF key=value" lines store a preference
					if (editor != null && line.startsWith("#SET_PREF")) {
						// The key starts at index 10, just after "#SET_PREF "; e.g. "#SET_PREF
						// foo=bar" stores "bar" under foo. Lines without '=' are ignored.
						int eqIdx = line.indexOf('=');
						if (eqIdx != -1) {
							editor.putString(line.substring(10, eqIdx),
									line.substring(eqIdx + 1));
						}
					}
					continue;
				}
				String[] fields = line.split(",");
				if (fields.length > 3) {
					if (titles != null) {
						titles.add(fields[0]);
					}
					if (types != null) {
						types.add(fields[1]);
					}
					if (urls != null) {
						urls.add(fields[3]);
					}
				} else if (fields.length == 2) {
					if (titles != null) {
						titles.add(fields[0]);
					}
					if (types != null) {
						types.add("csv");
					}
					if (urls != null) {
						urls.add(fields[1]);
					}
				} else if (fields.length == 1) {
					if (titles != null) {
						// The number is one more than the titles already read, e.g. a row read
						// after two titles gets suffix 3.
						titles.add(this.getString(R.string.untitled_list) + (titles.size() + 1));
					}
					if (types != null) {
						types.add("csv");
					}
					if (urls != null) {
						urls.add(fields[0]);
					}
				}
			}
			br.close();
			// All #SET_PREF values are committed together after the whole file is read.
			if (editor != null) {
				editor.apply();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the trimmed input from the IPTV id dialog; an empty string makes savePastebinId remove
	 * the saved id.
	 */
	private void onPastebinIdConfirm(EditText etInput, DialogInterface dialog,
			int which) {
		String inputValue = etInput.getText().toString().trim();
		this.savePastebinId(inputValue);
		dialog.dismiss();
	}

	/**
	 * Stores or removes the IPTV list id, then reloads the index while the progress bar is
	 * visible. When the id changes, the cached iptv74.csv is deleted so the next load must
	 * download from the new id. The null lists make readCsvFile return at once, so this call only
	 * makes sure the file is fresh, and onPastebinLoadFinish then reads it again for the lookup
	 * dialog.
	 */
	private void savePastebinId(String pastebinId) {
		View progressBar = this.findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		SharedPreferences prefs = AppUtils.getAppPreferences(this);
		// An unchanged id keeps the cached file, which loadIptvList may still download again if it
		// is old.
		if (!pastebinId.equals(prefs.getString("tv_list_user_pastebin_list",
				null))) {
			Editor editor = prefs.edit();
			if (pastebinId.length() > 0) {
				editor.putString("tv_list_user_pastebin_list", pastebinId);
				try {
					File iptvFile = new File(AppUtils.dataDir,
							"iptv74.csv");
					if (iptvFile.exists()) {
						iptvFile.delete();
					}
				} catch (Exception e) {
				}
			} else {
				editor.remove("tv_list_user_pastebin_list");
			}
			editor.apply();
		}
		this.loadIptvList(null, null, null,
				() -> this.onPastebinLoadFinish(progressBar));
	}

	/**
	 * Moves focus to the OK button when the dialog opens with an existing id, so a remote-control
	 * user can confirm with one key press.
	 */
	private static void onPastebinIdShow(AlertDialog dlg, DialogInterface dialog) {
		Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setFocusable(true);
		button.setFocusableInTouchMode(true);
		button.requestFocus();
	}

	private static void onPastebinInputCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private static void showHelpDialog(View anchor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				anchor.getContext());
		builder.setMessage(R.string.iptv_help).setNeutralButton(R.string.cancel,
				(d, w) -> rtmp_list1.onInfoCancel(d, w));
		builder.show();
	}

	private static void onPastebinIdCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Does nothing; onMenuItemSelected replaces the neutral button's click listener after show, so
	 * this handler does not run on clicks.
	 */
	private static void onPastebinIdNeutral(DialogInterface dialog, int which) {
	}

	/**
	 * Request code 187 makes onActivityResult clear and reload the channels when the editor
	 * returns OK.
	 */
	private void openEditFile(View button) {
		Intent intent = new Intent(this, rtmp_edit_file.class);
		this.startActivityForResult(intent, 187);
	}

	private void onBackClicked(View btnBack) {
		this.finish();
	}

	/**
	 * Request code 199 is not handled in onActivityResult; the chooser opens only when menu item 3
	 * is chosen again with the permission granted.
	 */
	private void requestStoragePermission(DialogInterface dialog, int which) {
		dialog.dismiss();
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				199);
	}

	/**
	 * Saves or clears the list id used by the direct paste loader. It then drops the shared
	 * channel list and reloads with a toast and a list refresh; reloadChannels starts the
	 * ChannelLoader that fetches the paste.
	 */
	private void savePastebinInput(EditText etInput, DialogInterface dialog,
			int which) {
		String text = etInput.getText().toString().trim();
		Editor editor = AppUtils.getPreferencesEditor(this);
		if (text.length() > 0) {
			editor.putString("tv_list_pastebin", text);
		} else {
			editor.remove("tv_list_pastebin");
		}
		editor.apply();
		AppUtils.channelList = null;
		this.reloadChannels(true, true);
		dialog.dismiss();
	}

	/**
	 * On phones, uses the system document picker (request 189), whose result is copied into app
	 * storage. Elsewhere, or if starting the picker throws, uses FileDialog from external storage
	 * with a filter of list extensions (request 188), which returns a path and a charset.
	 */
	private void openFileChooser(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			if (AppUtils.isPhone(this)) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				this.startActivityForResult(intent, 189);
				return;
			}
		} catch (Exception ex) {
		}
		String externalStorage = Environment.getExternalStorageDirectory()
				.getPath();
		Intent intent = new Intent(this.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", externalStorage);
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("FORMAT_FILTER", new String[] { "txt", "csv", "xls", "m3u", "json" });
		this.startActivityForResult(intent, 188);
	}

	private static void onChooserCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Opens the help page in a browser; when no activity handles the view intent, it shows the
	 * page in to_web_activity instead.
	 */
	private void openChannelPluginPage(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			Intent intent = new Intent(
					Intent.ACTION_VIEW, Uri
							.parse("https://help-site.example/2016/04/channelplugin.html"));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(this, to_web_activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.putExtra("show_title",
						this.getString(R.string.channel_plugin));
			intent.putExtra("url",
					"https://help-site.example/2016/04/channelplugin.html");
			this.startActivity(intent);
		}
	}

	/**
	 * Mirrors each checkbox change into the array that the OK handler reads.
	 */
	private static void onClearChoiceChanged(boolean[] checkedItems,
			DialogInterface dialog, int which, boolean isChecked) {
		checkedItems[which] = isChecked;
	}

	/**
	 * Index 0 clears the paste list id; 1 clears the IPTV list id, the lookup selection and the
	 * cached iptv74.csv; 2 clears the local file path. The shared list is reset and rebuilt
	 * without a toast, and the edit-file button is hidden.
	 */
	private void clearSelected(boolean[] selectedValues, DialogInterface dialog,
			int which) {
		Editor editor = AppUtils.getPreferencesEditor(this);
		if (selectedValues[0]) {
			editor.remove("tv_list_pastebin");
		}
		if (selectedValues[1]) {
			editor.remove("tv_list_user_pastebin_list");
			editor.remove("tv_list_iptv");
			try {
				File iptvFile = new File(AppUtils.dataDir,
						"iptv74.csv");
				if (iptvFile.exists()) {
					iptvFile.delete();
				}
			} catch (Exception e) {
			}
		}
		if (selectedValues[2]) {
			editor.remove("tv_list_file");
		}
		editor.apply();
		Button btnEdit = (Button) this.findViewById(R.id.tvlist_edit_file);
		if (btnEdit != null) {
			btnEdit.setVisibility(View.GONE);
		}
		AppUtils.channelList = null;
		this.reloadChannels(false, true);
	}

	private static void onClearCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Handles the import popup; the item ids match those added in showActionMenu.
	 */
	private void onMenuItemSelected(SharedPreferences prefs,
			QuickActionPopup actionMenu, int itemId) {
		AlertDialog.Builder builder;
		EditText etInput;
		RelativeLayout rl;
		switch (itemId) {
			case 0:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_list_source);
				builder.setTitle(R.string.menu_pastebin);
				builder.setMessage(this.getString(R.string.pastebin_message));
				rl = new RelativeLayout(builder.getContext());
				etInput = new EditText(rl.getContext());
				rl.addView(etInput);
				etInput.setHint(R.string.list_id_hint);
				etInput.setSingleLine();
				etInput.setMaxEms(12);
				// Pre-fills the current paste id so it can be edited or cleared.
				if (prefs.contains("tv_list_pastebin")) {
					etInput.setText(prefs.getString("tv_list_pastebin",
							""));
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etInput
						.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				etInput.setLayoutParams(params);
				builder.setView(rl)
						.setPositiveButton(R.string.ok,
								(d, w) -> this.savePastebinInput(etInput, d, w))
						.setNegativeButton(R.string.cancel, (d, w) -> rtmp_list1.onPastebinInputCancel(d, w))
						.show();
				break;
			default:
			break;
			case 2:
			// When AppUtils.isUserPastebinList reports true, the dialog is skipped and "0000" is
			// saved, which loadIptvList maps to the fixed list address.
			if (AppUtils.isUserPastebinList(this)) {
				this.savePastebinId("0000");
			} else {
				AlertDialog.Builder pastebinBuilder = new AlertDialog.Builder(this);
				pastebinBuilder.setIcon(R.drawable.ic_list_source);
				pastebinBuilder.setTitle(R.string.menu_iptv);
				pastebinBuilder.setMessage(this.getString(R.string.iptv_message));
				RelativeLayout pastebinLayout = new RelativeLayout(pastebinBuilder.getContext());
				EditText pastebinIdInput = new EditText(pastebinLayout.getContext());
				pastebinLayout.addView(pastebinIdInput);
				pastebinIdInput.setHint(R.string.list_id_hint);
				pastebinIdInput.setSingleLine();
				pastebinIdInput.setMaxEms(12);
				RelativeLayout.LayoutParams pasteParams = (RelativeLayout.LayoutParams) pastebinIdInput.getLayoutParams();
				pasteParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				pastebinIdInput.setLayoutParams(pasteParams);
				AlertDialog pastebinDialog = pastebinBuilder.setView(pastebinLayout).setPositiveButton(R.string.ok,
								(d, w) -> this.onPastebinIdConfirm(pastebinIdInput, d, w)).setNegativeButton(
								R.string.cancel, (d, w) -> rtmp_list1.onPastebinIdCancel(d, w)).setNeutralButton(R.string.ok_dialog_help
								, (d, w) -> rtmp_list1.onPastebinIdNeutral(d, w)).create();
				// When any IPTV setting exists, pre-fills the saved id, or "0000" when only a
				// lookup selection exists, and focuses OK on show.
				if (prefs.contains("tv_list_user_pastebin_list")
						|| prefs.contains("tv_list_iptv")) {
					pastebinIdInput.setText(prefs.getString("tv_list_user_pastebin_list",
							"0000"));
					pastebinDialog.setOnShowListener(d -> rtmp_list1.onPastebinIdShow(pastebinDialog, d));
				}
				pastebinDialog.show();
				// Set after show, so the button's own view listener is replaced: clicks open the
				// help dialog and do not dismiss this one.
				pastebinDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(rtmp_list1::showHelpDialog);
			}
			break;
			case 3:
			// Before SDK 33, reading external storage needs the runtime permission, so it is
			// requested from a confirmation dialog first.
			if (Build.VERSION.SDK_INT < 33
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(this).setMessage(R.string.storage_permission_request)
						.setPositiveButton(R.string.ok,
								(d, w) -> this.requestStoragePermission(d, w)).show();
			} else {
				AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(this);
				chooserBuilder.setIcon(R.drawable.ic_list_source)
						.setTitle(R.string.menu_file)
						.setMessage(this.getString(R.string.file_list_message)).setPositiveButton(R.string.ok, (d, w) -> this.openFileChooser(d, w))
						.setNegativeButton(R.string.cancel, (d, w) -> rtmp_list1.onChooserCancel(d, w));
				// The plugin help link is offered only when a network is available.
				if (DataStore.isNetworkConnected(this)) {
					chooserBuilder.setNeutralButton(R.string.channel_plugin, (d, w) -> this.openChannelPluginPage(d, w));
				}
				chooserBuilder.show();
			}
			break;
			case 4:
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
			// Every box starts unchecked, so only the items the user ticks are cleared.
			boolean[] clearChoices = new boolean[] { false, false, false, false };
			builder.setMultiChoiceItems(R.array.tv_list_clear_choices, clearChoices,
						(d, w, isChecked) -> rtmp_list1.onClearChoiceChanged(clearChoices, d, w, isChecked))
					.setPositiveButton(R.string.ok, (d, w) -> this.clearSelected(clearChoices, d, w))
					.setNegativeButton(R.string.cancel, (d, w) -> rtmp_list1.onClearCancel(d, w)).show();
		}
	}

	/**
	 * Builds a fresh popup only when none is showing, so repeated taps do not stack popups. The
	 * prefs captured here are passed to each menu action.
	 */
	private void showActionMenu(SharedPreferences prefs, View button) {
		if (this.actionPopup == null
				|| !this.actionPopup.isShowing()) {
			this.actionPopup = new QuickActionPopup(this, 1);
			this.actionPopup.addItem(0, R.string.menu_pastebin);
			this.actionPopup.addItem(2, R.string.menu_iptv);
			this.actionPopup.addItem(3, R.string.menu_file);
			this.actionPopup.addItem(4, R.string.menu_clear);
			this.actionPopup.setItemListener((popup, itemId) -> this.onMenuItemSelected(prefs, popup, itemId));
			this.actionPopup.showAt(button);
		}
	}

	/**
	 * Shows the player-tool picker pre-selected with the stored live_player_tool value and saves
	 * the choice through savePlayerTool.
	 */
	private void choosePlayerTool(SharedPreferences prefs, View button) {
		SettingActivity.showPlayerToolDialog(this, prefs.getString("live_player_tool", null),
						this::savePlayerTool);
	}

	private void savePlayerTool(String selectedTool) {
		Editor editor = AppUtils.getPreferencesEditor(this);
		editor.putString("live_player_tool", selectedTool);
		editor.apply();
	}

	private static void onInfoCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private static void onLookupCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Builds the lookup setting from the ticked titles: a leading "LookupIPTV", then each title
	 * cut before its first '(' and prefixed with "$$". E.g. ticking "News (HD)" and "Sports" gives
	 * "LookupIPTV$$News $$Sports". With no ticks the setting is removed. It then reloads, so
	 * loadLookupChannels fetches the chosen lists.
	 */
	private void saveLookupChoices(boolean[] choices, ArrayList<String> titles,
			SharedPreferences prefs, DialogInterface dialog, int which) {
		StringBuilder selected = new StringBuilder();
		for (int i = 0; i < choices.length; i++) {
			if (choices[i]) {
				if (selected.length() == 0) {
					selected.append("LookupIPTV");
				}
				int bracketIdx = titles.get(i).indexOf('(');
				String value = bracketIdx != -1 ? "$$" + titles.get(i)
						.substring(0, bracketIdx) : "$$" + titles.get(i);
				selected.append(value);
			}
		}
		Editor editor = prefs.edit();
		if (selected.length() != 0) {
			editor.putString("tv_list_iptv", selected.toString());
		} else {
			editor.remove("tv_list_iptv");
		}
		editor.apply();
		AppUtils.channelList = null;
		this.reloadChannels(true, true);
		Button btnEdit = (Button) this.findViewById(R.id.tvlist_edit_file);
		if (btnEdit != null) {
			btnEdit.setVisibility(View.INVISIBLE);
		}
		dialog.dismiss();
	}

	private static void onChannelChoiceChanged(boolean[] choices,
			DialogInterface dialog, int which, boolean isChecked) {
		choices[which] = isChecked;
	}

	/**
	 * Reads only cached titles because the callback is null; if iptv74.csv is missing, titles stay
	 * empty and no dialog appears. A title is pre-ticked when the saved setting contains its "$$"
	 * key, built the same way as in saveLookupChoices.
	 */
	private void showLookupDialog() {
		try {
			ArrayList<String> titles = new ArrayList<>();
			this.loadIptvList(titles, null, null, null);
			if (titles.size() > 0) {
				SharedPreferences prefs = AppUtils.getAppPreferences(this);
				String currentSetting = prefs.getString("tv_list_iptv",
						null);
				boolean[] choices = new boolean[titles.size()];
				for (int i = 0; i < titles.size(); i++) {
					int bracketIdx = titles.get(i).indexOf('(');
					String key = bracketIdx != -1 ? "$$" + titles.get(i)
							.substring(0, bracketIdx) : "$$" + titles.get(i);
					choices[i] = currentSetting != null
							&& currentSetting.contains(key);
				}
				ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
				builder.setMultiChoiceItems(titles.toArray(
						new String[titles.size()]), choices,
						(d, w, isChecked) -> rtmp_list1.onChannelChoiceChanged(choices, d, w, isChecked))
				.setPositiveButton(R.string.ok,
						(d, w) -> this.saveLookupChoices(choices, titles, prefs, d, w))
				.setNegativeButton(R.string.cancel, (d, w) -> onLookupCancel(d, w)).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole stream into one string, dropping line breaks, and expects an object with a
	 * "live" array. Each entry needs a urllist starting with http, mms or rtsp and a name; the
	 * group comes from itemid or defaultGroup, and the logo is optional. A malformed entry is
	 * skipped on its own; malformed top-level JSON adds nothing.
	 */
	private static void parseJsonChannels(BufferedReader brCsv,
			String keySrc, List<HashMap<String, String>> fillData,
			String defaultGroup) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = brCsv.readLine()) != null) {
			sb.append(line);
		}
		try {
			JSONObject jsonObj = new JSONObject(sb.toString());
			JSONArray jsonArray = jsonObj.getJSONArray("live");
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject json_data = jsonArray.getJSONObject(i);
					String url = json_data.getString("urllist");
					if ((url.startsWith("http") || url.startsWith("mms")
							|| url.startsWith("rtsp"))
							&& json_data.has("name")) {
						HashMap<String, String> map = new HashMap<>();
						map.put("from", keySrc);
						map.put("Name", json_data.getString("name"));
						map.put("Path", url);
						if (json_data.has("itemid")) {
							map.put("Group",
									json_data.getString("itemid"));
						} else {
							map.put("Group", defaultGroup);
						}
						if (json_data.has("logo")) {
							map.put("Logo", json_data.getString("logo"));
						}
						fillData.add(map);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Parses M3U and plain comma lists into channel maps appended to fillData, each tagged with
	 * keySrc under "from". #EXTINF lines take the name after the last comma, an optional
	 * group-title and tvg-logo, and the next non-comment line as the path. Other lines are split
	 * on commas into group, name and path, with double-quoted fields and "" as an escaped quote. A
	 * running group starts as defaultGroup and changes on "#genre#" rows. Lines of six characters
	 * or fewer are skipped.
	 */
	private static void parseM3uChannels(BufferedReader brCsv,
			String keySrc, List<HashMap<String, String>> fillData,
			String defaultGroup) throws IOException {
		String temp;
		int nOffset;
		int nIndex;
		// Reusable char buffers, grown to the line length when a longer line arrives.
		char[] chars = new char[5];
		char[] value = new char[5];
		int count = 0;
		HashMap<String, String> map;
		String group = defaultGroup;
		while ((temp = brCsv.readLine()) != null) {
			++count;
			if (temp.length() <= 6) {
				continue;
			}
			// Only on the first line: an HTML page ends parsing, and a leading byte-order mark is
			// removed.
			if (count == 1) {
				if (temp.startsWith("<!DOCTYPE html><html><head><title>")) {
					break;
				}
				if (temp.charAt(0) == '\ufeff') {
					temp = temp.substring(1);
				}
			}
			temp = temp.trim();
			map = new HashMap<>();
			map.put("from", keySrc);
			nOffset = 0;
			if (temp.startsWith("#")) {
				if (!temp.startsWith("#EXTINF:")) continue;
				nIndex = temp.lastIndexOf(",");
				if (nIndex == -1) continue;
				map.put("Name", temp.substring(nIndex + 1));
				map.put("Group", group);
				// 13 is the length of group-title=" so the group starts just after the opening
				// quote.
				nIndex = temp.indexOf("group-title=\"");
				if (nIndex != -1) {
					nIndex += 13;
					int end = temp.indexOf("\"", nIndex);
					if (end != -1) {
						map.put("Group", temp.substring(nIndex, end));
					}
				}
				// Matches only http logos; adding 10 skips tvg-logo=" and keeps the http prefix in
				// the value.
				nIndex = temp.indexOf("tvg-logo=\"http");
				if (nIndex != -1) {
					nIndex += 10;
					int end = temp.indexOf("\"", nIndex);
					if (end != -1) {
						map.put("Logo", temp.substring(nIndex, end));
					}
				}
				// Consumes the following lines until one is a path; if the stream ends first, the
				// entry has no Path and is dropped below.
				while ((temp = brCsv.readLine()) != null) {
					++count;
					temp = temp.trim();
					if (temp.length() <= 6
							|| temp.startsWith("#"))
						continue;
					map.put("Path", temp.trim());
					map.put("EXTM3U", "1");
					break;
				}
				// 3 routes the entry to the path-check branch below.
				nOffset = 3;
			} else {
				// Plain line: group,name,path with optional quoted fields
				int len = temp.length();
				int index = 0;
				if (chars.length < len) {
					chars = new char[len];
					value = new char[len];
				}
				temp.getChars(0, len, chars, 0);
				char ch;
				for (int i = 0; i < len; i++) {
					ch = chars[i];
					// Characters below 32 are dropped outside quotes.
					if (ch >= 32) {
						if (ch == ',') {
							// A comma closes the current field only if it has content, so empty
							// fields and repeated commas do not advance nOffset.
							if (index > 0) {
								if (nOffset == 0) {
									map.put("Group",
											new String(value, 0, index));
								} else if (nOffset == 1) {
									map.put("Name",
											new String(value, 0, index));
								} else if (nOffset == 2) {
									map.put("Path",
											new String(value, 0, index));
								}
								++nOffset;
								index = 0;
							}
						} else {
							// Inside quotes, commas and spaces are kept and a doubled quote adds
							// one quote. A single quote ends the field with i left on it, so the
							// end-of-line test below still runs.
							if (ch == '\"') {
								while (++i < len) {
									ch = chars[i];
									if (ch != '\"') {
										value[index++] = ch;
									} else if (++i >= len || chars[i] != '\"') {
										--i;
										break;
									} else {
										value[index++] = '\"';
									}
								}
							} else if (ch != ' ' || index != 0) {
								value[index++] = ch;
							}
							if (i == len - 1) {
								if (index > 0) {
									if (nOffset == 2) {
										map.put("Path", new String(value, 0, index));
									} else if (nOffset == 1) {
										map.put("Name", new String(value, 0, index));
									} else if (nOffset == 0) {
										map.put("Path", new String(value, 0, index));
									}
								}
								++nOffset;
							}
						}
					}
				}
			}
			// nOffset 1 means a single field, 2 means two fields (group then name), and 3 or more
			// means a full group,name,path row or an #EXTINF entry.
			if (nOffset <= 2) {
				if (nOffset <= 1) {
					if (nOffset > 0) {
						// Keeps a lone field only if it mentions m3u8; when it has the form "url
						// name" with a space, the side containing m3u8 becomes the path and the
						// other side the name.
						String src = map.get("Path");
						// A single field ended by a comma was kept as the group, so no path is set.
						if (src != null && src.contains("m3u8")) {
							if (src.contains(" ")) {
								nIndex = src.indexOf(" ");
								if (nIndex != -1) {
									String sPath = src.substring(0, nIndex);
									String sName = src.substring(nIndex + 1);
									if (sPath.contains("m3u8")) {
										map.put("Path", sPath);
										map.put("Name", sName);
									} else if (sName.contains("m3u8")) {
										map.put("Path", sName);
										map.put("Name", sPath);
									}
								}
							}
							map.put("Group", group);
							fillData.add(map);
						}
					}
					continue;
				}
				// Two-field row: the second field must look like a url (contains // or newslive$),
				// otherwise the row is dropped. A second field of "#genre#" sets the running group
				// to the first field, e.g. "Sports,#genre#".
				String name = map.get("Name");
				if (name == null || (!name.contains("//") && !name.contains("newslive$"))) {
					if (name != null
							&& name.trim().equals("#genre#")) {
						String v = map.get("Group");
						if (v != null) {
							group = v;
						}
					}
					continue;
				}
				// The url is the second field, so the first field is split into group and name:
				// "News|CH1" or "News=CH1" gives group News and name CH1. With no separator, the
				// running group is used and the whole first field is the name.
				map.put("Path", name);
				String groupVal = map.get("Group");
				if (groupVal != null) {
					int p = groupVal.indexOf('|');
					if (p == -1) {
						p = groupVal.indexOf('=');
					}
					if (p != -1) {
						map.put("Group", groupVal.substring(0, p));
						groupVal = groupVal.substring(p + 1);
					} else {
						map.put("Group", group);
					}
					map.put("Name", groupVal);
				}
				// For a YouTube link without a logo, the text after v= up to the next & or the end
				// builds a thumbnail address; e.g. v=ABC&t=1 yields ABC.
				if (!map.containsKey("Logo") && name.startsWith("https://www.youtube.com")) {
					nIndex = name.indexOf("v=");
					if (nIndex != -1) {
						int end = name.indexOf('&', nIndex + 2);
						if (end == -1) {
							end = name.length();
						}
						map.put("Logo",
								"https://i.ytimg.com/vi/" + name
										.substring(nIndex + 2, end)
										+ "/mqdefault_live.jpg");
					}
				}
			} else {
				// Full rows and #EXTINF entries are kept only if the path contains // or
				// newslive$.
				String path = map.get("Path");
				if (path == null || (!path.contains("//") && !path.contains("newslive$"))) {
					continue;
				}
				if (!map.containsKey("Logo") && path.startsWith("https://www.youtube.com")) {
					nIndex = path.indexOf("v=");
					if (nIndex != -1) {
						int end = path.indexOf('&', nIndex + 2);
						if (end == -1) {
							end = path.length();
						}
						map.put("Logo",
								"https://i.ytimg.com/vi/" + path
										.substring(nIndex + 2, end)
										+ "/mqdefault_live.jpg");
					}
				}
			}
			fillData.add(map);
		}
	}

	/**
	 * Called once per finished network load. It decrements pendingLoads and refreshes only when
	 * every started load has finished and the activity still exists. E.g. a paste load plus two
	 * lookup loads start the count at 3, and the redraw happens on the third completion. An empty
	 * group map leaves the current list as it is.
	 */
	private void checkAndRefresh() {
		try {
			--this.pendingLoads;
			if (this.pendingLoads != 0
					|| !this.listReady || this.isDestroyed()) {
				return;
			}
			LinkedHashMap groups = AppUtils.countGroups();
			if (groups.size() > 0) {
				if (this.adapter != null) {
					this.adapter.update(groups);
				} else {
					this.setupAdapter();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds AppUtils.channelList: the local file is parsed now, while paste and lookup loads
	 * are started and append their channels later. The returned flag tells whether the local file
	 * gave channels when offline or when a lookup selection is set; otherwise it stays true.
	 * refreshList redraws with the counts available at return, before the network loads finish.
	 */
	public boolean reloadChannels(boolean showToast,
			boolean refreshList) {
		File selectedFile = null;
		boolean loadSuccess = true;
		boolean fileLoaded = false;
		FileInputStream isSel = null;
		String groupDefault = this
				.getString(R.string.tv_list_default_group);
		try {
			selectedFile = AppUtils.getTvListFile(this,
					this.encodings);
			if (selectedFile != null) {
				isSel = new FileInputStream(selectedFile);
			}
			// The shared list is replaced before any loader appends, so stale channels are
			// dropped.
			AppUtils.channelList = new ArrayList<>();
			if (isSel != null) {
				try {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(isSel,
									this.encodings[0].getCharsetName()));
					// The file name's ending, not its content, chooses the JSON parser.
					if (selectedFile.getName().endsWith("json")) {
						rtmp_list1.parseJsonChannels(br, "file",
								AppUtils.channelList, groupDefault);
					} else {
						rtmp_list1.parseM3uChannels(br, "file",
								AppUtils.channelList, groupDefault);
					}
					br.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					AppUtils.showToastById(
							this.getApplicationContext(),
							R.string.tv_list_load_failed);
				}
				// The toast count includes only channels from the local file, since the network
				// loads have not returned yet.
				if (showToast) {
					String text = String.format(this.getString(R.string.channels_loaded), AppUtils.channelList.size());
					AppUtils.showToast(this.getApplicationContext(), text);
				}
				if (AppUtils.channelList.size() > 0) {
					fileLoaded = true;
					TextView tvHint = (TextView) this
							.findViewById(R.id.tvlist_hint);
					if (tvHint != null) {
						String hint = this.getString(R.string.tv_list_hint);
						// Adds the charset used to decode the file after the hint text.
						hint += "("
								+ this.encodings[0].getCharsetName() + ")";
						tvHint.setText(hint);
					}
				} else {
					AppUtils.showToastById(
							this.getApplicationContext(),
							R.string.tv_list_load_failed);
				}
			}
			if (DataStore.isNetworkConnected(this)) {
				SharedPreferences prefs = AppUtils.getAppPreferences(this);
				String pastebinName = prefs.getString("tv_list_pastebin",
						null);
				if (pastebinName != null) {
					// Counted before the loader starts; checkAndRefresh counts it off when
					// onPastebinLoaded runs.
					++this.pendingLoads;
					new ChannelLoader(() -> this.onPastebinLoaded(),
							pastebinName, "txt", "pst_in",
							this.getString(R.string.menu_pastebin));
				}
				String lookupIPTV = prefs.getString("tv_list_iptv", null);
				if (lookupIPTV != null) {
					// Only values written by saveLookupChoices start with LookupIPTV; the lookup
					// loads start after loadIptvList has filled the index lists.
					if (lookupIPTV.startsWith("LookupIPTV")) {
						ArrayList<String> titles = new ArrayList<>();
						ArrayList urls = new ArrayList<>();
						ArrayList types = new ArrayList<>();
						this.loadIptvList(titles, types, urls,
								() -> this.loadLookupChannels(lookupIPTV,
										titles, urls, types));
					}
					loadSuccess = fileLoaded;
				}
			} else {
				loadSuccess = fileLoaded;
			}
			if (refreshList && loadSuccess) {
				if (this.adapter != null) {
					this.adapter.update(AppUtils.countGroups());
				} else {
					this.setupAdapter();
				}
			}
			return loadSuccess;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Clears listReady, which loaders set again as they finish, and refreshes the adapter only
	 * when reloadChannels reports success.
	 */
	public void loadChannelList(boolean showToast) {
		this.listReady = false;
		if (this.reloadChannels(showToast, false)) {
			if (this.adapter != null) {
				this.adapter.update(AppUtils.countGroups());
			} else {
				this.setupAdapter();
			}
		}
	}

	/**
	 * Dispatches results of the screens started here by request code; results other than
	 * RESULT_OK, and unknown codes, go to the superclass.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 187:
					AppUtils.channelList = null;
					this.reloadChannels(true, true);
					return;
				case 188:
					// FileDialog returns the chosen path and the charset picked for it.
					String selectedPath = intent.getStringExtra("RESULT_PATH");
					String selectedCharset = intent.getStringExtra("RESULT_CHARSET");
					this.saveFilePath(selectedPath, selectedCharset);
					return;
				case 189:
					if (intent != null) {
						try {
							Uri selectedUri = intent.getData();
							if (selectedUri != null) {
								// The display name comes from the provider and is reduced to its
								// last path part before it is used as the copy's file name.
								Cursor cursor = this.getContentResolver().query(selectedUri, null, null, null, null, null);
								if (cursor != null && cursor.moveToFirst()) {
									String fileName = new File(cursor.getString(
											cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))).getName();
									ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(selectedUri, "r");
									if (pfd != null) {
										// The picked document is copied into the app data
										// directory so it can be reopened later by path; no
										// charset is stored for it.
										File selectedFile = new File(AppUtils.initDataDir(this),
												fileName);
										FileInputStream isSel = new FileInputStream(pfd.getFileDescriptor());
										FileOutputStream osDest = new FileOutputStream(selectedFile);
										byte[] buffer = new byte[1024];
										int length;
										while ((length = isSel.read(buffer)) != -1) {
											osDest.write(buffer, 0, length);
										}
										osDest.flush();
										osDest.close();
										isSel.close();
										this.saveFilePath(selectedFile.getAbsolutePath(), null);
									}
								}
							}
						} catch (Exception e) {
						}
					}
					return;
				case 191:
					// Refreshes the group counts from the current channel list on return from
					// rtmp_list2.
					this.adapter.update(AppUtils.countGroups());
					return;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Stores the list file as "path$encoding" when an encoding is given, e.g. "a.m3u$UTF-8", else
	 * as the bare path, then reloads. A path ending in /MY_DEBUG_.m3u turns on AppUtils.adminMode.
	 * A file that yields no channels has its setting removed again; otherwise the edit button is
	 * shown.
	 */
	private void saveFilePath(String path, String encoding) {
		SharedPreferences prefs = AppUtils.getAppPreferences(this);
		Editor editor = prefs.edit();
		if (encoding != null
				&& encoding.length() > 0) {
			editor.putString("tv_list_file", path + "$" + encoding);
		} else {
			editor.putString("tv_list_file", path);
		}
		editor.apply();
		AppUtils.channelList = null;
		this.reloadChannels(true, true);
		if (path != null && path.endsWith("/MY_DEBUG_.m3u")) {
			AppUtils.adminMode = true;
		} else if (AppUtils.channelList == null
				|| AppUtils.channelList.size() == 0) {
			editor.remove("tv_list_file");
			editor.apply();
		} else {
			Button btnEdit = (Button) this.findViewById(R.id.tvlist_edit_file);
			if (btnEdit != null) {
				btnEdit.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Finishes the activity when no channel list exists. Otherwise it binds a new adapter over the
	 * current group counts, with fast scroll and focusable rows for remote navigation.
	 */
	private void setupAdapter() {
		if (AppUtils.channelList == null) {
			this.finish();
		} else {
			this.adapter = new GroupAdapter(AppUtils.countGroups());
			ListView lv = (ListView) this.findViewById(R.id.tvlist_groups);
			lv.setAdapter(this.adapter);
			lv.setFastScrollEnabled(true);
			lv.setItemsCanFocus(true);
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				int lastVisibleIndex;

				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
				}
			});
		}
	}

	/**
	 * Wires the buttons, with prefs captured for the menu and player-tool handlers. Channels
	 * already in the shared static list are shown at once; otherwise they are loaded without a
	 * toast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tvlist_main);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SharedPreferences prefs = AppUtils.getAppPreferences(this);
		ImageView btnBack = (ImageView) this
				.findViewById(R.id.tvlist_back);
		btnBack.setOnClickListener(this::onBackClicked);
		Button btnImport = (Button) this.findViewById(R.id.tvlist_import);
		if (btnImport != null) {
			btnImport.setText(R.string.import_lists);
			btnImport.setOnClickListener(v -> this.showActionMenu(prefs, v));
		}
		TextView listHint = (TextView) this.findViewById(R.id.tvlist_hint);
		if (listHint != null) {
			String hint = this.getString(R.string.tv_list_hint);
			listHint.setText(hint);
		}
		Button btnEdit = (Button) this.findViewById(R.id.tvlist_edit_file);
		if (btnEdit != null) {
			// The edit button appears only when a local list file is configured.
			btnEdit.setVisibility(AppUtils.getTvListFile(this, null)
					!= null ? View.VISIBLE : View.GONE);
			btnEdit.setOnClickListener(this::openEditFile);
		}
		Button btnPlayerTool = (Button) this.findViewById(R.id.tvlist_player);
		if (btnPlayerTool != null) {
			btnPlayerTool.setOnClickListener(v -> this.choosePlayerTool(prefs, v));
		}
		if (AppUtils.channelList != null
				&& AppUtils.channelList.size() > 0) {
			this.setupAdapter();
		} else {
			this.loadChannelList(false);
		}
	}

	/**
	 * Remote-control navigation. LEFT steps from import to player, then to edit if visible, then
	 * to back; RIGHT steps from back to edit (or player when edit is hidden), then to player, then
	 * to import.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// UP on the first row moves focus from the list to the back button.
			case KeyEvent.KEYCODE_DPAD_UP: {
				ListView lv = (ListView) this.findViewById(R.id.tvlist_groups);
				if (lv != null
						&& lv.getSelectedItemPosition() == 0) {
					lv.clearFocus();
					View btnBack = this.findViewById(R.id.tvlist_back);
					if (btnBack != null) {
						btnBack.requestFocus();
					}
					return true;
				}
			}
			break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			// Selection keys click the selected row, which plays its group through playGroup.
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				ListView lv = (ListView) this.findViewById(R.id.tvlist_groups);
				if (lv != null
						&& lv.getFocusedChild() != null) {
					View v = lv.getSelectedView();
					if (v != null) {
						return v.callOnClick();
					}
				}
			}
			break;
			// MENU opens the import popup as if the button were tapped.
			case KeyEvent.KEYCODE_MENU:
				View mnuItem = this.findViewById(R.id.tvlist_import);
				if (mnuItem != null) {
					mnuItem.callOnClick();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				View btnFind = this.findViewById(R.id.tvlist_import),
					btnTool = this.findViewById(R.id.tvlist_player),
					btnList = this.findViewById(R.id.tvlist_edit_file);
				if (btnFind != null
						&& btnFind.getVisibility() == View.VISIBLE
						&& btnFind.isFocused()) {
					btnTool.requestFocus();
					return true;
				}
				if (btnTool != null
						&& btnTool.getVisibility() == View.VISIBLE
						&& btnTool.isFocused()) {
					if (btnList != null
							&& btnList.getVisibility() == View.VISIBLE) {
						btnList.requestFocus();
						return true;
					}
					View btnBack = this.findViewById(R.id.tvlist_back);
					if (btnBack != null
							&& btnBack.getVisibility() == View.VISIBLE) {
						btnBack.requestFocus();
						return true;
					}
				} else if (btnList != null
						&& btnList.getVisibility() == View.VISIBLE
						&& btnList.isFocused()) {
					View btnBack = this.findViewById(R.id.tvlist_back);
					if (btnBack != null
							&& btnBack.getVisibility() == View.VISIBLE) {
						btnBack.requestFocus();
						return true;
					}
				} else {
					// LEFT on a list row opens that group's channel list, as tapping the row icon
					// does.
					ListView lv = (ListView) this.findViewById(R.id.tvlist_groups);
					if (lv != null
							&& lv.getFocusedChild() != null) {
						if (DataStore.isNetworkConnected(this)) {
							try {
								String groupName = this.adapter
										.keyAt(lv.getSelectedItemPosition());
								if (groupName != null) {
									Intent it = new Intent(this, rtmp_list2.class);
									it.putExtra("Group", groupName);
									this.startActivityForResult(it, 191);
								}
							} catch (Exception e) {
							}
						} else {
							Toast toast = Toast.makeText(this.getApplicationContext(),
									this.getString(R.string.network_off),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
						return true;
					}
				}
			}
			break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				View btnBack = this.findViewById(R.id.tvlist_back),
					btnList = this.findViewById(R.id.tvlist_edit_file),
					btnPlayerTool = this.findViewById(R.id.tvlist_player);
				if (btnBack != null && btnBack.isFocused()) {
					if (btnList != null
							&& btnList.getVisibility() == View.VISIBLE) {
						btnList.requestFocus();
						return true;
					}
				} else if (!(btnList != null
							&& btnList.getVisibility() == View.VISIBLE
							&& btnList.isFocused())) {
					// Reached when neither back nor a visible edit button has focus; other focus
					// falls through to the default key handling.
					if (btnPlayerTool.isFocused()) {
						View btnFind = this.findViewById(R.id.tvlist_import);
						if (btnFind != null
								&& btnFind.getVisibility() == View.VISIBLE) {
							btnFind.requestFocus();
							return true;
						}
					}
					break;
				}
				// Reached from the edit button, or from back when edit is hidden.
				btnPlayerTool.requestFocus();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Measures the text size once, and reapplies the background only when the stored style differs
	 * from the last one applied.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (this.textSize == 0.0F) {
			try {
				TextView textView = (TextView) this.findViewById(R.id.tvlist_measure);
				// Landscape and portrait measure different reference strings.
				textView.setText(
								dm.widthPixels > dm.heightPixels ? R.string.contentInfoHonor : R.string.contentInfo);
				textView.measure(dm.widthPixels, dm.heightPixels);
				float textWidth = (float)textView.getMeasuredWidth();
				// Scales 14 by the screen width over the measured width of the reference text,
				// e.g. a width of 1920 over 960 gives 28.
				this.textSize = 14.0F * (float)dm.widthPixels / textWidth;
			} catch (Exception ex) {
				// Fallback when measuring fails: the shorter screen side divided by 26, e.g. 1080
				// gives about 41.5.
				float minSide = (float)Math.min(dm.widthPixels, dm.heightPixels);
				this.textSize = minSide / 26.0F;
			}
		}
		ListView listView = (ListView) this.findViewById(R.id.tvlist_groups);
		if (listView != null) {
			// The list takes focus on every resume, so remote keys act on it.
			listView.requestFocus();
			SharedPreferences prefs = AppUtils.getAppPreferences(this);
			// The default style depends on the SDK level.
			int curStyle = prefs.getInt("background_style",
					Build.VERSION.SDK_INT >= 23 ? 4 : 1);
			if (this.backgroundStyle != curStyle) {
				this.backgroundStyle = curStyle;
				try {
					AppUtils.applyBackgroundStyle(this,
							listView, dm.widthPixels, dm.heightPixels);
				} catch (Exception e) {
				}
			}
		}
	}
}
