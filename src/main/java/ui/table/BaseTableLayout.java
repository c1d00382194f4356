/*
 * Provides a base table layout that counts the item rows added through addItem, can be shown or
 * hidden as a whole, and can carry one "more" row at its end. Subclasses supply the search over
 * their rows.
 */
package ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

public abstract class BaseTableLayout
        extends TableLayout {
    static final String LOG_TAG = "BaseTableLayout";

    /**
     * Counts only views added through addItem; the more row and views added directly are not
     * counted, and clear sets it back to zero.
     */
    int _count = 0;

    MoreTableRow _moreMoreTableRow;

    public BaseTableLayout(Context context) {
        super(context);
    }

    public BaseTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addItem(View view) {
        this.addView(view);
        _count++;
    }

    public int getCount() {
        return _count;
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public boolean isHidden() {
        return this.getVisibility() == View.GONE;
    }

    public void clear() {
        removeAllViews();
        _count = 0;
    }

    public void addMoreTableRow(MoreTableRow.State state, MoreTableRow.OnEventListener listener) {
        // Hides any earlier more row before building the new one, and the field then refers only
        // to the new row.
        removeMoreTableRow();

        _moreMoreTableRow = new MoreTableRow(state, getContext());
        _moreMoreTableRow.setOnEventListener(listener);
        addView(_moreMoreTableRow);
    }

    public void removeMoreTableRow() {
        if (_moreMoreTableRow != null) _moreMoreTableRow.hide();
    }

    public abstract void search(String text);
}
