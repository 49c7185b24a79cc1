/*
 * Turns video links into Android intents and starts them. parseVideoParams pulls a YouTube video
 * or playlist id out of a url into a parameter map; launchPlayer reads a map's "type" key and
 * picks an in-app player activity, an external app or a view intent for it, handing YouTube ids to
 * launchYouTube. launchYouTube chooses among an in-app TV player, an in-app API player and a view
 * intent from the stored "play_method_int" preference, falling through to the view intent when an
 * in-app launch throws. When no handler is found, a short toast shows an error.
 */
package app.source;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.SettingActivity;
import com.seldeto.taiwan_news_yt.common_VideoPlayerActivity;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_player.VideoPlayerActivity;
import com.seldeto.tv_player.YouTubeBmTvActivity;
import com.seldeto.ytplayer.YouTubeApiActivity;

import java.util.HashMap;

public class VideoLauncher {

    /**
     * Returns a map with "url", "type" youtube and either "list" or "id", or null for an unusable
     * embed url. With preferList a "list=" parameter wins, otherwise "v=" wins:
     * ".../watch?v=abc&list=PL1" gives id "abc" without preferList and list "PL1" with it.
     */
    public HashMap parseVideoParams(String url, boolean preferList) {
        HashMap map = new HashMap();
        map.put("url", url);
        map.put("type", "youtube");
        String id;
        int idx1 = url.indexOf("list=");
        int idx2;
        if (preferList && idx1 != -1) {
            // Skips the five characters of "list=" and cuts the id at the next '&'.
            idx1+=5;
            id = url.substring(idx1);
            idx2 = id.indexOf("&");
            if (idx2 != -1) {
                id = id.substring(0, idx2);
            }
            map.put("list", id);
        }
        else if ((idx2 = url.indexOf("v=")) != -1) {
            id = url.substring(idx2+2);
            idx1 = id.indexOf("&");
            if (idx1 != -1) {
                id = id.substring(0, idx1);
            }
            map.put("id", id);
        }
        else if (preferList || idx1 == -1) {
            if (url.contains("youtu.be")) {
                // Everything after "be/" becomes the id, query string included: "youtu.be/abc?t=5"
                // gives "abc?t=5".
                idx1 = url.indexOf("be/");
                if (idx1 != -1) {
                    idx1+=3;
                    id = url.substring(idx1);
                    map.put("id", id);
                }
            }
            else {
                //https://m.youtube.com/embed/IuIIAScFpPI?listen=1
                String rep = url.replaceAll(".*embed/(.*)", "$1");
                // The id stops at the first '&' or '?'. "IuIIAScFpPI?listen=1" gives
                // "IuIIAScFpPI", 11 characters, which passes the more-than-10 check. A url without
                // "embed/" is left unchanged by the regex and gives no id.
                if (rep != null && !rep.equals(url) && (id = rep.replaceAll("(.*?)[&?].*", "$1")) != null && id.length() > 10) {
                    map.put("id", id);
                } else
                    return null;
            }
        }
        else {
            // Without preferList, a url with "list=" but no "v=" still yields its playlist.
            idx1+=5;
            id = url.substring(idx1);
            idx2 = id.indexOf("&");
            if (idx2 != -1) {
                id = id.substring(0, idx2);
            }
            map.put("list", id);
        }

        return map;
    }

