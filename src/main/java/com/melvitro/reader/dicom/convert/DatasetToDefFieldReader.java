/*
 * Maps DICOM tag values onto DTO fields in two modes: it fills a dto's value slots, or it adds
 * query conditions to a FilterElement. Each field definition lists DtoDcmTag entries, each with a
 * tag, a value index and delimiters, and string values are cut into pieces by _splitStringValue.
 * When error handling is requested in dto mode, problems go to throwException. That method matches
 * the message against a static map of ReaderError settings, exactly or by substring, and then
 * either throws ReadTagException or returns a behaviour such as cutting an overlong string. The
 * map and the default setting are static, so setters change them for every instance.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.log4j.Category;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

public class DatasetToDefFieldReader {

     private static Category  sysLog    = Category.getInstance("spirit.archive.DSReader");

   
     /**
      * Keys are whole messages or message fragments; because the map is a LinkedHashMap,
      * errorForMsg tests fragments in insertion order.
      */
     private static LinkedHashMap<String, ReaderError>  readerErrors = new LinkedHashMap<String,ReaderError>();

     private static ReaderError  defaultReaderError  = null;

	static{
        try {
            // Built from the "throw" setting; it is used for every message that has no entry of
            // its own in readerErrors.
            defaultReaderError  = new ReaderError( "throw", "default", "");
           
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

    
    public DatasetToDefFieldReader () {}


    /**
     * Returns the index-th piece of tmp, split on the first delimiter in delims that occurs in it.
     * With index -1 or a null tmp, the input comes back unchanged. If no delimiter occurs, index 0
     * yields the whole string and any other index yields null.
     */
    private String _splitStringValue(int tag, String tmp, int index, String[] delims){

           if (index == -1 || tmp == null) return tmp;

            String del = null;
            for (int i = 0;i<delims.length;i++){
                if (tmp.indexOf(delims[i]) != -1){
                    del = delims[i];
                    break;
                }
            }
            if (del == null && index == -1){
                return tmp;
            }else if (del == null && index == 0){
                return tmp;
            }else if (del == null){
				return null;
            }

            // Example: "A^B^C" with delimiter "^" and index 1 gives "A" on the first pass (index
            // becomes 0), then "B" on the second pass, which is returned. An empty piece between
            // two delimiters comes back as null.
            while (tmp.indexOf(del) > -1){

                int delInd = tmp.indexOf(del);
                String s = tmp.substring(0, delInd);
                tmp = tmp.substring(delInd+1, tmp.length());
                if (index == 0) {
                    if (s.length()<1) s= null;
                    return s;
                }
                index--;
            }

            // Reached when the index runs past the last delimiter; with "A^B^C" and index 2, tmp
            // is now "C" and is returned, while an empty trailing piece yields null.
            if (index == 0 && tmp.length() > 0){
                return tmp;
            }

        return null;
    }


	/**
	 * The first value found creates an AND group on fel, and every later value, from the same or
	 * another tag, is OR-ed into that group, so all values of one field act as alternatives.
	 */
	private void _createStringIntegerFilter(Dataset ds, DTOFieldDef fieldDef, FilterElement fel) throws Exception{
		FilterGroup fgrp = null;


        Vector dtodcm = fieldDef.getDcmTags(); 
        dtodcm.elements();
        int cnt = 0;
        for (int x=0; x< dtodcm.size();x++){
            cnt++;
            DtoDcmTag dtodcmtag = (DtoDcmTag)dtodcm.get(x); 
            int tag = dtodcmtag.getDcmTag();
            int index = dtodcmtag.getVmIndex(); 
            String[] delims = dtodcmtag.getDelim();

            if (ds.get(tag) == null || ds.get(tag).isEmpty()){
                continue;
            }

            // (0008,0005) Specific Character Set is not a filter criterion
            if (tag == Tags.SpecificCharacterSet) continue;

            // The number of values stored under the tag; the string branch walks each of them.
            int multiCnt = ds.vm(tag);

            // Integer fields use only the tag's first value, and only when it parses to a non-null
            // Integer.
            if ( fieldDef.getJtype().indexOf("java.lang.Integer") > -1){
                    Integer v = ds.getInteger(tag);
                    if (v!=null){
                        FilterValue fv = new FilterValue(fieldDef.getIndex(), "=", v);
						if (fgrp == null){
                        	fgrp = fel.createANDFilterGroup(fv);
						}else{
							fgrp.setORValue(fv);
						}
                    }
            }else{

                for(int i=0; i< multiCnt;i++){
                    String v = _splitStringValue(tag, ds.getString(tag,i), index, delims);
                    if (v == null) continue;
                    String a = v;
                    a = a.replaceAll("\\*","");
                    // A value made only of '*' wildcards, or of blanks, adds no condition, so it
                    // does not narrow the query.
                    if (a.trim().length() == 0) continue;

                    // (0008,0061) Modalities in Study: match as substring
                    if (524385 == tag){
                        v = v.replaceAll("\\*","");
                        // Example: "CT" and "CT*" both become "*CT*".
                        v = "*"+v+"*";
                    }

					FilterValue fv = new FilterValue(fieldDef.getIndex(), "=", v);
					if (fgrp == null){
                        fgrp = fel.createANDFilterGroup(fv);
					}else{
						fgrp.setORValue(fv);
					}
                }
			}

        }

    }



	/**
	 * With exactly two tags, the second is read as a time tag and a range is built from the
	 * date/time pair. Otherwise only the first tag is read, which sets date0 alone and so gives a
	 * ">=" condition. Missing bounds become open-ended conditions, an equal pair becomes "=", and
	 * a proper range becomes ">=" AND "<=" in one group.
	 */
	private void _createDateFilter(Dataset ds, DTOFieldDef fieldDef, FilterElement fel) throws Exception{
		Vector dtodcm = fieldDef.getDcmTags(); 

		if (dtodcm == null || dtodcm.size() == 0) return;
        DtoDcmTag dtodcmtag = (DtoDcmTag)dtodcm.elementAt(0); 
        int dateTag = dtodcmtag.getDcmTag();
        int timeTag = dateTag;

        Date date0 = null, date1 = null;

		if (dtodcm.size() == 2){
        	dtodcmtag = (DtoDcmTag)dtodcm.elementAt(1); 
        	timeTag = dtodcmtag.getDcmTag();

            // Returns only when both tags are absent or empty; one present tag is enough to try
            // the range.
            if ( (ds.get(dateTag) == null || ds.get(dateTag).isEmpty()) &&
                 (ds.get(timeTag) == null || ds.get(timeTag).isEmpty())   ){
                return;
            }
			
            Date date[] = ds.getDateTimeRange(dateTag,timeTag);
            // A result with fewer than two entries leaves both bounds null, and then no condition
            // is added.
            if (date!= null && date.length>1){
            	date0 = date[0];
                date1 = date[1];
            }
			
		}else{
            if ( (ds.get(dateTag) == null || ds.get(dateTag).isEmpty())){
                return;
            }
            date0 = ds.getDate(dateTag);
		}

        FilterGroup fgrp = null;

        if (date0 != null || date1!= null){
            FilterValue fv=null, fv1 =null;

            if (date0 == null){
                fv = new FilterValue(fieldDef.getIndex(), "<=", date1);
            }else if (date1 == null){
                fv = new FilterValue(fieldDef.getIndex(), ">=", date0);
            }else if (date0.getTime() == date1.getTime()){
                fv = new FilterValue(fieldDef.getIndex(), "=", date0);
            }else{
                fv = new FilterValue(fieldDef.getIndex(), ">=", date0);
                fv1 = new FilterValue(fieldDef.getIndex(),"<=",date1);
            }

			fgrp = fel.createANDFilterGroup(fv);
			if (fv1 != null){
            	fgrp.setANDValue(fv1);
			}
        }
		

	}


    /**
     * Chooses the filter builder by matching the field's Java type name. Any exception is logged
     * and swallowed, so one bad field does not stop the other fields, although fel may keep
     * conditions added before the failure.
     */
    public void readTag(Dataset ds, DTOFieldDef fieldDef,  FilterElement fel){

        if (fieldDef.getDcmTags() == null ) return;

        try{
            if (      fieldDef.getJtype().indexOf("java.lang.String") > -1  ||
                      fieldDef.getJtype().indexOf("java.lang.Integer") > -1  ){
                _createStringIntegerFilter(ds, fieldDef, fel);
            }else if (fieldDef.getJtype().indexOf("java.util.Date") > -1 ){
                _createDateFilter(ds, fieldDef, fel);
            }

		}catch(Exception e){
            sysLog.error("\n\n........ e r r o r - - - r e a d T a g ........\n"  + fieldDef + "\nexception in DatasetoDefFieldReader ---- readTag ..." + e.getMessage()+"\n\n..");
			e.printStackTrace();
		}

		
	}



    /**
     * Joins the values with a backslash, DICOM's multi-value separator; for example {"A","B"}
     * becomes "A\B". A single value is returned as it is, and an empty array gives "".
     */
    private String _concatStringArray(String[] val){

        if (val == null) return null;
        if (val.length == 1) return val[0];

        StringBuffer res = new StringBuffer();
        for (int i=0; i<val.length; i++){
            if (i>0){
                res = res.append("\\" + val[i]);
            }else{
                res = res.append(val[i]);
            }
        }
        return res.toString();
    }


    /**
     * Runs without error behaviour, so failures are only logged and the dto keeps whatever was
     * written before the failure.
     */
    public void readTag(Dataset ds, DTOFieldDef fieldDef, DtoBase dto) throws Exception{

        readTag(ds, fieldDef, dto, false);
    }

    /**
     * Every listed tag writes into the same dto slot, so a later tag's result replaces an earlier
     * one; for string and integer fields, this includes a null result.
     */
    public void readTag(Dataset ds, DTOFieldDef fieldDef, DtoBase dto, boolean useErrorBehavior) throws Exception{

        if (fieldDef.getDcmTags() == null ) return;

        Vector dtodcm = fieldDef.getDcmTags(); 

        try{

            int cnt = 0;
            for (int i=0; i< dtodcm.size();i++){
                cnt++;
                DtoDcmTag dtodcmtag = (DtoDcmTag)dtodcm.get(i); 
                int tag = dtodcmtag.getDcmTag();
                int index = dtodcmtag.getVmIndex(); 
                String[] delims = dtodcmtag.getDelim(); 


                if (fieldDef.getObjTypeIndex() == 1){
                    // All values are joined before splitting, so the field's own delimiters and
                    // index pick the piece from the combined string.
                    String val = _concatStringArray(ds.getStrings(tag));
                    if (val != null){
                        String value = _splitStringValue(tag, val, index, delims); 
                        if (value != null && useErrorBehavior && value.length() > fieldDef.getLen()){

                            ReaderError err = throwException(fieldDef, "ValueTooLongException", "value too long (" + value.length() + "/" + fieldDef.getLen() + ")", null);

                            String v = value;
                            int cutLen= fieldDef.getLen();

                            // A positive configured cutLen overrides the field length. Example: a
                            // 70-character value with length 64 keeps the first 64 characters
                            // under cut-end and the last 64 under cut-start.
                            if (err.cutLen > 0 ) cutLen = err.cutLen;
							

                            // 1: keep the head, 2: keep the tail
                            if (err.behavior == ReaderError.behavior_ignoreCutEnd){
                                if (cutLen < value.length())  value  = v.substring(0,cutLen);
                            }else if (err.behavior == ReaderError.behavior_ignoreCutStart){
                                if (cutLen < value.length()) value  = v.substring(value.length()-cutLen,value.length());
                            }

                            sysLog.warn("ReaderError.CUT, tag '" + fieldDef.getName() + "', from '" + v + "', to '" + value + "'");
                        }

                    	dto.getValues()[fieldDef.getIndex()] = value;
                    }
                }else if (fieldDef.getObjTypeIndex() == 6){
                    if (index<0) index = 0;
                    Date date = ds.getDate(tag, index);

                    // From the second tag onward, a date is treated as time of day: its hours,
                    // minutes and seconds are copied into the Date already stored, changing that
                    // object in place. The date is stored directly only when no date is stored
                    // yet.
                    if (cnt > 1 && date != null){
                        Date dateDto = (Date)dto.getValues()[fieldDef.getIndex()];
                        if (dateDto == null){
                            dto.getValues()[fieldDef.getIndex()] = date;
                        }else{
                            dateDto.setHours(date.getHours());
                            dateDto.setMinutes(date.getMinutes());
                            dateDto.setSeconds(date.getSeconds());
                        }
                    }else if (date != null){
                        dto.getValues()[fieldDef.getIndex()] = date;
                    }

                }else if (fieldDef.getObjTypeIndex() == 2){
                    if (index<0) index = 0;
                    Integer v = ds.getInteger(tag, index);

                    dto.getValues()[fieldDef.getIndex()] = v;

                }else if (fieldDef.getJtype().indexOf("java.lang.byte[]") > -1){
                    // A null buffer skips the tag; array() hands over the buffer's backing array,
                    // and clear() resets only its position and limit.
                    ByteBuffer b = ds.getByteBuffer(tag);
                    if (b == null) continue;
                    dto.getValues()[fieldDef.getIndex()] = b.array();
					b.clear();
                }else{
                    throw new Exception(fieldDef.getName() +" JType not supported ....."+fieldDef.getJtype());
                }
            }
        }catch(Exception e){
            if (useErrorBehavior){
                // A ReadTagException already went through throwException, so it is rethrown
                // unchanged. Other exceptions go through throwException, which either throws or
                // returns, and in the second case the error is dropped.
                if (e instanceof ReadTagException){
                    throw e;
                }else{
                    throwException(fieldDef, e.getClass().getName(),e.getMessage(),e);
                }
            }else{
                sysLog.error("DatasetToDefFieldReader ERROR (useErrorBehavior==false->ignore) :" + e.getMessage());
                e.printStackTrace();
            }

        }
    }



    /**
     * Builds the lookup message as "errorClass, tag 'name', msg 'text'". It throws when the
     * matched setting, or the default if none matches, has the throw behaviour. Otherwise it logs
     * a warning and returns the setting so the caller can apply it.
     */
    private ReaderError throwException(DTOFieldDef fd, String errorClass, String errorMsg, Exception e) throws ReadTagException{
        String t = errorClass +":"+ errorMsg;

        t = errorClass + ", tag '" + fd.getName() + "', msg '" + errorMsg + "'";

        ReaderError readerError = errorForMsg(t);
        // behavior 0 means the error must not be ignored
        if ((readerError == null && defaultReaderError.behavior == ReaderError.behavior_throw) || (readerError != null && readerError.behavior == ReaderError.behavior_throw)){

            sysLog.error("throwException  >> DO NOT ignore error << :" + t );
            if (e !=null ) e.printStackTrace();

            throw new ReadTagException(t+"\n" + fd,e);
        }else{
            sysLog.warn("throwException >> ignore error << :" + t);

            if (readerError == null) readerError = defaultReaderError;

            sysLog.warn("throwException used behavior >> " + readerError.behaviorToString() + " << ");
            return readerError;
        }

    }


    /**
     * Tries an exact key first, then returns the first key in map order that occurs inside the
     * message; it returns null when none matches.
     */
    private ReaderError errorForMsg(String err){

        sysLog.error("search cfgReaderError for msg -> " + err);
        if (err == null) return null;

        ReaderError error = readerErrors.get(err);
        if (error != null){
            sysLog.error("found cfgReaderError as KEY -> " + error); 
            return error;
        } 

        Iterator it= readerErrors.keySet().iterator();
        while (it.hasNext()){
            String key = it.next().toString();
            sysLog.info("search in subString :"+key);
           
            if (err.indexOf(key)!=-1){
                error = readerErrors.get(key);
                sysLog.info("found cfgReaderError as subString :"+error); 
                return error;
            }
        }

        sysLog.error("found NO cfgReaderError !!");
        return null;

     }


    /**
     * Prints "ct*" and then "'ct'", showing the wildcard removal used when building filters.
     */
    public static void main(String arg[]){
        String s = "ct*"; 
        System.out.println(s); 
        s = s.replaceAll("\\*",""); 
        
        System.out.println("'"+s+"'");
    }

    /**
     * Replaces the static map for every instance; the reference is stored as it is, so later
     * changes the caller makes to the map are seen by later lookups.
     */
    public static void setReaderErrors(LinkedHashMap<String, ReaderError> readerErrors) {
        sysLog.info("setReaderErrors :"+readerErrors);
        DatasetToDefFieldReader.readerErrors = readerErrors;
    }


    /**
     * Applies to every message without a matching entry; a setting other than throw makes such
     * errors ignored instead of thrown.
     */
    public static void setDefaultReaderError(ReaderError defaultReaderError) {
            DatasetToDefFieldReader.defaultReaderError = defaultReaderError;
    }
 
}
