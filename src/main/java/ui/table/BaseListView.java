/*
 * A ListView that adds a hidden LoaderView as its footer when it is built, and holds one listener
 * for reaching the start or end of the list. Subclasses read _onScrollListener from their own
 * scroll handling to call atBegin and atEnd.
 */
package ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * BaseListView Class
 *
 * ui.table.BaseListView - Custom ListView with loading more itemviews ability
 */
public class BaseListView extends ListView {

    public interface OnScrollListener {
        void atEnd();
        void atBegin();
    }

    protected LoaderView               _loaderView;
    protected BaseListView.OnScrollListener  _onScrollListener = null;

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoaderView();
    }

    /**
     * This runs in the constructor, so the footer is in place before a subclass sets its adapter,
     * which older Android versions require.
     */
    private void initLoaderView() {
        _loaderView = new LoaderView(getContext(), null);
        _loaderView.hide();
        addFooterView(_loaderView);
    }

    public LoaderView getLoaderView() { return _loaderView; }

    /**
     * This overloads ListView's own setOnScrollListener by parameter type, so it only stores the
     * listener and leaves the framework scroll listener untouched.
     */
    public void setOnScrollListener(BaseListView.OnScrollListener l) {
        _onScrollListener = l;
    }

    public void removeOnScrollListener() {
        _onScrollListener = null;
    }

}
