/*
 * A plain list of group rows with no added behavior.
 */
package ui.table.group;

import java.util.ArrayList;

public class GroupViewArray extends ArrayList<GroupView> {

	private static final long serialVersionUID = 1L;
}
