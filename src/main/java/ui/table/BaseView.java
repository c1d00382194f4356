/*
 * A plain item model for table rows, not an Android View. It holds a fixed Type, an optional tag
 * and a visibility flag. Its onClick and onLongClick pass the call to at most one registered
 * listener each, with itself as the sender. The calls are made by the owning list, and when no
 * listener is set they do nothing.
 */
package ui.table;

/**
 * BaseView Class
 *
 * ui.table.BaseView - Base class for all table item views
 */
public class BaseView {

    public interface OnClickListener {
        void onClick(BaseView sender);
    }

    public interface OnLongClickListener {
        void onLongClick(BaseView sender);
    }

    public enum Type {
        AUDIO,
        USER,
        GROUP,
        PROGRESS
    }

    private final Type _type;
    private Object _tag = null;
    private boolean _isVisible = true;

    protected OnClickListener       _onClickListener = null;
    protected OnLongClickListener   _onLongClickListener = null;

    public BaseView(Type type) { _type = type; }

    public final Type getType() { return _type; }

    public void setOnClickListener(OnClickListener l) {
        _onClickListener = l;
    }

    public void setOnLongClickListener(OnLongClickListener l) {
        _onLongClickListener = l;
    }

    public void onClick() {
        if (_onClickListener != null) {
            _onClickListener.onClick(this);
        }
    }

    public void onLongClick() {
        if (_onLongClickListener != null) {
            _onLongClickListener.onLongClick(this);
        }
    }

    public void setTag(Object tag) { _tag = tag; }

    public Object getTag() { return _tag; }

    /**
     * AudioListView calls this for the rows just above and just below the visible range as the
     * list scrolls.
     */
    public void clearTag() { _tag = null; }

    public void setVisible(boolean flag) { _isVisible = flag; }

    public boolean isVisible() { return _isVisible; }

}
