/*
 * Shows a scrolling grid of video thumbnails, built for remote-control navigation, for the list
 * named by the intent's "url" extra. loadItems asks VodListParser for one page. onItemsLoaded
 * converts each item's text, and on the closing null item it adds a "more" tile and hands the list
 * to ChannelGridAdapter, which groups it into rows of channelCount cells. refreshLayout picks the
 * column count from the screen orientation and preferences, sizes the cells, and creates or
 * regroups the adapter; it runs on resume and on configuration changes. D-pad keys move a hovered
 * cell through moveSelection, and Enter or a tap either plays the item through SourceSelector or
 * loads the next page.
 */
package com.seldeto.taiwan_news_yt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldeto.tv_leanback.SearchActivity;

import app.source.CacheManager;
import app.source.SourceSelector;
import app.source.StoredCache;
import app.source.VideoLinkFinder;
import app.source.VodListParser;

import text.BookPageParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class collectGridActivity extends Activity {
	private ListView listView = null;
	private ChannelGridAdapter adapter = null;
	/**
	 * Number of columns the adapter's rows are currently grouped by; refreshLayout compares it
	 * with the preferred count to decide whether to regroup.
	 */
	private int channelCount = 0;
	private StoredCache source = null;
	private LinkedHashMap params = null;
	/**
	 * Page passed to VodListParser. It starts at 1 and is raised by the "more" tile, which is
	 * offered only while it is below 10.
	 */
	private int page = 1;
	/**
	 * Latest loaded list, shared with the adapter's rebuildRows. It is replaced only when a load
	 * finishes while an adapter exists.
	 */
	private ArrayList items = null;
	/**
	 * Selector started by the last tap on a video. onResume stops it when the activity comes back.
	 */
	private SourceSelector task = null;
	/**
	 * Style last applied to the background. The initial -1 makes the first refreshLayout apply any
	 * stored style other than -1.
	 */
	private int backgroundStyle = -1;

	class ChannelGridAdapter extends BaseAdapter {
		private ArrayList rows;
		private LayoutInflater inflater;
		private Context context;
		private LinearLayout.LayoutParams cellParams;
		int selectedColumn = 0;
		int selectedRow = 0;
		private View focusedView = null;
		private StoredCache source = null;
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The previous selector is dropped before anything else, so a "more" tap leaves
				// task null.
				task = null;

				final VideoItem vo = (VideoItem) view.getTag(R.id.tagVideo);
				if (vo != null) {
					// The tile that onItemsLoaded appends is recognised by this thumbnail name,
					// and tapping it fetches the next page instead of playing anything.
					if ("the_more.png".equals(vo.thumbnailUrl)) {
						page++;
						loadItems();
					} else {
						// Auto-pick lets the selector choose a source by itself, and
						// playWithChoice starts from the item's own source key.
						task = new SourceSelector(context, null)
								.setTitle(vo.title).enableAutoPick()
								.setTitleFrom(vo).setLogo(vo.thumbnailUrl)
								.setSources(vo.getSources());
						task.playWithChoice(vo.getSourceKey());
					}
				}
			}
		};

		/**
		 * Populates a View using the data from VideoItem object.
		 */
		private void bindView(VideoItem item, ImageView imageview) {
			imageview.setPadding(9, 10, 9, 9);
			// The item travels on the image view's tag, so the shared clickListener can tell which
			// video was tapped.
			imageview.setTag(R.id.tagVideo, item);
			imageview.setOnClickListener(clickListener);
			imageview.setLayoutParams(cellParams);
			AppUtils.loadGlideImage(context, item.thumbnailUrl, imageview, 0);
		}

		@SuppressWarnings("unchecked")
		@Override
		public ArrayList getItem(int position) {
			ArrayList item = null;
			// Positions at or past the end give null; moveSelection uses that null to detect a row
			// beyond the list.
			if (position < rows.size()) {
				item = (ArrayList) rows.get(position);
			}
			return item;
		}

		void moveSelection(ListView listView, int hor, int ver) {
			// Rows may be shorter than the column count, so the column is clamped later against
			// the target row's size.
			int column = selectedColumn + hor;
			int row = selectedRow + ver;
			int count = this.getCount();
			// A move past the last row is pulled back onto it; a target before the first row
			// leaves the selection unchanged.
			if (row == count) {
				row--;
			}

			try {
				ArrayList list = this.getItem(row);
				if (list == null) {
					// A missing row is stepped over once more in the same direction, and the
					// bounds check below then rejects it.
					row += ver;
				}
				if (row >= count || row < 0) {
					return;
				}
				selectedRow = row;
				if (list == null) {
					list = this.getItem(row);
				}
				if (list != null) {
					// Clamps the column to the target row. For example, moving down from column 3
					// into a final row of 2 items lands on column 1; a negative column becomes 0.
					int maxColumn = list.size();
					if (column >= maxColumn) {
						column = maxColumn - 1;
					}
					selectedColumn = column < 0 ? 0 : column;
				}

				// Hover is cleared on the old cell before a new one is looked up. If the row is
				// scrolled off screen, getChildAt returns null and no cell stays focused.
				this.setFocusHover(false);
				this.focusedView = null;
				View rowView = listView.getChildAt(selectedRow
						- listView.getFirstVisiblePosition());
				if (rowView != null && rowView instanceof LinearLayout) {
					View cell = ((LinearLayout) rowView)
							.getChildAt(selectedColumn);
					if (cell != null) {
						// Hover is set on the image inside a cell, and clickFocused acts only on a
						// hovered view.
						this.focusedView = cell instanceof TextView
								? cell : cell
										.findViewById(R.id.videoItemImage);
						this.setFocusHover(true);
					}
				}
			} catch (Exception e) {
			}
			// Runs even when the move was rejected or threw, so the list always scrolls to the
			// current row.
			this.setSelectedRow(listView, selectedRow);
		}

		void clickFocused() {
			try {
				// Acts only while the cell is hovered, so Enter does nothing until a d-pad move
				// has marked a cell.
				if (this.focusedView != null && this.focusedView.isHovered()) {
					this.focusedView.callOnClick();
				}
			} catch (Exception e) {
			}
		}

		void setSelectedRow(ListView listView, int row) {
			this.selectedRow = row;
			// Row 1 scrolls to position 0, which keeps the first row visible while the second is
			// selected.
			AppUtils.scrollListTo(listView, row == 1 ? 0 : row);
		}

		void setSource(StoredCache source) {
			this.source = source;
		}

		void setFocusHover(boolean hover) {
			try {
				if (this.focusedView != null
						&& (hover || this.focusedView.isHovered())) {
					this.focusedView.setHovered(hover);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Resize the cell size depends on the orientation.
		 */
		void updateCellSize(int columnCnt) {
			// The cell is square-ish at a 4:3 ratio. For example, cellWidth 432 gives 432x324.
			cellParams = new LinearLayout.LayoutParams(DataStore.cellWidth,
					(int) (DataStore.cellWidth * 0.75f));
			// Fewer columns give wider gaps. With 4 columns, hor is 6 and ver 3; with 10 or more,
			// both stay at 1.
			int hor = 10 - columnCnt;
			if (hor < 1) {
				hor = 1;
			}
			int ver = hor / 2;
			if (ver < 1) {
				ver = 1;
			}
			cellParams.setMargins(hor, ver, hor, ver);
		}

		/**
		 * Rebuild the row with columns grouping.
		 */
		void rebuildRows(int columnCnt) {
			ArrayList row = null;
			rows = new ArrayList();
			try {
				if (items != null) {
					// Groups items in order, filling each row up to columnCnt. For example, 10
					// items in 4 columns give rows of 4, 4 and 2. If a cast fails, the rows built
					// so far are kept.
					for (Iterator itr = items.iterator(); itr.hasNext();) {
						VideoItem item = (VideoItem) itr.next();
						if (row == null || row.size() >= columnCnt) {
							row = new ArrayList(columnCnt);
							rows.add(row);
						}
						row.add(item);
					}
				}
			} catch (Exception e) {
			}
			// Called even when items is null or grouping failed, so the list redraws with whatever
			// rows exist.
			this.notifyDataSetChanged();
		}

		@SuppressWarnings("unchecked")
		ChannelGridAdapter(Context context, int columnCnt) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			AppUtils.loadAssetList(this.context);

			// Cell size must be set first, because rebuildRows triggers a redraw that uses
			// cellParams.
			this.updateCellSize(columnCnt);
			this.rebuildRows(columnCnt);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArrayList row = (ArrayList) this.getItem(position);
			View view;
			LinearLayout linearlayout;
			if (convertView == null) {
				linearlayout = new LinearLayout(context);
				view = linearlayout;
			} else {
				linearlayout = (LinearLayout) convertView;
				// A recycled row is emptied, and its cells are inflated again from scratch for the
				// new position.
				linearlayout.removeAllViews();
				view = convertView;
			}

			linearlayout.setOrientation(LinearLayout.HORIZONTAL);
			linearlayout.setGravity(Gravity.CENTER);

			for (Iterator itr = row.iterator(); itr.hasNext();) {
				VideoItem item = (VideoItem) itr.next();
				final View videoItemView = inflater.inflate(
						R.layout.channel_item, parent, false);

				TextView textView = (TextView) videoItemView
						.findViewById(R.id.videoItemTitle);
				textView.setShadowLayer(5, 0, 0, Color.BLACK);
				textView.setText(item.title);

				final ImageView imageview = (ImageView) videoItemView
						.findViewById(R.id.videoItemImage);
				bindView(item, imageview);

				linearlayout.addView(videoItemView);
			}
			return view;
		}
	}

	private void onItemsLoaded(BookPageParser parser, ArrayList items,
			View progressBar, long startTime, VideoItem item) {
		try {
			// Results that arrive after the activity is destroyed are ignored.
			if (!isDestroyed()) {
				if (item != null) {
					item.setTitle(parser.convert(item.getTitle()));
					// Descriptions of 2 characters or fewer are left unconverted.
					if (item.getDescription() != null
							&& item.getDescription().length() > 2) {
						item.setDescription(parser
								.convert(item.getDescription()));
					}

					items.add(item);
				} else {
					// The "more" tile is added only when the page returned something and fewer
					// than 10 pages have been shown.
					if (items.size() > 0 && page < 10) {
						VideoItem more = new VideoItem(null, getString(
								R.string.more), null, null, null);
						more.setLogo("the_more.png");
						items.add(more);
					}
					// Without an adapter the finished list is not stored in this.items, so the
					// grid stays as it was.
					if (adapter != null) {
						this.items = items;
						adapter.rebuildRows(channelCount);
					}

					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					// Elapsed time is shown in seconds; for example, 2500 ms shows as 2.5.
					if (getIntent().getBooleanExtra("showduration", false)) {
						Toast
								.makeText(
										this,
										"Elapsed:"
												+ (System.currentTimeMillis() - startTime)
												/ 1000f + "\nCount:"
												+ items.size(), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	void loadItems() {
		// Each page starts with a fresh list, but params keeps the titles of the pages before, so
		// the grid shows them again with the new page's titles after them.
		final ArrayList items = new ArrayList();
		final BookPageParser parser = BookPageParser.getInstance(this);
		final View progressBar = findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		final long startTime = System.currentTimeMillis();
		// A null item marks the end of the list.
		new VodListParser().parse(params, page,
				getIntent().getStringExtra("url"),
				item -> onItemsLoaded(parser, items, progressBar, startTime,
						item));
	}

	public void refreshLayout() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences preferences = AppUtils.getAppPreferences(this);
		// if explain_font_size not set, normal font ratio is 11.
		if ((DataStore.ratio = preferences.getFloat("explain_font_size", 0))
				== 0) {
			try {
				TextView textview = (TextView) this.findViewById(R.id.title);
				textview
						.setText(metrics.widthPixels > metrics.heightPixels
								? R.string.title_hor : R.string.title_vert);
				textview.measure(metrics.widthPixels, metrics.heightPixels);
				float width = textview.getMeasuredWidth();
				// The ratio scales the measured title width to 11 units of screen width. For
				// example, a 960 px title on a 1920 px screen gives 22.
				DataStore.ratio = 11 * metrics.widthPixels / width;
			} catch (Exception e) {
				// When the title can't be measured, a screen whose short side is 1080 px gets a
				// ratio of 36.
				DataStore.ratio = Math.min(metrics.widthPixels,
						metrics.heightPixels) / 30f;
			}
		}

		// update maximum item size accordingly
		int columnCnt = metrics.widthPixels > metrics.heightPixels
				? preferences.getInt("hori_channel_cnt", 4) : preferences
						.getInt("verti_channel_cnt", 3);
		// Leaves 10% of the width for margins. For example, 1920 px over 4 columns gives 432.
		DataStore.cellWidth = (int) (metrics.widthPixels * 0.9f / columnCnt);

		// The first call creates the adapter and takes the "Backup" cache. Later calls regroup
		// only when the column count changed, and otherwise just redraw.
		if (adapter == null) {
			channelCount = columnCnt;
			adapter = new ChannelGridAdapter(this, channelCount);
			listView.setAdapter(adapter);
			if (source == null) {
				source = CacheManager.getInstance().getCache("Backup");
			}
			adapter.setSource(source);
		} else if (columnCnt != channelCount) {
			channelCount = columnCnt;
			adapter.updateCellSize(channelCount);
			adapter.rebuildRows(channelCount);
		} else {
			adapter.notifyDataSetChanged();
		}

		AppUtils.greenBackground = preferences.getBoolean(
				"background_color", false);
		// The default style is 1 below Android M and 4 from M on.
		int style = preferences.getInt(
				"background_style",
				android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
						? 1
						: 4);
		// The background is applied again only when the stored style differs from the last one.
		if (this.backgroundStyle != style) {
			this.backgroundStyle = style;
			View layoutView = findViewById(R.id.layout);
			try {
				AppUtils.applyBackgroundStyle(this, layoutView,
						metrics.widthPixels, metrics.heightPixels);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation may change the column count, so the layout is recomputed.
		this.refreshLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// params must exist before loadItems, which passes it to the parser.
		params = new LinkedHashMap();
		loadItems();
		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	public void onDestroy() {
		try {
			if (source != null) {
				CacheManager.getInstance().releaseCache(source);
			}
			source = null;
			Thread.currentThread().interrupt();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			result = true;
			break;
		// result stays false here, so after SearchActivity starts the key is still passed to
		// super.
		case KeyEvent.KEYCODE_SEARCH:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (this.adapter != null) {
				result = true;
				this.adapter.moveSelection(listView, 0, 1);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (this.adapter != null) {
				result = true;
				this.adapter.moveSelection(listView, 0, -1);
			}
			break;
		// At a row's last column the move right changes nothing, so the selection steps down a row
		// instead, with its column clamped to that row.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (this.adapter != null) {
				result = true;
				int col = this.adapter.selectedColumn;
				int row = this.adapter.selectedRow;
				this.adapter.moveSelection(listView, 1, 0);
				if (col == this.adapter.selectedColumn
						&& row == this.adapter.selectedRow) {
					this.adapter.moveSelection(listView, 0, 1);
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (this.adapter != null) {
				result = true;
				int col = this.adapter.selectedColumn;
				int row = this.adapter.selectedRow;
				this.adapter.moveSelection(listView, -1, 0);
				// At column 0 the move left changes nothing, so the selection steps up a row
				// instead.
				if (col == this.adapter.selectedColumn
						&& row == this.adapter.selectedRow) {
					this.adapter.moveSelection(listView, 0, -1);
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (this.adapter != null) {
				result = true;
				this.adapter.clickFocused();
			}
			break;
		}
		// Keys that are not handled, or d-pad keys pressed before an adapter exists, go to the
		// default handling.
		return result ? result : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.refreshLayout();

		if (task != null) {
			try {
				// Stops whatever the selector started before the activity came back; any failure
				// is ignored.
				task.stop();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resets VideoLinkFinder each time the activity becomes visible.
		VideoLinkFinder.reset();
	}
}
