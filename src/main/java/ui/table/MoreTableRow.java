/*
 * Provides a footer row that shows either a "get more" text or a progress spinner. Tapping it
 * while the text shows notifies the listener once and switches to the spinner, so later taps do
 * nothing until setState(TEXT) is called again.
 */
package ui.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.mill.vmuz.R;

@SuppressLint("ViewConstructor")
public class MoreTableRow
        extends BaseTableRow {
    static final String LOG_TAG = "MoreTableRow";

    OnEventListener _onEventListener = null;

    ProgressRow _progressRow;

    State _state;

    public MoreTableRow(State state, Context context) {
        super(context);
        // construct must run before setState, because setState changes the visibility of the views
        // that construct creates in _progressRow.
        construct();
        initOnClickListener();
        setState(state);
    }

    @Override
    protected void construct() {
        // The row fills the parent's width and has a fixed height of 80 pixels.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 80);
        setLayoutParams(layoutParams);

        _progressRow = new ProgressRow(this.getContext());

        this.addView(_progressRow);
    }

    private void initOnClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while no listener is set are ignored, and the row stays in the text
                // state.
                if (_state == State.TEXT && _onEventListener != null) {
                    _onEventListener.onMoreButtonClick();
                    setState(State.PROGRESS_BAR);
                }
            }
        });
    }

    public void setOnEventListener(OnEventListener listener) {
        _onEventListener = listener;
    }

    public void setState(State state) {
        _state = state;

        // A null state makes the switch throw a NullPointerException.
        switch (_state) {
            case TEXT:
                _progressRow._progressBar.setVisibility(View.GONE);
                _progressRow._textView.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_BAR:
                _progressRow._progressBar.setVisibility(View.VISIBLE);
                _progressRow._textView.setVisibility(View.GONE);
                break;
        }
    }

    public enum State {
        TEXT,
        PROGRESS_BAR
    }

    public interface OnEventListener {
        void onMoreButtonClick();
    }

    class ProgressRow extends LinearLayout {
        TextView _textView;
        ProgressBar _progressBar;

        public ProgressRow(Context context) {
            super(context);

            this.setOrientation(LinearLayout.HORIZONTAL);
            // The two gravity flags share no bits, so adding them gives the same value as
            // combining them with OR, which centres the content both ways.
            this.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);

            _textView = new TextView(context);
            _textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            _textView.setTextSize(20);
            _textView.setText(getResources().getString(R.string.get_more));

            _progressBar = new ProgressBar(context);
            _progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Both views start visible; setState, run from the MoreTableRow constructor, hides one
            // of them.
            this.addView(_textView);
            this.addView(_progressBar);
        }
    }
}
