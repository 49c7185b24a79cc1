/*
 * Row header presenter that shows each Row's header name at a reduced opacity and fades it toward
 * fully opaque as the row's select level rises. The dimmed alpha comes from Leanback's
 * unselected-header fraction. It is read in onCreateViewHolder and kept in a field that
 * onSelectLevelChanged uses.
 */
package presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.R;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

public class FadingPresenter extends RowHeaderPresenter {
    private float alpha;
    @Override
    public RowHeaderPresenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup){
        // Read again for each new holder; getFraction with base 1 and pbase 1 returns the fraction
        // itself.
        alpha=viewGroup.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha,1,1);
        // Inflated with no parent, so no parent layout parameters are applied at inflation.
        View headerView=((LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lb_row_header,null);
        headerView.setAlpha(alpha);
        return new RowHeaderPresenter.ViewHolder(headerView);
    }
    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder,Object item){
        // Items must be Row, whose getHeaderItem() supplies the HeaderItem; other types throw
        // ClassCastException.
        HeaderItem headerItem=((Row)item).getHeaderItem();
        View  header=holder.view;
        header.setFocusable(true);
        ((TextView)header.findViewById(R.id.row_header)).setText(headerItem.getName());
    }
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder){
    }
    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder){
        // Blends linearly from alpha to 1. If alpha were 0.5, a select level of 0.5 would give 0.5
        // + 0.5 × 0.5 = 0.75, and a level of 1 would give 1.0.
        holder.view.setAlpha(alpha + (holder.getSelectLevel() * (1.0f - alpha)));
    }
}
