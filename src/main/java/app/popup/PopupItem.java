/*
 * Holds a menu entry's id, label, optional icon and checked flag, set once through a constructor
 * and read through getters, with no setters.
 */
package app.popup;

import android.graphics.drawable.Drawable;

public class PopupItem {
    private Drawable icon;
    private String label;
    private int id;
    private boolean checked;

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The shorter constructors pass a null icon and, here, an unchecked state to the full
     * constructor.
     */
    public PopupItem(int id, String label) {
        this(id, label, null, false);
    }

    public PopupItem(int id, String label, boolean checked) {
        this(id, label, null, checked);
    }

    public PopupItem(int id, String label, Drawable icon, boolean checked) {
        super();
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.checked = checked;
    }
}
