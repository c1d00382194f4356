/*
 * A plain list of user rows with no added behavior.
 */
package ui.table.user;

import java.util.ArrayList;

public class UserViewArray extends ArrayList<UserView> {

	private static final long serialVersionUID = 1L;
}
