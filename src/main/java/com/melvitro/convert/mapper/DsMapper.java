/*
 * Applies a group of tag mappings to a DICOM Dataset in two passes. correctDs first selects the
 * DsMappingTagCfg entries of the current DsMappingGroupCfg whose store phase matches this mapper,
 * whose name is not yet recorded and whose DsFilter, if any, matches. It then applies each
 * selected mapping in list order by reading and writing raw value buffers through getByteBuffer
 * and putXX. The set of recorded names is kept across calls, so callers run clearDuplicateMap
 * between datasets.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.reader.DataSetReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.log4j.xml.DOMConfigurator;
import org.dcm4che.data.Dataset;

/**
* This class maps elements of the dataset if they match the defined mappings 
*/
public class DsMapper {
	
	/**
	 * Read anew on each correctDs call, so a group set with setNewMappingGroupCfg takes effect on
	 * the next call.
	 */
	private DsMappingGroupCfg 			mappingCfg = null;
	/**
	 * Names already taken in by correctDs; only the keys matter. Only clearDuplicateMap removes
	 * entries, so without it a name seen for one dataset is skipped for every later one.
	 */
	private HashMap<String,DsMappingTagCfg> 
							mapDuplicate	= new HashMap<String,DsMappingTagCfg>();
	/**
	 * true takes only mappings with isBeforeWriteToDisc() true; false takes only those with it
	 * false.
	 */
	private boolean 		beforeStore		= false;

