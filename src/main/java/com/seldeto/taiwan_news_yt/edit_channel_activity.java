/*
 * Lets the user edit the saved channel list: add channels of several source types, reorder them by
 * drag, toggle, rename or delete them, import channel files, and export or restore zip backups.
 * The static channels list is loaded in onCreate, shown through ChannelAdapter, and changed in
 * place by the add dialogs, row menus, drag callbacks and activity results. Every change sets
 * modified, and changes to membership, order or content also set reloadChannels. On exit,
 * confirmExit lets the user save, discard or stay. Saving persists the list only when
 * reloadChannels is set, and always persists visibility.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.OptionMenuDialog;
import app.popup.QuickActionPopup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.source.BackupHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// 頻道編輯畫面, 調整頻道列表
public class edit_channel_activity extends ListActivity {
    // 影音列表
	private static ArrayList channels;
	/**
	 * Created in onCreate. The add handlers null-check it before calling notifyDataSetChanged,
	 * because some of them can run from async loader callbacks.
	 */
	private ChannelAdapter adapter = null;
	/**
	 * Set by any edit, including a show/hide toggle. confirmExit only asks about saving when this
	 * is true.
	 */
	private boolean modified = false;
	/**
	 * Set only when list content, order or membership changes. onOk then rewrites the groups and
	 * user channels; a change that only toggles visibility saves visibility alone.
	 */
	private boolean reloadChannels = false;
	/**
	 * The ListActivity's own ListView, cast to TouchListView in onCreate, which supplies the
	 * drag-drop and remove callbacks.
	 */
	private TouchListView list = null;
	// 頻道群組名稱輸入框
	private EditText sourceName = null;
	/**
	 * Read from the optional "sortable" intent extra. When false, getView hides each row's drag
	 * handle.
	 */
	private boolean sortable = true;
	
	/**
	 * Shared handler for every Cancel button in this activity.
	 */
	private static void cancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
	/**
	 * Called back by DailymotionUserLoader. An empty or null title means the user was not found,
	 * so nothing is added and a centered toast is shown. The group comes from the sourceName field
	 * of the dialog built most recently.
	 */
	private void addDailyChannel(String url, String title, String iconUrl) {
        if (title != null && title.length() > 0) {
            ChannelItem item = new ChannelItem(title, url,
                    null, iconUrl, "true");
            item.sourceType = ChannelItem.ListType.eDailymotion;
            item.setGroup(this.sourceName.getText().toString());
            item.userDefined = true;
            addOrUpdateChannel(item);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            this.modified = true;
            this.reloadChannels = true;
            AppUtils.showToast(this, getString(R.string.channel_added) + title);
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.daily_not_exists), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }
	
	/**
	 * Called back by FeedLoader with the feed's title. The address the user typed is stored as the
	 * channel URL. A null or empty title means the feed could not be read, and only a toast is
	 * shown.
	 */
	private void addRssChannel(String url, String title, String iconUrl) {
        if (title != null && title.length() > 0) {
            ChannelItem item = new ChannelItem(title, url,
                    null, iconUrl, "true");
            item.sourceType = ChannelItem.ListType.eRss;
            item.setGroup(this.sourceName.getText().toString());
            item.userDefined = true;
            addOrUpdateChannel(item);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            this.modified = true;
            this.reloadChannels = true;
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.rss_not_exists), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
	}
	
    /**
     * The handle is trimmed first. An empty entry closes the dialog and starts no lookup.
     */
    private void onDailyFeed(
            EditText txtDailyUser,
            DialogInterface dialog, int id) {
        dialog.dismiss();
        final String user = txtDailyUser.getText().toString().trim();
        if (user.length() != 0) {
            new DailymotionUserLoader(user,
                    (url, title, iconUrl) -> addDailyChannel(url, title, iconUrl));
        }
    }

	/**
	 * The address is captured in a final local so the loader callback can pass it to addRssChannel
	 * together with the fetched title and icon.
	 */
	private void onRssFeed(
			EditText txtRssUrl,
			DialogInterface dialog, int id) {
		dialog.dismiss();
		final String addr = txtRssUrl.getText().toString().trim();
		if (addr.length() != 0) {
			// RSS 連結檢查, 加入與修飾頻道名稱
			new FeedLoader(
					false, addr, (title, iconUrl) -> addRssChannel(addr, title, iconUrl));
		}
	}
	
	/**
	 * Starts a YoutubeTask that looks up the playlist ID. addYtListChannel receives the result
	 * along with the dialog, and it dismisses the dialog only when the lookup succeeds.
	 */
	private void onYtListItems(EditText txtPlaylistId,
			final DialogInterface dialog, int id) {
    	String plid = txtPlaylistId.getText().toString().trim();			    	
    	if( plid.length() > 0 )
    	   new YoutubeTask(ChannelItem.ListType.eYtListItems, false, 
    	            (foundChannel, channelName, url, iconUrl) -> addYtListChannel(dialog, foundChannel, channelName, url, iconUrl), 
    	            plid);
	}
	
	/**
	 * Either field can stand in for the other. For example, name "" and keyword "news" give a
	 * channel named "news" whose URL field holds the keyword "news". When both are empty, nothing
	 * is added.
	 */
	private void onYtSearch(
			EditText txtName, EditText txtKeyword,
			DialogInterface dialog, int id) {
		dialog.dismiss();
		String name = txtName.getText().toString().trim();									
		String keyw = txtKeyword.getText().toString().trim();
        if( keyw.length() == 0 )
        	keyw = name;
        if( name.length() == 0 )
        	name = keyw;
		if ( keyw.length() != 0 ) {
			ChannelItem item = new ChannelItem(name, keyw, null, null, "true");
			item.sourceType = ChannelItem.ListType.eYtSearch;
			item.setGroup(sourceName.getText().toString());
			item.userDefined = true;
			item.sortOrder = ChannelItem.SortOrder.eNone;
			addOrUpdateChannel(item);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			this.modified = true;
			this.reloadChannels = true;
		}
	}
	
	/**
	 * The URL is accepted only when it is non-empty and contains '#'; otherwise a toast is shown.
	 * A blank name falls back to the search_tv_grid string.
	 */
	private void onTVGrid( 
			EditText txtName, EditText txtUrl,
			DialogInterface dialog, int id) {
		dialog.dismiss();
		String name = txtName.getText().toString().trim();									
		String url = txtUrl.getText().toString().trim();
        if( name.length() == 0 )
        	name = getString(R.string.search_tv_grid);
		if ( url.length() != 0 && url.contains("#")) {
			ChannelItem item = new ChannelItem(name, url, null, null, "true");
			item.sourceType = ChannelItem.ListType.eTVGrid;
			item.setGroup(sourceName.getText().toString());
			item.userDefined = true;
			item.sortOrder = ChannelItem.SortOrder.eNone;
			addOrUpdateChannel(item);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			this.modified = true;
			this.reloadChannels = true;
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.url_not_exists), Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    	toast.show();
		}
	}
	
	// 說明按鈕另行設定點選事件, 對話框不關閉
	private static void onYtHelpNeutral(DialogInterface dialog, int id) {
	}
	
	/**
	 * Empty click handler for the neutral button. The real help click handler is put on the button
	 * after the dialog is shown.
	 */
	private static void onDmHelpNeutral(DialogInterface dialog, int id) {
	}
	
	/**
	 * The user handle takes precedence. The channel-ID field is used only when the handle is
	 * blank, and when both are blank nothing happens. Both lookup paths report back through
	 * onYoutubeName.
	 */
	private void onYoutubeKey(EditText txtUserName, EditText txtChannelId,
			DialogInterface dialog, int id) {
    	String user = txtUserName.getText().toString().trim();			    	
    	String chid = txtChannelId.getText().toString().trim();
    	if( user.length() > 0 ) {
    	    new ChannelInfoFetcher((fetchOk, titleName, channelUrl, iconUrl) -> onYoutubeName(dialog, fetchOk, titleName, channelUrl, iconUrl), user);
    	} else 
    	if( chid.length() > 0 ) {
    	    new YoutubeTask(ChannelItem.ListType.eYoutube, false, (fetchOk, titleName, channelUrl, iconUrl) -> onYoutubeName(dialog, fetchOk, titleName, channelUrl, iconUrl), chid);
    	}
	}
	
	/**
	 * Help for the TV-grid dialog. Its positive button opens editFeifei_activity through
	 * openSourceEditor.
	 */
	private void showHelp(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( v.getContext() );
		alertDialogBuilder
			.setMessage(R.string.explain_tv_grid)
			.setNeutralButton( R.string.ok_dialog_cancel, 
			(dialog, which) -> cancel(dialog, which))
			.setPositiveButton( R.string.copy_help_file,
			(dialog, which) -> openSourceEditor(v, dialog, which))			
			.show();	    	
	}
	
	/**
	 * The dialog and id parameters are unused. They are there only to match the button-listener
	 * signature.
	 */
	private static void openSourceEditor(View v, DialogInterface dialog, int id) {
		Intent intent = new Intent(v.getContext(), editFeifei_activity.class);
		v.getContext().startActivity(intent);		
	}
		
	/**
	 * Adapts the static channels list to rows. Every row action maps its position back to an item
	 * through getChannel, so positions must stay in step with the list; for that reason every
	 * mutation calls notifyDataSetChanged or invalidateViews.
	 */
	private class ChannelAdapter extends BaseAdapter {
        /**
         * Reused across getView calls. It only ever holds the tag of the row currently being
         * bound.
         */
        private ViewHolder holder;
	    /**
	     * Row backgrounds alternate by position parity. Both colors share the same alpha byte, so
	     * the activity background shows through.
	     */
	    private int[] alternateColors = {0xD0FFFFFF, 0xD0E3F7F7};
        private LayoutInflater inflater;

        /**
         * Put on the whole row container. A tap flips the item's shown flag and redraws the list.
         */
        class ToggleClickListener implements View.OnClickListener
		{
			private int position;
			ToggleClickListener(int pos) {
				position = pos;
			}
			@Override
			public void onClick(View v) {
				ChannelItem feeds = getChannel(position);
				if (feeds != null) {
					feeds.shown = !feeds.shown;					
					modified = true;
					notifyDataSetChanged();
				}
			}			
		}
        
		/**
		 * Returns null for an out-of-range position or a missing list, because getItem
		 * bounds-checks.
		 */
		ChannelItem getChannel(int position) {
			return (ChannelItem) getItem(position);
		}
        
		/**
		 * Used by the "enable all" checkbox. In this case true means shown, while a checked row
		 * checkbox means hidden (see setChannelEnabled). Null entries are skipped.
		 */
		void setAllEnabled(boolean on) {
			for(Object n: channels)
			{
				ChannelItem item = (ChannelItem)n;
				if( item != null)
				{
					item.shown = on; 
					modified = true;
				}
			}
			notifyDataSetChanged();
		}

        ChannelAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            if (channels == null)
                return 0;
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            if (channels == null)
                return null;
            if (position < 0 || position >= channels.size())
                return null;        	
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * The row checkbox is inverted: checked means hidden. No redraw is needed, because the
         * checkbox already shows the new state.
         */
        private void setChannelEnabled(int position, CompoundButton buttonView, boolean isChecked) {
			ChannelItem feeds = getChannel(position);
			if (feeds != null) {
				feeds.shown = !isChecked;
				modified = true;
			}
		}
		
		/**
		 * Long-pressing the row checkbox opens the delete confirmation. It returns false, so the
		 * long press is not consumed.
		 */
		private boolean onItemLongClick(int position, View buttonView) {
			ChannelItem feeds = getChannel(position);
			if (feeds == null)
				return false;
			deleteItem(feeds, position);
			return false;
		}
		
		/**
		 * An empty title cancels the whole save. The group is read from the sourceName field built
		 * for this edit dialog. Clearing the group resets userDefined to false even if the title
		 * changed, unless the URL change below sets it again. The URL is replaced only when it is
		 * non-empty and different.
		 */
		private void onItemEditSaved(EditText txtTitle, 
				int position, 
				EditText txtUrl, DialogInterface dialog, int id) {
			String label = txtTitle.getText().toString().trim();									
			if (label.length() != 0) {
				ChannelItem obj = getChannel(position);				
				if( !obj.title.equals(label) ) {
					obj.title = label;
					obj.userDefined = true;
				}	
				label = sourceName.getText().toString().trim();
				if( label.length() > 0 ) {
					obj.group = label;
					obj.userDefined = true;
				} else {
					obj.group = null;
					obj.userDefined = false;
				}
				label = txtUrl.getText().toString().trim();
				if( label.length() > 0 &&
						!label.equals(obj.url)) {
					obj.url = label;
					obj.userDefined = true;
				} 
				modified = true;
				reloadChannels = true;
				notifyDataSetChanged();
			}
		}

		private void cancelItemEdit(DialogInterface dialog, int id) {
			cancel(dialog, id);
		}
				
		/**
		 * The command ids match the ones added in showItemMenu: 0 toggles, 1 deletes, 2 opens an
		 * edit form, 3 opens the channel through the item itself.
		 */
		private void onItemMenu(int position, OptionMenuDialog menu, int cmd) {
			ChannelItem feeds = getChannel(position);
            if( feeds == null )
            	return;            
            switch(cmd) {
	            case 0:
	            	feeds.shown = !feeds.shown; 
					modified = true;            	
	        		notifyDataSetChanged();
	        		break;	        		
	            case 1:
	            	deleteItem(feeds, position);
	            	break;
	            case 2:
            	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( inflater.getContext() );
	        		LinearLayout dv = new LinearLayout(inflater.getContext());
        			dv.setOrientation(LinearLayout.VERTICAL);
        			// buildNameRow prefilled with the item's group also replaces the activity's
        			// sourceName field. onItemEditSaved reads the group back from that field.
        			dv.addView(buildNameRow(feeds.group));
        			TextView lbName = new TextView(inflater.getContext());
        			lbName.setText(R.string.edit_title);
        			lbName.setTextColor(Color.WHITE);
        			dv.addView(lbName);
        			EditText txtPodcastFeed = new EditText( inflater.getContext() );
        			txtPodcastFeed.setHint(feeds.title);
        			txtPodcastFeed.setText(feeds.title);
        			dv.addView(txtPodcastFeed);
	                lbName = new TextView(inflater.getContext());
       	            // The URL label depends on the source type, so the same form serves playlists,
       	            // feeds and searches.
       	            lbName.setText(feeds.sourceType.getLabelRes());
        			lbName.setTextColor(Color.WHITE);
	                dv.addView(lbName);
        			EditText txtUrl = new EditText( inflater.getContext() );
        			txtUrl.setHint(feeds.url);
        			txtUrl.setText(feeds.url);
        			dv.addView(txtUrl);
            		alertDialogBuilder.setView(dv);
            		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_ok,
            			(id1, what) -> onItemEditSaved(txtPodcastFeed, position, txtUrl, id1, what));
					alertDialogBuilder.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancelItemEdit(dialog, which));                		
					alertDialogBuilder.show();
	            	break;
	            case 3:
                    // Open file
					feeds.openItem(edit_channel_activity.this);
	            	break;
            }		
		}
		
		private void showItemMenu(int position, View v) {
			// The ids 0 to 3 added here are the cmd values onItemMenu switches on.
			OptionMenuDialog optMenu = new OptionMenuDialog(inflater.getContext(), 0);
			optMenu.addItem(0, R.string.channel_toggle);
			optMenu.addItem(1, R.string.channel_delete);
			optMenu.addItem(2, R.string.channel_rename);
			optMenu.addItem(3, R.string.channel_open);
			optMenu.setItemListener(
					(menu, cmd) -> onItemMenu(position, menu, cmd));
			optMenu.showAt(v);
			optMenu.setAnimationIndex(4);
		}
		
		/**
		 * The cached icon file is removed first, and any error doing so is ignored, so the list
		 * entry is still removed. The position captured when the dialog opened is used, so the
		 * list must not be reordered while the confirmation is showing.
		 */
		private void onDeleteItem(
				ChannelItem channel, int pos, DialogInterface dialog, int id) {
			String iconFileName = channel.getIconName(true);
			if (iconFileName != null && iconFileName.length() > 0) {
				try {
					File iconFp = new File(AppUtils.iconDir, iconFileName);
					if (iconFp.exists()) {
						iconFp.delete();
					}
				} catch (Exception ex) {
				}	                	
			}	   
    		channels.remove(pos);
    		modified = true;
    		reloadChannels = true;
	        notifyDataSetChanged();
		}
		
		private void cancelDeleteChannel(DialogInterface dialog, int id) {
			cancel(dialog, id);
		}

		private void deleteItem(final ChannelItem channel, final int pos) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inflater.getContext());
            // set title
            alertDialogBuilder.setTitle(R.string.channel_delete);
            // set dialog message
            alertDialogBuilder
                    .setMessage(getString(R.string.channel_delete_confirm) + channel.title)
                    .setIcon(R.drawable.ic_stat_delete)
                    .setPositiveButton(R.string.ok_dialog_ok,
                    	(id, what) -> onDeleteItem(channel, pos, id, what))
                    .setNegativeButton(R.string.ok_dialog_cancel,
                    	(dialog, which) -> cancelDeleteChannel(dialog, which));            
            alertDialogBuilder.show();        	
		}		
        
        /**
         * Cached child views, stored as the row's tag. dispatchKeyEvent also reads this tag to
         * click the title of the selected row.
         */
        private class ViewHolder {
        	LinearLayout ch;
			TextView lanText;
			ImageView iconView;
			ImageView lanIcon;
			CheckBox chkEnable;
		}
        
        // 每個頻道顯示的內容, 點選標題開啟選單, 長按勾選框可刪除
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		// A new row is inflated only when no recycled view is given. The drag handle is hidden
    		// once per inflated row when sortable is false, so recycled rows keep that state.
    		if (convertView == null) {
                convertView = inflater.inflate(R.layout.channel_item, parent,
                        false);
                holder = new ViewHolder();
				holder.ch = (LinearLayout) convertView.findViewById(R.id.ch);
				holder.lanText = (TextView) convertView.findViewById(R.id.lanText);
				holder.lanText.setTextColor(Color.BLACK);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iconView);
				holder.lanIcon = (ImageView) convertView.findViewById(R.id.lanIcon);
                holder.chkEnable = (CheckBox) convertView.findViewById(R.id.chkEnable);                
                if (!sortable) {
                    View iconDrag = convertView.findViewById(R.id.iconDrag);
                    iconDrag.setVisibility( View.GONE);
                }  	
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
			
			if (channels == null)
				return convertView;

			ChannelItem feeds = (ChannelItem) channels.get(position);
			if (feeds != null) {
				// The group shows as a bracketed prefix of at most two characters. For example,
				// "Sports" becomes "[Sp]", "TV" becomes "[TV]", and a null group gives no prefix.
				String group = "";
				if( feeds.group != null ) {
					if( feeds.group.length() > 2 )
	                    group = "[" + feeds.group.substring(0, 2) + "]";
					else
	                    group = "[" + feeds.group + "]";				
				}
				
				// The prefix and title are parsed as HTML, so markup characters in a title are
				// interpreted. The text size comes from the ratio computed in onResume.
				holder.lanText.setText(toHtml(group+feeds.title));					
				holder.lanText.setTextSize(DataStore.ratio);
				holder.iconView.setImageResource(feeds.sourceType.getIconRes());
				
				holder.ch.setOnClickListener(new ToggleClickListener(position));			
				if (holder.chkEnable != null) {
					// The listener is cleared before setChecked, so binding a recycled row does
					// not fire setChannelEnabled for the position that row showed before.
					holder.chkEnable.setOnCheckedChangeListener(null);
					holder.chkEnable.setChecked(!feeds.shown);
					holder.chkEnable.setOnCheckedChangeListener(
						(v, isChecked) -> setChannelEnabled(position, v, isChecked));	
				}
								
				// RTMP rows lose both the long-press delete and the title menu. Because lanText
				// has no click listener, the Enter key path in dispatchKeyEvent does nothing for
				// them.
				if( feeds.sourceType == ChannelItem.ListType.eRtmp ) {
					// 本機直播頻道不開放修改
					holder.chkEnable.setOnLongClickListener(null);
					holder.lanText.setOnClickListener(null);
				} else {
					holder.chkEnable.setOnLongClickListener(
							(v) -> onItemLongClick(position, v));
					holder.lanText.setOnClickListener(
							(v) -> showItemMenu(position, v));						
				}						
							
    			// A bitmap already on the item is preferred. Otherwise the icon is loaded through
    			// Glide, but only while a network is available. Offline, a recycled row keeps
    			// whatever image it had.
    			if( feeds.thumbnail != null )
    				holder.lanIcon.setImageBitmap(feeds.thumbnail);
    			else
    			if( DataStore.isNetworkConnected( inflater.getContext() )) {
    				// 頻道圖示不存在, 使用網路下載
                    String thumbUrl = feeds.thumbnailUrl;
                    if (thumbUrl == null || thumbUrl.length() == 0)
						holder.lanIcon.setImageResource(R.drawable.ic_video);
                    else {
                        // The URL is treated as a format template when it contains "s%d". For
                        // example, ".../s%d/x.jpg" becomes ".../s64/x.jpg", which asks for a
                        // 64-pixel size.
                        if (thumbUrl.contains("s%d"))
                            thumbUrl = String.format(thumbUrl, 64);
                        Glide.with(inflater.getContext()).load(thumbUrl).placeholder(R.drawable.ic_google).into(holder.lanIcon);
                    }
                }
			}
 
            convertView.setBackgroundColor(alternateColors[position % alternateColors.length]);		    
            return convertView;
        }        
    }
    
    /**
     * Result callback of the playlist YoutubeTask. The dialog is closed only on success, so after
     * a failed lookup the user can correct the ID.
     */
    private void addYtListChannel(DialogInterface dialog, boolean fetchOk, 
    		String titleName, String channelUrl, String iconUrl) {
    	if( fetchOk ) {
			ChannelItem item = new ChannelItem(titleName, channelUrl, 
					null, iconUrl, "true");
			item.sourceType = ChannelItem.ListType.eYtListItems;
			item.setGroup(sourceName.getText().toString());
			item.userDefined = true;
			addOrUpdateChannel(item);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			modified = true;
			reloadChannels = true;    	           	                        
    	
			AppUtils.showToast( this, getString(R.string.playlist_added) + titleName );
			dialog.dismiss();
    	}
    	else        	
			AppUtils.showToast( this, getString(R.string.playlist_not_exists) );
	}
    
    /**
     * Ids are not shown in order: 8 appears after 3 and there is no 6. showAddChannelMenuItem
     * dispatches by id, so the id, not the position, decides the action.
     */
    private QuickActionPopup prepareAddMenu() {
        QuickActionPopup qa = new QuickActionPopup(this, 1);
        qa.addItem(0, R.string.add_yt_feeds_menu);
        qa.addItem(1, R.string.employ_new_yt_list_items_dialog_title);
        qa.addItem(2, R.string.add_daily_feeds_dialog_title);
        qa.addItem(3, R.string.add_rss_feeds_menu);
        qa.addItem(8, R.string.search_tv_grid);
        qa.addItem(4, R.string.add_channel_list_menu);
        qa.addItem(5, R.string.add_yt_search_feeds_menu);
        qa.addItem(7, R.string.add_df_search_feeds_menu);    			
        qa.setItemListener(
                (menu, cmd) -> showAddChannelMenuItem(menu, cmd)
        );
        return qa;
    }

    /**
     * Builds a form with the group row, a URL field and a name field. onTVGrid validates the input
     * when OK is pressed.
     */
    private void addTVGridFeeds() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle(R.string.employ_new_tv_grid_channel_dialog_title);
		alertDialogBuilder.setIcon(R.drawable.ic_subscribe);
		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
		TextView lbName = new TextView(this);
		lbName.setText(R.string.employ_new_tv_grid_channel_dialog_url);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtUrl = new EditText(this);
		txtUrl.setHint(R.string.tv_grid_url_hint);
		dv.addView(txtUrl);
		lbName = new TextView(this);
		lbName.setText(R.string.edit_title);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtName = new EditText(this);
		dv.addView(txtName);
		alertDialogBuilder.setView(dv)
		   .setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onTVGrid(txtName, txtUrl, dialog, which))
		  .setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which))
		  .setNeutralButton( R.string.ok_dialog_help, (dialog, which) -> onDmHelpNeutral(dialog, which));
		AlertDialog dm = alertDialogBuilder.create();
		dm.show();	   
		// getButton returns a button only after show(). Replacing its click listener there stops
		// the neutral button from closing the dialog, so showHelp can open on top of it.
		Button b = dm.getButton(DialogInterface.BUTTON_NEUTRAL);
		b.setOnClickListener((vn) -> showHelp(vn));	
	}

	/**
	 * The Dailymotion counterpart of addYtSearchFeeds. onDmSearch stores the keyword as an
	 * eDMSearch channel.
	 */
	private void addDFSearchFeeds() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle(R.string.employ_new_df_search_dialog_title);
		alertDialogBuilder.setIcon(R.drawable.ic_dailymotion);
		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
		TextView lbName = new TextView(this);
		lbName.setText(R.string.player_df_push);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtKeyword = new EditText(this);
		dv.addView(txtKeyword);
		lbName = new TextView(this);
		lbName.setText(R.string.edit_title);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtName = new EditText(this);
		dv.addView(txtName);
		alertDialogBuilder.setView(dv);
		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onDmSearch(txtName, txtKeyword, dialog, which));
		alertDialogBuilder.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which));
		alertDialogBuilder.show();
	}
	
	/**
	 * Same name and keyword fallback as onYtSearch. For example, keyword "" and name "music" give
	 * keyword "music". Only the source type differs.
	 */
	private void onDmSearch(
			EditText txtName, EditText txtKeyword,
			DialogInterface dialog, int id) {
		dialog.dismiss();
		String name = txtName.getText().toString().trim();									
		String keyw = txtKeyword.getText().toString().trim();
        if( keyw.length() == 0 )
        	keyw = name;
        if( name.length() == 0 )
        	name = keyw;
		if ( keyw.length() != 0 ) {
			ChannelItem item = new ChannelItem(name, keyw, null, null, "true");
			item.sourceType = ChannelItem.ListType.eDMSearch;
			item.setGroup(sourceName.getText().toString());
			item.userDefined = true;
			item.sortOrder = ChannelItem.SortOrder.eNone;
			addOrUpdateChannel(item);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			this.modified = true;
			this.reloadChannels = true;
		}
	}
	
	/**
	 * The playlist-ID form. Like addTVGridFeeds, its neutral button is rewired after show to
	 * display help without closing.
	 */
	private void addYouTubeListItems() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle(R.string.employ_new_yt_list_items_dialog_title);
		alertDialogBuilder.setIcon(R.drawable.ic_youtube_list);
		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
		TextView lbName = new TextView(this);
		lbName.setText(R.string.employ_new_yt_list_items_dialog_text);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtPlaylistId = new EditText(this);
		dv.addView(txtPlaylistId);
		alertDialogBuilder.setView(dv)
		   .setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onYtListItems(txtPlaylistId, dialog, which))
		  .setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which))
			.setNeutralButton( R.string.ok_dialog_help, (dialog, which) -> onYtHelpNeutral(dialog, which));
		AlertDialog dm = alertDialogBuilder.create();
		dm.show();
		Button b = dm.getButton(DialogInterface.BUTTON_NEUTRAL);
		b.setOnClickListener((vn) -> showYtListHelp(vn));
	}
	
	private void showYtListHelp(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder
		.setMessage(R.string.explain_yt_list_items)
			.show();	    	
	}
	
	private void showYtChannelHelp(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder
		.setMessage(R.string.explain_yt_channel)
			.show();	    	
	}

    /**
     * Each call creates a new EditText and stores it in the sourceName field, so callers that read
     * sourceName get the row of the dialog built last. The margins are raw pixels, not dp.
     */
    private View buildNameRow(String currName) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView lbName = new TextView(this);
        lbName.setText(R.string.employ_new_yt_dialog_channel_name);
        lbName.setTextColor(Color.WHITE);
        linearLayout.addView(lbName);
        sourceName = new EditText(this);
        sourceName.setLayoutParams(
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sourceName.clearFocus();
        if (currName != null)
			sourceName.setText(currName);
        linearLayout.addView(sourceName);
        TextView pickGroupButton = new TextView(this);
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        pickParams.setMargins(40, 0, 10, 0);
        pickGroupButton.setLayoutParams(pickParams);
        pickGroupButton.setTextColor(Color.BLUE);
        pickGroupButton.setText(R.string.edit_source_name_list);
        pickGroupButton.setBackgroundResource(R.drawable.foldable);
        pickGroupButton.setOnClickListener(v -> {
            // Offers the group names from DataStore. Picking one copies it into the current
            // sourceName field; the user can also type a new group.
            ArrayList groupNames = DataStore.getGroupNames(false);
            final String[] items = (String[]) groupNames.toArray( new String[groupNames.size()]);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setItems(items, (dialog, item) -> sourceName.setText(items[item]));
            AlertDialog alert = builder2.create();
            alert.show();
        });
        linearLayout.addView(pickGroupButton);
        return linearLayout;
    }

    /**
     * API 24 and above need the mode flag. Older systems use the single-argument form.
     */
    private Spanned toHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }
	
	private void addRssFeeds() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle(R.string.add_rss_feeds_dialog_title);
		alertDialogBuilder.setIcon(R.drawable.ic_rss);
		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
		TextView lbName = new TextView(this);
		lbName.setText(R.string.add_rss_feeds_dialog_text);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtRssUrl = new EditText(this);
		dv.addView(txtRssUrl);
		alertDialogBuilder.setView(dv);
		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onRssFeed(txtRssUrl, dialog, which));
		alertDialogBuilder.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which));
		alertDialogBuilder.show();	   
	}
	
	private void addYtSearchFeeds() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		// 表單設計與事件註冊
		alertDialogBuilder.setTitle(R.string.employ_new_yt_search_dialog_title);
		alertDialogBuilder.setIcon(R.drawable.ic_youtube_white);

		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
		TextView lbName = new TextView(this);
		lbName.setText(R.string.employ_new_yt_search_dialog_text);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtKeyword = new EditText(this);
		dv.addView(txtKeyword);
		lbName = new TextView(this);
		lbName.setText(R.string.edit_title);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtName = new EditText(this);
		dv.addView(txtName);				
		alertDialogBuilder.setView(dv);
		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onYtSearch(txtName, txtKeyword, dialog, which));
		alertDialogBuilder.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which));
		alertDialogBuilder.show();
	}
		
	/**
	 * Command 1 imports a channel text file, and command 2 offers a choice between backup export
	 * and restore.
	 */
	private void showImportMenu(View v) {
        QuickActionPopup qa = new QuickActionPopup(this, 1);
        qa.addItem(1, R.string.import_desc);
        qa.addItem(2, R.string.backup_data);
        qa.setItemListener(
            (menu, cmd) -> {
                switch(cmd) {
                    case 1:
                        // Below Android 13, reading shared storage needs READ_EXTERNAL_STORAGE.
                        // Without it, a rationale dialog leads to the permission request and the
                        // picker is not opened this time.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                && ContextCompat.checkSelfPermission(edit_channel_activity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // 請求儲存卡快取權限
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                            dialog.setMessage(R.string.permission_rationale);
                            dialog.setPositiveButton(R.string.ok_dialog_ok,
                                    (id, what) -> requestReadStoragePermission(id, what));
                            dialog.show();
                            return;
                        }
                        try {
                            // Phones use the system document picker (result 965). Other devices,
                            // or a failure to launch that picker, fall back to FileDialog limited
                            // to txt and xml (result 969).
                            if (AppUtils.isPhone(edit_channel_activity.this)) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.setType("text/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(intent, 965);
                                return;
                            }
                        } catch (Exception ex) {
                        }
                        Intent intent = new Intent(getBaseContext(), FileDialog.class);
                        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
                        intent.putExtra("CAN_SELECT_DIR", false);
                        //设置格式过滤器
                        intent.putExtra("FORMAT_FILTER", new String[]{"txt", "xml"});
                        startActivityForResult(intent, 969);
                        break;

                    case 2:
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.backup_data)
                                .setMessage(R.string.export_data_message)
                                .setPositiveButton(R.string.export_data,
                                        (id, what) -> createBackupDocument(id, what))
                                .setNegativeButton(R.string.restore_data,
                                        (id, what) -> openBackupDocument(id, what))
                                .setNeutralButton(R.string.ok_dialog_cancel,
                                        (id, what) -> cancel(id, what));
                        dialog.show();
                        break;

                }
            }
        );
		qa.showAt(v);
		qa.setAnimationIndex(5);
	}

	private void requestReadStoragePermission(DialogInterface dialog, int id) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                966
        );
    }

	/**
	 * The suggested name is "<app name>-backup-<yyyy-MM-dd>.zip". Case 968 looks for the
	 * "-backup-" marker when restoring. If the create-document intent cannot be started, a
	 * FileDialog picks a directory instead (result 970).
	 */
	private void createBackupDocument(DialogInterface dialog, int id) {
        dialog.dismiss();
        try {
            Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            createIntent.addCategory(Intent.CATEGORY_OPENABLE);
            createIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip")); // 要匯出的格式
            String dateFormat = "yyyy-MM-dd";
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String newForm = df.format(new Date());
            String newFilename = getString(R.string.app_name) + "-backup-" + newForm + ".zip";
            createIntent.putExtra(Intent.EXTRA_TITLE, newFilename);
            startActivityForResult(createIntent, 967);
        } catch (Exception ex){
            // 路徑選用檔案選擇根目錄
            Intent intent = new Intent(getBaseContext(), FileDialog.class);
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("CAN_SELECT_DIR", true);
            intent.putExtra("FORMAT_FILTER", new String[]{"none"});
            startActivityForResult(intent, 970);
        }
    }

    /**
     * Opens a zip through the document picker (result 968). If that fails, a zip-filtered
     * FileDialog is used instead (result 971).
     */
    private void openBackupDocument(DialogInterface dialog, int id) {
        dialog.dismiss();
        try {
            Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            openIntent.addCategory(Intent.CATEGORY_OPENABLE);
            openIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip")); // 要開啟的格式
            startActivityForResult(openIntent, 968);
        } catch (Exception ex) {
            Intent intent = new Intent(getBaseContext(), FileDialog.class);
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", new String[]{"zip"});
            startActivityForResult(intent, 971);
        }
    }
	
	/**
	 * Shared result callback for both YouTube lookups in onYoutubeKey. On success it adds or
	 * replaces the channel and dismisses the dialog. On failure it shows a toast.
	 */
	private void onYoutubeName( 
			DialogInterface dialog, boolean fetchOk, 
	    	String titleName, String channelUrl, String iconUrl) {    		
	    	if( fetchOk ) {
    			ChannelItem item = new ChannelItem(titleName, channelUrl, 
    					null, iconUrl, "true");
    			item.sourceType = ChannelItem.ListType.eYoutube;
    			item.setGroup(sourceName.getText().toString());
    			item.userDefined = true;
				addOrUpdateChannel(item);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				modified = true;
				reloadChannels = true;    	           	                        
	    	
            	AppUtils.showToast( edit_channel_activity.this, getString(R.string.channel_added) + titleName );	    		
    			dialog.dismiss();
	    	}
	    	else            		
    			AppUtils.showToast( edit_channel_activity.this, getString(R.string.channel_not_exists) );	    					
    	}
	
    /**
     * If a channel with the same URL exists, it is replaced in place. Otherwise the new item goes
     * before the first channel of the same group, or at the top. For example, in [A(g1), B(g2),
     * C(g2)] a new g2 item lands at index 1. Exceptions are swallowed, and nothing happens when
     * the list is not loaded.
     */
    static void addOrUpdateChannel(ChannelItem item) {
        if (channels == null)
            return;
        try {
			int newPos = -1;
            String ngroup = item.getGroup();
			for (int i = 0; i < channels.size(); i++) {
			    ChannelItem chx = (ChannelItem) channels.get(i);
			    if (chx.url.equals(item.url)) {
			        channels.set(i, item);
			        return;
                }
			    // 頻道歸類排序: 插入同群組的第一個位置
                if (newPos == -1 && ngroup.equals(chx.getGroup()))
                    newPos = i;
            }
			if( newPos != -1 )
				channels.add(newPos, item);
			else
				channels.add(0, item);
        } catch(Exception ex) {
        }
    }


	// onCreate: 相關按鈕的功能鍵, 影音列表的拖曳事件與外觀, 影音名稱與其他內容的呈現與編輯...
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A canceled result is set up front, so leaving by any path that does not reach onOk
        // reports no change.
        setResult(RESULT_CANCELED, null);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_channel);		
		getWindow().setFlags(		WindowManager.LayoutParams. FLAG_FULLSCREEN ,
				 					WindowManager.LayoutParams. FLAG_FULLSCREEN );
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The default stays true when the extra is absent.
        if (getIntent().hasExtra("sortable"))
        	sortable = getIntent().getBooleanExtra("sortable", true);

		ImageView back = (ImageView) findViewById(R.id.close_button);
		if( back != null )
			back.setOnClickListener(v -> onBackClick(v));
		
		CheckBox chkEnableAll = (CheckBox) findViewById(R.id.dmEnableAll);		
		chkEnableAll.setOnCheckedChangeListener(
				(v, isChecked) -> onEnableAllChange(v, isChecked)
		);		
				
		TextView btnAdd = (TextView) findViewById(R.id.btnAdd); 
		if( btnAdd != null )
			btnAdd.setOnClickListener(v -> showAddMenu(v));
			
		ImageView btnImport = (ImageView) findViewById(R.id.btnImport); 
		if( btnImport != null )
			btnImport.setOnClickListener(v -> showImportMenu(v));

		// The static list is taken from DataStore each time the activity is created, including
		// after recreate() following a restore.
		channels = DataStore.getAllChannels();
		adapter = new ChannelAdapter(this);
		list = (TouchListView) getListView();
		setListAdapter(adapter);
		// The drag and remove callbacks come from method references declared as fields below.
		list.setDropListener(onDrop);
		list.setRemoveListener(onRemove);	
		list.setFastScrollEnabled(true);
    }    
	
	private void onEnableAllChange(CompoundButton buttonView, boolean isChecked) {
		if (adapter != null)
			adapter.setAllEnabled(isChecked);
	}
	
	/**
	 * Runs when the zip restore started from the document picker finishes. On success the channels
	 * are reloaded and the activity is recreated so onCreate picks up the new list. The progress
	 * dialog closes in either case.
	 */
	private void onImportDone(ProgressDialog dialog, final boolean ok) {
		if (ok) {
			DataStore.loadChannels(this, true, null);
			recreate();
		}
		dialog.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code maps to one launcher in this activity: 962 channel picker, 965 and 969
		// channel-file import, 967 and 970 backup export, 968 and 971 backup restore.
		switch( requestCode ) {
			case 962:	
				// 頻道管理列表: 選定匯入的頻道
				if (resultCode == Activity.RESULT_OK) {
					if (data == null)
						return;
					Bundle bd = data.getExtras();
					if (bd == null)
						return;
					try {
                        // The picker returns a list of name/link/picture maps. Each one becomes a
                        // user-defined YouTube channel with no group, merged by URL through
                        // addOrUpdateChannel.
                        ArrayList<HashMap<String, String>> selectedChannels =
                                (ArrayList<HashMap<String, String>>) bd.getSerializable(
                                        "select_channels");
                        if (selectedChannels != null) {
                            for (HashMap<String, String> n : selectedChannels) {
                                String name = n.get("name");
                                String link = n.get("link");
                                String picture = n.get("picture");
                                ChannelItem item = new ChannelItem(name, link, null, picture, "true");
                                item.sourceType = ChannelItem.ListType.eYoutube;
                                item.userDefined = true;
                                addOrUpdateChannel(item);
                            }
                        }
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        modified = true;
                        reloadChannels = true;
                    } catch (Exception ex) {
                    }
				}
				return;
				
			case 963:	
				// 頻道管理列表
				if (resultCode == 1) {
					// 影音清單重新載入
                    DataStore.resetGroups();
                    channels = null;
				}
				return;
				
			case 965:	
				// 檔案選取視窗
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null)
                        return;
                    try {
                        Uri uri = data.getData();
                        if (uri == null)
                            return;
                        // The stream is parsed into ChannelItems and merged one by one, so entries
                        // whose URLs already exist replace the current items in place.
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        if (inputStream == null)
                            return;
                        ArrayList imported = DataStore.parseChannels(inputStream);
                        inputStream.close();
                        for (Object o : imported)
                            addOrUpdateChannel((ChannelItem) o);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        modified = true;
                        reloadChannels = true;
                    } catch (Exception ex) {
                    }
                }
				return;
			
			case 967:
				if (resultCode == Activity.RESULT_OK && data != null) {
					if( data.getData() != null ) {
						// The dialog is non-cancelable and shows progress from 0 to 100.
						// BackupHelper reports into it, and closeProgressDialog closes it when the
						// export ends.
						final ProgressDialog dialog = new ProgressDialog(this);
						dialog.setTitle(R.string.export_data);
						dialog.setCancelable(false);
						dialog.setIndeterminate(false);
						dialog.setMax(100);
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.show();
						BackupHelper bm = new BackupHelper(this);
						bm.exportTo(data.getData(), dialog,
								(ok) -> closeProgressDialog(dialog, ok));
					}
				}
				return;

            case 968:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
                    if( uri != null ) {
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    // The display name decides whether the restore is offered.
                                    // Only names containing "-backup-" and ending in ".zip", as
                                    // produced by createBackupDocument, get the confirmation;
                                    // other files are ignored without feedback.
                                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    String fileName = cursor.getString(columnIndex);
                                    if (fileName.contains("-backup-") && fileName.endsWith(".zip")) {
                                        // 是否要還原 (BackupHelper importFromUri)
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                                .setTitle(R.string.restore_data)
                                                .setMessage(String.format(getString(R.string.restore_data_message), fileName))
                                                .setPositiveButton(R.string.ok_dialog_ok, (id, what) -> startBackupRestore(data, id, what))
                                                .setNeutralButton(R.string.ok_dialog_cancel, (id, what) -> cancel(id, what));
                                        dialog.show();
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
				}
				return;

			case 969:	// Legacy file chooser
				try {
					File file = null;
					// FileDialog returns its choice as the RESULT_PATH extra. The file is read
					// only if it exists, and any error, including a missing intent, is swallowed.
					final String ret = data.getStringExtra("RESULT_PATH");
					file = new File(ret);
                    if (file.exists()) {
                        InputStream inputStream = new FileInputStream(file);
                        ArrayList imported = DataStore.parseChannels(inputStream);
                        inputStream.close();
                        for (Object o : imported)
                            addOrUpdateChannel((ChannelItem) o);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        modified = true;
                        reloadChannels = true;
                    }
				} catch(Exception ex) {}
				return;

			case 970:
				try {
					// RESULT_PATH is a directory here. The backup file is created inside it using
					// the same date-stamped name as the document-picker export.
					final String bakPath = data.getStringExtra("RESULT_PATH");
                    String dateFormat = "yyyy-MM-dd";
                    SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
                    String newForm = df.format(new Date());
					File file = new File(bakPath, getString(R.string.app_name) +
                            "-backup-" + newForm + ".zip");
					BackupHelper bm = new BackupHelper(this);
					bm.exportToFile(file);
				} catch(Exception ex) {}
				return;

            case 971:
                try {
                    // Restores from a zip path picked by FileDialog. onRestoreDone reloads and
                    // recreates only when the restore succeeds.
                    final String filename = data.getStringExtra("RESULT_PATH");
                    BackupHelper bm = new BackupHelper(this);
                    bm.importFile(new File(filename), (done) -> onRestoreDone(done));
                } catch(Exception ex) {}
                return;
			}
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result flag is ignored. Only the progress dialog is closed.
     */
    private static void closeProgressDialog(ProgressDialog dialog, boolean ok) {
        dialog.cancel();
    }

    /**
     * Starts only after the user confirms. The progress dialog blocks interaction until
     * onImportDone closes it.
     */
    private void startBackupRestore(Intent data, DialogInterface id, int what) {
        id.dismiss();
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.restore_data);
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        BackupHelper bm = new BackupHelper(this);
        bm.importFromUri(data.getData(), dialog,
                (ok) -> onImportDone(dialog, ok));
    }

    private void onRestoreDone(boolean done) {
	    if (done) {
	        DataStore.loadChannels(this, true, null);
	        recreate();
	    }
    }

    @Override
	public void onResume() {
        super.onResume();
		SharedPreferences mPref = AppUtils.getAppPreferences(this);		
		if( mPref != null ) {
			// A stored size of 0 means the default is in use, and the size is then derived from
			// the screen. Because DataStore.ratio is static, the value also reaches other screens.
			DataStore.ratio = mPref.getFloat("explain_font_size", 0.0f);
			if( DataStore.ratio == 0.0f ) {
			    // 使用預設字型大小時, 計算螢幕寬度可以容納的字數
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                try {
                    TextView testWidth = (TextView)this.findViewById(R.id.txtMeasure);
                    int sampleText = (metrics.widthPixels > metrics.heightPixels) ?
                            R.string.measure_text_1: R.string.measure_text_2;
                    testWidth.setText(sampleText);
                    testWidth.measure(metrics.widthPixels, metrics.heightPixels);
                    // The ratio scales the measured sample text to the screen width. For example,
                    // a 1080-pixel-wide screen and a sample 540 pixels wide give 1080 × 11 / 540 =
                    // 22.
                    DataStore.ratio = metrics.widthPixels * 11.0f / testWidth.getMeasuredWidth();
                } catch(Exception ex) {
                    // Fallback when measuring fails. For example, a 1080×1920 screen gives 1080 /
                    // 30 = 36.
                    DataStore.ratio = Math.min(metrics.widthPixels, metrics.heightPixels) / 30.0f;
                }
            }
        }
        try {
            if (adapter != null && list != null) {
                // Row 0 is inflated off-screen and measured unconstrained, so the drag list knows
                // a row's height. Any exception here is only printed.
                View chV = adapter.getView(0, null, list);
                if (chV != null) {
                    int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    chV.measure(measureSpecWidth, measureSpecHeight);
                    list.setItemHeight(chV.getMeasuredHeight());
                }
                list.invalidateViews();
            }
			View baseLayout = findViewById(R.id.baseLayout);
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFFDB9D, 0xFF38C3FE});
            gd.setCornerRadius(0f);
            baseLayout.setBackground(gd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    /**
     * The channel list and groups are written only when reloadChannels is set. Visibility is
     * always written. RESULT_OK tells the caller something changed.
     */
    private void onOk(DialogInterface dialog, int id) {
    	dialog.dismiss();
		if( reloadChannels ) {
            DataStore.setGroups( channels );
			DataStore.saveUserChannels(this);
        }
		DataStore.saveVisibility( this );
        setResult(RESULT_OK, null);       
        finish();	        		
    }
    
    private void onNoSave(DialogInterface dialog, int id) {
    	dialog.dismiss();
		// Clearing the static list drops this activity's edited copy. onCreate reloads the list
		// from DataStore next time.
		channels = null;
        setResult(RESULT_CANCELED, null);
        finish();    		
    }
    
    /**
     * When nothing was modified, the activity exits at once. Otherwise the user chooses Save
     * (onOk), Don't Save (onNoSave) or Cancel, which keeps editing.
     */
    public void confirmExit() {
    	if( modified == false ) {
            setResult(RESULT_CANCELED, null);
    		finish();
    		return;
    	}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle( R.string.ok_dialog_title );
		alertDialogBuilder.setMessage(R.string.ok_dialog_text);
		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_save,
				(dialog, which) -> onOk(dialog, which))
		.setNeutralButton(R.string.ok_dialog_no_save, (dialog, which) -> onNoSave(dialog, which))
		.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which));		
        alertDialogBuilder.show();
    }

    private TouchListView.DropListener onDrop = this::moveChannel;


    private TouchListView.RemoveListener onRemove = this::removeChannel;
    
    /**
     * The target index applies to the list after removal. For example, moving from 0 to 2 in [A,
     * B, C] first gives [B, C], then [B, C, A].
     */
    private void moveChannel(int from, int to) {
        ChannelItem obj = (ChannelItem) channels.remove(from);
        channels.add(to, obj);
        modified = true;
        reloadChannels = true;
        if( list != null )
            list.invalidateViews();
    }
    
    /**
     * Called by TouchListView's remove gesture. Unlike deleteItem, it asks for no confirmation and
     * leaves the cached icon file in place.
     */
    private void removeChannel(int which) {
        channels.remove(which);       
        if( adapter != null )
            adapter.notifyDataSetChanged();
        modified = true;
        reloadChannels = true;
    }
    
    /**
     * Up on the first row moves focus to the close button. The Menu key opens the add menu.
     * Returning true stops the public onKeyDown from passing the key to the superclass.
     */
    private boolean onKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (list != null && list.isFocused() &&
                    list.getSelectedItemPosition() == 0) {
                list.clearFocus();
                View v = this.findViewById(R.id.close_button);
                if( v != null )
                	v.requestFocus();
                return true;
            }
        }
        else        
        if (keyCode == KeyEvent.KEYCODE_MENU) {			
        	View btnMenu = findViewById(R.id.btnAdd);
        	if( btnMenu != null )
        		btnMenu.callOnClick();			
            return true;
        }
        return false;
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (onKeyDown(keyCode) == true)
            return true;
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Center and Enter on a focused list click the selected row's title, which opens its item
		// menu. When a title has no click listener, false is returned and the superclass never
		// sees the key.
		int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (list != null && list.isFocused()) {
                    try {
                        View v = list.getSelectedView();
                        if (v != null) {
                            ChannelAdapter.ViewHolder h = (ChannelAdapter.ViewHolder) v.getTag();
                            if (h != null && h.lanText != null)
                                return h.lanText.callOnClick();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
		return super.dispatchKeyEvent(event);
	}
    
    private void onBackClick(View v) {
		confirmExit();
    }

    /**
     * The cmd values are the ids given in prepareAddMenu. Ids with no case are ignored.
     */
    private void showAddChannelMenuItem(QuickActionPopup menu, int cmd) {
	    switch (cmd) {
            case 0: {
                addYouTubeChannelFeeds();
                break;
            }
            case 1: {
                addYouTubeListItems();
                break;
            }
            case 2: {
                addDailyFeeds();
                break;
            }
            case 3: {
                addRssFeeds();
                break;
            }
            case 4:
                openChannelPicker();
                break;
            case 5:
                addYtSearchFeeds();
                break;
            case 7: {
                addDFSearchFeeds();
                break;
            }
            case 8: {
                addTVGridFeeds();
                break;
            }
        }
    }

    private void showAddMenu(View v) {
		QuickActionPopup qa = prepareAddMenu();
		qa.showAt(v);
		qa.setAnimationIndex(5);
    }
    
    /**
     * The selection comes back through onActivityResult under request code 962.
     */
    private void openChannelPicker() {
        Intent intent = new Intent(edit_channel_activity.this, add_channel_activity.class);
        startActivityForResult(intent, 962);
    }
        
    /**
     * The Dailymotion user form. onDailyFeed trims the entry and starts the user lookup.
     */
    private void addDailyFeeds() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle(R.string.add_daily_feeds_dialog_title);
		alertDialogBuilder.setIcon(R.drawable.ic_dailymotion);								

		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
		TextView lbName = new TextView(this);			        		
		lbName.setText(R.string.add_daily_feeds_dialog_text);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtDailyUser = new EditText(this);
		dv.addView(txtDailyUser);
		alertDialogBuilder.setView(dv);			        		
		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onDailyFeed(txtDailyUser, dialog, which));
		alertDialogBuilder.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which));
		alertDialogBuilder.show();		
	}
	    
	/**
	 * The user-handle and channel-ID fields are alternatives; onYoutubeKey uses the handle first.
	 * The neutral button is rewired after show to display the channel help without closing the
	 * dialog.
	 */
	private void addYouTubeChannelFeeds() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		// 表單設計與事件註冊
		alertDialogBuilder.setTitle(R.string.employ_new_youtube_list_dialog_title);		
		alertDialogBuilder.setIcon(R.drawable.ic_youtube);		
		
		LinearLayout dv = new LinearLayout(this);
		dv.setOrientation(LinearLayout.VERTICAL);
		dv.addView(buildNameRow(null));
        TextView lbName = new TextView(this);			        		
		lbName.setText(R.string.employ_new_youtube_list_dialog_user);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtUserName = new EditText(this);			        		
		txtUserName.setHint("@XXX");
		dv.addView(txtUserName);				
		lbName = new TextView(this);			        		
		lbName.setText(R.string.employ_new_youtube_list_dialog_chid);
		lbName.setTextColor(Color.WHITE);
		dv.addView(lbName);
		EditText txtChannelId = new EditText(this);			        		
		dv.addView(txtChannelId);				
		alertDialogBuilder.setView(dv);			        		
		alertDialogBuilder.setPositiveButton(R.string.ok_dialog_ok,
			(dialog, which) -> onYoutubeKey(txtUserName, txtChannelId, dialog, which));
		alertDialogBuilder.setNegativeButton(R.string.ok_dialog_cancel, (dialog, which) -> cancel(dialog, which));
		alertDialogBuilder.setNeutralButton(R.string.ok_dialog_help, (dialog, which) -> onYtHelpNeutral(dialog, which));
		AlertDialog dm = alertDialogBuilder.create();
		dm.show();
		Button b = dm.getButton(DialogInterface.BUTTON_NEUTRAL);
		b.setOnClickListener((vn) -> showYtChannelHelp(vn));
	}
}
