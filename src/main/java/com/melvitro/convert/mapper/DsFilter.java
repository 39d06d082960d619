package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che.data.Dataset;

/**
* DsFilter is used to filter Dataset, returns if applies condition
* DsFilter is used by DsMapper 
* In the filter you can use elements as you want, if in your regEx is defined '0008,0008' 
* it will replace it with '0008_0008'. The dataset is matched as a string of 
* '0008_0008'[theCurrentStringValueOfAttributeInDataset] entries, all values together get separated by # 
* "||" in the filter gets replaced by ".*|.*"
* Sample :
* '0008_0060'(?!US)$*.*'0008_0008'ORIG.*
*/
public class DsFilter {
	
	private String 						regExFilter		= null;
	private ArrayList<DcmTag> 			listTags		= new ArrayList<DcmTag>();

	/**
	 * Each quoted tag such as '0008,0060' is parsed as hex group and element and rewritten to
	 * '0008_0060' in the regex. listTags keeps the tags in filter order, repeats included. An
	 * unclosed quote throws.
	 */
	public DsFilter(String regExFilter) throws Exception{
		if (regExFilter == null) throw new Exception("regExFilter is NULL");
		String ss = new String(regExFilter); 
		while (ss.indexOf("'") != -1){
			// Skips past the opening quote; the line after the tag is cut skips past the closing
			// one, so quotes are consumed in pairs.
			ss = ss.substring(ss.indexOf("'") + 1);
			int entTagIndex = ss.indexOf("'");
			if (entTagIndex == -1) throw new Exception("missing tag close marker ', "+ss);
			String tag 		= ss.substring(0,entTagIndex); 
			ss 				= ss.substring(ss.indexOf("'") + 1);
			int tagIndex 	= DsMappingGroupCfg.dcmGrElemToTag(tag);
			String orgTag	= new String(tag);
			tag				= tag.replace(",","_");
			listTags.add(new DcmTag(tag, tagIndex));
			// Repeating this on every pass is harmless, since after the first pass no "||" is
			// left.
			regExFilter = regExFilter.replace("||", ".*|.*");
			regExFilter	= regExFilter.replace("'"+orgTag+"'", "'"+tag+"'");
		}
		this.regExFilter = regExFilter; 
	}
	public String toString(){
		return 	"DsFilter, regExFilter '"+this.regExFilter+"'\n"+
				"ListDsFilterTags :"+listTags;
	}	
	/**
	 * Builds e.g. "'0008_0060'CT#'0008_0008'ORIGINAL#"; an absent attribute contributes "NULL".
	 * The regex must match this whole string, not just a part of it.
	 */
	public boolean matches(Dataset ds, ArchiveLogMessage log){
		long stop 			= System.currentTimeMillis();
		String dsFilterStr 	= "";
		for (int i = 0; i < listTags.size(); i++) {
			DcmTag tag 			= listTags.get(i);
			ByteBuffer bbFrom 	= ds.getByteBuffer(tag.tag);
			String val			= "NULL";
			if (bbFrom != null) val = new String(bbFrom.array()); 
			dsFilterStr 		= dsFilterStr + "'"+tag.grElem+"'"+val+"#";
		}
		long stop2 = System.currentTimeMillis();
		
		Pattern p 	= Pattern.compile(regExFilter);
		Matcher m 	= p.matcher(dsFilterStr);
		if (log.shouldLog(Level.FINE)){
			boolean found = false;
			while (m.find()) {
				log.addFine("DsFilter, I found the text '" + m.group() + "' starting at index '"+ m.start() + "' and ending at index '" + m.end()+"'");
			    found = true;
			}
			if (found == false) log.addFine("DsFilter, string does not match regEx");
		}
		boolean matches  = false;
		// matches() tests the whole input regardless of the earlier find() calls.
		matches = m.matches();
		if (log.shouldLog(Level.FINE)) log.addFine(
		"DsFilter, filter matches :"+matches+",\n"+
		"dsFilterStr '"+dsFilterStr+"'\n"+
		"regexFilter '"+regExFilter+"'\n"+
		"done match in :"+(System.currentTimeMillis() - stop2)+","+
		"done all in :"+(System.currentTimeMillis() - stop));
		return matches; 
	}
	class DcmTag {
		private String grElem 	= null;
		private int tag			= 0;
		public DcmTag(String grElem, int tag) {
			this.grElem = grElem;
			this.tag	= tag; 
		}
		public String toString(){
			return "\t\tDcmTag, regExFilter '"+this.grElem+"'\n"; 
		}
	}
}
