/*
 * Fetches a page, pulls a JSON object out of it, and offers the stream it describes for playback.
 * The text that follows the marker, up to "</script>", is parsed, and its "url" becomes a stream
 * map. The result is posted to the main thread, where one stream plays directly and several are
 * shown in a grid dialog that marks ids found in history in red. The busy flag and the dialog are
 * static, so they are shared by every instance. The context must be an Activity, because it is
 * cast to one to reach the progress bar.
 */
package app.source;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.seldeto.taiwan_news_yt.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StreamPicker {

    private Context         context;
    private StoredCache     history;
    /**
     * Set when a load starts and cleared in its callback, so a second load from any instance is
     * ignored until the first one delivers.
     */
    private static boolean  busy = false;
    /**
     * Kept static so that a new result cancels a dialog shown by any earlier picker.
     */
    private static AlertDialog dialog = null;
    /**
     * The JSON is expected to start right after this text in the fetched page.
     */
    String  marker;

    public StreamPicker(Context context, String marker, StoredCache history) {
        this.context = context;
        this.marker = marker;
        this.history = history;
    }

    public void load(String url) {
        if(busy) return;
        busy = true;
        View progress = ((Activity)context).findViewById(R.id.progress_bar);
        if(progress != null) progress.setVisibility(View.VISIBLE);

        new StreamLoader(url, (items) -> {
            // A dialog that is still open is cancelled before the new result is shown, and any
            // error from cancelling is ignored.
            if(dialog != null) {
                try {
                    dialog.cancel();
                } catch (Exception ignored) {
                }
                dialog = null;
            }

            if(items != null) {
                // more than 1 stream, let user to pick one from the list
                if(items.size() > 1) {
                    GridView gridStreamList = new GridView(context);
                    gridStreamList.setBackgroundColor(context.getResources().getColor(R.color.colorGrayDrop));
                    // Each row's "show1" and "show2" values fill text1 and text2 of the built-in
                    // two-line layout.
                    SimpleAdapter adapter = new SimpleAdapter(context, items, android.R.layout.simple_list_item_2, new String[]{"show1", "show2"}, new int[]{android.R.id.text1, android.R.id.text2}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            TextView tv = v.findViewById(android.R.id.text1);
                            boolean seen = false;
                            try {
                                // A row whose id is in history is drawn red and all others white;
                                // a missing or non-String id counts as unseen.
                                seen = history.containsEntry((String)((HashMap)items.get(position)).get("id"));
                            } catch (Exception ignored) {
                            }
                            tv.setTextColor(seen ? Color.RED : Color.WHITE);
                            tv.setGravity(Gravity.CENTER);

                            tv = v.findViewById(android.R.id.text2);
                            tv.setTextColor(Color.CYAN);
                            tv.setGravity(Gravity.CENTER);

                            return v;
                        }
                    };
                    gridStreamList.setAdapter(adapter);
                    // The column count is the square root rounded down, so 10 streams give 3
                    // columns and 2 or 3 give 1.
                    gridStreamList.setNumColumns((int) Math.sqrt(items.size()));
                    gridStreamList.setOnItemClickListener((parent, view, position, id) -> handleItemClick(gridStreamList, parent, view, position, id));

                    dialog = new AlertDialog.Builder(context).setView(gridStreamList).
                            setCancelable(true).
                            create();
                    dialog.show();
                } else if(items.size() == 1) {
                    // direct play
                    new VideoLauncher().launchPlayer(context, (HashMap) items.get(0), null);
                }
            }

            // The busy flag is cleared on every path, including a null or empty result.
            busy = false;
            View progressView = ((Activity)context).findViewById(R.id.progress_bar);
            if(progressView != null) progressView.setVisibility(View.GONE);
        });
    }

    private void handleItemClick(GridView list, AdapterView parent, View view, int position, long id) {
        try {
            // The stream is launched first, and an id longer than three characters is then saved
            // to history, after which invalidateViews redraws the grid so the row turns red.
            HashMap<String, String> streamMsg = (HashMap<String, String>)parent.getItemAtPosition(position);
            new VideoLauncher().launchPlayer(context, streamMsg, null);
            String videoTag = streamMsg.get("id");
            if (videoTag != null && videoTag.length() > 3) {
                history.addEntry(videoTag);
                list.invalidateViews();
            }
        } catch (Exception ignored){}
    }

    interface ResultCallback{
        void onResult(ArrayList items);
    }

        private class StreamLoader {
        private ArrayList       streams = null;

        StreamLoader(String url, ResultCallback callback){
            // HttpFetcher takes the URL in an array and passes the response text to parseResponse.
            new HttpFetcher((result) -> parseResponse(callback, result),
                    new String[]{url});
        }

        private void deliverResult(ResultCallback callback){
            if(callback != null)
                callback.onResult(streams);
        }

        private void parseResponse(ResultCallback callback, String result){
            // An empty response or a missing marker leaves streams null, so the callback receives
            // null and nothing is shown.
            if(result != null && result.length() != 0) {
                int offset = result.indexOf(marker);
                if(offset != -1) {
                    // JSON follows the marker up to the closing script tag
                    String r = result.substring(offset + marker.length());
                    int e = r.indexOf("</script>");
                    if(e != -1) {
                        r = r.substring(0, e);
                    }
                    try{
                        // The list is created before parsing, so malformed JSON yields an empty
                        // list instead of null, and at most one stream is ever added.
                        streams = new ArrayList<>();
                        JSONObject videoInfo = new JSONObject(r);
                        if(videoInfo.has("url")) {
                            String url = videoInfo.getString("url");
                            HashMap<String, String> stream = new HashMap<>();
                            stream.put("id", url);
                            // A link containing ".m3u8" opens in the full player and carries the
                            // history tag when a history exists; any other link is typed "html".
                            if(url.contains(".m3u8")){
                                stream.put("type", "fullplayer");
                                if(history != null){
                                    stream.put("playerTool", history.getTag());
                                }
                            } else {
                                stream.put("type", "html");
                            }
                            stream.put("unique", url);
                            streams.add(stream);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // The result is delivered on the main looper because the callback changes dialogs and
            // views.
            new Handler(Looper.getMainLooper()).post(() -> this.deliverResult(callback) );
        }
    }

}
