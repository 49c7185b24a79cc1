package presenters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

/**
 * Text-only cards. Items must be Strings, or onBindViewHolder throws ClassCastException.
 */
public class TextCardPresenter extends Presenter {
    @Override
    public  Presenter.ViewHolder onCreateViewHolder(ViewGroup parent){
        TextView cardView;
        cardView=new TextView(parent.getContext());
        Resources res=parent.getResources();
        int width=res.getDimensionPixelSize(2131165295);
        int height=res.getDimensionPixelSize(2131165294);
        // Fixed size from dimension resources, with centered white text on the same background
        // color resource the image cards use when unselected.
        cardView.setLayoutParams(new ViewGroup.LayoutParams(width,height));
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(ContextCompat.getColor(parent.getContext(),2131099713));
        cardView.setTextColor(Color.WHITE);// -1
        cardView.setGravity(17);// Gravity.CENTER;
        return new Presenter.ViewHolder(cardView);
    }
    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder,Object item){
        ((TextView)holder.view).setText((String)item);
    }
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewholder){

    }
}
