/*
 * Shows the channels of one group as a list and lets the user play, edit, delete and add them.
 * initList fills ChannelAdapter from AppUtils.getChannelsInGroup for the group named in the
 * launching intent. A row click picks one of the row's '|'-separated addresses and hands it to
 * playChannel, which either starts the built-in player or queues the address through queueUrls.
 * Queued addresses sit on the pendingUrls stack and are popped one at a time by playNextUrl;
 * extractor answers come back through onUrlsParsed, and the requestId counter lets only the latest
 * request count. Adds, edits and deletes change the shared AppUtils.channelList, refresh the
 * adapter and set RESULT_OK, and saveFileChannels rewrites the tv list file from that shared list.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.OptionMenuDialog;
import app.popup.QuickActionPopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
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
import android.widget.TextView;

import com.seldeto.tv_player.VideoPlayerActivity;

import app.source.LinkExtractor;
import app.source.VideoLauncher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class rtmp_list2 extends Activity {
	/**
	 * REQUEST_PLAY tags the built-in player launch in playChannel and REQUEST_NEWTV the
	 * remote-channel picker in onAddMenuSelected; onActivityResult tells the two replies apart
	 * only by these codes, so they must differ.
	 */
	private static final int REQUEST_PLAY = 574;
	private static final int REQUEST_NEWTV = 962;

	/**
	 * Loaded in onResume from play_method_int. With 0, openUrl hands YouTube links to
	 * VideoLauncher; any other value opens them with a plain ACTION_VIEW intent.
	 */
	private int playMethod = 0;
	ChannelAdapter adapter;
	private String groupName;
	private boolean hasFileList = false;
	/**
	 * Logo width in pixels, recomputed in each onResume; the logo height is 0.6 of it. Example: a
	 * 1080-pixel-wide portrait screen gives 270 wide and 162 high.
	 */
	private int itemWidth = 70;
	/**
	 * Zero means not measured yet; onResume measures it once and keeps it, and row names use it
	 * while notes use half of it.
	 */
	private float textSize = 0;
	/**
	 * -1 differs from both stored-style defaults, so the first onResume always applies the
	 * background; later resumes apply it only when the stored style has changed.
	 */
	private int backgroundStyle = -1;

	/**
	 * The dialog opens on the current live_player_tool preference, which is null when none was
	 * ever saved, and the chosen tool is stored through savePlayerTool.
	 */
	private void showPlayerToolPicker(View view) {
		SettingActivity.showPlayerToolDialog(this, AppUtils.getAppPreferences(this).getString("live_player_tool", null),
				tool -> savePlayerTool(tool));
	}

	//extractor callback
	private void onUrlsParsed(int requestId, ArrayList results, String error) {
		// playNextUrl increments requestId on every attempt, so an answer carrying an older id
		// belongs to a superseded request and is dropped; only the latest request can open a
		// player.
		if (this.requestId != requestId) {
			return;
		}

		// The first result is played; the rest go onto the stack as fallbacks, skipping any
		// already queued. Example: results [a, b, c] play a and push b then c, so c is tried next
		// if a fails.
		String url = null;
		if (results != null && results.size() > 0) {
			url = (String)results.get(0);
			if (results.size() > 1) {
				for (int i = 1; i < results.size(); i++) {
					if (!pendingUrls.contains(results.get(i))) {
						pendingUrls.push((String)results.get(i));
					}
				}
			}
		}

		// Only a result beginning with "http" (which includes https) is opened; anything else, or
		// no result at all, falls through to the next queued address.
		if (url != null && url.startsWith("http")) {
			openUrl(url);
			return;
		}

		//parse next
		if (hasPendingUrls()) {
			playNextUrl();
			return;
		}

		// Reached only when the queue is empty; the extractor's own error text is preferred over
		// the generic no-streaming message.
		if (error != null) {
			AppUtils.showToast(this, error);
		} else {
			AppUtils.showToastById(this, R.string.noStreaming);
		}
	}

	/******************************* add/edit/remove item ***********************/
	//remove item
	private void deleteChannel( HashMap map, DialogInterface dialog, int whichButton) {
		// The row leaves the shared list first, so both the group query below and saveFileChannels
		// already see the list without it.
		AppUtils.removeChannel(map);

		if (adapter != null) {
			adapter.setItems(AppUtils.getChannelsInGroup(groupName));
		}

		saveFileChannels();
		// Tells the launching activity the channel list changed; onCreate starts with
		// RESULT_CANCELED.
		setResult(RESULT_OK, null);
	}

	private static void cancelDialog(DialogInterface dlg, int id) {
		dlg.cancel();
	}

	//edit item
	private void saveEditedChannel(EditText editGroup, HashMap<String, String> map,
								   EditText editName, EditText editPath, EditText editLogo,
								   DialogInterface dialog, int whichButton) {
		boolean isChanged = false;
		// updateList is set only by a group change, because the row may then leave this group and
		// the adapter needs a fresh group query; other edits only need a redraw of the same rows.
		boolean updateList = false;

		String newValue = editGroup.getText().toString().trim();
		// A blank group, name or address keeps the old value, so these three fields can never be
		// cleared through this dialog.
		if (newValue.length() != 0 && !newValue.equals(map.get("Group"))) {
			map.put("Group", newValue);
			isChanged = true;
			updateList = true;
		}
		newValue = editName.getText().toString().trim();
		if (newValue.length() != 0 && !newValue.equals(map.get("Name"))) {
			map.put("Name", newValue);
			isChanged = true;
		}
		newValue = editPath.getText().toString().trim();
		if (newValue.length() != 0 && !newValue.equals(map.get("Path"))) {
			map.put("Path", newValue);
			isChanged = true;
		}
		newValue = editLogo.getText().toString().trim();
		// An existing logo may be changed to an empty string, while a row without a logo gains one
		// only when the field is non-empty.
		if (map.containsKey("Logo")) {
			if (!newValue.equals(map.get("Logo"))) {
				map.put("Logo", newValue);
				isChanged = true;
			}
		} else if (newValue.length() > 0) {
			map.put("Logo", newValue);
			isChanged = true;
		}

		if (isChanged) {
			//update tv file if from file or linker
			if (!AppUtils.adminMode || map.containsValue("file")) {
				saveFileChannels();
			}
			if (adapter != null) {
				if (updateList) {
					adapter.setItems(AppUtils.getChannelsInGroup(groupName));
				} else {
					adapter.notifyDataSetChanged();
				}
			}
			setResult(RESULT_OK, null);
		}
	}

	private static void cancelEditDialog(DialogInterface dlg, int id) {
		dlg.cancel();
	}

	//item setting menu
	private void onItemMenuSelected( HashMap<String, String> map, OptionMenuDialog actionMenu, int position) {
		try {
			// Position 0 edits and 1 deletes; showItemMenu adds these items only for file rows or
			// in admin mode. Exceptions are swallowed, so a failing dialog leaves the list
			// unchanged.
			if (position == 0) {
				//Edit Item
				AlertDialog.Builder b = new AlertDialog.Builder(this);

				// Four labelled single-line fields prefilled from the row; the OK lambda captures
				// these fields and the same map, so saving edits the shared row in place.
				LinearLayout dialogLayout = new LinearLayout(this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);

				TextView newText = new TextView(this);
				newText.setText(R.string.title);
				newText.setTextColor(Color.GREEN);
				dialogLayout.addView(newText);
				EditText editGroup = new EditText(this);
				editGroup.setSingleLine();
				editGroup.setText( map.get("Group"));
				dialogLayout.addView(editGroup);

				newText = new TextView(this);
				newText.setText(R.string.sourceName);
				newText.setTextColor(Color.GREEN);
				dialogLayout.addView(newText);
				EditText editName = new EditText(this);
				editName.setSingleLine();
				editName.setText( map.get("Name"));
				dialogLayout.addView(editName);

				newText = new TextView(this);
				newText.setText(R.string.address);
				newText.setTextColor(Color.GREEN);
				dialogLayout.addView(newText);
				EditText editPath = new EditText(this);
				editPath.setSingleLine();
				editPath.setText( map.get("Path"));
				dialogLayout.addView(editPath);

				newText = new TextView(this);
				newText.setText(R.string.iconPicture);
				newText.setTextColor(Color.GREEN);
				dialogLayout.addView(newText);
				EditText editLogo = new EditText(this);
				editLogo.setSingleLine();
				if (map.containsKey("Logo")) {
					editLogo.setText( map.get("Logo"));
				}
				dialogLayout.addView(editLogo);

				b.setView(dialogLayout);
				b.setPositiveButton( R.string.ok,
						(dialog, whichButton) -> saveEditedChannel(editGroup, map, editName, editPath, editLogo, dialog, whichButton));
				b.setNegativeButton( R.string.cancel, (dialog, id) -> cancelEditDialog(dialog, id));
				b.show();
			} else if (position == 1) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle( R.string.delete_channel);
				// The row's name is inserted into the confirmation message through the format
				// string.
				b.setMessage( String.format(getString(R.string.are_you_sure_delete), map.get("Name")) );
				b.setIcon(R.drawable.ic_menu_task);
				b.setPositiveButton( R.string.ok,
						(dialog, whichButton) -> deleteChannel(map, dialog, whichButton));
				b.setNegativeButton( R.string.cancel, (dialog, id) -> cancelDialog(dialog, id));
				b.show();
			}
		} catch (Exception ex) {
		}
	}

	private void openItemMenu(View v) {
		// getView stores the row map on the logo view under tag_map_row; v here is that logo.
		HashMap<String, String> map = (HashMap<String, String>)v.getTag(R.id.tag_map_row);
		showItemMenu(v, map);
	}

	private void showItemMenu(View v, HashMap<String, String> map) {
		OptionMenuDialog actionMenu = new OptionMenuDialog(this, 0);
		// Edit and delete are added only for rows holding a "file" value or in admin mode;
		// otherwise no items are added.
		if (map.containsValue("file") || AppUtils.adminMode) {
			actionMenu.addItemWithIcon(0, R.string.edit, R.drawable.ic_menu_edit);
			actionMenu.addItemWithIcon(1, R.string.delete_channel, R.drawable.ic_menu_task);
		}

		actionMenu.setItemListener((menu, position) -> onItemMenuSelected(map, menu, position));
		actionMenu.showAt(v);
		actionMenu.setAnimationIndex(4);
	}

	/**
	 * Adapter over a list of row maps. bitmapCache maps the md5 of a logo address to its decoded
	 * bitmap and lives as long as the adapter; setItems does not clear it.
	 */
	private class ChannelAdapter extends BaseAdapter {
		private List items;
		private HashMap bitmapCache;

		HashMap getChannel(int position)
		{
			return (HashMap)getItem(position);
		}

		/**
		 * Replaces the list reference and redraws; cached bitmaps stay, so a logo seen before is
		 * not decoded again.
		 */
		void setItems(List listItems)
		{
			items = listItems;
			notifyDataSetChanged();
		}

		ChannelAdapter(List listItems) {
			items = listItems;
			// The initial capacity comes from the list size, so listItems must not be null here;
			// initList only reaches this with a non-null list.
			bitmapCache = new HashMap(listItems.size());
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions and a null list give null, which onItemClick and onKeyDown
			// check for.
			if (items == null || position < 0 || position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView nameView;
			TextView noteView;
			ImageView logo;
		}

		/**
		 * The chosen index maps straight into parsedUrl because the choice labels are built in the
		 * same order; play failures are swallowed.
		 */
		private void onSourceChosen(int indexView, String[] parsedUrl, DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				playFromAdapter(rtmp_list2.this, indexView, parsedUrl[which]);
			} catch (Exception ex) {
			}
		}

		private void onItemClick(int indexView, View v) {
			//multi urls (parsedUrl|parsedUrl)
			HashMap<String, String> row = getChannel(indexView);
			if (row == null) {
				AppUtils.showToastById(rtmp_list2.this, R.string.channelNotAvailable);
				return;
			}
			String url = row.get("Path");
			// A row without an address but with a CH_NO entry is played by channel number, passing
			// an empty address to playChannel.
			if (url == null || url.length() <= 0) {
				if (row.containsKey("CH_NO")) {
					//for ch num
					playFromAdapter(rtmp_list2.this, indexView, "");
				} else {
					AppUtils.showToastById(rtmp_list2.this, R.string.urlNotAvailable);
				}
				return;
			}
			// The '|' is escaped because split takes a regex. String.split drops trailing empty
			// parts, so "a|" gives one element and plays a directly, while "|" alone gives none
			// and nothing happens.
			String[] parsedUrl = url.split("\\|");
			if (parsedUrl.length == 0) {
				return;
			}
			if (parsedUrl.length > 1) {
				//show options
				ArrayList<String> controlMsg = new ArrayList<String>(parsedUrl.length);
				// Labels count from 1: "a|b" gives two choices ending in ": 1" and ": 2", which
				// map to parsedUrl[0] and parsedUrl[1]. The -1 below starts with nothing checked.
				for (int i = 1; i <= parsedUrl.length; i++) {
					controlMsg.add(getString(R.string.parsedUrl) + ": " + i);
				}
				AlertDialog.Builder ad = new AlertDialog.Builder(
						new ContextThemeWrapper(rtmp_list2.this, android.R.style.Theme_Holo_Dialog));
				ad.setSingleChoiceItems(controlMsg.toArray(new String[controlMsg.size()]), -1,
						(dlg, which) -> onSourceChosen(indexView, parsedUrl, dlg, which)
				).show();
			} else {
				playFromAdapter(rtmp_list2.this, indexView, parsedUrl[0]);
			}
		}

		@Override
		public View getView(int indexView, View v, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows carry their ViewHolder in the plain tag, while the logo uses the keyed
			// tag tag_map_row, so the two tags do not clash.
			if (v == null) {
				//create new obj
				v = rtmp_list2.this.getLayoutInflater().inflate(R.layout.channellist_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.logo = (ImageView) v.findViewById(R.id.channel_picture);
				viewHolder.nameView = (TextView) v.findViewById(R.id.channel_name);
				viewHolder.noteView = (TextView) v.findViewById(R.id.channel_note);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			HashMap<String, String> row = getChannel(indexView);
			//text
			viewHolder.nameView.setText(row.get("Name"));
			viewHolder.nameView.setTextSize(textSize);

			viewHolder.logo.setVisibility(View.VISIBLE);
			viewHolder.logo.getLayoutParams().width = itemWidth;
			viewHolder.logo.getLayoutParams().height = (int) (itemWidth * 0.6);
			//icon
			if (row.containsKey("Logo")) {
				// Logos are keyed by the md5 of their address: memory cache first, then a file of
				// that name in the cache directory, else Glide loads the address with the launcher
				// icon as placeholder. A Glide-loaded image is not put into bitmapCache here.
				String keyimg = AppUtils.md5(row.get("Logo"));
				if (bitmapCache.containsKey(keyimg)) {
					viewHolder.logo.setImageBitmap((Bitmap) bitmapCache.get(keyimg));
				} else {
					File icon = new File(getCacheDir(), keyimg);
					if (icon.exists()) {
						try {
							InputStream pictureStream = new FileInputStream(icon);
							Bitmap bitmap = BitmapFactory.decodeStream(pictureStream);
							bitmapCache.put(keyimg, bitmap);
							viewHolder.logo.setImageBitmap(bitmap);
							//close stream
							pictureStream.close();
						} catch (final Exception ex) {
						}
					} else {
						com.bumptech.glide.Glide.with(rtmp_list2.this).load( row.get("Logo") )
								.placeholder(R.drawable.ic_launcher).into(viewHolder.logo);
					}
				}
			} else {
				viewHolder.logo.setImageResource(R.drawable.ic_launcher);
			}
			// A row without "from" counts as "test", which lands in the shortcut branch below
			// unless admin mode is on.
			String from = row.containsKey("from") ? row.get("from").trim() : "test";
			// Only file rows, or any row in admin mode, get a clickable logo that opens the item
			// menu.
			boolean isAdmin = from.equals("file") || AppUtils.adminMode;
			if (isAdmin) {
				viewHolder.logo.setEnabled(true);
				viewHolder.logo.setTag(R.id.tag_map_row, row);
				viewHolder.logo.setOnClickListener( v_ -> openItemMenuFrom(rtmp_list2.this, v_));
			} else {
				//disable
				viewHolder.logo.setEnabled(false);
			}
			//note
			String strSource = "";
			// The branch order matters: file rows come first, then admin mode shows Note plus the
			// remote label for every other row, then web, pst_in, and everything else as a
			// shortcut. isSource decides whether the address is appended.
			boolean isSource = true;
			if (from.equals("file")) {
				strSource = getString(R.string.itFile);
			} else if (isAdmin) {
				String note = row.containsKey("Note") ? row.get("Note") : "";
				strSource = note + getString(R.string.itRemote);
			} else if (from.equals("web")) {
				strSource = getString(R.string.itWeb);
				isSource = false;
			} else if (from.equals("pst_in")) {
				strSource = getString(R.string.itPost);
			} else {
				strSource = getString(R.string.itShortcut);
				isSource = false;
			}
			if (!isSource && !AppUtils.adminMode && row.get("Path") != null) {
				//show path/url of web items and shortcuts only when it holds no '$' (none without a path)
				int pos = row.get("Path").indexOf('$');
				if (-1 == pos) {
					isSource = true;
				}
			}
			// In admin mode the address is always shown, whatever the row type.
			if (isSource || AppUtils.adminMode) {
				strSource += "\n" + row.get("Path");
			}

			viewHolder.noteView.setText(strSource);
			// Notes use half the name text size.
			viewHolder.noteView.setTextSize(0.5f * textSize);
			viewHolder.noteView.setVisibility(View.VISIBLE);

			LinearLayout row1 = (LinearLayout) v.findViewById(R.id.row1);
			int res = R.drawable.menulist_selector;
			// The first row gets the top selector and the last the bottom one; a one-row list
			// takes the top selector because index 0 is checked first.
			if (indexView == 0) {
				res = R.drawable.menulist_top_selector;
			} else if (indexView == getCount() - 1) {
				res = R.drawable.menulist_bottom_selector;
			}
			row1.setBackgroundResource(res);

			//events
			v.setOnClickListener(v_ -> onItemClick(indexView, v_));

			return v;
		}
	}

	/**
	 * Static helpers that let the adapter's lambdas reach the activity's private methods.
	 */
	private static void playFromAdapter(rtmp_list2 activity, int indexView, String url) {
		activity.playChannel(indexView, url);
	}

	private static void openItemMenuFrom(rtmp_list2 activity, View v) {
		activity.openItemMenu(v);
	}

	/**
	 * A tool string containing "buildin" starts the built-in player with group, row index and
	 * chosen address, and its reply returns under REQUEST_PLAY. Otherwise a non-null address is
	 * queued for outside playing. Without preferences nothing happens.
	 */
	private void playChannel(int indexView, String parsedUrl) {
		SharedPreferences preferences = AppUtils.getAppPreferences(this);
		if (preferences == null) {
			return;
		}

		boolean isPlayerBuiltin = SettingActivity.getPlayerTool(this, true).contains("buildin");
		if (isPlayerBuiltin) {
			Intent videoPlayer = new Intent(this, VideoPlayerActivity.class);
			videoPlayer.putExtra("Group", groupName);
			videoPlayer.putExtra("CH_IDX", indexView);
			videoPlayer.putExtra("web_url", parsedUrl);
			startActivityForResult(videoPlayer, REQUEST_PLAY);
		} else if (parsedUrl != null) {
			//get magic link from urls
			queueUrls(parsedUrl);
		}
	}

	/******************************* init lists ***********************/
	private void initList() {
		// The group name comes from the launching intent's "Group" extra; it is also the title and
		// is passed on to the player.
		groupName = getIntent().getStringExtra("Group");

		List list = AppUtils.getChannelsInGroup(groupName);

		// A group with no channels closes the activity; a null list also stops setup here, because
		// ChannelAdapter calls size() on it.
		if (list == null || list.size() == 0) {
			//exit if error
			finish();
			if (list == null) {
				return;
			}
		}

		TextView txTitle = (TextView) findViewById(R.id.textTitle);
		if (txTitle != null) {
			txTitle.setText(groupName);
		}
		adapter = new ChannelAdapter(list);

		ListView list1 = (ListView) findViewById(R.id.list1);

		list1.setAdapter(adapter);
		list1.setFastScrollEnabled(true);
		// Lets focusable children such as the enabled logo take focus inside a row.
		list1.setItemsCanFocus(true);
		list1.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastVisible = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisible = firstVisibleItem + visibleItemCount - 1;
			}
		});
	}

	/******************************* add new source menu ***********************/
	private void onBackClick(View v) {
		finish();
	}

	private void addFileChannel( EditText editGroup,
								 EditText editName, EditText editPath, EditText editLogo,
								 DialogInterface dialog, int whichButton) {
		// Group, name and address are all required; any blank one makes OK close the dialog
		// without adding. The logo is optional.
		String newValue = editGroup.getText().toString().trim();
		if (newValue.length() == 0 ) {
			return;
		}
		String mapTitle = newValue;

		newValue = editName.getText().toString().trim();
		if (newValue.length() == 0) {
			return;
		}
		String mapName = newValue;

		newValue = editPath.getText().toString().trim();
		if (newValue.length() == 0) {
			return;
		}
		String mapUrl = newValue;

		newValue = editLogo.getText().toString().trim();
		String mapLogo = newValue;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Group", mapTitle);
		map.put("Name", mapName);
		map.put("Path", mapUrl);
		// A logo also marks the row EXTM3U, so the text format of saveFileChannels writes it as an
		// #EXTINF line with tvg-logo.
		if (mapLogo.length() > 0) {
			map.put("Logo", mapLogo);
			map.put("EXTM3U", "1");
		}
		// from=file makes the row editable here and includes it in the saved file.
		map.put("from", "file");

		// Nothing is added when the shared list is null.
		if (AppUtils.channelList != null) {
			AppUtils.channelList.add(map);
			if (adapter != null) {
				// The typed group may differ from this activity's group; the row is then added but
				// not shown here, since the refresh queries groupName.
				adapter.setItems(AppUtils.getChannelsInGroup(groupName));
			}
			saveFileChannels();
			setResult(RESULT_OK, null);
		}
	}

	private static void cancelAddDialog(DialogInterface dlg, int id) {
		dlg.cancel();
	}

	private void onAddMenuSelected(QuickActionPopup actionMenu, int position) {
		// Position 0 opens the remote-channel picker, whose answer arrives under REQUEST_NEWTV;
		// position 1 opens the custom-channel form; position 2, added only in admin mode, opens
		// the built-in player in check mode without waiting for a result.
		if (position == 0) {
			//show add from remote menu
			Intent actIntent = new Intent(this, add_channel_activity.class);
			actIntent.putExtra("TypeVideoLive", true);
			actIntent.putExtra("SearchName", getString(R.string.remote_channels));
			startActivityForResult(actIntent, REQUEST_NEWTV);
		} else if (position == 1) {
			//Add custom channel
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage( R.string.add_channel_hint);

			LinearLayout dialogLayout = new LinearLayout(this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);

			TextView newText = new TextView(this);
			newText.setText(R.string.title);
			newText.setTextColor(Color.GREEN);
			dialogLayout.addView(newText);
			EditText editGroup = new EditText(this);
			editGroup.setSingleLine();
			// The group field starts with the current group, so a new channel lands in this list
			// unless the user changes it.
			editGroup.setText(groupName);
			dialogLayout.addView(editGroup);

			newText = new TextView(this);
			newText.setText(R.string.sourceName);
			newText.setTextColor(Color.GREEN);
			dialogLayout.addView(newText);
			EditText editName = new EditText(this);
			editName.setSingleLine();
			dialogLayout.addView(editName);

			newText = new TextView(this);
			newText.setText(R.string.address);
			newText.setTextColor(Color.GREEN);
			dialogLayout.addView(newText);
			EditText editPath = new EditText(this);
			dialogLayout.addView(editPath);
			editPath.setSingleLine();
			editPath.setFocusableInTouchMode(true);
			// The address field takes focus, since group is prefilled and name and address are
			// what the user most needs to type.
			editPath.requestFocus();

			newText = new TextView(this);
			newText.setText(R.string.iconPicture);
			newText.setTextColor(Color.GREEN);
			dialogLayout.addView(newText);
			EditText editLogo = new EditText(this);
			editLogo.setSingleLine();
			dialogLayout.addView(editLogo);

			b.setView(dialogLayout);
			b.setPositiveButton(R.string.ok,
					(dialog, whichButton) -> addFileChannel(editGroup, editName, editPath, editLogo, dialog, whichButton));
			b.setNegativeButton(R.string.cancel, (dialog, id) -> cancelAddDialog(dialog, id));

			b.show();
		} else if (position == 2) {
			Intent videoPlayer = new Intent(this, VideoPlayerActivity.class);
			videoPlayer.putExtra("Group", groupName);
			ListView list1 = (ListView) findViewById(R.id.list1);
			// The check run starts at the first row visible on screen.
			int indexView = list1.getFirstVisiblePosition();
			videoPlayer.putExtra("CH_IDX", indexView);
			videoPlayer.putExtra("CheckCnlMode", true);
			startActivity(videoPlayer);
		}
	}

	private void showAddMenu(View v)
	{
		// Items 0 and 1 are always offered and item 2 only in admin mode; these ids are the
		// positions onAddMenuSelected switches on.
		QuickActionPopup actionMenu = new QuickActionPopup(this, 1);
		actionMenu.addItem(0, R.string.getHistory);
		actionMenu.addItem(1, R.string.addCustomChannel);
		if (AppUtils.adminMode) {
			actionMenu.addItem(2, R.string.test_url);
		}

		actionMenu.setItemListener((menu, position) -> onAddMenuSelected(menu, position));
		actionMenu.showAt(v);
		actionMenu.setAnimationIndex(5);
	}

	/******************************* prefrences ***********************/
	private void savePlayerTool(String value) {
		// Stored under live_player_tool, the same key showPlayerToolPicker reads; apply writes in
		// the background.
		SharedPreferences.Editor edit = AppUtils.getPreferencesEditor(this);
		edit.putString("live_player_tool", value);
		edit.apply();
	}

	/******************************* url handling ***********************/
	private Stack pendingUrls = null;
	/**
	 * Incremented on every attempt; onUrlsParsed compares against it to ignore late answers.
	 */
	private int requestId = 0;

	void playNextUrl() {
		if (!hasPendingUrls()) {
			return;
		}

		Thread.currentThread().interrupt();
		// pop takes the most recently pushed address, which queueUrls arranges to be the first
		// alternative.
		String url = (String)pendingUrls.pop();

		//check $FitXY
		if (url.contains("$FitXY")) {
			url = url.replaceFirst("[?&]?\\$FitXY", "");
		}
		// Addresses with the prefix hpost$, hget$, hweb$ or web$ go to LinkExtractor, and its
		// answer returns to onUrlsParsed with this requestId; all others are opened directly.
		if (url.startsWith("hpost$") || url.startsWith("hget$") || url.startsWith("hweb$") || url.startsWith("web$")) {
			requestId++;//cancel previous request and send new
			new LinkExtractor(this, requestId, url,
					(requestId, results, error) -> onUrlsParsed(requestId, results, error));
		} else {
			// Incrementing before a direct open makes any still-running extraction's answer stale.
			requestId++;//cancel previous request
			openUrl(url);
		}
	}

	void openUrl(String url) {
		//open video player
		Intent intent = null;
		if (url.contains("youtube.com")) {
			if (playMethod == 0) {
				int idx = url.lastIndexOf("?v=");
				if (idx != -1) {
					VideoLauncher videoLauncher = new VideoLauncher();
					videoLauncher.launchYouTube(this, url.substring(idx + 3), null, 0, true, true);
				}
				return;
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
		} else if (url.contains("dailymotion")) {
			// Dailymotion addresses always use common_VideoPlayerActivity, whatever tool is
			// chosen.
			intent = new Intent(this, common_VideoPlayerActivity.class);
			intent.putExtra("web_url", url);
		}
		// Other addresses go to ACTION_VIEW. Any tool other than "others" is set as the target
		// package; if no activity can handle the intent, startActivity throws and the no-streaming
		// message is shown.
		if (intent == null) {
			try {
				String external = SettingActivity.getPlayerTool(this, true);

				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				if (!external.equals("others")) {
					//force the chosen player package
					intent.setPackage(external);
				}
				startActivity(intent);
				return;
			} catch (Exception ex) {
				AppUtils.showToastById(this, R.string.noStreaming);
			}
			return;
		}

		startActivity(intent);
	}

	void queueUrls(String url) {
		if (url == null) {
			return;
		}
		// Each call starts a fresh stack, dropping leftover alternatives from an earlier channel.
		pendingUrls = new Stack();

		String[] parsedUrl = null;
		// "#" wins over "$$$" when both appear. Example: "a$$$b" splits into [a, b].
		if (url.contains("$$$") || url.contains("#")) {
			String regexFile = "\\$\\$\\$";
			if (url.contains("#")) {
				regexFile = "#";
			}
			parsedUrl = url.split(regexFile);
		}

		if (parsedUrl == null) {
			pendingUrls.push(url);
		} else {
			//reverse pushing
			for (int i = parsedUrl.length - 1; i >= 0; i--) {
				if (pendingUrls.contains(parsedUrl[i])) {
					continue;
				}
				pendingUrls.push(parsedUrl[i]);
			}
		}

		playNextUrl();
	}

	/*****************************************
	 *			Save list
	 ****************************************
	 */
	public void saveFileChannels() {
		try {
			File tvFile = AppUtils.getTvListFile(this, null);
			if (tvFile == null || !tvFile.exists()) {
				return;
			}

			String jsonBegin = "{ \"live\": [";
			String jsonEnd = "] }";
			// The format follows the file name: a name ending in "json" gives a JSON list, any
			// other gives text lines.
			boolean isJson = tvFile.getName().endsWith("json");

			if ( AppUtils.channelList != null ) {
				// Opening the stream truncates the existing file before any entry is written.
				FileOutputStream fOut = new FileOutputStream(tvFile);
				BufferedWriter tvWriter = new BufferedWriter(new OutputStreamWriter(fOut, AppUtils.TextEncoding.eUTF8.getCharsetName()));
				//channel/vod
				boolean isFirst = true;
				int counter = 0;
				for(Object item : AppUtils.channelList) {
					Map<String, String> map = (Map<String, String>) item;
					if (!map.containsValue("file")) {
						continue;
					}
					String content = "";

					if (isJson) {
						//group
						if (isFirst) {
							tvWriter.write( jsonBegin );
						} else {
							tvWriter.write( "," );
						}
						isFirst = false;
						tvWriter.newLine();

						// num counts only saved entries, starting at 1.
						counter++;

						content = "{\"num\": " + counter + ", \"itemid\": \"" + jsonText(map.get("Group")) + "\", \"name\": \"" + jsonText(map.get("Name")) + "\"";
						content += ", \"urllist\": \"" + jsonText(map.get("Path"));
						if (map.containsKey("Logo")) {
							content += "\", \"logo\": \"" + jsonText(map.get("Logo"));
						}
						content += "\"}";
					} else {
						// The header comes from the first saved row alone: an EXTM3U row writes
						// #EXTM3U, any other writes the CSV header "#Group,Name,Address". Each
						// entry then starts on a new line.
						boolean isExt = map.containsKey("EXTM3U");
						if (isFirst) {
							tvWriter.write( isExt ? "#EXTM3U" : "#Group,Name,Address" );
							isFirst = false;
						}
						tvWriter.newLine();

						String group = map.get("Group");
						if (isExt) {
							if (group != null && group.length() > 0) {
								group = "#EXTINF:-1 group-title=\"" + group + "\"";
							}
							else {
								group = "#EXTINF:-1";
							}

							if (map.containsKey("Logo")) {
								String logo = map.get("Logo");
								if (logo != null && logo.length() > 0) {
									group += " tvg-logo=\"" + logo + "\"";
								}
							}
						}
						else {
							if( group.contains(",") )
							{
								group = "\"" + group + "\"";
							}
						}
						String name = map.get("Name");
						if (name.contains(",")) {
							content = group + ",\"" + name + "\"";
						} else {
							content = group + "," + name;
						}

						//process url
						name = map.get("Path");
						if( isExt )
						{
							tvWriter.write( content );
							tvWriter.newLine();
							content = name;
						}
						else {
							if (name.contains(",")) {
								content += ",\"" + name + "\"";
							} else {
								content += "," + name;
							}
						}
					}

					// Writes the entry, or for EXTM3U rows the address line.
					tvWriter.write( content );
				}

				if( isJson )
				{
					// With no file entry left the list is written empty, opening bracket included.
					if (isFirst) {
						tvWriter.write( jsonBegin );
					}
					//close
					tvWriter.newLine();
					tvWriter.write( jsonEnd );
				}
				//close stream
				tvWriter.flush();
				tvWriter.close();
			}
		}catch(Exception ex) {
		}
	}

	// Quotes and backslashes are escaped so that a name, group or address keeps the JSON list valid.
	private static String jsonText(String value) {
		// String.valueOf turns a null field into the text null instead of failing.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	//check status
	boolean hasPendingUrls()
	{
		// True only when the stack exists and still holds an address.
		return !(pendingUrls == null || pendingUrls.isEmpty());
	}

	/******************************* Main ***********************/
	private void onChannelsPicked( int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			if( AppUtils.channelList == null )
			{
				return;
			}

			Bundle bundle = data.getExtras();
			if( bundle != null)
			{
				// Expects a list of maps carrying name, link and picture keys under
				// select_channels.
				ArrayList<HashMap<String, String>> selectChannels = (ArrayList<HashMap<String, String>>)bundle.getSerializable("select_channels");
				if( selectChannels != null )
				{
					for (HashMap<String, String> linker : selectChannels) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Group", groupName);
						map.put("Name", linker.get("name"));
						map.put("Path", "https://www.youtube.com/watch?v=" + linker.get("link"));
						map.put("Logo", linker.get("picture"));
						map.put("EXTM3U", "1");
						map.put("from", "file");

						AppUtils.channelList.add(map);
					}

					if (adapter != null) {
						adapter.setItems(AppUtils.getChannelsInGroup(groupName));
					}

					//save it
					saveFileChannels();

					setResult(RESULT_OK, null);
				}
			}
		}
	}

	//activity intent
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		switch( requestCode )  {
			case REQUEST_NEWTV:
				onChannelsPicked( requestCode, resultCode, data );
				break;
			case REQUEST_PLAY:
				if( resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("ACTION_PLAY", false) ) {
					String url = data.getStringExtra("web_url");
					if (!TextUtils.isEmpty(url)) {
						//play with an external player
						Intent prefIntent = new Intent(Intent.ACTION_VIEW);
						prefIntent.setDataAndType(Uri.parse(url), "video/*");
						startActivity(prefIntent);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channellist);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The caller sees CANCELED unless a later change sets RESULT_OK.
		setResult(RESULT_CANCELED, null);

		ImageView backIcon = (ImageView) findViewById(R.id.backIcon);
		backIcon.setOnClickListener(this::onBackClick);

		Button bt1 = (Button) findViewById(R.id.button1);
		if( bt1 != null ) {
			bt1.setOnClickListener(this::showAddMenu);
			bt1.setBackgroundResource(R.drawable.rounded_corners_blue);
			//add button only when a tv list file exists
			File tvFile = AppUtils.getTvListFile(this, null);
			// The add button is hidden without a tv list file, since saveFileChannels could not
			// store new channels.
			bt1.setVisibility((tvFile != null && tvFile.exists()) ? View.VISIBLE : View.GONE);

			Button bt2 = (Button) findViewById(R.id.button2);
			if ( bt2 != null ) {
				bt2.setOnClickListener(this::showPlayerToolPicker);
			}
		}

		// Runs after setContentView because it looks up the title and list views.
		initList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Moves D-pad focus among the back icon, button2, button1 and the list; returning true
		// consumes the key, otherwise it goes to the superclass.
		View child;

		//handle DPAD
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				try {
					//add button
					View bt1 = findViewById(R.id.button1);
					//add broadcast
					View bt2 = findViewById(R.id.button2);
					// LEFT moves button1 to button2 to the back icon; from a focused list row it
					// opens that row's item menu when the row is editable.
					if (bt1 != null && bt1.getVisibility() == View.VISIBLE &&
							bt1.isFocused()) {
						//check another button
						if (bt2 != null && bt2.getVisibility() == View.VISIBLE) {
							bt2.requestFocus();
							return true;
						}
						//check background button
						child = findViewById(R.id.backIcon);
						if (child != null && child.getVisibility() == View.VISIBLE) {
							child.requestFocus();
							return true;
						}
					} else if (bt2 != null && bt2.getVisibility() == View.VISIBLE &&
							bt2.isFocused()) {
						//check background button
						child = findViewById(R.id.backIcon);
						if (child != null && child.getVisibility() == View.VISIBLE) {
							child.requestFocus();
							return true;
						}
					} else {
						//check focus item
						ListView listView = (ListView) findViewById(R.id.list1);
						if (listView != null &&
								listView.getFocusedChild() != null) {
							//show item menu
							HashMap<String, String> map = adapter.getChannel(listView.getSelectedItemPosition());
							if (map != null && (map.containsValue("file") || AppUtils.adminMode)) {
								showItemMenu(listView.getSelectedView(), map);
								return true;
							}
						}
					}
				}catch(Exception e) {}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				//process last item
				ListView listView = (ListView) findViewById(R.id.list1);
				if ( listView != null ) {
					// UP on the first row leaves the list for the back icon.
					if (listView.getSelectedItemPosition() == 0) {
						listView.clearFocus();
						child = findViewById(R.id.backIcon);
						if (child != null) {
							child.requestFocus();
						}
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				//add button
				child = findViewById(R.id.button1);
				// MENU opens the add menu when button1 shows, otherwise button2's player tool
				// picker.
				if ( child != null && child.getVisibility() == View.VISIBLE) {
					//open menu
					child.callOnClick();
					return true;
				}
				//add broadcast
				child = findViewById(R.id.button2);
				if ( child != null && child.getVisibility() == View.VISIBLE) {
					//open menu
					child.callOnClick();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				child = findViewById(R.id.button2);//add broadcast
				View back = findViewById(R.id.backIcon);
				// RIGHT moves the back icon to button2, or to button1 when button2 is hidden, and
				// button2 to button1.
				if (back != null && back.isFocused()) {
					//to play button
					if (child != null && child.getVisibility() == View.VISIBLE) {
						child.requestFocus();
						return true;
					}
					//to add button
					child = findViewById(R.id.button1);
					if (child != null && child.getVisibility() == View.VISIBLE) {
						child.requestFocus();
						return true;
					}
				}
				else if( child != null && child.getVisibility() == View.VISIBLE &&
						child.isFocused() )
				{
					//to add button
					child = findViewById(R.id.button1);
					if (child != null && child.getVisibility() == View.VISIBLE) {
						child.requestFocus();
						return true;
					}
				}
				//no button to move to: handle like the center key
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				//check focus
				listView = (ListView) findViewById(R.id.list1);
				if ( listView != null ) {
					// Center, enter and play keys run the selected row's click listener, which
					// plays it; callOnClick returns false when no listener is attached.
					if( listView.getFocusedChild() != null )
					{
						child = listView.getSelectedView();
						if( child != null )
						{
							//play item
							return child.callOnClick();
						}
					}
				}
				break;
			default: break;
		}

		//default
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		/******************************* get screen res ***********************/
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Measured once: the textMeasure view gets a sample text, landscape or portrait, and
		// textSize = screen width × 14 / measured width. Example: 1920 wide and 960 measured gives
		// 28. On failure it falls back to the smaller side / 26, so 1080 gives about 41.5.
		if( textSize == 0 )
		{
			//get relative text size
			try {
				TextView tx = (TextView) findViewById(R.id.textMeasure);
				tx.setText(metrics.widthPixels > metrics.heightPixels ? R.string.contentInfoHonor : R.string.contentInfo);
				tx.measure(metrics.widthPixels, metrics.heightPixels);
				float measureWidth = (float) tx.getMeasuredWidth();
				textSize = metrics.widthPixels * 14.0f / measureWidth;
			}catch( Exception e )
			{
				textSize = (float)Math.min(metrics.widthPixels, metrics.heightPixels) / (float)26;
			}
		}

		// Recomputed on every resume so a rotation gives new logo sizes.
		itemWidth = (metrics.heightPixels > metrics.widthPixels) ? (metrics.widthPixels / 4) : (metrics.widthPixels / 5);

		//load preference
		SharedPreferences preferences = AppUtils.getAppPreferences(this);
		if (preferences != null) {
			playMethod = preferences.getInt("play_method_int", 0);
			hasFileList = preferences.contains("tv_list_file");
		}
		ListView list1 = (ListView) findViewById(R.id.list1);
		if ( list1 != null ) {
			// The list takes focus on each resume so the D-pad starts there.
			list1.requestFocus();
			/******************************* get customize background ***********************/
			if( preferences != null ) {
				// The default style is 1 before Android 6.0 (API 23) and 4 from it; a failing
				// background apply is ignored.
				int value = preferences.getInt("background_style", Build.VERSION.SDK_INT < 23 ? 1 : 4);
				if (backgroundStyle != value) {
					backgroundStyle = value;
					try {
						AppUtils.applyBackgroundStyle(this, list1, metrics.widthPixels, metrics.heightPixels);
					} catch (Exception ex) {
					}
				}
			}
		}
	}
}
