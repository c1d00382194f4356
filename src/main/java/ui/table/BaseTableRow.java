/*
 * Provides a base for table rows that can be shown, hidden and coloured, and that can hold one
 * separator line added or removed by subclasses.
 */
package ui.table;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;

public abstract class BaseTableRow
        extends TableLayout {
    static final String LOG_TAG = "BaseTableRow";

    private SeparatorTableRow _separatorRow = null;

    public BaseTableRow(Context context) {
        super(context);
    }

    protected abstract void construct();

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isHidden() {
        return getVisibility() == View.GONE;
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * The width is passed to SeparatorTableRow, which uses it as the layout height while the width
     * fills the parent; a second call replaces the field, so removeSeparator removes only the
     * latest separator.
     */
    protected void addSeparator(int width) {
        _separatorRow = new SeparatorTableRow(getContext(), width);
        addView(_separatorRow);
    }

    protected void removeSeparator() {
        try {
            removeView(_separatorRow);
            _separatorRow = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
