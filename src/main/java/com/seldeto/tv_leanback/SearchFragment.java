/*
 * Builds leanback search results from three sources: channels whose titles contain the query,
 * items that a VOD parser streams into WebSearch's shared result map, and four fixed Bing
 * suggestions. Every query goes through performSearch, which starts or restarts loader 1.
 * onCreateLoader builds the local channel list and returns a cursor loader, and when that
 * finishes, onLoadFinished starts the web search. Its callback fills WebSearch per item, and a
 * null item triggers populateRows, which rebuilds rowsAdapter and sets hasResults for
 * SearchActivity's key handling. Clicks then play a video, open a channel or open a Bing page.
 */
package com.seldeto.tv_leanback;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.source.VodListParser;
import app.source.WebSearch;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.to_web_activity;

import logging.Logger;

import text.BookPageParser;
import text.KeywordConverter;

import presenters.ContentCardPresenter;
import presenters.TextCardPresenter;
import presenters.VideoCardPresenter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class SearchFragment extends SearchSupportFragment
        implements
        SearchSupportFragment.SearchResultProvider,
        LoaderManager.LoaderCallbacks {
    /**
     * Rebuilt on every loader creation and null before the first one, which is why populateRows
     * checks for null.
     */
    private ArrayObjectAdapter localResults = null;

    /**
     * Created in onCreate; turns the query into the key sent to the web sources before URL
     * encoding.
     */
    private KeywordConverter keywordConverter;
    /**
     * The adapter leanback shows through getResultsAdapter; populateRows clears and refills it.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * The latest non-empty query from performSearch, read later by the loader, the web search and
     * the row headers.
     */
    private String query;
    /**
     * Goes up after the first search, so only the first search calls initLoader and every later
     * one restarts that same loader.
     */
    private int loaderId = 1;
    private int resultOffset;
    /**
     * Set true whenever a web or local row is added, and stays false when only the no-results and
     * Bing rows exist.
     */
    private boolean hasResults = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the query at loader creation; contains is a case-sensitive substring match.
        String query = SearchFragment.this.query;

        // 區域搜尋
        localResults = new ArrayObjectAdapter(new ContentCardPresenter());
        ArrayList<ChannelItem> source = DataStore.getAllChannels();
        for (ChannelItem item : source) {
            if (item.title.contains(query))
                localResults.add(item);
        }

        Uri uri = Uri.parse("content://com.seldeto.tv_leanback").buildUpon()
                .appendPath(
                        "Book").build();

        return new CursorLoader(getContext(), uri, null, null, null, null);
    }

    public void loadSearchResults(Loader loader, Cursor cursor) {
        String key = query;
        // The converted key is URL-encoded as UTF-8, so "a b" becomes "a+b"; if encoding throws,
        // the converted key is used as it is.
        String convertedKey = keywordConverter.convert(key);
        try {
            convertedKey = URLEncoder.encode(convertedKey, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        Context context = getContext();
        BookPageParser parser = BookPageParser.getInstance(context);
        // Empties the shared result map before new items arrive, so items from an earlier query do
        // not appear in these rows.
        WebSearch.clearResults();
        resultOffset = 0;

        LinkedHashMap<String, VideoItem> videoItems = new LinkedHashMap<String, VideoItem>();

        SharedPreferences prefs = AppUtils.getAppPreferences(context);
        // The source list string is passed to parseSearch as stored, with the shown default when
        // the preference is unset.
        String searchZiyuan = prefs.getString("ziyuan_search", "['kb#','yj#']");
        // parseSearch calls the lambda once per found item, and a null item marks the end.
        new VodListParser().parseSearch(videoItems, convertedKey, searchZiyuan,
                (item) -> {
                    handleSearchItem(parser, item);
                });
    }

    // 每收到一個結果就加入；收到 null 時建立結果列
    private void handleSearchItem(BookPageParser parser, VideoItem item) {

        // The map key is the converted title without the prefix, so a later item with the same
        // converted title replaces the earlier one under Map.put.
        try {
            if (item != null) {
                final String itemName = parser.convert(item.getTitle());
                final String videoPlayName = "📺" + itemName;
                item.setTitle(videoPlayName);
                // Descriptions that are null or two characters or shorter stay unconverted.
                if (item.getDescription() != null && item.getDescription().length() > 2) {
                    final String ds = item.getDescription();
                    item.setDescription(parser.convert(ds));
                }
                WebSearch.getResults().put(itemName, item);
            } else
                populateRows();
        } catch (Exception e) {
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    // 傳回搜尋結果
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadSearchResults(loader, (Cursor) data);
    }

    private void populateRows() {

        // Reset before rebuilding, so the flag describes only the rows added below.
        hasResults = false;

        // Rows are added in a fixed order: parsed web results, web page results, local channels,
        // the no-results row if needed, then Bing suggestions. The first two use the same header.
        rowsAdapter.clear();
        try {

            // 1) 網絡資源
            String cardName = getString(R.string.search_results_subtitle, query);
            HeaderItem header1 = new HeaderItem(cardName);
            if (WebSearch.getResults().size() > 0) {
                ArrayObjectAdapter videoAdapter =
                        new ArrayObjectAdapter(new VideoCardPresenter());
                Collection<VideoItem> items = WebSearch.getResults().values();
                for (VideoItem item : items)
                    videoAdapter.add(item);
                hasResults = true;
                ListRow row1 = new ListRow(header1, videoAdapter);
                rowsAdapter.add(row1);
            }
            if (WebSearch.getWebResults().size() > 0) {
                ArrayObjectAdapter videoAdapter =
                        new ArrayObjectAdapter(new VideoCardPresenter());
                Collection<VideoItem> items = WebSearch.getWebResults().values();
                for (VideoItem item : items)
                    videoAdapter.add(item);
                hasResults = true;
                ListRow row1 = new ListRow(header1, videoAdapter);
                rowsAdapter.add(row1);
            }

            // 2) 區域資源
            if (localResults != null && localResults.size() > 0) {
                if (hasResults) {
                    // 標題
                    cardName = getString(R.string.playlist_found_subtitle,
                            localResults.size());
                    header1 = new HeaderItem(cardName);
                }
                hasResults = true;
                ListRow row1 = new ListRow(
                        header1, localResults);
                rowsAdapter.add(row1);
            }

            // This empty row keeps hasResults false, so hasSearchResults reports false even though
            // rowsAdapter is not empty.
            if (!hasResults) {
                //无搜索结果
                ArrayObjectAdapter videoAdapter =
                        new ArrayObjectAdapter(new VideoCardPresenter());
                cardName = getString(R.string.no_search_results_subtitle, query);
                header1 = new HeaderItem(cardName);
                ListRow row1 = new ListRow(header1, videoAdapter);
                rowsAdapter.add(row1);
            }

            // 3) Bing 搜尋建議
            {
                ArrayObjectAdapter videoAdapter =
                        new ArrayObjectAdapter(new TextCardPresenter());
                // 推荐
                cardName = getString(R.string.search_results_subtitle, "Bing");
                header1 = new HeaderItem(cardName);
                videoAdapter.add(query + "+各地片名");
                videoAdapter.add(query + "+評分");
                videoAdapter.add(query + "+新聞");
                videoAdapter.add(query + "+圖片");

                ListRow row1 = new ListRow(header1, videoAdapter);
                rowsAdapter.add(row1);
            }
            // Empties the shared map once the rows are built, ready for the next search.
            WebSearch.clearResults();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Every text change runs a search, so each keystroke restarts the loader.
        performSearch(newQuery);
        return true;
    }

    /*
     * 用戶在手動輸入搜尋時，文本提交
     */
    @Override
    public boolean onQueryTextSubmit(String newQuery) {
        performSearch(newQuery);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 0x10 is the code used by startSpeechRecognition; other codes are ignored.
        if (requestCode == 0x10) {
            if (resultCode != Activity.RESULT_OK) {
                // On cancel or failure with no results, focus goes back to the text editor so the
                // user can type instead.
                if (!hasSearchResults()) {
                    View rootView = getView();
                    if (rootView != null) {
                        View focusView = rootView.findViewById(R.id.lb_search_text_editor);
                        focusView.requestFocus();
                    }
                }
                return;
            }
            // Hands the recognizer result to leanback with submit set to true, which leads to
            // onQueryTextSubmit.
            setSearchQuery(data, true);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        rowsAdapter.clear();
    }

    /**
     * Checks through the PackageManager for this app's package, and returns false when the
     * fragment has no context.
     */
    private boolean hasRecordAudioPermission(String permission) {
        Context context = getContext();
        return context != null
                && context.getPackageManager().checkPermission(permission, context.getPackageName())
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Launches an external recognizer activity whose result comes back to onActivityResult with
     * code 0x10; if no such activity exists, it is only logged.
     */
    private void startSpeechRecognition() {
        try {
            Intent speakIntent = getRecognizerIntent();
            startActivityForResult(speakIntent, 0x10/*SPEECH_REQUEST_CODE*/);
        } catch (ActivityNotFoundException e) {
            Logger.d(
                    e,
                    "Cannot find activity for speech recognizer");
        }
    }

    /*
     * 沒有錄音權限且無語音辨識服務時，改用語音辨識 Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rowsAdapter = new ArrayObjectAdapter(
                new ListRowPresenter());

        keywordConverter = new KeywordConverter(getContext());

        // This fragment supplies the results adapter and the query callbacks to leanback.
        setSearchResultProvider(this);

        setOnItemViewClickedListener(new ItemClickHandler());
        if (!hasRecordAudioPermission(Manifest.permission.RECORD_AUDIO)
                && !SpeechRecognizer.isRecognitionAvailable(requireContext()))
            setSpeechRecognitionCallback(this::startSpeechRecognition);
    }

    /**
     * Dispatches on item type: VideoItem from the web rows, ChannelItem from the local row, and
     * String from the Bing row.
     */
    private final class ItemClickHandler implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                  Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                VideoItem data = (VideoItem) item;
                WebSearch webMedia = new WebSearch(getContext());
                webMedia.playItem(data);
            } else if (item instanceof ChannelItem) {
                ChannelItem data = (ChannelItem) item;
                data.openItem(getContext());
            } else if (item instanceof String) {
                String query = (String) item;
                // Uri.encode leaves "+" unescaped, so the suggestion's plus sign stays a word
                // separator in the query string.
                String url = String.format("https://www.bing.com/search?q=%s&some=other&parameters=etc", Uri.encode(query, "+"));
                Intent intent = new Intent(getContext(), to_web_activity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    /**
     * 在 SearchActivity onKeyDown((int keyCode, KeyEvent event)時，
     * 把焦點移到結果區
     */
    public void focusFirstResult() {
        try {
            View rootView = getView();
            if (rootView != null) {
                // container_list is leanback's rows container, so focus lands on the results area.
                View focusView = rootView.findViewById(androidx.leanback.R.id.container_list);
                if (focusView != null)
                    focusView.requestFocus();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 如果存在搜尋結果則返回true
     */
    public boolean hasSearchResults() {
        // Needs both rows and the flag. For example, only the no-results and Bing rows give size 2
        // but hasResults false, so this returns false.
        boolean result = rowsAdapter.size() > 0;
        if (result)
            result = hasResults;
        return result;
    }

    void performSearch(String newQuery) {
        // Skips empty text and the literal "nil".
        if (TextUtils.isEmpty(newQuery) || newQuery.equals("nil")) {// 目前還沒有搜索項目
            return;
        }

        query = newQuery;

        if (loaderId == 1) {
            LoaderManager.getInstance(this).initLoader(loaderId++, null, this);
        } else {
            // Restarts id 1, the same id initLoader received, because loaderId++ passes the value
            // before increment.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }
}
