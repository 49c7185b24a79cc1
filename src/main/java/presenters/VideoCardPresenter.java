/*
 * Binds VideoItem objects into Leanback ImageCardViews with a title, a detail line and a
 * thumbnail. Selection coloring works the same way as in ContentCardPresenter: onCreateViewHolder
 * loads shared color fields, and each card's setSelected repaints through applySelection. A
 * "BLOCKED" title turns gray, shows the no-video message, and suppresses all detail text. The
 * country appears only next to the genre, never after a duration. Image sizing and loading share a
 * single try block, so a failed dimension lookup also skips the thumbnail.
 */
package presenters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;

import app.source.Duration;

public class VideoCardPresenter extends Presenter {
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.WHITE;

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        // Every item must be a VideoItem; any other type throws ClassCastException.
        VideoItem video = (VideoItem) item;
        ImageCardView cardView = (ImageCardView) holder.view;
        boolean showDetail = true;

        // A recycled card gets the normal title color back; a BLOCKED title turns it gray below.
        TextView title = cardView.findViewById(R.id.title_text);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(cardView.getContext(), R.color.lb_basic_card_title_text_color));
        }

        if (video.title != null) {
            // For the "BLOCKED" title, showDetail is false, so the detail text ends up empty.
            if (video.title.equals("BLOCKED")) {
                TextView text = cardView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setTextColor(Color.GRAY);
                }
                cardView.setTitleText(cardView.getContext().getString(R.string.st_msg_no_video));
                showDetail = false;
            } else {
                cardView.setTitleText(video.title);
            }
        } else {
            cardView.setTitleText("no title");
        }

        String detailStr = "";
        if (showDetail) {
            // For example, 1 h and 0 min with 12 s gives the st_length text, ":", 1 with the hour
            // suffix, and 12 with the second suffix. Minutes are left out at zero, and seconds are
            // truncated to int.
            if (video.getDuration() != null && video.getDuration().length() > 0) {
                try {
                    Duration duration = new Duration(video.getDuration());
                    if (duration.getHours() > 0 || duration.getMinutes() > 0 || duration.getSeconds() > 0) {
                        detailStr = cardView.getContext().getString(R.string.st_length) + ":";
                        if (duration.getHours() > 0) {
                            detailStr += duration.getHours() + cardView.getContext().getString(R.string.t_suffix_hour);
                        }
                        if (duration.getMinutes() > 0) {
                            detailStr += duration.getMinutes() + cardView.getContext().getString(R.string.t_suffix_min);
                        }
                        int seconds = (int) duration.getSeconds();
                        if (seconds > 0) {
                            detailStr += seconds + cardView.getContext().getString(R.string.t_suffix_sec);
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (video.getGenre() != null && video.getGenre().length() > 0) {
                detailStr = video.getGenre();
                // The country is appended only here in the genre branch. For example, genre "News"
                // with country "TW" gives "News TW".
                if (video.getCountry() != null) {
                    if (detailStr.length() > 0) detailStr += " ";
                    detailStr += video.getCountry();
                }
            }
            // The description follows whichever part came before it, with a space only when that
            // part is non-empty.
            if (video.description != null) {
                if (detailStr.length() > 0) detailStr += " ";
                detailStr += video.description;
            }
        }
        // Always set, even when empty, so a recycled card drops the previous item's detail.
        cardView.setContentText(detailStr);

        // If either dimension lookup throws, the size, scale type and thumbnail load are all
        // skipped.
        try {
            Resources res = cardView.getResources();
            int width = res.getDimensionPixelSize(R.dimen.card_width);
            int height = res.getDimensionPixelSize(R.dimen.card_height);
            cardView.setMainImageDimensions(width, height);
            cardView.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
            if (video.thumbnailUrl != null) {
                AppUtils.loadGlideImage(cardView.getContext(), video.thumbnailUrl, cardView.getMainImageView(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // These colors overwrite the shared fields each time a holder is created.
        unselectedColor = ContextCompat.getColor(parent.getContext(), R.color.card_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.card_selected_background);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // Repaints before the base class applies the selection.
                applySelection(VideoCardPresenter.this, this, selected);
                super.setSelected(selected);
            }
        };
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Cards start in the unselected color.
        applyBackground(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
        ImageCardView cardView = (ImageCardView) holder.view;
        // Drops the old images so a recycled card shows nothing until the next load.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

    /**
     * Static bridge from the anonymous card subclass to the private applyBackground.
     */
    static void applySelection(VideoCardPresenter presenter, ImageCardView card, boolean selected) {
        presenter.applyBackground(card, selected);
    }

    private void applyBackground(ImageCardView card, boolean selected) {
        int color = selected ? selectedColor : unselectedColor;
        card.setBackgroundColor(color);
        // The card layout must contain info_field, or this line throws NullPointerException.
        card.findViewById(R.id.info_field).setBackgroundColor(color);
    }
}
