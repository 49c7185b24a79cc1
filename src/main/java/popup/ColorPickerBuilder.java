/*
 * Collects the colour strings, the marked colour and the title through chained setters. show then
 * builds a five-column GridView of square swatches inside an AlertDialog. Each swatch parses its
 * string with Color.parseColor and gets a white border when it matches the selected colour. A tap
 * dismisses the dialog, then calls the listener with the position and the parsed colour.
 */
package popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * A dialog of colour swatches; a tap hands the swatch's index and colour to the listener.
 */
public class ColorPickerBuilder {

    public interface OnColorListener {
        void onColor(int index, int color);
    }

    private final Activity activity;
    private final OnColorListener listener;
    /**
     * Starts empty. setColors keeps a reference to the caller's list, so changes made to it later
     * show in a dialog built afterwards.
     */
    private ArrayList<String> colors = new ArrayList<>();
    private int selected;
    private String title;

    public ColorPickerBuilder(Activity activity, OnColorListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public ColorPickerBuilder setColors(ArrayList<String> colors) {
        this.colors = colors;
        return this;
    }

    /** The colour to mark; only its RGB part is compared. */
    public ColorPickerBuilder setSelected(int color) {
        this.selected = color;
        return this;
    }

    public ColorPickerBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        // Converts 48 density-independent pixels to pixels, which is 96 on a screen with density
        // 2.0.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        GridView grid = new GridView(activity);
        grid.setNumColumns(5);
        // Resource id 0 is passed because getView builds every swatch in code and never inflates a
        // layout.
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View swatch = convertView != null ? convertView : new View(activity);
                swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
                int color = Color.parseColor(getItem(position));
                GradientDrawable d = new GradientDrawable();
                d.setColor(color);
                // With the alpha masked off, a selected value of #80FF0000 marks the #FF0000
                // swatch. The border is one eighth of the swatch size.
                if ((color & 0xFFFFFF) == (selected & 0xFFFFFF)) d.setStroke(size / 8, Color.WHITE);
                swatch.setBackground(d);
                return swatch;
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(grid).create();
        grid.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // The colour is parsed again from the list rather than read from the swatch, so both
            // places give the same value for the same string.
            listener.onColor(position, Color.parseColor(colors.get(position)));
        });
        dialog.show();
    }
}
