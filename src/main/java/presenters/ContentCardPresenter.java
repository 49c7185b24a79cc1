/*
 * Binds ChannelItem and VideoItem objects into Leanback ImageCardViews, filling the title, a
 * one-line detail text and a main image loaded through AppUtils. onCreateViewHolder loads the
 * selected and unselected background colors into fields shared by every card this presenter
 * creates. Each card's overridden setSelected passes through applySelection to applyBackground,
 * which paints both the card and its info area. The fields start as white, so the real colors are
 * in place only once onCreateViewHolder has run. onUnbindViewHolder clears the images so a
 * recycled card does not show the previous item.
 */
package presenters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;

import app.source.Duration;

public class ContentCardPresenter extends Presenter {
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.WHITE;

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        ImageCardView card = (ImageCardView) holder.view;
        // These fallback sizes are used only when a dimension lookup throws. If width resolves but
        // height throws, width keeps the resource value, height stays 88, and
        // setMainImageDimensions is skipped.
        int width = 156;
        int height = 88;

        try {
            Resources res = card.getResources();
            width = res.getDimensionPixelSize(R.dimen.card_width);
            height = res.getDimensionPixelSize(R.dimen.card_height);
            card.setMainImageDimensions(width, height);
            card.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Exception ignored) {
        }

        if (item instanceof ChannelItem) {
            ChannelItem channel = (ChannelItem) item;
            // A null title shows the literal "no title"; the category is passed on as-is.
            card.setTitleText(channel.title != null ? channel.title : "no title");
            card.setContentText(channel.category);
            AppUtils.loadChannelImage(card.getContext(), channel,
                    card.getMainImageView(), width, height);
        } else if (item instanceof VideoItem) {
            VideoItem video = (VideoItem) item;
            card.setTitleText(video.title != null ? video.title : "no title");

            // Built from the duration, or the genre when there is no duration string, then the
            // country and the description, each joined by one space.
            String detailStr = "";

            // A duration string that fails to parse leaves the detail empty and the genre is not
            // used, because the genre branch is reached only when the duration string is null or
            // empty.
            if (video.getDuration() != null && video.getDuration().length() > 0) {
                try {
                    Duration duration = new Duration(video.getDuration());
                    // An all-zero duration adds no length label. For example, 0 h, 5 min and 30 s
                    // gives the st_length text, ":", 5 with the minute suffix, and 30 with the
                    // second suffix.
                    if (duration.getHours() > 0 || duration.getMinutes() > 0 || duration.getSeconds() > 0) {
                        detailStr = card.getContext().getString(R.string.st_length) + ":";
                        if (duration.getHours() > 0) {
                            detailStr += duration.getHours() + card.getContext().getString(R.string.t_suffix_hour);
                        }
                        if (duration.getMinutes() > 0) {
                            detailStr += duration.getMinutes() + card.getContext().getString(R.string.t_suffix_min);
                        }
                        // Seconds are cast to int before the check, so any fractional part is
                        // dropped.
                        int seconds = (int) duration.getSeconds();
                        if (seconds > 0) {
                            detailStr += seconds + card.getContext().getString(R.string.t_suffix_sec);
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (video.getGenre() != null && video.getGenre().length() > 0) {
                detailStr = video.getGenre();
            }
            if (video.getCountry() != null) {
                // The space is added only when something is already there, so an empty detail
                // never starts with a space.
                if (detailStr.length() > 0) detailStr += " ";
                detailStr += video.getCountry();
            }
            if (video.description != null) {
                if (detailStr.length() > 0) detailStr += " ";
                detailStr += video.description;
            }
            card.setContentText(detailStr);

            try {
                // Load errors are swallowed, so the card keeps the empty image set by
                // onUnbindViewHolder.
                if (video.thumbnailUrl != null) {
                    AppUtils.loadGlideImage(card.getContext(), video.thumbnailUrl, card.getMainImageView(), 0);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // These colors are read again for each new holder and overwrite the fields shared by all
        // cards.
        unselectedColor = ContextCompat.getColor(parent.getContext(), R.color.card_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.card_selected_background);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // The background is changed before the base class handles the selection change.
                applySelection(ContentCardPresenter.this, this, selected);
                super.setSelected(selected);
            }
        };
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // New cards start in the unselected color.
        applyBackground(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
        ImageCardView cardView = (ImageCardView) holder.view;
        // Drops the previous item's images so a recycled card shows nothing until the next bind
        // loads one.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

    /**
     * Static bridge that lets the anonymous card subclass reach the presenter's private
     * applyBackground.
     */
    static void applySelection(ContentCardPresenter presenter, ImageCardView card, boolean selected) {
        presenter.applyBackground(card, selected);
    }

    private void applyBackground(ImageCardView card, boolean selected) {
        int color = selected ? selectedColor : unselectedColor;
        card.setBackgroundColor(color);
        // The card layout must contain info_field. Otherwise findViewById returns null and this
        // line throws.
        card.findViewById(R.id.info_field).setBackgroundColor(color);
    }
}