	public DsMapper(DsMappingGroupCfg mappingCfg, boolean beforeStore){
		this.mappingCfg = mappingCfg;
		this.beforeStore= beforeStore;
	}
	/**
	* replaces the mapping group config used by this mapper 
	*/
	public void setNewMappingGroupCfg(DsMappingGroupCfg mappingCfg){
		this.mappingCfg = mappingCfg;
	}
	/** 
	* important to not apply a mapping tag multiple times for a dataset !!!! 
	*/
	public void clearDuplicateMap(){
		mapDuplicate.clear();
	}
	/**
	 * Every filter is checked against the dataset before any mapping of this call changes it,
	 * because selection ends before the apply loop starts. In the apply loop, later mappings do
	 * see values written by earlier ones.
	 */
	public void correctDs(Dataset ds, ArchiveLogMessage log) throws IOException {
		long stop 						= System.currentTimeMillis();
		ArrayList<DsMappingTagCfg> lsitMappings	= mappingCfg.getListMappings();
	    if (log.shouldLog(Level.FINE)) log.addFine("DsMapper correctDs,... sort out filters ..... listMappings.size :"+lsitMappings.size());
	    if (lsitMappings.size() == 0) return;
	    ArrayList<DsMappingTagCfg> listActiveUsed = new ArrayList<DsMappingTagCfg>(lsitMappings.size()); 
	    for (int i = 0; i < lsitMappings.size(); i++) {
	    	DsMappingTagCfg mapCfg = lsitMappings.get(i);
	    	if ( beforeStore && mapCfg.isBeforeWriteToDisc() == false){
	    		if (log.shouldLog(Level.FINEST)) log.addFinest("DsMapper.correctDs, is before store but DsMappingTagCfg is NOT before store -> ignore ..."+mapCfg);
	    		continue;
	    	}else if (beforeStore == false && mapCfg.isBeforeWriteToDisc() == true){
	    		if (log.shouldLog(Level.FINEST)) log.addFinest("DsMapper.correctDs, is NOT before store but DsMappingTagCfg is before store -> ignore ..."+mapCfg);
	    		continue;
	    	}
			// A name recorded in this call, or in an earlier one since the last clear, is skipped
			// with a warning, so of two mappings sharing a name only the first in list order is
			// considered.
			if (mapDuplicate.containsKey(mapCfg.getName())){
				log.addWarn("DsMapper.correctDs, multiple times same DsMappingTagCfg found '"+mapCfg.getName()+"', ignore ...");
				continue;
			}
			// The name is recorded before the filter runs, so a mapping whose filter fails still
			// counts as seen.
			mapDuplicate.put(mapCfg.getName(), null);
    		if (mapCfg.getDsFilter()!= null){
    			boolean matches  = mapCfg.getDsFilter().matches(ds, log);
    			if (matches == false){if (log.shouldLog(Level.FINE)) log.addFine("DsMapper filter of tag '"+mapCfg.getName()+"' does not match");continue;}
    			else 					listActiveUsed.add(mapCfg);
    		}else {
    			if (log.shouldLog(Level.FINE)) log.addFine("DsMapper.correctDs, no filter for tag found, use it ...");
    			listActiveUsed.add(mapCfg);
    		}
		}
	    if (log.shouldLog(Level.FINE)) log.addFine("DsMapper correctDs,... sort out done, new lsitMappings.size :"+listActiveUsed.size());
	    for (int i = 0; i < listActiveUsed.size(); i++) {
	    	DsMappingTagCfg mapCfg = listActiveUsed.get(i);
			if (log.shouldLog(Level.FINEST)) log.addFinest("DsMapper found mappingCfg :"+mapCfg);
			if (mapCfg.getMappingMethod() == DsMappingGroupCfg.method_rplc){
				ByteBuffer bbRplc = ds.getByteBuffer(mapCfg.getTagFrom());
				// The value is decoded with the platform default charset from the buffer's whole
				// backing array.
				String s = bbRplc == null ? null : new String(bbRplc.array());
				if (s != null){
					if (log.shouldLog(Level.FINE)){
						log.addFine("DsMapper is method_rplc, old value :"+s);
						log.addFine("rplc '"+mapCfg.getFrom()+"' value '"+mapCfg.getRplcCfg()[0]+"' with '"+mapCfg.getRplcCfg()[1]+"' to '"+mapCfg.getTo()+"'");
					}
					// rplcCfg[0] is a regex in which any '||' was already widened to '.*|.*'.
					// replaceAll swaps every match, e.g. 'ABC' with 'X' turns 'ABCDABC' into
					// 'XDX'. The result goes to tagTo, which can differ from tagFrom, and an
					// absent source writes nothing.
					s = s.replaceAll(mapCfg.getRplcCfg()[0], mapCfg.getRplcCfg()[1]);
					byte[] b = s.getBytes();	
					ByteBuffer bb = ByteBuffer.allocate(b.length);
					bb.put(b);
					ds.putXX(mapCfg.getTagTo(), bb);
					if (log.shouldLog(Level.FINE)) log.addFine("DsMapper rplc, new value :"+s);
				}
			} else if (mapCfg.getMappingMethod() == DsMappingGroupCfg.method_move){
				ByteBuffer bbFrom =  ds.getByteBuffer(mapCfg.getTagFrom());
				if (log.shouldLog(Level.FINE)) {
					String s = bbFrom == null ? "null" : new String(bbFrom.array());
					log.addFine("DsMapper move '"+mapCfg.getFrom()+"' value '"+s+"' to '"+mapCfg.getTo()+"'");
				}
				// The write comes before the removal, so if both names give the same tag, that tag
				// ends up removed.
				ds.putXX(mapCfg.getTagTo(), bbFrom);
				ds.remove(mapCfg.getTagFrom());
			}else if (mapCfg.getMappingMethod() == DsMappingGroupCfg.method_copy){
				ByteBuffer bbFrom =  ds.getByteBuffer(mapCfg.getTagFrom());
				if (log.shouldLog(Level.FINE)) {
					String s = bbFrom == null ? "null" : new String(bbFrom.array());
					log.addFine("DsMapper copy '"+mapCfg.getFrom()+"' value '"+s+"' to '"+mapCfg.getTo()+"'");
				}
				ds.putXX(mapCfg.getTagTo(), bbFrom);
			}else if (mapCfg.getMappingMethod() == DsMappingGroupCfg.method_swap){
				// Both buffers are read before either write, so the second put does not see the
				// result of the first.
				ByteBuffer bbFrom 			=  ds.getByteBuffer(mapCfg.getTagFrom());
				ByteBuffer bbTo 			=  ds.getByteBuffer(mapCfg.getTagTo());
				if (log.shouldLog(Level.FINE)) {
					String sFrom 	= bbFrom == null ? "null" : new String(bbFrom.array());
					String sTo		= bbTo == null ? "null" : new String(bbTo.array());
					log.addFine("DsMapper swap '"+mapCfg.getFrom()+"' fromValue '"+sFrom+"' to '"+mapCfg.getTo()+"', toValue :"+sTo);
				}
				ds.putXX(mapCfg.getTagTo(), bbFrom);
				ds.putXX(mapCfg.getTagFrom(), bbTo);
			}else if (mapCfg.getMappingMethod() == DsMappingGroupCfg.method_fill){
				// Fill writes the configured constant whatever the dataset holds; the source value
				// is read only for the log.
				ByteBuffer bbFrom =  ds.getByteBuffer(mapCfg.getTagFrom());
				if (log.shouldLog(Level.FINE)) {
					String s = bbFrom == null ? "null" : new String(bbFrom.array());
					log.addFine("DsMapper fill '"+mapCfg.getTo()+"' with value '"+mapCfg.getFillValue()+"' oldValue '"+s+"'");
				}
				byte[] b = mapCfg.getFillValue().getBytes();
				ByteBuffer bb = ByteBuffer.allocate(b.length);
				bb.put(b);
				ds.putXX(mapCfg.getTagTo(), bb);
			}else if (mapCfg.getMappingMethod() == DsMappingGroupCfg.method_concate){
				int[] concateList	= mapCfg.getConcateList();
				String s			= "";
				// Each present value is appended followed by the delimiter, and absent tags are
				// skipped: values 'A', none and 'C' with delimiter '^' build 'A^C^'.
				for (int j = 0; j < concateList.length; j++) {
					ByteBuffer bbFrom 	= ds.getByteBuffer(concateList[j]);
					if (bbFrom != null){
						s = s + new String(bbFrom.array());
						s = s + mapCfg.getConcateDelim();
					}
				}
				// Strips the one trailing delimiter, giving 'A^C'; with no tag present the string
				// stays empty and an empty value is written.
				if (s.endsWith(mapCfg.getConcateDelim())){
					s = s.substring(0 ,s.length()- mapCfg.getConcateDelim().length());
				}
				byte[] b 		= s.getBytes();
				ByteBuffer newBuffer 	= ByteBuffer.allocate(b.length);
				newBuffer.put(b);
				if (log.shouldLog(Level.FINE)) log.addFine("DsMapper concate to'"+mapCfg.getTo()+"' value '"+new String(newBuffer.array())+"'");
				// all values got ! put the new buffer
				ds.putXX(mapCfg.getTagTo(), newBuffer);
			}
	    }
	    // Logged at info on every call that gets past the empty-list return.
	    log.addInfo("DsMapper correctDs in :"+(System.currentTimeMillis() - stop));
	}
	
	/**
	 * Test entry point that reads one DICOM file, dumps it to stdout and runs a sample DsFilter on
	 * it, with log4j.xml re-read every 60000 ms; the match result only reaches the log.
	 */
	public static void main(String args[]) throws Exception {
		DOMConfigurator.configureAndWatch("log4j.xml", 60000); 
		DataSetReader dsReader = new DataSetReader();
		Dataset ds = dsReader.readDataSet (new File("/Users/example/Downloads/CompressTool/IM-0001-0028.dcm"),false);
		System.out.println("Dataset ###########################################");
		ds.dumpDataset(System.out, null);

		String regExFilter = "'0008_0060'(?!US)$*.*'0008_0008'ORIG.*";
		
		ArchiveLogMessage log= new ArchiveLogMessage(new Action("dsFilterTest"),"test ds filter util");
		DsFilter dsFilter = new DsFilter(regExFilter);
		dsFilter.matches(ds, log);
	}
}
