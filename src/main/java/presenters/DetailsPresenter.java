/*
 * Fills the title, subtitle and body of a Leanback details description from a VideoItem or a
 * ChannelItem. For a video, the subtitle is built from durationText, or from the year when that is
 * empty, and then the actor. The description is turned into plain text through Html.fromHtml. For
 * a channel, the subtitle is cleared and the category becomes the body. Any other item type leaves
 * the text views untouched, but the body's line limit is still set.
 */
package presenters;

import android.os.Build;
import android.text.Html;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;

import app.source.Duration;

public final class DetailsPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        if (item instanceof VideoItem) {
            // The title "BLOCKED" is shown as the no-video message instead of the raw title.
            viewHolder.getTitle().setText("BLOCKED".equals(((VideoItem) item).title) ? viewHolder.view.getContext().getString(R.string.st_msg_no_video) : ((VideoItem) item).title);
            String detailStr = "";

            // This reads the durationText field directly, not a getter. The year is used only when
            // durationText is null or empty.
            if (((VideoItem) item).durationText != null && ((VideoItem) item).durationText.length() > 0) {
                try {
                    Duration duration = new Duration(((VideoItem) item).durationText);
                    // An all-zero duration or a parse error adds no length text, but the actor is
                    // still appended.
                    if (duration.getHours() > 0 || duration.getMinutes() > 0 || duration.getSeconds() > 0) {
                        detailStr = viewHolder.view.getContext().getString(R.string.st_length) + ":";
                        if (duration.getHours() > 0) {
                            detailStr += String.valueOf(duration.getHours()) + viewHolder.view.getContext().getString(R.string.t_suffix_hour);
                        }
                        if (duration.getMinutes() > 0) {
                            detailStr += String.valueOf(duration.getMinutes()) + viewHolder.view.getContext().getString(R.string.t_suffix_min);
                        }
                        if ((int) duration.getSeconds() > 0) {
                            detailStr += String.valueOf((int) duration.getSeconds()) + viewHolder.view.getContext().getString(R.string.t_suffix_sec);
                        }
                    }
                } catch (Exception e) {
                }
            } else if (((VideoItem) item).year != null && ((VideoItem) item).year.length() > 0) {
                detailStr = ((VideoItem) item).year.toString();
            }
            if (((VideoItem) item).actor != null && ((VideoItem) item).actor.length() > 0) {
                if (detailStr.length() > 0) detailStr += " ";
                detailStr += ((VideoItem) item).actor;
            }
            viewHolder.getSubtitle().setText(detailStr);

            if (((VideoItem) item).description != null) {
                // Uses the mode-taking fromHtml on API 24 and later and the one-argument form
                // before that. toString keeps only the text, so "<b>Hi</b> &amp; bye" becomes "Hi
                // & bye".
                viewHolder.getBody().setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(((VideoItem) item).description, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(((VideoItem) item).description)).toString());
            } else {
                // Cleared explicitly so a reused holder does not keep the previous body.
                viewHolder.getBody().setText("");
            }
        } else if (item instanceof ChannelItem) {
            viewHolder.getTitle().setText(((ChannelItem) item).title);
            viewHolder.getSubtitle().setText("");
            if (((ChannelItem) item).category != null) {
                viewHolder.getBody().setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(((ChannelItem) item).category, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(((ChannelItem) item).category)).toString());
            } else {
                viewHolder.getBody().setText("");
            }
        }
        // Raises the body's line limit to 100 so long descriptions are not cut after a few lines.
        viewHolder.getBody().setMaxLines(100);
    }
}
