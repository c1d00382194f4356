/*
 * Wraps one user as a list row that is searched by case-insensitive substring.
 */
package ui.table.user;

import com.perm.kate.api.User;

import java.util.Locale;

import ui.table.BaseView;

public class UserView extends BaseView {

	private final User _user;
	
	public UserView(User user) {
		super(Type.USER);
		_user = user;
	}
	
	public User getUser() {
		return _user;
	}
	
	public long getUserId() {
		return _user.uid;
	}
	
	public boolean contains(CharSequence char_sequence) {
		return this.toString().contains(char_sequence.toString().trim().toLowerCase(new Locale("EN")));
	}
	
	@Override
	public String toString() {
		// The names are joined with no space: "Ann" and "Lee" give "annlee", so "ann lee" fails to
		// match while "nle" matches.
		String result = _user.first_name + _user.last_name;
		return result.trim().toLowerCase(new Locale("EN"));
	}
}
