/*
 * Builds patient identifiers from a prefix, the current millisecond time and a rolling counter,
 * optionally writing the time or the whole number in base 36. The string entry point parses a
 * four-part spec, or takes a lone value as the prefix, and delegates to the synchronized core
 * method. That method shares the counter, the last time and the map of issued IDs across all
 * callers. The map is emptied whenever the millisecond changes, and a repeated ID makes the core
 * sleep one millisecond and retry.
 */
package com.melvitro.util;

public class Hl7PatIDCreator {
	private static final org.apache.log4j.Category sysLog = org.apache.log4j.Category
			.getInstance("com.spirit.hl7.Hl7PatIDCreator");
	
	//counter to make the time based IDs unique within one millisecond
	private static int counter = 0; 
	
	//here we check all IDs which were given
	private static java.util.HashMap mapIDs = new java.util.HashMap();
	 
	private static long lastTime = -1;
	
	public static String createNewPatID(final String ident) throws Exception{
		if (ident == null)
			throw new Exception("No Identifier given");

		final String stra[] = ident.split(",");
		
		if (stra.length == 1)
			//OLD STYLE: a single value gives no way to find out the HEXTIME style
			return createNewPatID_OldStyle (ident);
	
		if (stra.length != 4)
			throw new Exception("need four values [WhatID,Prefix,counterLen,maxIdLen],eg. LONG,001.,2,20 OR HEXTIME,001.,2,15 OR HEX,001,2,15");
		
		String what = stra[0];
		String prefix = stra[1];
		// A non-numeric length field throws NumberFormatException here.
		int maxCounterLen = Integer.parseInt(stra[2]);
		int maxIdLen = Integer.parseInt(stra[3]);
		
		boolean hexTime = false;
		boolean hexCompleteID = false;
		
		// Any other first value, such as LONG, leaves both flags false and gives a plain decimal
		// ID.
		if (what.equalsIgnoreCase("HEXTIME")){
			hexTime = true;
		}
		
		if (what.equalsIgnoreCase("HEX")){
			hexCompleteID = true;
		}

		return createNewPatID(prefix,maxCounterLen,maxIdLen,hexTime,hexCompleteID);
	}
	
	public static String createNewPatID_OldStyle(final String ident) throws Exception{
		return createNewPatID(ident,2,20,false,false);
	}

	public static String createNewPatID_Hex(final String ident) throws Exception{
		// In HEX mode the prefix and time are parsed together as one long, so a dot would make
		// parsing fail.
		if (ident.indexOf(".") != -1)
			throw new Exception("Hl7PatIDCreator.createNewPatID_Hex No chars allowed if HEX is used, ident :"+ident);
		return createNewPatID(ident,2,15,true,true);
	}

	public static String createNewPatID_HexTime(final String ident) throws Exception{
		return createNewPatID(ident,2,15,true,false);		
	}

	
	public synchronized static String createNewPatID(final String ident,
			final int maxCounterLen,
			final int maxIdLen,
			final boolean hexTime,
			final boolean hexCompleteID) throws Exception {
		long time = System.currentTimeMillis();
		
		// The map only detects duplicates within the same millisecond, since it is emptied as soon
		// as the time moves on.
		if (lastTime != time){
			mapIDs.clear();
		}//if
		
		lastTime = time;
				
		counter++;
		
		// With maxCounterLen 2 the counter runs 1..99, and at 100 (three digits) it resets to 0.
		if((counter + "").length() > maxCounterLen){
			if (sysLog.isDebugEnabled())
				sysLog.debug("Hl7PatIDCreator clear counter :"+counter+", set to 0");
			
			counter = 0;
		}//if
		
		final String timeS;
		
		if(maxCounterLen > 0){
			timeS = time + "" + counter;
		}else{
			timeS = time+"";
		}//el
		
		String s = null;
		
		if (hexCompleteID){
			// Long.parseLong throws if the prefix is not numeric or the joined digits overflow a
			// long.
			s = toHarryHEX(36, Long.parseLong(ident+timeS));
		}else{
			if (hexTime){
				s = ident + toHarryHEX(36, Long.parseLong(timeS));
			}else{
				s = ident+timeS;
			}//el
		}//el
		
		if (s.length() > maxIdLen){
			throw new Exception ("Hl7PatIDCreator.createNewPatID: patID > maxIdLen:"+maxIdLen+", ID len :"+s.length()+" !!!!");
		}//if

		if(mapIDs.containsKey(s)){
			
			if (sysLog.isDebugEnabled())
				sysLog.debug("Hl7PatIDCreator.createNewPatID: ID duplication :"+s+", wait one milli ...");
			
			// The static lock stays held during the sleep, and the recursive call re-enters it.
			Thread.sleep(1);
			return createNewPatID(ident,maxCounterLen,maxIdLen,hexTime,hexCompleteID);
		}else{
			if (sysLog.isDebugEnabled())
				sysLog.debug("Hl7PatIDCreator created newID ID :"+s+"(ident:"+ident+", time:"+time+", counter :"+counter+")");
				
			mapIDs.put(s,null);
			return s;
		}//el
	}//createNewPatID
	
	
	/**
	 * Builds digits most significant first by recursing on the quotient, e.g. base 36 and 71: rest
	 * 35 gives Z, the quotient 1 gives 1, so the result is 1Z.
	 */
	public static String toHarryHEX(int base,long number){
		long rest = number % base;

	    String singleDigit;

	    if( rest < 10 ){
	    	singleDigit = String.valueOf( rest );
	     }else{ 
	     //digits above 9 are the letters A, B, C, ... (0 - Z for base 36)
	     char c = (char)(65 + rest - 10);
	     	singleDigit = String.valueOf( c );
	     }//el

	     if ( number > (base-1)){
	    	 return toHarryHEX( base, number / base ) + singleDigit;

	     }else{
	         return singleDigit;
	     }//el
	}

		
	public static void main (String args[]) throws Exception{
		System.out.println(Long.MAX_VALUE);
		long mill = System.currentTimeMillis();
		for(int i=0;i<100;i++){
			final String id = Hl7PatIDCreator.createNewPatID("HEX,001,2,15");
			System.out.println("ID:"+id+", len :"+id.length());
		}
		System.out.println("done it :"+(System.currentTimeMillis()-mill));
	}//main
}//Hl7PatIDCreator
