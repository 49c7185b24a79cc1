/*
 * Turns a source reference into a detail-page URL, loads it through the base class, and then reads
 * the page for a title, a poster image and playable stream links. The two overrides meet through
 * linkFilter, which load sets and collectCandidates uses as its selector, and through
 * AppUtils.streamList, which load resets and collectCandidates appends to. Each table cell whose
 * text ends in ".m3u8" and holds a "$" becomes one candidate map and one Name/Path entry.
 */
package app.source;

import android.content.Context;
import android.webkit.WebView;

import com.seldeto.taiwan_news_yt.AppUtils;

import text.BookPageParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class KuyunParser extends VideoLinkFinder {

    private BookPageParser cleaner;

    public KuyunParser(Context context, String sourceTag) {
        super(context, sourceTag);

        sortResults = false;
        cleaner = BookPageParser.getInstance(context);
    }

    @Override
    public void load(String url, WebView view) {
        // While the base class reports a load in progress the call is dropped, so streamList and
        // linkFilter keep their current values.
        if(loading) return;

        // A "ky#" reference also contains "#", so it reaches the "ky#" branch only when
        // buildDetailUrl returns null for it.
        String link = url.contains("#") ? WebSearch.buildDetailUrl(url) : null;
        if(link != null){
            url = link;
        } else if(url.startsWith("ky#")){
            charset = "EUC_CN";
            // The id after the three-character "ky#" prefix becomes the detail page name, and
            // charset is set for it.
            url = "https://kuyunzy.vip/detail/?" + url.substring(3) + ".html";
        } else if(!url.startsWith("http")){
            url = "https://www." + url;
        }

        // Every table cell on the page is scanned.
        linkFilter = "td";
        // The list is replaced before loading so that entries from an earlier page do not mix with
        // this one.
        AppUtils.streamList = new ArrayList<>();
        super.load(url, view);
    }

    @Override
    protected void collectCandidates(Document doc, int[] playIndex) {
        // Any exception ends the scan silently, and the candidates and streamList entries added
        // before it stay in place.
        try {
            Element poster = doc.select("div.img img").first();
            if (poster != null) {
                String name = poster.attr("alt").trim();
                if (name.length() > 0) {
                    this.name = name;
                    // When both characters are present, the title becomes the text between the
                    // first occurrence of each; if the closing one comes first, substring throws
                    // and the catch ends the scan.
                    if (this.name.indexOf(12298) != -1 && this.name.indexOf(12299) != -1) {
                        int s = this.name.indexOf(12298);
                        int e = this.name.indexOf(12299);
                        this.name = this.name.substring(s + 1, e);
                    } else if (this.name.contains("--")) {
                        // For example, "Show--extra" becomes "Show".
                        this.name = this.name.substring(0, this.name.indexOf("--"));
                    }
                    this.name = cleaner.convert(this.name);
                }
            }

            // An image URL that is already set is kept, so only the first source fills it.
            if (this.imageUrl == null && poster != null) {
                this.imageUrl = poster.attr("src");
            }

            Elements links = doc.select(this.linkFilter);
            for (Element link : links) {
                String urlItem = link.text();
                if (urlItem.endsWith(".m3u8")) {
                    // For example, "Ep 03$link.m3u8" gives the label "Ep 03" and the link
                    // "link.m3u8"; a cell without "$" is skipped.
                    int split = urlItem.indexOf('$');
                    if (split == -1) continue;
                    String chapter = urlItem.substring(0, split);
                    String url = urlItem.substring(split + 1);
                    if (chapter.length() > 0) {
                        // remove symobles, keep 'v', digits, space and '_'
                        chapter = chapter.replaceAll("[^0-9v_ ]", " ");
                        // remove consecutive space, underscore:[ _]+
                        chapter = chapter.replaceAll("[ _]+", " ").trim();
                        // The last word is kept, so "Ep 03 v2" becomes " 03 v2" after the
                        // replacements and then "v2".
                        int p = chapter.lastIndexOf(' ');
                        if (p != -1 && p < chapter.length()-1) {
                            chapter = chapter.substring(p + 1);
                        }
                        // A label made only of letters, such as "Finale", is blanked by the
                        // filter, so the raw label is restored.
                        if(chapter.length() <= 0) {
                            chapter = urlItem.substring(0, split);
                        }
                    } else {
                        // The counter is held in an array so that the increment stays visible to
                        // the caller and numbering continues across pages.
                        chapter = "Play " + playIndex[0]++;
                    }
                    HashMap<String, String> stream = new HashMap<>();
                    stream.put("id", url);
                    stream.put("show1", chapter);
                    stream.put("type", "fullplayer");
                    stream.put("unique", url);
                    // The playerTool key is added only when a tool is set.
                    if(tool != null) {
                        stream.put("playerTool", tool.getTag());
                    }
                    candidates.add(stream);

                    HashMap<String, String> desc = new HashMap<>();
                    // The raw label is stored here, not the shortened chapter.
                    desc.put("Name", urlItem.substring(0, split));
                    desc.put("Path", url);
                    AppUtils.streamList.add(desc);
                }
            }
        } catch (Exception ignored){}
    }
}
