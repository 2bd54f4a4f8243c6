package mitara.widget.letters;

import android.graphics.Bitmap;

/**
 * One entry of a LettersBar: a name ("." draws a dot), a type (1 bold text, 2 icons) and, for
 * icons, at least three bitmaps: settled with no selection, otherwise, selected.
 */
public class Letter {

    private String name;
    private int type;
    private Bitmap[] icons;

    public Letter(String name, int type, Bitmap[] icons) {
        this.name = name;
        this.type = type;
        this.icons = icons;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Bitmap[] getIcons() {
        return icons;
    }
}
