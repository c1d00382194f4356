/*
 * Draws a thin coloured line that serves as a separator in a table. Unless the constructor is
 * given other values, the line is 3 pixels thick and dark grey.
 */
package ui.table;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TableRow;

public class SeparatorTableRow
        extends View {
    static final String LOG_TAG = "SeparatorTableRow";

    public static final int WIDTH_DEFAULT = 3;
    public static final int COLOR_DEFAULT = Color.rgb(51, 51, 51);

    public SeparatorTableRow(Context context) {
        super(context);
        setWidth(WIDTH_DEFAULT);
        setColor(COLOR_DEFAULT);
    }

    public SeparatorTableRow(Context context, int width) {
        super(context);
        setWidth(width);
        setColor(COLOR_DEFAULT);
    }

    public SeparatorTableRow(Context context, int width, int color) {
        super(context);
        setWidth(width);
        setColor(color);
    }

    public void setWidth(int width) {
        // The given value becomes the height, in pixels, of the TableRow layout parameters, while
        // the width fills the parent.
        setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, width));
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isHidden() {
        return getVisibility() == View.GONE;
    }
}
