package com.melvitro.connect;

import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.DcmHeaderDtoHandle;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;

import java.util.ArrayList;

public class DtoConnectUtil {


	/**
	 * Accepted values for forWhat in getSeriesesFor. They are compared case-sensitively with
	 * equals.
	 */
	public static final String Patient="PatientDto";
	public static final String Study="StudyDto";
	public static final String Series="SeriesDto";
	public static final String FileLocation="FileLocationDto";
	public static final String Instance="InstanceDto";

	/** Laedt die Series, FileLocation und: InstanceDto/PatientDto/StudyDto mit Werte aus Tag tagNr = value
	 * 
	 * @param forWhat PatientDto, StudyDto, SeriesDto, FileLocationDto or InstanceDto, on all others it will throw an exception.
	 * @param usedTag used filter on this field with this tag
	 * @param value  used from field with this tag tagNr = value
	 * @return Liste mit Series, FileLocation und: InstanceDto/PatientDto/StudyDto aus getestetem Pfad.
	 * @throws Exception
	 */
	public ArrayList getSeriesesFor(String forWhat,int usedTag,String value) throws Exception{

		FilterElement usedFel=null;
		
		Filter f= new Filter();
		
		// Series and FileLocation are always fetched and returned whatever forWhat is, so the
		// branches below can reuse them as filter targets.
		FilterElement feSer=f.createFetchResultAndRelation(new SeriesDtoHandle());
		FilterElement feFil=f.createFetchResultAndRelation(new FileLocationDtoHandle());
			
		if (Patient.equals(forWhat)){

			// Only the Patient case adds both Patient and Study to the returned results.
			usedFel=f.createFetchResultAndRelation(new PatientDtoHandle());
			f.createFetchResultAndRelation(new StudyDtoHandle());
		
			
		}else if (Study.equals(forWhat)){
			
			// Study and Instance only join the relation path. Their rows are not in the returned
			// list; only the filter on them applies.
			usedFel=f.createOnlyRelationWithoutFetchResult(new StudyDtoHandle());
			
		}else if (Series.equals(forWhat)){
	
			usedFel=feSer;
			
		}else if (FileLocation.equals(forWhat)){
			
			usedFel=feFil;
			
		}else if (Instance.equals(forWhat)){
			
			usedFel=f.createOnlyRelationWithoutFetchResult(new InstanceDtoHandle());
			
		}else{
			// Also reached for a null forWhat, since equals(null) is false.
			throw new Exception("DtoConnectUtil.getSeriesesFor forWhat == unknown >"+forWhat);	
		}
			
		FilterValue fv=new FilterValue(usedTag,"=",value);

		
		// The group holds one value, so the result keeps only rows whose field usedTag equals
		// value.
		usedFel.createORFilterGroup(fv);
		
		DtoConnect connect=new DtoConnect();
		try {
			// Each call opens its own connection and removes it in finally, so it is released even
			// when the fetch throws.
			connect.create(1);
			DtoSqlFetcher fetch=new DtoSqlFetcher(connect,f);
			return fetch.all();
		} finally {
			connect.remove();
		}

	}
	
	
	/** Laedt die kompletten Series und InstanceDto, gefiltert auf SeriesDto Feld 4 und InstanceDto Feld 6.
	 * @param seriesUid value for SeriesDto field 4, not filtered if null
	 * @param instanceUID value for InstanceDto field 6, not filtered if null
	 * @return Liste mit Series und Instance aus getestetem Pfad.
	 * @throws Exception
	 */
	public ArrayList getSerFLInstance(String seriesUid,String instanceUID)  throws Exception{
		Filter f= new Filter();
		
		FilterElement feSer=f.createFetchResultAndRelation(new SeriesDtoHandle());
		
		FilterElement feIns=f.createFetchResultAndRelation(new InstanceDtoHandle());
		
		// A null argument leaves that level unfiltered. With both null, every Series/Instance pair
		// on the path is fetched.
		if (seriesUid!=null)
			feSer.createANDFilterGroup(new FilterValue(4,"=",seriesUid));
		if (instanceUID!=null)
			feIns.createANDFilterGroup(new FilterValue(6,"=",instanceUID));
		
		DtoConnect connect=new DtoConnect();
		try {
			connect.create(1);
			DtoSqlFetcher fetch=new DtoSqlFetcher(connect,f);
			return fetch.all();
		} finally {
			connect.remove();
		}
	}

	
	/** Laedt  Series, FileLocation und Instance (reduziert) durch getestete relation beginnend mit Series.
	 * @param seriesUid value for SeriesDto field 4, not filtered if null
	 * @param instanceUID value for InstanceDto field 6, not filtered if null
	 * @return Liste mit Series, FileLocation und Instance aus getestetem Pfad.
	 * @throws Exception
	 */
	public ArrayList getReducedSerFLInstance(String seriesUid,String instanceUID)  throws Exception{

		Filter f= new Filter();
		
		SeriesDtoHandle serH = new SeriesDtoHandle();
		// Only these fields are registered as return fields for the reduced result: field 4 for
		// Series, and fields 6, 12, 27 and 26 for Instance.
		serH.addToTmpReturnFields(4);
		
		InstanceDtoHandle insH = new InstanceDtoHandle();
		insH.addToTmpReturnFields(6);
		insH.addToTmpReturnFields(12);
		insH.addToTmpReturnFields(27);
		insH.addToTmpReturnFields(26);
		
		
		
		FilterElement feSer=f.createFetchResultAndRelation(serH);
		f.createFetchResultAndRelation(new FileLocationDtoHandle());
		FilterElement feIns=f.createFetchResultAndRelation(insH);
		
		if (seriesUid!=null)
			feSer.createANDFilterGroup(new FilterValue(4,"=",seriesUid));
		if (instanceUID!=null)
			feIns.createANDFilterGroup(new FilterValue(6,"=",instanceUID));
		
		DtoConnect connect=new DtoConnect();
		try {
			connect.create(1);
			DtoSqlFetcher fetch=new DtoSqlFetcher(connect,f);
			return fetch.all();
		} finally {
			connect.remove();
		}
	}
	
	
	/** Laedt Serieses mit reduzierten Headerwerten.
	 * @param seriesUid value for SeriesDto field 4
	 * @return Liste mit Series, Instance und DcmHeader aus getestetem Pfad.
	 * @throws Exception
	 */
	public ArrayList getReducedSerInstanceHeaders(String seriesUid)  throws Exception{
		Filter f= new Filter();
		
		SeriesDtoHandle serH = new SeriesDtoHandle();

		serH.addToTmpReturnFields(4);
		
		InstanceDtoHandle insH = new InstanceDtoHandle();
		insH.addToTmpReturnFields(6);
		
		
		
		FilterElement feSer=f.createFetchResultAndRelation(serH);
		f.createFetchResultAndRelation(insH);
		f.createFetchResultAndRelation(new DcmHeaderDtoHandle());
		
		// Always applied; seriesUid is not checked for null here.
		feSer.createANDFilterGroup(new FilterValue(4,"=",seriesUid));
		
		
		DtoConnect connect=new DtoConnect();
		try {
			connect.create(1);
			DtoSqlFetcher fetch=new DtoSqlFetcher(connect,f);
			return fetch.all();
		} finally {
			connect.remove();
		}

	}
	public DcmHeaderDto getDcmHeaderDto(String instanceUID)  throws Exception{
		Filter f= new Filter();

		FilterElement feHeader=f.createFetchResultAndRelation(new DcmHeaderDtoHandle());
		
		// Matches DcmHeaderDto field 3 against instanceUID. An empty result throws, and with
		// several matches only the first is returned.
		feHeader.createANDFilterGroup(new FilterValue(3,"=",instanceUID));
		DtoConnect connect=new DtoConnect();
		try {
			connect.create(1);
			DtoSqlFetcher fetch=new DtoSqlFetcher(connect,f);
			ArrayList list=fetch.all();
			if (list.size()==0){
				throw new Exception("DtoConnectUtil getDcmHeaderDto >"+instanceUID+" not found !!");
			}
			return (DcmHeaderDto)list.get(0);
		} finally {
			connect.remove();
		}
	}
}