    /**
     * Builds one intent per "type" and starts it at the end; the Dailymotion app path, IFrameWeb
     * and the YouTube id paths return early instead. map must hold a "type" string, since
     * switching on a null string throws. Only ActivityNotFoundException is caught and shown as a
     * toast.
     */
    public void launchPlayer(Context context, HashMap map, String title) {
        Intent intent = new Intent();
        try {
            String type = (String)map.get("type");
            switch (type) {
                case "iframe":
                case "openload":
                case "html": {
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    String url = (String) map.get("id");
                    if (map.containsKey("website_format"))
                        url = String.format((String) map.get("website_format"), map.get("id"));
                    intent.putExtra("web_url", url);
                    if (map.containsKey("base_url")) {
                        intent.putExtra("baseUrl", (String) map.get("base_url"));
                    }
                    intent.putExtra("iframe", true);
                    break;
                }
                case "embed": {
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    intent.putExtra("web_url", (String) map.get("id"));
                    if (map.containsKey("base_url")) {
                        intent.putExtra("baseUrl", (String) map.get("base_url"));
                    }
                    intent.putExtra("embed", true);
                    break;
                }
                case "dailymotion": {
                    // prefer the installed Dailymotion app, fall back to the built-in player
                    try {
                        // Any exception from the package check or the app launch falls through to
                        // the in-app web player, which gets the raw id as its url.
                        if (AppUtils.isPackageInstalled("com.dailymotion.dailymotion", context.getPackageManager())) {
                            Intent appIntent =
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("dailymotion://video/" + map.get("id") + "?"));
                            appIntent.setPackage("com.dailymotion.dailymotion");
                            appIntent.putExtra("com.dailymotion.androidapp.activity.PlayerActivity.id", (String) map.get("id"));
                            context.startActivity(appIntent);
                            return;
                        }
                    }
                    catch (Exception e) {}
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    intent.putExtra("web_url", (String) map.get("id"));
                    break;
                }
                case "google": {
                    intent.setAction(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setData(Uri.parse((String) map.get("id")))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                }
                // An id with a list starts at the "index" entry, 0 when it is missing or not a
                // number, and a "unique" key forbids handing off to the YouTube app. A list alone
                // opens the list screen, and with neither key the original url goes out as a view
                // intent.
                case "youtube": {
                    if (map.containsKey("id")) {
                        if (map.containsKey("list")) {
                            int index = 0;
                            try {
                                index = Integer.valueOf((String)map.get("index"));
                            }
                            catch (Exception e) {}
                            launchYouTube(context,
                                    (String)map.get("id"), (String)map.get("list"), index,
                                    map.containsKey("isLive"), !map.containsKey("unique"));
                            return;
                        }
                        launchYouTube(context,
                                (String)map.get("id"), null, 0,
                                map.containsKey("isLive"), !map.containsKey("unique"));
                        return;
                    }
                    if (map.containsKey("list")) {
                        intent.setClass(context, explain_activity.class)
                                .putExtra("ItemDsp", (String)map.get("show"))
                                .putExtra("ItemSrc", (String)map.get("list"))
                                .putExtra("ItemYT", ChannelItem.ListType.eYtListItems.ordinal())
                                .putExtra("ItemSort", ChannelItem.SortOrder.eTitle.ordinal());
                    }
                    else {
                        intent.setAction(Intent.ACTION_VIEW)
                                .setData(Uri.parse((String)map.get("url")))
                                .putExtra("finish_on_ended", true);
                    }
                    break;
                }
                case "letv": {
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    intent.putExtra("web_url", "https://img1.c0.letv.com/ptv/player/swfPlayer.swf?autoPlay=1&id=" + map.get("id"));
                    intent.putExtra("embed", true);
                    break;
                }
                case "tudou": {
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    intent.putExtra("web_url", "https://www.tudou.com/programs/view/html5embed.action?code=" + map.get("id") + "&autoPlay=true");
                    intent.putExtra("iframe", true);
                    break;
                }
                case "youku": {
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    intent.putExtra("web_url", "https://player.youku.com/embed/" + map.get("id"));
                    intent.putExtra("iframe", true);
                    break;
                }
                case "qiyi": {
                    // id holds "vid-x-y-tvId"
                    try {
                        // For "a-b-c-d" this gives vid "a" and tvId "d": the second part is
                        // skipped, and everything after the third dash, further dashes included,
                        // becomes tvId.
                        String direct_id = (String)map.get("id");
                        int next_idx = direct_id.indexOf('-');
                        String vid, tvId;
                        if (next_idx != -1) {
                            vid = direct_id.substring(0, next_idx);
                            direct_id = direct_id.substring(next_idx + 1);
                            if ((next_idx = direct_id.indexOf('-')) != -1) {
                                tvId = direct_id.substring(next_idx + 1);
                                if ((next_idx = tvId.indexOf('-')) != -1) {
                                    tvId = tvId.substring(next_idx + 1);
                                    // The doubled percent signs come out as literal ones, so the
                                    // url ends in height=100% and width=100%.
                                    String url = String.format("https://open.iqiyi.com/developer/player_js/coopPlayerIndex.html?vid=%s&tvId=%s&-autoplay=1&height=100%%&width=100%%",
                                            vid, tvId);
                                    intent.setClass(context, common_VideoPlayerActivity.class);
                                    intent.putExtra("web_url", url);
                                    intent.putExtra("baseUrl", "https://open.iqiyi.com/lib/player.html");
                                    intent.putExtra("iframe", true);
                                }
                            }
                        }
                    } catch (Exception e2) {}
                    break;
                }
                case "iqiyi": {
                    try {
                        // Same player url as "qiyi", but vid and tvId come from separate "videoId"
                        // and "tvId" keys.
                        String url = String.format("https://open.iqiyi.com/developer/player_js/coopPlayerIndex.html?vid=%s&tvId=%s&-autoplay=1&height=100%%&width=100%%",
                                (String)map.get("videoId"), (String)map.get("tvId"));
                        intent.setClass(context, common_VideoPlayerActivity.class);
                        intent.putExtra("web_url", url);
                        intent.putExtra("baseUrl", "https://open.iqiyi.com/lib/player.html");
                        intent.putExtra("iframe", true);
                    }
                    catch (Exception e) {}
                    break;
                }
                case "qvod": {
                    intent.setAction("QvodPlayer.VIDEO_PLAY_ACTION");
                    Uri uri = Uri.parse((String)map.get("id"));
                    intent.setDataAndType(uri, "video/*");
                    break;
                }
                case "vimeo": {
                    intent.setClass(context, common_VideoPlayerActivity.class);
                    intent.putExtra("web_url", "https://player.vimeo.com/video/" + map.get("id") + "?autoplay=1&badge=0&byline=0&title=0");
                    intent.putExtra("iframe", true);
                    break;
                }
                case "IFrameWeb": {
                    // Hands the id to VideoLinkFinder with an optional embed rule and player url,
                    // and returns without starting an intent here; the title joins "title" and
                    // "show1" with a dash.
                    VideoLinkFinder video_link_finder = new VideoLinkFinder(context,
                            map.containsKey("EmbedRule")? (String)map.get("EmbedRule") : null);

                    video_link_finder.setTitle(map.get("title") + " - " + map.get("show1"))
                            .setPlayerUrl(map.containsKey("imageUrl")? (String)map.get("imageUrl") : null)
                            .load((String)map.get("id"), null);
                    return;
                }
                case "eyny":
                case "fullplayer": {
                    // A per-item "playerTool" overrides the setting. An empty value or one
                    // containing "buildin" selects the in-app player, "others" leaves the target
                    // open to any handler, and a name containing ".chrome" gets the url as plain
                    // data without the video type.
                    String player_tool = null;
                    if (map.containsKey("playerTool")) {
                        player_tool = (String)map.get("playerTool");
                    }

                    if (null == player_tool) {
                        player_tool = SettingActivity.getPlayerTool(context, false);
                    }

                    if (player_tool.length() > 0
                            && !player_tool.contains("buildin")) {
                        intent.setAction(Intent.ACTION_VIEW);

                        if (player_tool.contains(".chrome")) {
                            intent.setData(Uri.parse((String)map.get("id")));
                        }
                        else {
                            intent.setDataAndType(Uri.parse((String)map.get("id")), "video/*");
                        }
                        if (!player_tool.equals("others")) {
                            intent.setPackage(player_tool);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else {
                        intent.setClass(context, VideoPlayerActivity.class);
                        intent.putExtra("web_url", (String)map.get("id"));
                        intent.putExtra("fragment", "full");
                        if (null != title && title.length() > 0)
                            intent.putExtra("name", title);
                        // With more than one stream in AppUtils.streamList, the player gets the
                        // list marker and CH_IDX, the first position whose "Path" equals this id;
                        // when none matches, CH_IDX stays unset.
                        if (null != AppUtils.streamList && AppUtils.streamList.size() > 1) {
                            intent.putExtra("Group", "get_stream_list");
                            String xid = (String)map.get("id");
                            for (int i = 0; i < AppUtils.streamList.size(); i++) {
                                HashMap mapi = (HashMap) AppUtils.streamList.get(i);
                                if (xid.equals(mapi.get("Path"))) {
                                    intent.putExtra("CH_IDX", i);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse((String)map.get("id"));
                    intent.setDataAndType(uri, "video/*");
                }
            }
            // Reached by every case that breaks rather than returns.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.videoplayer_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * play_method 1 is the in-app TV activity, 0 the in-app API activity, and any other value goes
     * straight to a view intent. The preference defaults to 0, and live videos never use method 1.
     * If method 1 throws, control skips method 0 and lands on the view intent.
     */
    public void launchYouTube(Context context, String fvid, String plid, int index, boolean isLive,
                              boolean allowToYoutubeApp) {
        Intent intent;
        boolean is_tv = AppUtils.isTvDevice(context);
        SharedPreferences prefs = AppUtils.getAppPreferences(context);
        int play_method = prefs.getInt("play_method_int", 0);
        if (isLive && play_method == 1)
            play_method = 0;
        if (1 == play_method) {
            try {
                intent = new Intent();
                intent.setClass(context, YouTubeBmTvActivity.class);
                intent.putExtra("conti", false);
                intent.putExtra("ItemUrl", fvid);
                intent.putExtra("allowToYoutubeApp", allowToYoutubeApp);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }

        if (play_method == 0)
        {
            try {
                intent = new Intent();
                intent.setClass(context, YouTubeApiActivity.class);
                intent.putExtra("ItemUrl", fvid);
                if (null != plid && plid.length() > 0) {
                    intent.putExtra("conti", true);
                    intent.putExtra("ItemIdx", index);
                    intent.putExtra("ItemListId", plid);
                }
                else {
                    intent.putExtra("conti", false);
                }
                intent.putExtra("allowToYoutubeApp", allowToYoutubeApp);
                context.startActivity(intent);
                return;
            }
            catch (Exception e) {
            }
        }

        int strid = R.string.videoplayer_error;
        try {
            Intent intent1 = null;
            // On TV devices or Android 11 and later the plain watch url is used, and method 2
            // targets the first installed of two TV player packages, otherwise any handler.
            if (is_tv || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + fvid));
                intent1.putExtra("finish_on_ended", true);
                if (2 == play_method) {
                    String smart_pkg = "com.teamsmart.videomanager.tv";
                    if (AppUtils.isPackageInstalled(smart_pkg, context.getPackageManager())) {
                        intent1.setPackage(smart_pkg);
                    }
                    else {
                        smart_pkg = "com.liskovsoft.smarttubetv.beta";
                        if (AppUtils.isPackageInstalled(smart_pkg, context.getPackageManager()))
                            intent1.setPackage(smart_pkg);
                    }
                }
            }
            // Only phones below Android 11 reach here; a playlist adds "&list=" and "&index="
            // unless method is 2, so id "abc", list "PL1" and index 3 give
            // "watch?v=abc&list=PL1&index=3".
            if (intent1 == null) {
                intent1 = new Intent();
                intent1.setAction(Intent.ACTION_VIEW);
                String url = "https://www.youtube.com/watch?v=" + fvid;
                intent1.setData(Uri.parse(
                        !is_tv && null != plid && plid.length() > 0 && 2 != play_method
                                ? url + "&list=" + plid + "&index=" + index : url))
                        .putExtra("finish_on_ended", true);
            }
            context.startActivity(intent1);
            return;
        } catch (ActivityNotFoundException e) {
            strid = R.string.videoplayer_error2;
        }
        catch (Exception e) {
        }
        Toast.makeText(context, strid, Toast.LENGTH_SHORT).show();
    }
}
