/*
 * Presents String items as fixed-size, focusable text cards with centered white text on the card
 * background color taken from resources.
 */
package presenters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.seldeto.taiwan_news_yt.R;

public class TextCardPresenter extends Presenter {
    @Override
    public  Presenter.ViewHolder onCreateViewHolder(ViewGroup parent){
        TextView cardView;
        cardView=new TextView(parent.getContext());
        Resources res=parent.getResources();
        // Card size comes from the text_card dimensions and is fixed at creation, not at bind
        // time.
        int width=res.getDimensionPixelSize(R.dimen.text_card_width);
        int height=res.getDimensionPixelSize(R.dimen.text_card_height);
        cardView.setLayoutParams(new ViewGroup.LayoutParams(width,height));
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(ContextCompat.getColor(parent.getContext(),R.color.card_background));
        cardView.setTextColor(Color.WHITE);
        cardView.setGravity(Gravity.CENTER);
        return new Presenter.ViewHolder(cardView);
    }
    /**
     * Items must be Strings; any other type throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder,Object item){
        ((TextView)holder.view).setText((String)item);
    }
    /**
     * There is nothing to release, because bind only sets text.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewholder){

    }
}
