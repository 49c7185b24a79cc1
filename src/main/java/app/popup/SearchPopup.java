/*
 * Shows a search box in a popup anchored to a view, with an arrow pointing at the anchor and an
 * overshoot animation on the field. Three submit buttons and the Enter key each pass the trimmed
 * query to the listener with a search type: buttons send 1, 2 and 3, and Enter sends 3. Empty
 * input is not sent on any of these paths. showBelow sizes the window from the content's measured
 * width, then places it below or above the anchor. It positions the arrow and then picks an
 * animation style.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seldeto.taiwan_news_yt.R;

public class SearchPopup extends BasePopup {
    private EditText searchField = null;
    private ImageView arrowTop;
    private ImageView arrowBottom;
    private LayoutInflater inflater;
    private SearchListener listener;

    private Animation animation;
    private int position;
    private boolean animate;
    private int direction;

    public SearchPopup(Context context) {
        super(context);
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        animation = AnimationUtils.loadAnimation(context, R.anim.overshoot);
        animation.setInterpolator(v -> SearchPopup.overshoot(v));
        initView(R.layout.view_search_tooltip);
        position = 4;
        animate = true;
        direction = 0;
    }

    public static interface SearchListener {
        /**
         * Receives the trimmed, non-empty query and the type of the control that sent it.
         */
        public void onSubmit(String query, int searchType);
    }

    public void setListener(SearchListener lsnr) {
        listener = lsnr;
    }

    /**
     * Inverted parabola: 0 maps to -0.01, 1.2 is reached near 0.71, and 1 maps to about 0.9975, so
     * the field overshoots full size and settles back.
     */
    private static float overshoot(float value) {
        float x = value * 1.55f - 1.1f;
        return 1.2f - x * x;
    }

    /**
     * Acts only on the Enter key's down event; other keys and actions return false so the field
     * handles them. The keyboard is hidden before the empty check, and Enter is consumed even when
     * nothing is sent.
     */
    private boolean onKeyboardSubmit(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            String text = searchField.getText().toString().trim();
            if (text.length() == 0) return true;
            if (listener != null) listener.onSubmit(text, 3);
            return true;
        }
        return false;
    }

    private void clearInput(View v) {
        searchField.setText("");
    }

    private void submitTypeOne(View v) {
        String text = searchField.getText().toString().trim();
        // Unlike Enter, the buttons check for empty text first, so a tap on empty input leaves the
        // keyboard open.
        if (text.length() == 0) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        if (listener != null) listener.onSubmit(text, 1);
    }

    private void submitTypeTwo(View v) {
        String text = searchField.getText().toString().trim();
        if (text.length() == 0) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        if (listener != null) listener.onSubmit(text, 2);
    }

    /**
     * Sends the same search type as the Enter key.
     */
    private void submitTypeThree(View v) {
        String text = searchField.getText().toString().trim();
        if (text.length() == 0) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        if (listener != null) listener.onSubmit(text, 3);
    }

    /**
     * Picks the window's animation style from where the anchor's centre sits and whether the popup
     * is above it. arrowOffset subtracts half the width of the arrow facing the anchor.
     */
    private void setAnimationForPosition(int screenWidth,
                                         int x,
                                         boolean onTop) {
        int arrowOffset = x - (onTop ? arrowBottom : arrowTop).getMeasuredWidth() / 2;
        switch (position) {
            case 1:
                window.setAnimationStyle(
                        onTop ? R.style.PopupAnimation_CenterBottom : R.style.PopupAnimation_CenterTop);
                break;
            case 2:
                window.setAnimationStyle(
                        onTop ? R.style.PopupAnimation_BottomRight : R.style.PopupAnimation_TopLeft);
                break;
            case 3:
                window.setAnimationStyle(
                        onTop ? R.style.PopupAnimation_CenterLeft : R.style.PopupAnimation_CenterRight);
                break;
            // Only branch reachable with the constructor's position of 4. The arrow x is compared
            // to screen quarters: on a 1080 screen q=270, so ≤270 gives the centre style, 271–809
            // gives left/right, and ≥810 gives BottomRight above the anchor, TopLeft below it.
            case 4:
                int q = screenWidth / 4;
                if (arrowOffset <= q) {
                    window.setAnimationStyle(
                            onTop ? R.style.PopupAnimation_CenterBottom : R.style.PopupAnimation_CenterTop);
                } else if (arrowOffset > q && arrowOffset < 3 * q) {
                    window.setAnimationStyle(
                            onTop ? R.style.PopupAnimation_CenterLeft : R.style.PopupAnimation_CenterRight);
                } else {
                    window.setAnimationStyle(
                            onTop ? R.style.PopupAnimation_BottomRight : R.style.PopupAnimation_TopLeft);
                }
                break;
        }
    }

    private void initView(int layout) {
        contentView = inflater.inflate(layout, null);
        searchField = contentView.findViewById(R.id.editSearch);
        arrowTop = contentView.findViewById(R.id.arrow_top);
        arrowBottom = contentView.findViewById(R.id.arrow_bottom);
        searchField.clearFocus();

        // Enter handling goes through onKeyboardSubmit, whose return value decides whether the key
        // is consumed.
        searchField.setOnKeyListener((view, keyCode, event) -> onKeyboardSubmit(view, keyCode, event));

        Button button = contentView.findViewById(R.id.btnClear);
        button.setOnClickListener(view -> clearInput(view));

        ImageView buttonSubmitOne = contentView.findViewById(R.id.btnSubmitOne);
        buttonSubmitOne.setOnClickListener(view -> submitTypeOne(view));
        ImageView buttonSubmitTwo = contentView.findViewById(R.id.btnSubmitTwo);
        buttonSubmitTwo.setOnClickListener(view -> submitTypeTwo(view));
        ImageView buttonSubmitThree = contentView.findViewById(R.id.btnSubmitThree);
        buttonSubmitThree.setOnClickListener(view -> submitTypeThree(view));

        this.setContentView(contentView);
    }

    /**
     * Shows the arrow facing the anchor and hides the other. An offset of 300 with a 40 px arrow
     * gives a left margin of 280, and a 20 px bottom arrow under a 250 px popup gets a top margin
     * of 230.
     */
    private void positionArrow(int where, int arrowOffset, int tipbarHeight) {
        ImageView arrow = (where == R.id.arrow_top) ? arrowTop : arrowBottom;
        ImageView arrow2 = (where == R.id.arrow_top) ? arrowBottom : arrowTop;

        arrow.setVisibility(View.VISIBLE);
        int marginLeft = arrowOffset - arrow.getMeasuredWidth() / 2;
        int marginTop = where == R.id.arrow_top ? 0 : tipbarHeight - arrow.getMeasuredHeight();
        try {
            ViewGroup.MarginLayoutParams arrowLayoutParams =
                    new RelativeLayout.LayoutParams(arrow.getLayoutParams());
            arrowLayoutParams.setMargins(marginLeft, marginTop, 0, 0);
            arrow.setLayoutParams(arrowLayoutParams);
        } catch (Exception e) {
            // do nothing
        }
        arrow2.setVisibility(View.INVISIBLE);
    }

    /**
     * Any exception while measuring, placing or showing is caught, and the popup does not appear.
     */
    public void showBelow(View anchor) {
        try {
            resetPopup();
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            Rect rect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            contentView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            contentView.measure(0, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Target is 90% of the shorter screen side, e.g. 972 on 1080x1920. Narrower content is
            // widened to it, content between that and the screen width keeps its measured width,
            // and wider content is clamped to the screen.
            int width = (int) (Math.min(screenHeight, screenWidth) * 0.9f);
            int measuredWidth = contentView.getMeasuredWidth();

            if (measuredWidth < width) {
                window.setWidth(width);
            }
            else if (measuredWidth < dm.widthPixels) {
                window.setWidth(measuredWidth);
                width = measuredWidth;
            }
            else {
                window.setWidth(dm.widthPixels);
                width = dm.widthPixels;
            }

            // Measured again so the height read next comes after the width choice.
            contentView.measure(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int height = contentView.getMeasuredHeight();

            int leftPos = 0;
            // Width 972 on 1080 centres at leftPos 54. An anchor centred at x=1060 lies past
            // 54+972=1026, so the popup's right edge is aligned with the anchor's right edge.
            if (dm.widthPixels > width) {
                leftPos = (dm.widthPixels - width) / 2;
                if (rect.centerX() < leftPos)
                    leftPos = rect.left;
                else if (leftPos + width < rect.centerX())
                    leftPos = rect.right - width;
            }
            int yPos = rect.bottom;
            // The popup goes below when the space under the anchor fits the measured height;
            // otherwise its bottom meets the anchor's top.
            boolean onBottom = (screenHeight - yPos) >= height;
            if (!onBottom) {
                yPos = rect.top - height;
            }

            int resId = onBottom ? R.id.arrow_top : R.id.arrow_bottom;
            positionArrow(resId, rect.centerX() - leftPos, height);
            // Runs after positionArrow, using the same anchor centre and the flipped onBottom flag
            // as onTop.
            setAnimationForPosition(dm.widthPixels, rect.centerX(), !onBottom);

            // When the anchor belongs to another context, any positive screen offset of its root
            // view is subtracted before showing.
            if (context != anchor.getContext()) {
                loc = new int[2];
                View rootView = anchor.getRootView();
                rootView.getLocationOnScreen(loc);
                if (loc[0] > 0) leftPos -= loc[0];
                if (loc[1] > 0) yPos -= loc[1];
            }
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, leftPos, yPos);
            if (animate) {
                // The overshoot animation runs on the search field rather than the whole popup.
                searchField.startAnimation(animation);
            }
        } catch (Exception e) {
        }
    }
}
