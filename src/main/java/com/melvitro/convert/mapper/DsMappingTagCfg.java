/*
 * Parses one mapping definition into the method code, tag numbers and per-method arguments that
 * DsMapper.correctDs reads through the getters. The method text is matched by prefix and then
 * split by methodCfgDelim to get its arguments. Bad or incomplete definitions throw from the
 * constructor, so each built instance holds one of the known method codes.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
* Configuration of a single dataset tag mapping, identified by its name,
* with an optional DsFilter.
*/
public class DsMappingTagCfg {
	
	private String 		mappingMethodCfg	= null;
	private int	 		mappingMethod		= -1;
	/**
	 * Stays -1 until parsed: tagTo stays -1 when to is null or blank, and tagFrom stays -1 for
	 * concate, which uses concateList instead.
	 */
	private int 		tagFrom				= -1;
	private int 		tagTo				= -1;
	private String 		rplcCfg[]			= new String[2];
	private String 		from				= null;
	private String 		to					= null;
	private String 		fillValue			= null;
	private int 		concateList[]		= null;
	private String 		concateDelim		= null;
	private DsFilter	dsFilter			= null;
	private String 		name				= null;
	private boolean		beforeWriteToDisc	= false;
	
	
	public DsMappingTagCfg(
			String name,
			boolean beforeWriteToDisc, 
			String mappingMethodCfg, 
			String from, 
			String to,
			String methodCfgDelim,
			DsFilter dsFilter) throws Exception{ 
		
				this.mappingMethodCfg	= mappingMethodCfg;
				this.to					= to;
				this.beforeWriteToDisc	= beforeWriteToDisc;
				this.name				= name;
				this.from				= from;
				this.dsFilter			= dsFilter;
				// copy, move, swap and concate reject only a null to, so a blank to leaves tagTo
				// at -1.
				if (to != null && to.trim().length() > 0)
					this.tagTo = DsMappingGroupCfg.dcmGrElemToTag(to);
			// The prefixes are tested in this order, and the first match wins.
			if (mappingMethodCfg.startsWith(DsMappingGroupCfg.methodS_rplc)){
				this.tagFrom		= DsMappingGroupCfg.dcmGrElemToTag(from);
				this.mappingMethod	= DsMappingGroupCfg.method_rplc;
				// split treats methodCfgDelim as a regex and drops trailing empty parts. With ';',
				// 'rplc;ABC;XYZ' gives three parts and rplcCfg {'ABC','XYZ'}, while 'rplc;ABC;'
				// gives two parts and throws.
				String args[]		= mappingMethodCfg.split(methodCfgDelim);
				if (args.length != 3)throw new Exception("DsTagMappingCfg, missing '"+methodCfgDelim+"', need 'rplc"+methodCfgDelim+"whatToRplc"+methodCfgDelim+"rplcWith'");
				this.rplcCfg[0]=args[1].replace("||",".*|.*");
				// '$REMOVE' stands for an empty replacement, which the split cannot deliver, so
				// the matches get deleted.
				if (args[2].equals("$REMOVE")) args[2]="";
				this.rplcCfg[1]=args[2];
				
			} else if (mappingMethodCfg.startsWith(DsMappingGroupCfg.methodS_copy)){
				if (this.to == null) throw new Exception("DsTagMappingCfg, missing TO GroupElem ! needed for copy");
				this.tagFrom 		= DsMappingGroupCfg.dcmGrElemToTag(from);
				this.mappingMethod	= DsMappingGroupCfg.method_copy;
			} else if (mappingMethodCfg.startsWith(DsMappingGroupCfg.methodS_move)){
				if (this.to == null) throw new Exception("DsTagMappingCfg, missing TO GroupElem ! needed for move");
				this.tagFrom 		= DsMappingGroupCfg.dcmGrElemToTag(from);
				this.mappingMethod	= DsMappingGroupCfg.method_move;
			} else if (mappingMethodCfg.startsWith(DsMappingGroupCfg.methodS_swap)){
				if (this.to == null) throw new Exception("DsTagMappingCfg, missing TO GroupElem ! needed for swap");
				this.tagFrom 		= DsMappingGroupCfg.dcmGrElemToTag(from);
				this.mappingMethod	= DsMappingGroupCfg.method_swap;
			} else if (mappingMethodCfg.startsWith(DsMappingGroupCfg.methodS_fill)){
				// Fill needs a parseable from even though DsMapper reads the source only for
				// logging; 'fill;N/A' gives fillValue 'N/A'.
				this.tagFrom		= DsMappingGroupCfg.dcmGrElemToTag(from);
				this.mappingMethod	= DsMappingGroupCfg.method_fill;
				String args[] 		= mappingMethodCfg.split(methodCfgDelim);
				if (args.length != 2) throw new Exception("DsTagMappingCfg, missing '"+methodCfgDelim+"', need 'fill"+methodCfgDelim+"withWhat'");
				this.fillValue		= args[1];
			} else if (mappingMethodCfg.startsWith(DsMappingGroupCfg.methodS_concate)){
				if (this.to == null) throw new Exception("DsTagMappingCfg, missing TO GroupElem ! needed for concate");
				this.mappingMethod	= DsMappingGroupCfg.method_concate;
				String args[] 		= mappingMethodCfg.split(methodCfgDelim);
				if (args.length != 2) throw new Exception("DsTagMappingCfg, missing '"+methodCfgDelim+"', need 'delim for concatenate', need 'concate"+methodCfgDelim+"delimForConcate'");
				this.concateDelim	= args[1];
				// from holds several tags joined by the same delimiter: '0010,0010;0010,0020'
				// gives two tag numbers, and their order is the order of concatenation.
				String[] froms		= from.split(methodCfgDelim);
				this.concateList 	= new int[froms.length];
				for (int i = 0; i < froms.length; i++) {
					this.concateList[i]=DsMappingGroupCfg.dcmGrElemToTag(froms[i]);
				}
			}else throw new Exception("unknown mapping method :"+mappingMethodCfg+", use :"+DsMappingGroupCfg.methodS_rplc+","+
					DsMappingGroupCfg.methodS_move+","+DsMappingGroupCfg.methodS_copy+","+
					DsMappingGroupCfg.methodS_swap+","+DsMappingGroupCfg.methodS_fill+","+
					DsMappingGroupCfg.methodS_concate);
	}
	
