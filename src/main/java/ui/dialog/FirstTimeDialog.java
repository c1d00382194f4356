/*
 * Declares a final class whose only member is an empty constructor.
 */
package ui.dialog;

public final class FirstTimeDialog {
	public FirstTimeDialog(){
		
	}
}
