/*
 * Wraps one group as a list row and matches searches by case-insensitive substring against its
 * trimmed, lowercased name.
 */
package ui.table.group;

import com.perm.kate.api.Group;

import java.util.Locale;

import ui.table.BaseView;

public class GroupView extends BaseView {

	private final Group _group;
	
	public GroupView(Group group) {
		super(Type.GROUP);
		_group = group;
	}
	
	public Group getGroup() {
		return _group;
	}

	public long getGroupId() {
		return _group.gid;
	}
	
	/**
	 * Example: the search " Rock " becomes "rock" and matches the name "Classic ROCK".
	 */
	public boolean contains(CharSequence char_sequence) {
		return this.toString().contains(char_sequence.toString().trim().toLowerCase(new Locale("EN")));
	}
	
	@Override
	public String toString() {
		String result = _group.name;
		return result.trim().toLowerCase(new Locale("EN"));
	}
}
