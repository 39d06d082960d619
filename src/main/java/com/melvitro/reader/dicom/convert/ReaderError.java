/*
 * Turns a configured behaviour word into one of three int codes plus an optional cut length, and
 * keeps the description and error text so toString can report them.
 */
package com.melvitro.reader.dicom.convert;

public class ReaderError {
	static final int behavior_throw = 0;
	static final int behavior_ignoreCutEnd = 1;
	static final int behavior_ignoreCutStart = 2;
	
	int 	behavior 	= -1;
	String 	behaviorStr;
	String	dsc;
	String 	errorTxt	= null;
	int 	cutLen		= -1;
	
	/**
	 * The word is trimmed first; "throw" must match exactly, while the ignore words only need a
	 * prefix, so "ignore_cut_end=12" gives behavior 1 and cutLen 12, and "throw=5" is rejected as
	 * unknown.
	 */
	public ReaderError (String behavior, String dsc, String errorTxt) throws Exception {
		super();
		behavior = behavior.trim();
		this.behaviorStr= behavior;
		this.dsc		= dsc;
		this.errorTxt 	= errorTxt;
		if (behavior.equals("throw") )
			this.behavior 	= behavior_throw;
		else
		if (behavior.startsWith("ignore_cut_end") )
			this.behavior 	= behavior_ignoreCutEnd;
		else
		if (behavior.startsWith("ignore_cut_start") )
			this.behavior 	= behavior_ignoreCutStart;
		else
			throw new Exception("unknown behavior :"+behavior);
		
		// optional cut length given as "<behavior>=<len>"
		String ss [] = behavior.split("=");
		// Without exactly one "=" cutLen stays -1; a non-numeric length makes parseInt throw.
		if (ss.length == 2) {
			this.cutLen = Integer.parseInt(ss[1].trim());
		}
		
	}
	public String toString() {
		return "DcmTagParseError:"+dsc+", behavior:"+behaviorToString()+", err:"+errorTxt;
	}
	public String behaviorToString () {
		if (behavior == behavior_throw)
			return "throw";
		else
		if (behavior == behavior_ignoreCutEnd)
			return "ignore_cut_end";
		else
		if (behavior == behavior_ignoreCutStart)
			return "ignore_cut_start";
		else
			return "unknown";
	}
	
	
}
