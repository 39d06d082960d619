/*
 * Holds a named list of DsMappingTagCfg entries with an optional group DsFilter, and converts
 * group/element text into a tag number. It also defines the method names and int codes that
 * DsMappingTagCfg parses and DsMapper branches on.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldto.base.shared.DtoUtil;

import java.util.ArrayList;

/**
 * Group of dataset tag mappings with an optional filter for the group.
 * Mapping allows to rplc a tag value, move, copy, swap, fill or concate values.
 */
public class DsMappingGroupCfg {
	/**
	 * Config prefixes, tested with startsWith by DsMappingTagCfg.
	 */
	public static final String methodS_rplc		= "rplc";
	public static final String methodS_move		= "move";
	public static final String methodS_copy		= "copy";
	public static final String methodS_swap		= "swap";
	public static final String methodS_fill		= "fill";
	public static final String methodS_concate	= "concate";
	
	/**
	 * Codes stored in DsMappingTagCfg and compared in DsMapper.correctDs.
	 */
	public static final int method_rplc		= 0;
	public static final int method_move		= 1;
	public static final int method_copy		= 2; 
	public static final int method_swap		= 3;
	public static final int method_fill		= 4;
	public static final int method_concate	= 5;
	
	private DsFilter					dsFilterForGroup		= null;
	private String						dsFitlerGrName			= null;
	private ArrayList<DsMappingTagCfg> 	listMappings 			= new ArrayList<DsMappingTagCfg>();
	
	public DsMappingGroupCfg(String dsFitlerGrName, DsFilter dsFilterForGroup){
		this.dsFilterForGroup	= dsFilterForGroup;
		this.dsFitlerGrName		= dsFitlerGrName;
	}
	
	/**
	 * Returns the live list, so a caller's changes affect this group directly.
	 */
	public ArrayList<DsMappingTagCfg> getListMappings() {
		return listMappings;
	}
	public String getDsFitlerGrName() {
		return dsFitlerGrName;
	}
	
	/**
	 * Appends without checking names; DsMapper skips repeated names later.
	 */
	public void addDsTagMapping(DsMappingTagCfg mapTag) throws Exception {
		listMappings.add(mapTag);
	}
	
	/**
	 * Splits on ',', then '_', then '.', and keeps the first split that yields exactly two parts,
	 * each parsed as hex. For example, '0008_0060' fails the comma split and then gives group
	 * 0x0008 and element 0x0060 for DtoUtil.tagsValueOf. A non-hex part throws
	 * NumberFormatException.
	 */
	public static int dcmGrElemToTag(String dcmGrElem) throws Exception  {
		String grElem[] = dcmGrElem.split(",");
		if (grElem.length != 2) grElem = dcmGrElem.split("_");
		if (grElem.length != 2) grElem = dcmGrElem.split("\\.");
		if (grElem.length != 2) throw new Exception("unable to get Gr and Elem out of tag :"+dcmGrElem);
		return DtoUtil.tagsValueOf(Integer.parseInt(grElem[0],16), Integer.parseInt(grElem[1],16));
	}
	public DsFilter getDsFilterForGroup() {
		return dsFilterForGroup;
	}

	public String toString(){
		StringBuffer sb=new StringBuffer("\r\n------------------------ DsMappingGroupCfg ------------------------\r\n");
		sb.append("DsFitlerGrName = "+dsFitlerGrName+"\r\n");
		sb.append("DsFilter = "+dsFilterForGroup+"\r\n");
		sb.append("ListMappings = "+listMappings+"\r\n");
		return sb.toString();
	}
	
	/**
	 * Only the group name goes out at FINE; the filter and the mappings go out only at FINEST.
	 */
	public void logSettings(ArchiveLogMessage log) 
	{
		log.addFine(
				" ------------------------------- DsMappingGroupCfg "+
				"DsFitlerGrName = "+dsFitlerGrName);
		
		log.addFinest(" DsFilter = "+dsFilterForGroup);
		log.addFinest(" ListMappings = "+listMappings);
		
	}
}
