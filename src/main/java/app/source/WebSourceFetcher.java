/*
 * Loads video sources that are web pages. It fetches the page HTML, and collectCandidates pulls
 * out links to known video hosts, or failing that m3u8 URLs in the raw markup, as candidate maps
 * for the base class to show. A bracketed list of pages first asks which episode to fetch. While a
 * fetch runs, the shared loading flag is set and the progress bar is shown. onPageFetched clears
 * both and, if parsing triggers nothing, opens the page itself in the given WebView.
 */
package app.source;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;

import com.seldeto.taiwan_news_yt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebSourceFetcher extends VideoLinkFinder {
    private WebView webView2 = null;

    public WebSourceFetcher(Context ctx, String base) {
        super(ctx, base);
        sortResults = false;
    }
    
    private void onUrlChosen(String[] urls, DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            fetchPage2(urls[which]);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Ignored while a load is in progress. A list of several URLs shows entries numbered from 1
     * and fetches the chosen URL; a one-item list fetches that item, e.g. [''] fetches an empty
     * URL, which ends at once.
     */
    @Override
    public void load(String src, final WebView wv) {
        if (loading) {
            return;
        }
        webView2 = wv;
        if (src.startsWith("['") && src.endsWith("']")) {
            src = src.substring(2, src.length() - 2);
            String[] titles = src.split("'\\s*?,\\s*?'");
            if (titles.length == 0) {
                return;
            }
            if (titles.length > 1) {
                ArrayList choices = new ArrayList(titles.length);
                for (int i = 1; i <= titles.length; i++) {
                    choices.add(context.getString(R.string.episode) + ": " + i);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                .setSingleChoiceItems((String[])choices.toArray(new String[choices.size()]), -1,
                    (DialogInterface dlg, int which) -> onUrlChosen(titles, dlg, which));
                if (name != null) {
                    builder.setTitle(name);
                }
                builder.show();
                return;
            }
            src = titles[0];
        }
        fetchPage2(src);
    }
    
    private void fetchPage2(String url) {
        pageUrl = url;
        if (url == null || url.length() == 0) {
            loading = false;
            return;
        }
        if (pageUrl.startsWith("dayi")) {
            pageUrl = "https://www." + pageUrl;
        }
        else if (!pageUrl.startsWith("http")) {
            pageUrl = "https://" + pageUrl;
        }
        View progress = ((Activity)context).findViewById(R.id.progressBar1);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        loading = true;
        new HttpFetcher((String html) -> onPageFetched(html), new String[]{pageUrl, pageUrl});
    }

    /**
     * Falls back to showing the page in the WebView only when parseAndShow reports nothing
     * triggered and a WebView was given; the loading flag and progress bar are reset either way.
     */
    private void onPageFetched(String html) {
        boolean triggered = parseAndShow(html, true);
        if (!triggered) {
            if (webView2 != null && pageUrl != null) {
                if (tool != null) {
                    tool.setTitle(pageUrl);
                }
                webView2.loadUrl(pageUrl);
            }
        }
        loading = false;
        View progress = ((Activity)context).findViewById(R.id.progressBar1);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets name from the page title when none is set. When the title holds both characters with
     * codes 12298 and 12299, only the text between their first occurrences is kept; otherwise the
     * full title stays.
     */
    @Override
    protected void collectCandidates(Document doc, int[] counters) {
        if (name == null && (name = doc.select("title").first().text()).indexOf((char)12298) != -1 
        && name.indexOf((char)12299) != -1) {
            int i = name.indexOf((char)12298);
            int j = name.indexOf((char)12299);
            name = name.substring(i + 1, j);
        }
        // A configured linkFilter selector replaces all built-in host matching.
        if (linkFilter != null) {
            Elements sel2 = doc.select(linkFilter);
            for (Element el2 : sel2) {
                addCandidate(el2, null, counters);
            }
        }
        else {
            Elements sel = doc.select("a[href~=(dailymotion|youtube|googlevideo|openload|ok\\.ru)]");
            boolean found = false;
            for (Element el : sel) {
                found |= addCandidate(el, "href", counters);
            }
            // iframe and embed sources are tried only when no anchor was accepted.
            if (!found) {
                Elements sel2 = doc.select("iframe[src~=(dailymotion|youtube|googlevideo|openload|ok\\.ru)]");
                for (Element el2 : sel2) {
                    addCandidate(el2, null, counters);
                }
                sel2 = doc.select("embed[src~=(dailymotion|youtube|googlevideo|openload|ok\\.ru)]");
                for (Element el2 : sel2) {
                    addCandidate(el2, null, counters);
                }
            }
            // Last resort when no element matched: scan the markup line by line for m3u8 URLs;
            // skipped when candidates is null.
            if (candidates != null && candidates.size() == 0) {
                try {
                    Scanner scanner = new Scanner(doc.toString());
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if (line.contains("m3u8")) {
                            String m3u8 = line.replaceAll(".*?(http.*?m3u8.*?)\".*", "$1");
                            if (m3u8 != null && m3u8.length() > 0 && m3u8.startsWith("http")) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", m3u8);
                                map.put("show1", m3u8);
                                // A URL containing .m3u8 goes to the full player with the cache
                                // tag; one that mentions m3u8 only in another form is opened as
                                // html.
                                if (m3u8.contains(".m3u8")) {
                                    map.put("type", "fullplayer");
                                    if (tool != null) {
                                        map.put("playerTool", tool.getTag());
                                    }
                                }
                                else {
                                    map.put("type", "html");
                                }
                                map.put("unique", m3u8);
                                candidates.add(map);
                            }
                        }
                    }
                    scanner.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
