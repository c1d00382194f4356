package ui.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one kind; fireEvent hands each of them, in the order added, to the handler.
 */
public class ListenerList<T> {
	public interface FireHandler<T> {
		void fireEvent(T listener);
	}

	private final List<T> _listeners = new ArrayList<T>();

	public void add(T listener) {
		_listeners.add(listener);
	}

	public void remove(T listener) {
		_listeners.remove(listener);
	}

	public void fireEvent(FireHandler<T> fireHandler) {
		// A copy, so a listener may remove itself while the event runs.
		for (T listener : new ArrayList<T>(_listeners))
			fireHandler.fireEvent(listener);
	}
}
