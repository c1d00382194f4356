/*
 * Formats durations as minutes:seconds, padding seconds to two digits; minutes are not wrapped
 * into hours, so 3725 seconds gives "62:05".
 */
package common;

public class TimeConverter {

	public TimeConverter() {}
	
	public static String secondsToTimeString(long seconds) {
		int min = (int)(seconds / 60);
		int sec = (int)(seconds % 60);
		
		String result = "";
		
		result += min;
		result += ":";
		
		String strSec = "" + sec;
		// A single digit gets a leading zero: 125 seconds gives min 2, sec 5, so "2:05".
		if (strSec.length() == 1) strSec = "0" + strSec;
		
		result += strSec;
		
		return result;
	}
	
	/**
	 * Partial seconds are truncated by integer division, e.g. 61999 ms gives "1:01".
	 */
	public static String millisecondsToTimeString(long milliseconds) {
		int min = (int)(milliseconds / 1000 / 60);
		int sec = (int)(milliseconds / 1000 % 60);
		
		String result = "";
		
		result += min;
		result += ":";
		
		String strSec = "" + sec;
		if (strSec.length() == 1) strSec = "0" + strSec;
		
		result += strSec;
		
		return result;
	}

}
