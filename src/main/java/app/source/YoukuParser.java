/*
 * Extracts episode entries from a video page for VideoLinkFinder. load turns several key forms
 * into a full URL, picks the CSS filter and hands both to the superclass load. collectCandidates,
 * an override of the superclass hook, sets the title and passes each matched element to
 * addEpisode, which builds a 'youku' candidate.
 */
package app.source;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YoukuParser extends VideoLinkFinder {

    YoukuParser(Context context, String channel) {

        super(context, channel);
    }

    /**
     * The label comes from the seq attribute. Failing that, it is the title attribute reduced to
     * its last numeric word, so 'Ep 7' gives '7'. Failing both, it is 'Play N' from the shared
     * counter. The id is item-id after its first '_', so 'a_b_c' gives 'b_c'.
     */
    private void addEpisode(Element item, int[] seq) {

        try {
            String show1 = item.attr("seq");
            if (show1 == null || show1.length() == 0) {
                show1 = item.attr("title");
                if (show1 == null || show1.length() <= 0) {
                    show1 = "Play " + seq[0]++;
                } else {
                    show1 = show1.replaceAll("[^0-9v_ ]", " ")
                            .replaceAll("[ _]+", " ").trim();
                    int pos = show1.lastIndexOf(' ');
                    if (pos != -1 && pos < show1.length() - 1) {
                        show1 = show1.substring(pos + 1);
                    }
                    if (show1.length() <= 0) {
                        show1 = item.attr("title");
                    }
                }
            }

            String playId = item.attr("item-id");
            if (playId == null) return;

            int pos = playId.indexOf('_');
            if (pos != -1) {
                playId = playId.substring(pos + 1);
            }

            HashMap<String, String> recs = new HashMap<>();
            recs.put("id", playId);
            recs.put("show1", show1);
            recs.put("type", "youku");
            candidates.add(recs);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void load(String url, WebView player) {

        if (url.startsWith("youku")) {
            url = "https://v." + url;
            linkFilter = "div.drama-content div[item-id]";
        }
        else if (url.startsWith("yk#")) {
            url = "https://v.youku.com/v_show/id_" + url.substring(3);
            linkFilter = "div.drama-content div[item-id]";
        }
        else if (url.startsWith("cq#")) {
            url = url.substring(3);
            int pos = url.lastIndexOf('$');
            if (pos != -1) {
                linkFilter = url.substring(pos + 1);
                url = url.substring(0, pos);
            }
        }
        else if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        super.load(url, player);
    }

    @Override
    protected void collectCandidates(Document doc, int[] seq) {

        if (name == null) {
            name = doc.select("title").first().text();
            // keep the page title up to and including '集'
            int pos = name.indexOf('集');
            // The pre-increment keeps the matched character in the result. When that character is
            // last, the title is left whole.
            if (pos != -1 && ++pos < name.length()) {
                name = name.substring(0, pos);
            }
        }

        // With no filter set, only the title is taken and no candidates are added.
        if (linkFilter != null) {
            try {
                Elements lnk = doc.select(linkFilter);
                for (Iterator<Element> it = lnk.iterator(); it.hasNext(); ) {
                    Element li = it.next();
                    addEpisode(li, seq);
                }
            } catch (Exception e) {
            }
        }
    }
}
