/*
 * A footer widget that inflates the loader_view layout and switches between three sub-layouts: a
 * loading indicator, a load-more button and a retry button. show(state) makes the whole view
 * visible and exactly one sub-layout visible. hide() collapses the whole view with GONE and leaves
 * the sub-layouts as they were last set. Button listeners are passed straight to the inflated
 * buttons, which both constructors look up through initView.
 */
package ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.mill.vmuz.R;

/**
 * LoaderView Class
 *
 * ui.table.LoaderView - Composite view to show loading, load more and retry states
 */
public final class LoaderView extends FrameLayout {

    public enum State {
        LOADING,
        LOAD_MORE,
        RETRY
    }

    private LinearLayout _loadingLayout = null;
    private LinearLayout _moreLayout = null;
    private Button       _moreButton = null;
    private LinearLayout _retryLayout = null;
    private Button       _retryButton = null;

    public LoaderView(Context context) {
        super(context);
        initView();
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // With a null root, the inflated layout is added as the single child of this FrameLayout,
        // and the child views below are looked up inside it.
        View view = inflate(getContext(), R.layout.loader_view, null);
        addView(view);
        _loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        _moreLayout = (LinearLayout) view.findViewById(R.id.moreLayout);
        _moreButton = (Button) view.findViewById(R.id.moreButton);
        _retryLayout = (LinearLayout) view.findViewById(R.id.retryLayout);
        _retryButton = (Button) view.findViewById(R.id.retryButton);
    }

    public void show(State state) {
        setVisibility(View.VISIBLE);
        // A null state throws NullPointerException here, because a switch on an enum reads its
        // ordinal.
        switch (state) {
            case LOADING:
                _loadingLayout.setVisibility(View.VISIBLE);
                _moreLayout.setVisibility(View.GONE);
                _retryLayout.setVisibility(View.GONE);
                break;
            case LOAD_MORE:
                _loadingLayout.setVisibility(View.GONE);
                _moreLayout.setVisibility(View.VISIBLE);
                _retryLayout.setVisibility(View.GONE);
                break;
            case RETRY:
                _loadingLayout.setVisibility(View.GONE);
                _moreLayout.setVisibility(View.GONE);
                _retryLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hide() { setVisibility(View.GONE); }

    /**
     * This is true only for GONE, so a view set INVISIBLE elsewhere counts as not hidden.
     */
    public boolean isHidden() { return (getVisibility() == View.GONE); }

    public void setOnRetryButtonClickListener(View.OnClickListener l) {
        _retryButton.setOnClickListener(l);
    }

    public void setOnMoreButtonClickListener(View.OnClickListener l) {
        _moreButton.setOnClickListener(l);
    }

}
