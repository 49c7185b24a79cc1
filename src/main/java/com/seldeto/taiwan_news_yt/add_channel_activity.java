/*
 * Shows a full-screen popup list of YouTube channels found by YoutubeListFetcher, lets the user
 * tick the ones to add, and returns them to the caller. A search starts from the Enter key, from
 * the search button, or from a "SearchName" extra at creation; each search passes a callback that
 * swaps in a new channels list and refreshes ChannelAdapter, which reads that list directly.
 * Ticking a row sets dirty. Both the back button and the back key pass through collectSelected,
 * which turns the checked channels into a serializable list of name/link/picture maps. The
 * "TypeVideoLive" extra sets liveMode, which goes to every search and decides whether a row's
 * action button plays the channel or opens explain_activity.
 */
package com.seldeto.taiwan_news_yt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.source.VideoLauncher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class add_channel_activity extends Activity
{
    /**
     * Created in onCreate; the search result callbacks check it for null before refreshing it.
     */
    private ChannelAdapter adapter = null;
    /**
     * Becomes true once any checkbox is toggled; until then collectSelected returns null and the
     * activity finishes with RESULT_CANCELED.
     */
    private boolean dirty = false;
    private boolean liveMode = false;
    /**
     * Thumbnail width in pixels, recomputed from the screen in onResume; newly inflated rows use
     * it for the width and 0.95 of it for the height.
     */
    private int thumbnailWidth = 70;
    /**
     * Raw list of ChannelItemInfo, replaced whole by each search result; while it is null the list
     * shows no rows.
     */
    private List channels = null;
    private EditText searchBox = null;

    private void applyButtonSearchResults(List results) {

        // The adapter holds no copy, so swapping the reference and notifying is enough to redraw
        // with the new results.
        channels = results;

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return;
    }

    private void applyKeySearchResults(List results) {
        channels = results;

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return;
    }

    private void applyNamedSearchResults(List results) {

        channels = results;

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same outcome as the back key: RESULT_OK with the selected channels, or RESULT_CANCELED with
     * no intent when collectSelected returns null.
     */
    private void finishWithResult(View view)
    {
        Bundle conData = collectSelected();
        int iResult = RESULT_CANCELED;

        Intent intent = null;
        if(conData != null) {
            intent = new Intent();
            intent.putExtras(conData);
            iResult = RESULT_OK;
        }
        setResult(iResult, intent);
        finish();
        return;
    }

    private void clearSearch(View view)
    {
        // Emptying the box also fires the text watcher, which hides the delete and search buttons.
        searchBox.setText("");
        return;
    }

    private boolean onSearchKey(View view, int keyEvent, KeyEvent event)
    {
        // Only the key-down half of Enter triggers a search, so one press does not search twice;
        // the keyboard is hidden even when the query is empty.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent == KeyEvent.KEYCODE_ENTER))
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0 );
            final String query = searchBox.getText().toString();
            // An empty query or an offline device starts no request, but Enter is still reported
            // as handled, so the EditText does not receive it.
            if((query.length() != 0) && DataStore.isNetworkConnected(this))
            {
                new YoutubeListFetcher(query, liveMode, list -> applyKeySearchResults(list));
            }
            return true;
        }
        return false;
    }

    private void onSearchButtonClick(View view)
    {
        final String query = searchBox.getText().toString();
        // Unlike the Enter path, an empty query leaves the keyboard open.
        if(query.length() != 0)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0 );
            if(DataStore.isNetworkConnected(this))
            {
                new YoutubeListFetcher(query, liveMode, list -> applyButtonSearchResults(list));
            }
        }
        return;
    }

    public Bundle collectSelected()
    {
        // Nothing toggled means nothing changed, so no result is sent.
        if(!dirty) {
            return null;
        }
        ArrayList myList = new ArrayList();
        // Each checked channel becomes a HashMap under the keys "name", "link" and "picture"; with
        // three rows of which two are checked, the list holds two maps.
        for (ChannelItemInfo channel : (List<ChannelItemInfo>)channels) {
            if(channel != null) {
                if(channel.checked)
                {
                    HashMap<String, String> myMap = new HashMap<String, String>();
                    myMap.put("name", channel.title);
                    myMap.put("link", channel.url);
                    myMap.put("picture", channel.thumbnailUrl);
                    myList.add(myMap);
                }
            }
        }

        // Toggling boxes and then unchecking every one still ends here, giving a null result.
        if(myList.size() == 0) {
            return null;
        }
        Bundle conData = new Bundle();
        // ArrayList and HashMap are Serializable, which lets the list travel in the Bundle under
        // "select_channels".
        conData.putSerializable("select_channels", myList);
        return conData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, so that finishing by any path that sets no other result reports a cancel.
        setResult(RESULT_CANCELED, null);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_popup_channel);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent i = getIntent();
        liveMode = i.getBooleanExtra("TypeVideoLive", false);


        View v = findViewById(R.id.popup_back);
        if (v != null) {

            v.setOnClickListener((view) -> finishWithResult(view));
        }

        searchBox = (EditText) findViewById(R.id.tbSearch);
        searchBox.clearFocus();
        searchBox.setOnKeyListener((view, keyCode, event) -> onSearchKey(view, keyCode, event));
        searchBox.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Delete is GONE when the box is empty and takes no space, while search is INVISIBLE
            // and keeps its place in the layout.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = searchBox.getText().toString();
                if (text.length() != 0)
                {
                    findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.btnDelete).setVisibility(View.GONE);
                    findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener((view) -> clearSearch(view));
        Button btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener((view) -> onSearchButtonClick(view));

        ListView listView = (ListView) findViewById(R.id.listChannel);
        listView.setFastScrollEnabled(true);

        adapter = new ChannelAdapter(this);
        listView.setAdapter(adapter);

        // A name passed in by the caller starts a search right away and hides btnFav.
        String searchName = getIntent().getStringExtra("SearchName");
        if((searchName != null) && (searchName.length() > 0) ) {
            new YoutubeListFetcher(searchName, liveMode, list -> applyNamedSearchResults(list));

            View btn = findViewById(R.id.btnFav);
            btn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Mirrors finishWithResult, so the hardware back key returns the selection too.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Bundle conData = collectSelected();

            int iResult = RESULT_CANCELED;

            Intent intent = null;
            if(conData != null) {
                intent = new Intent();
                intent.putExtras(conData);
                iResult = RESULT_OK;
            }
            setResult(iResult, intent);
            finish();
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Portrait fits five thumbnails across the width and landscape seven; a 1080-pixel-wide
        // portrait screen gives rows 216 pixels wide and 205 high.
        if(displayMetrics.heightPixels > displayMetrics.widthPixels)
            thumbnailWidth = displayMetrics.widthPixels / 5;
        else
            thumbnailWidth = displayMetrics.widthPixels / 7;

        SharedPreferences sharedPref = AppUtils.getAppPreferences(this);
        if(sharedPref != null)
        {
            // A stored "explain_font_size" of 0, or a missing one, means the text size has to be
            // derived from the screen.
            DataStore.ratio = sharedPref.getFloat("explain_font_size", 0);
            if(DataStore.ratio == 0) {
                try {
                    TextView v = findViewById(R.id.ytTitle);
                    int stringToMeasure = R.string.app_bott_title;
                    // Landscape measures a different string resource than portrait.
                    if(displayMetrics.widthPixels > displayMetrics.heightPixels) {
                        stringToMeasure = R.string.app_bott_title_landspace;
                    }
                    v.setText(stringToMeasure);
                    v.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    float displayW = (float) v.getMeasuredWidth();
                    // For example, a title measuring 540 pixels on a 1080-pixel-wide screen gives
                    // 1080 × 11 / 540 = 22, which getView uses as the title text size.
                    DataStore.ratio = displayMetrics.widthPixels * 11.0f / displayW;
                }
                catch(Exception ee) {
                    // If measuring fails, the size falls back to a thirtieth of the shorter side,
                    // which is 36 for a 1080 × 1920 screen.
                    DataStore.ratio = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 30.0f;
                }
            }
        }

        // Redraws the rows so they take the current DataStore.ratio.
        if(adapter != null)
            adapter.notifyDataSetChanged();
        try {
            View v = findViewById(R.id.popup_title_background);
            // A two-colour top-to-bottom gradient with square corners for the title area; any
            // failure leaves that background as it was.
            int colors[] = new int[]{0xFFFFDB9D, 0xFF38C3FE};
            GradientDrawable drawOrg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
            drawOrg.setCornerRadius(0);
            v.setBackground(drawOrg);
        } catch(Exception e) {
        }
    }
    
    public class ChannelAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Row backgrounds alternate by position, as picked in getView.
         */
        private int[] rowColors = new int[] { 0xD0FFFFFF, 0xD0E3F7F7 };
        private int anchorPosition = 0;
        /**
         * Parses the start of publishedAt; DateFormat.parse(String) need not consume the whole
         * string, so text after the seconds is ignored, and out keeps only the day.
         */
        final SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss",
                Locale.getDefault());
        final SimpleDateFormat out = new SimpleDateFormat("yyyy/MM/dd",
                Locale.getDefault());

        /**
         * A single holder shared by all rows and reassigned at the start of every getView call.
         */
        private ViewHolder holder;

        /**
         * This method will take care of using fromHtml() or fromHtml() with
         * version-aware annotations.
         */
        @SuppressWarnings("deprecation")
        private Spanned toSpanned(String html) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(html);
            }
        }

        ChannelItemInfo getChannel(int position) {
            return (ChannelItemInfo)getItem(position);
        }


        ChannelAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return channels == null ? 0 : channels.size();
        }

        public Object getItem(int position) {
            // Missing data or an out-of-range position gives null, which the listeners check
            // before touching a channel.
            if((channels == null) || (position < 0) || (position >= channels.size()))
                return null;
            return channels.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and set up with black text and the current thumbnail
            // size; recycled rows reuse the views stored in their tag.
            if (convertView == null) { 
                convertView = inflater.inflate(R.layout.channel_row, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.titleView.setTextColor(Color.BLACK);
                holder.infoView = (TextView) convertView.findViewById(R.id.info);
                holder.infoView.setTextColor(Color.BLACK);
                holder.dateView = (TextView) convertView.findViewById(R.id.lastest_date);
                holder.dateView.setTextColor(Color.BLACK);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checked);
                holder.actionButton = (Button) convertView.findViewById(R.id.explain_video);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.thumbnail.getLayoutParams().width = thumbnailWidth;
                holder.thumbnail.getLayoutParams().height = (int)(thumbnailWidth * 0.95f);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(channels == null)  //如果沒有頻道資料 顯示空的就好 不會下面報NULL 運行錯誤
                return convertView;

            ChannelItemInfo channel = (ChannelItemInfo) channels.get(position);
            if(channel != null) {
                holder.titleView.setText(toSpanned(channel.title));

                String subTitle = channel.subtitle;
                if ((subTitle != null) && (subTitle.length() > 0)) {
                    holder.infoView.setVisibility(View.VISIBLE);
                    // The subtitle is prefixed with the R.string.channel text, and a row with no
                    // subtitle hides that line.
                    holder.infoView.setText(toSpanned(getString(R.string.channel) + channel.subtitle));
                }
                else {
                    holder.infoView.setVisibility(View.GONE);
                }
                if(channel.publishedAt != null) {
                    String strDate = getString(R.string.date);
                    // A date that parses shows as year/month/day after the R.string.date text; any
                    // other value is shown as received.
                    try {
                        final Date date = in.parse(channel.publishedAt);
                        strDate += out.format(date);
                    }catch (final ParseException e) {
                        strDate += channel.publishedAt;
                    }
                    holder.dateView.setText(strDate);
                } else {
                    holder.dateView.setText("");
                }
                
                // Text sizes follow the DataStore.ratio set in onResume, with the info line at 90%
                // of the title.
                holder.titleView.setTextSize(DataStore.ratio);
                holder.infoView.setTextSize(DataStore.ratio * 0.90f);
                CheckBox cbx = holder.checkBox;
                if(cbx != null) {
                    // The old listener is removed before setChecked, so a recycled row does not
                    // write its new state into the channel it showed earlier or set dirty.
                    cbx.setOnCheckedChangeListener(null);
                    cbx.setChecked(channel.checked);
                }
                // The new listeners capture this row's position and look the channel up only when
                // they fire.
                holder.checkBox.setOnCheckedChangeListener(new CheckedListener(position));
                holder.actionButton.setOnClickListener(new ClickListener(position));
                Bitmap image = channel.thumbnail;
                // A bitmap already on the channel is used directly; otherwise Glide loads
                // thumbnailUrl into the view.
                if(image != null) {
                    holder.thumbnail.setImageBitmap(image);
                }
                else
                {
                    Glide.with(inflater.getContext())
		                    .load(channel.thumbnailUrl)
		                    .into(holder.thumbnail);
                }
            }

            // With two colours, even positions get the first and odd positions the second.
            convertView.setBackgroundColor(rowColors[position % rowColors.length]);

            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView infoView;
            TextView dateView;
            CheckBox checkBox;
            Button actionButton;
            ImageView thumbnail;
        }

        class CheckedListener implements CompoundButton.OnCheckedChangeListener {
            private int position;

            CheckedListener(int position) {
                this.position = position;
            }

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                ChannelItemInfo channel = getChannel(position);
                if(channel != null) {
                    // Any toggle sets dirty, even one that returns the box to its starting state.
                    channel.checked = isChecked;
                    dirty = true;
                }
            }
        }

        class ClickListener implements View.OnClickListener {
            private int position;

            ClickListener(int position) {
                this.position = position;
            }
            
            public void onClick(View v) {
                ChannelItemInfo channel = getChannel(position);

                if(channel != null) {
                    // In liveMode the channel url is opened directly through VideoLauncher;
                    // otherwise explain_activity opens with the title, the url and the ordinal of
                    // sourceType.
                    if(liveMode) {
                        VideoLauncher launcher = new VideoLauncher();
                        launcher.launchYouTube(inflater.getContext(), channel.url, null, 0, true, false);
                    }
                    else {
                        Intent intent = new Intent(add_channel_activity.this, explain_activity.class);
                        intent.putExtra("ItemDsp", channel.title);
                        intent.putExtra("ItemSrc", channel.url);
                        intent.putExtra("ItemYT", channel.sourceType.ordinal());
                        startActivity(intent);
                        // overridePendingTransition runs right after startActivity, so the slide
                        // animations apply to this switch.
                        overridePendingTransition(R.anim.slide_up_in, R.anim.card_slide_out);
                    }
                }
            }
        }
    }
}
