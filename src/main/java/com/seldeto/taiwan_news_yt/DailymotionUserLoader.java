/*
 * Loads Dailymotion user info for an API path and hands it to a callback on the main thread. The
 * constructor derives a user-id prefix from the path, builds the API URL and starts an HttpFetcher
 * whose result goes to parseResponse. parseResponse fills the three fields from the JSON reply
 * when it can, then posts notifyResult to the main looper whether or not parsing succeeded.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import app.source.HttpFetcher;

import org.json.JSONObject;

class DailymotionUserLoader {

    interface UserCallback {
        void onUserLoaded(String userId, String screenName, String avatarUrl);
    }

    private String userId;
    String screenName = null;
    String avatarUrl = null;

    private void notifyResult(UserCallback callback) {
        if (callback != null) callback.onUserLoaded(userId, screenName, avatarUrl);
    }

    private void parseResponse(UserCallback callback, String response) {
        try {
            if (response == null || response.length() == 0) {
                // keep default null user info
            } else {
                JSONObject json = new JSONObject(response);
                // 在前綴後加上 id
                userId += json.getString("id");
                try {
                    screenName = json.getString("screenname");
                } catch (Exception ex2) {
                    // Falls back to "name" when "screenname" is absent; if both are missing,
                    // control jumps to the outer catch, so avatarUrl stays null.
                    screenName = json.getString("name");
                }
                avatarUrl = json.getString("avatar_190_url");
            }

        } catch (Exception ex) {
            // ignore parse errors
        }
        // Posting happens after the try block, so a failed parse still reports, with whatever
        // fields were set.
        new Handler(Looper.getMainLooper()).post(() -> notifyResult(callback));
    }

    DailymotionUserLoader(String id, UserCallback callback) {
        // 前綴取到第一個 '/' 為止；含 "user/" 時附加欄位參數
        int slashIndex = id.indexOf('/');
        // For "user/abc" the prefix is "user/"; with no slash it is empty.
        userId = slashIndex != -1 ? id.substring(0, slashIndex + 1) : "";
        String url = "https://api.dailymotion.com/" + id + (id.contains("user/") ? "?fields=id,screenname,avatar_190_url" : "");
        new HttpFetcher(result -> parseResponse(callback, result), new String[]{url});
    }
}