	public boolean isBeforeWriteToDisc() {
		return beforeWriteToDisc;
	}

	public DsFilter getDsFilter() {
		return dsFilter;
	}
	
	public int[] getConcateList() {
		return concateList;
	}
	public String getConcateDelim() {
		return concateDelim;
	}
	public String getFillValue() {
		return fillValue;
	}
	
	public void logSettings(ArchiveLogMessage log) 
	{
		log.addFine(
				" DsTagMappingCfg :"+mappingMethodCfg+
				", concateDelim :"+concateDelim+
				", from :"+from+
				", to:"+to);
		
	}

	public String toString(){
		return 	"DsTagMappingCfg :"+mappingMethodCfg+
				", concateDelim :"+concateDelim+
				", from :"+from+
				", to:"+to;
	}
	
	/**
	 * Returns the internal array, so callers can change the stored pattern and replacement.
	 */
	public String[] getRplcCfg() {
		return rplcCfg;
	}

	public int getMappingMethod() {
		return mappingMethod;
	}

	public int getTagFrom() {
		return tagFrom;
	}

	/**
	 * Replaces the parsed tag number but not the from text, so logs still show the configured
	 * text.
	 */
	public void setTagFrom(int tagFrom) {
		this.tagFrom = tagFrom;
	}

	public int getTagTo() {
		return tagTo;
	}

	public void setTagTo(int tagTo) {
		this.tagTo = tagTo;
	}

	public String getFrom() {
		return from;
	}

	public String getMappingMethodCfg() {
		return mappingMethodCfg;
	}

	public String getTo() {
		return to;
	}
	public String getName() {
		return name;
	}
}
