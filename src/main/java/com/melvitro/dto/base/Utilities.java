/*
 * Small static helpers: the current time at whole-second precision, and a memory usage line for
 * logs.
 */
package com.melvitro.dto.base;

import java.util.Calendar;
import java.util.Date;

public class Utilities {

	/** Now, with the milliseconds cleared. */
	public static Date CreateActDateTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static String usedMemoryToString() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		// Shifting right by 20 divides bytes by 1,048,576 and truncates, so 3,145,727 bytes prints
		// as 2 MB.
		return (used >> 20) + " MB used of " + (rt.totalMemory() >> 20) + " MB (max " + (rt.maxMemory() >> 20) + " MB)";
	}
}
