/*
 * Builds a database query Filter from a dcm4che Dataset, adding criteria level by level down to
 * the requested query/retrieve level. convert always adds patient criteria, then study, series and
 * instance criteria while the level index allows; each level takes its root attributes, then items
 * of nested sequences, through DtoConvert and numbered creators from DtoCreatorFacArchive. Every
 * step appends to the single field f, so an instance keeps accumulating criteria if convert is
 * called again. Study and series physicians are first built into a separate Filter and joined back
 * as an IN subquery; mandant values in T_NR add a further restriction.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.series.SeriesPhysicianDto;
import com.melvitro.dto.study.StudyPhysicianDto;
import com.melvitro.reader.dicom.DtoConvert;

import java.util.Arrays;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;

/**
 * Class to Convert a Dataset to a Filter-Object
 * 
*/
public class DatasetToFilter {

	/** PATIENT, STUDY, SERIES, IMAGE */
	private final static String[] QRLEVEL = {"PATIENT", "STUDY", "SERIES", "IMAGE"};  

	/** BaseDtoCreator-Factory */
	private DtoCreatorFacArchive archCreaFac = new DtoCreatorFacArchive();
	/** Filter-Object built from the Dataset */
	private Filter f = new Filter();
	/** Array of given Mandants */
	private String[] T_NR = null;
	/** DtoConvert-Object to read elements by tags */ 
	private DtoConvert dtoConvert = new DtoConvert();
	
	/**
	 * Only _checkT_NR writes to it, so it must be non-null whenever _checkT_NR runs: at study
	 * level and below, and at patient level when mandants are given.
	 */
	private ArchiveLogMessage log = null;
	
	/**
	 * Constructor 
	 * 
	 * @param t_nr
	 * @param log
	 */
	public DatasetToFilter(String[] t_nr, ArchiveLogMessage log) {
		// The caller's array reference is kept as is, so changes the caller makes to it later show
		// up in the next convert.
		this.T_NR = t_nr;
		this.log = log;
		
	}	
	
	/**
	 * Converts Dataset to Filter
	 * 
	 * @param ds Dataset
	 * @param qrLevel Query/Retrieve-Level
	 * @return Filter
	 * @throws Exception
	 */
	public Filter convert(Dataset ds, String qrLevel) throws Exception {
		// indexOf is case-sensitive and gives -1 for an unknown or null level, e.g. "PATIENT"
		// gives 0 and "series" gives -1.
		int mode = Arrays.asList(QRLEVEL).indexOf(qrLevel);
		
		// The character set is passed down because every vm() call below takes it to get an
		// element's value or item count.
		SpecificCharacterSet charSet = ds.getSpecificCharacterSet();			

		// Runs for every level, including -1, always with database columns fetched.
		_convertPatient(ds, true, charSet);
		
		if (mode > 0) {
			// Inside this branch mode > 0 is always true, so study columns are always fetched
			// here.
			_convertStudy(ds, mode > 0, charSet);
		} else {
			if ((T_NR != null) && (T_NR.length > 0)) {
				// Only reached at patient level (or an unknown level) with mandants: creator 4
				// criteria are added without fetching columns so that _checkT_NR has them to join
				// the mandant relation to.
				dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(4).getDtoHandle(), this.f, null, false);
				_checkT_NR();					
			}
				
		}
		
		// Levels build on each other: "SERIES" gives mode 2, which adds patient, study and series
		// criteria but not instance criteria.
		if (mode > 1)
			_convertSeries(ds, mode > 1, charSet);
		
		if (mode > 2)
			_convertInstance(ds, mode > 2, charSet);

		// This is the same object getFilter returns, holding everything added by every convert on
		// this instance.
		return f;
	}	
	
	
	/**
	 * Same index convert uses: 0 to 3 for the listed levels, -1 for anything else.
	 */
	public int getQRLevel(String qrLevel) {
		return Arrays.asList(QRLEVEL).indexOf(qrLevel);
	}
	
	/**
	 * Returns Filter-Object
	 * 
	 * @return Filter
	 */	
	public Filter getFilter() {
		return this.f;
	}  
	
	
	/**
	 * The creator 1 element is attached under the creator 0 element, and the items of both
	 * sequences below are attached under the creator 1 element.
	 */
	private void _convertPatient(Dataset ds, boolean fetchDBColumns, SpecificCharacterSet charSet) {
		FilterElement fel = dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(0).getDtoHandle(), this.f, null, fetchDBColumns);

		FilterElement feldmg = dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(1).getDtoHandle(), this.f, fel, fetchDBColumns);
		
		// For each sequence, every item is converted with creator 2 or 3; an element that is
		// present but has no items still makes one call with a null dataset, while an absent
		// element makes none.
		DcmElement el = ds.get(1048656);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(2).getDtoHandle(), this.f, feldmg, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(2).getDtoHandle(), this.f, feldmg, fetchDBColumns);
		}		
		
		el = ds.get(1048833);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(3).getDtoHandle(), this.f, feldmg, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(3).getDtoHandle(), this.f, feldmg, fetchDBColumns);
		}
	}
	

	/**
	 * Collects physician criteria from five name/sequence pairs into filt and reports whether any
	 * pair had content.
	 */
	private boolean _readStudyPhysican(Filter filt, Dataset ds, SpecificCharacterSet charSet) throws Exception {
		// physician name tags and their matching identification sequence tags
		int[] tags = new int[] {3280946, 528480, 528464, 524432, 528456};
		// Parallel to tags: tags[i] holds names and tagsSeq[i] their matching sequence, so both
		// arrays must keep the same length and order.
		int[] tagsSeq = new int[] {3280945, 528482, 528466, 524438, 528457};
		
		// addWithoutPKToTmpReturnFields changes the shared creator 8 handle; _convertStudy clears
		// it in a finally block once this returns or throws.
		FilterElement felphy = filt.createFetchResultAndRelation(this.archCreaFac.getDtoCreator(8).getDtoHandle().addWithoutPKToTmpReturnFields(1) );

		boolean found = false;
		// No early exit, so every pair with content adds its groups even after one has already
		// matched.
		for (int i = 0; i < tags.length; i++) {
			if (_readStudyPhysican(tags[i], tagsSeq[i], felphy, ds, charSet)) 
				found = true;
		}	
		
		return found;
	}	
	
	/**
	 * The pair has content when either the name element or the sequence is non-empty. A missing
	 * or empty sequence falls back to plain names.
	 */
	private boolean _readStudyPhysican(int nametag, int tag, FilterElement felphy, Dataset ds, SpecificCharacterSet charSet) throws Exception {
		DcmElement elName = ds.get(nametag);
		DcmElement elSeq = ds.get(tag);
		// Since this test passed, the fallback branch can call elName.vm without a null check:
		// with the sequence missing or empty, the name element must be present and non-empty.
		if (((elName != null) && (elName.isEmpty() == false)) || ((elSeq != null) && (elSeq.isEmpty() == false))) {
			FilterGroup fg = null;
			if (elSeq == null || elSeq.isEmpty()) {
				int cnt = elName.vm(charSet);
				for (int i = 0; i < cnt; i++) {
					String phyName = ds.getString(nametag, i);
					if ((phyName != null) && (phyName.length() != 0)) {
						// Each non-empty name opens its own OR group, name in field 20 AND the
						// sequence tag as text in field 2; two names give two OR groups, empty
						// names give none.
						FilterValue fv = new FilterValue(20, "=", phyName, true); 
						fg = felphy.createORFilterGroup(fv);	
						FilterValue fv2 = new FilterValue(2, "=", ""+tag, true);
						fg.setANDValue(fv2);
					}
				}	
			} else {
				// The item count comes from the sequence; getString pairs the i-th name value with
				// the i-th item and can be null when there are fewer names than items.
				int cnt = elSeq.vm(charSet);
				BaseDtoCreator styPhyCre = this.archCreaFac.getDtoCreator(8);
				for (int i = 0; i < cnt; i++) {
					String phyName = ds.getString(nametag, i);
					Dataset dsPiMacro = elSeq.getItem(i);
					Dataset dsPerson = dsPiMacro.getItem(4198657);
					Dataset dsInst = dsPiMacro.getItem(524418);

					// Each setNewDto call gives a fresh DTO from creator 8, so the item, person
					// and institution data start out as three separate objects.
					StudyPhysicianDto PersInstDto = (StudyPhysicianDto) dtoConvert.convertFromDataset(dsPiMacro, styPhyCre.setNewDto(), styPhyCre.getDtoHandle());
					StudyPhysicianDto PersDto = (StudyPhysicianDto) dtoConvert.convertFromDataset(dsPerson, styPhyCre.setNewDto(), styPhyCre.getDtoHandle());
					
					// Person data keeps only person fields; institution codes read from the person
					// item are cleared so they cannot override the institution's own codes.
					PersDto.setPersName(phyName);
					PersDto.setInstCodeMeaning(null);
					PersDto.setInstCodeValue(null);
					PersDto.setInstCodingSchemeDesignator(null);
					PersDto.setInstCodingSchemeVersion(null);

					StudyPhysicianDto InstDto = (StudyPhysicianDto) dtoConvert.convertFromDataset(dsInst, styPhyCre.setNewDto(), styPhyCre.getDtoHandle());
					// Likewise the institution DTO loses person codes before the merge.
					InstDto.setPersCodeMeaning(null);
					InstDto.setPersCodeValue(null);
					InstDto.setPersCodingSchemeDesignator(null);
					InstDto.setPersCodingSchemeVersion(null);

					// Institution values are merged in first, then values from the item itself.
					PersDto.mergeValues(InstDto, false);
					PersDto.mergeValues(PersInstDto, false);
					// The relation type is the sequence tag as text, the value the fallback branch
					// puts in field 2.
					PersDto.setRelationType(""+ tag);
					
					Object[] values = PersDto.getValues();		
					
				    // Each non-null value becomes a condition on column j; fg is not reset between
				    // items, so after the first item opens the OR group, every later value of the
				    // same pair is ANDed into that group.
				    for (int j = 0; j < values.length; j++) {		    	
				    	if (values[j] != null) {
				    		FilterValue fv = new FilterValue(j, "=", values[j]);		    		
				    		if (fg == null)
				    			fg = felphy.createORFilterGroup(fv);	
				    		else
				    			fg.setANDValue(fv);
				    	}
				    }	
				    

				}							
				
				
			}			
					
			// Returns true whenever the pair had content, whether or not any group was created.
			return true;
		} 
		
		return false;
	}	
	
	/**
	 * With no mandants only a message is logged; otherwise a relation to creator 43 is added
	 * without fetching its columns, and all mandant values go into one group.
	 */
	private void _checkT_NR() {
		if ((this.T_NR == null) || (this.T_NR.length == 0)) {
			this.log.addFine("T_NR array == null -> NO mandant is used .......");
		} else {
			
			FilterElement fel = this.f.createOnlyRelationWithoutFetchResult(this.archCreaFac.getDtoCreator(43).getDtoHandle());
			FilterGroup fg = null;
			
			for (int i = 0; i < this.T_NR.length; i++) {
				this.log.addInfo("T_NR array != null -> ADD mandant value '"+this.T_NR[i]+"' to filter ...");
				
				FilterValue fv = new FilterValue(2, "=", this.T_NR[i]);
				fv.setNotUpper();
				
				// For T_NR {"A","B"}, "A" opens the AND group on field 2 and "B" is ORed into it,
				// so a match needs field 2 equal to A or B.
				if (fg == null)
					fg = fel.createANDFilterGroup(fv);	
				else
					fg.setORValue(fv);
				
			}
		}
	}
	
	private void _convertStudy(Dataset ds, boolean fetchDBColumns, SpecificCharacterSet charSet) throws Exception {
		FilterElement fel = dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(4).getDtoHandle(), this.f, null, fetchDBColumns);
		
		// The creator 8 join is added before the physician subquery below, fetched or
		// relation-only according to fetchDBColumns.
		if (fetchDBColumns)
			this.f.createFetchResultAndRelationJoin(fel, this.archCreaFac.getDtoCreator(8).getDtoHandle());
		else
			this.f.createOnlyRelationWithoutFetchResultJoin(fel, this.archCreaFac.getDtoCreator(8).getDtoHandle());
		
		
		// A separate Filter keeps the physician conditions out of f; only its SQL text comes back
		// in.
		Filter fstyph = new Filter();
		
		try {
			boolean found = _readStudyPhysican(fstyph, ds, charSet);
			
			if (found) {
				// Column 0 of the study element must be IN the physician subquery's result, so
				// study rows are limited to matching physicians.
				FilterValue fv = new FilterValue(0, "IN", "("+ fstyph.createSQLString() + ")");
				fel.createANDFilterGroup(fv);
			}
		} finally {
			// Clearing here, even when reading throws, stops the temporary return field from
			// leaking into later use of the shared creator 8 handle.
			this.archCreaFac.getDtoCreator(8).getDtoHandle().clearTmpReturnFields();
		}
		// Runs at every level from study down, so the mandant restriction is applied even when
		// T_NR is empty (only a log line then).
		_checkT_NR();

		
		// Four study sequences follow the same item-or-null pattern, all attached under the study
		// element, with creators 10, 6, 9 and 7.
		DcmElement el = ds.get(3280996);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(10).getDtoHandle(), this.f, fel, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(10).getDtoHandle(), this.f, fel, fetchDBColumns);
		}
		
		el = ds.get(528656);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(6).getDtoHandle(), this.f, fel, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(6).getDtoHandle(), this.f, fel, fetchDBColumns);
		}
			
		
		el = ds.get(528434);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(9).getDtoHandle(), this.f, fel, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(9).getDtoHandle(), this.f, fel, fetchDBColumns);
		}
		
		el = ds.get(528516);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(7).getDtoHandle(), this.f, fel, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(7).getDtoHandle(), this.f, fel, fetchDBColumns);
		}
	}	
	
	
	/**
	 * Series counterpart of _readStudyPhysican, with two name/sequence pairs and the creator 16
	 * handle, whose temporary field _convertSeries clears.
	 */
	private boolean _readSeriesPhysican(Filter filt, Dataset ds, SpecificCharacterSet charSet) throws Exception {
		// physician name tags and their matching identification sequence tags
		int[] tags = new int[] {528464, 528496};
		int[] tagsSeq = new int[] {528466, 528498};
		
		FilterElement felphy = filt.createFetchResultAndRelation(this.archCreaFac.getDtoCreator(16).getDtoHandle().addWithoutPKToTmpReturnFields(1) );

		boolean found = false;
		for (int i = 0; i < tags.length; i++) {
			if (_readSeriesPhysican(tags[i], tagsSeq[i], felphy, ds, charSet)) 
				found = true;
		}	
		
		return found;
	}	
	
	/**
	 * Same rules as the study version: fallback names go into field 19 instead of 20, and the
	 * sequence branch uses creator 16 DTOs.
	 */
	private boolean _readSeriesPhysican(int nametag, int tag, FilterElement felphy, Dataset ds, SpecificCharacterSet charSet) throws Exception {
		DcmElement elName = ds.get(nametag);
		DcmElement elSeq = ds.get(tag);
		if (((elName != null) && (elName.isEmpty() == false)) || ((elSeq != null) && (elSeq.isEmpty() == false))) {
			FilterGroup fg = null;
			
			if (elSeq == null || elSeq.isEmpty()) {
				int cnt = elName.vm(charSet);
				for (int i = 0; i < cnt; i++) {
					String phyName = ds.getString(nametag, i);
					if ((phyName != null) && (phyName.length() != 0)) {
						FilterValue fv = new FilterValue(19, "=", phyName, true); 
						fg = felphy.createORFilterGroup(fv);	
						FilterValue fv2 = new FilterValue(2, "=", ""+tag, true);
						fg.setANDValue(fv2);
					}
				}	
			} else {
				BaseDtoCreator serPhyCrea = this.archCreaFac.getDtoCreator(16);
				int cnt = elSeq.vm(charSet);
				// As in the study version, fg carries over from one item to the next, and a
				// missing name value leaves the person name null.
				for (int i = 0; i < cnt; i++) {
					String phyName = ds.getString(nametag, i);
					Dataset dsPiMacro = elSeq.getItem(i);
					Dataset dsPerson = dsPiMacro.getItem(4198657);
					Dataset dsInst = dsPiMacro.getItem(524418);

					SeriesPhysicianDto PersInstDto = (SeriesPhysicianDto) dtoConvert.convertFromDataset(dsPiMacro, serPhyCrea.setNewDto(), serPhyCrea.getDtoHandle());
					SeriesPhysicianDto PersDto = (SeriesPhysicianDto) dtoConvert.convertFromDataset(dsPerson, serPhyCrea.setNewDto(), serPhyCrea.getDtoHandle());
					
					PersDto.setPersName(phyName);
					PersDto.setInstCodeMeaning(null);
					PersDto.setInstCodeValue(null);
					PersDto.setInstCodingSchemeDesignator(null);
					PersDto.setInstCodingSchemeVersion(null);

					SeriesPhysicianDto InstDto = (SeriesPhysicianDto) dtoConvert.convertFromDataset(dsInst, serPhyCrea.setNewDto(), serPhyCrea.getDtoHandle());
					InstDto.setPersCodeMeaning(null);
					InstDto.setPersCodeValue(null);
					InstDto.setPersCodingSchemeDesignator(null);
					InstDto.setPersCodingSchemeVersion(null);

					PersDto.mergeValues(InstDto, false);
					PersDto.mergeValues(PersInstDto, false);
					PersDto.setRelationType(""+ tag);
					
					Object[] values = PersDto.getValues();		
					
				    for (int j = 0; j < values.length; j++) {		    	
				    	if (values[j] != null) {
				    		FilterValue fv = new FilterValue(j, "=", values[j]);		    		
				    		if (fg == null)
				    			fg = felphy.createORFilterGroup(fv);	
				    		else
				    			fg.setANDValue(fv);
				    	}
				    }	
				    

				}							
				
				
			}			
			return true;
		} 
		
		return false;
	}	
	
	/**
	 * Mirrors _convertStudy with creators 11 and 16 but applies no mandant check, since
	 * _convertStudy has already done that.
	 */
	private void _convertSeries(Dataset ds, boolean fetchDBColumns, SpecificCharacterSet charSet) throws Exception {
		FilterElement fel = dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(11).getDtoHandle(), this.f, null, fetchDBColumns);
		
		if (fetchDBColumns)
			this.f.createFetchResultAndRelationJoin(fel, this.archCreaFac.getDtoCreator(16).getDtoHandle());
		else
			this.f.createOnlyRelationWithoutFetchResultJoin(fel, this.archCreaFac.getDtoCreator(16).getDtoHandle());
		
		Filter fseyph = new Filter();
		
		try {
			boolean found = _readSeriesPhysican(fseyph, ds, charSet);
			
			if (found) {
				FilterValue fv = new FilterValue(0, "IN", "("+ fseyph.createSQLString() + ")");
				fel.createANDFilterGroup(fv);
			}
		} finally {
			// Same reason as for the study: the creator 16 handle is shared, so its temporary
			// return field must be removed.
			this.archCreaFac.getDtoCreator(16).getDtoHandle().clearTmpReturnFields();
		}	
		
		// A flat sequence: each item is attached under the series element with creator 12.
		DcmElement el = ds.get(528657);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(12).getDtoHandle(), this.f, fel, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(12).getDtoHandle(), this.f, fel, fetchDBColumns);
		}
			
		// Nested sequence: each outer item becomes a creator 15 element, and the items of its
		// inner sequence attach to that element with creator 13; an absent inner sequence adds
		// nothing for that item.
		el = ds.get(4194933);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				Dataset dstmp = el.getItem(i);
				FilterElement felsrattr = dtoConvert.convertFromDataset(dstmp, this.archCreaFac.getDtoCreator(15).getDtoHandle(), this.f, fel, fetchDBColumns);

				DcmElement elinner = dstmp.get(4194312);
				if (elinner != null) {
					for (int j = 0; j < elinner.vm(charSet); j++) {
						Dataset dstmpinner = elinner.getItem(j);
						dtoConvert.convertFromDataset(dstmpinner, this.archCreaFac.getDtoCreator(13).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
					}
					
					if (elinner.vm(charSet) == 0)
						dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(13).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
					
				}				
			}				
			
			// An empty outer sequence still makes a null-dataset call for creator 15 and one for
			// creator 13 under it.
			if (el.vm(charSet) == 0) {
				FilterElement felsrattr = dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(15).getDtoHandle(), this.f, fel, fetchDBColumns);
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(13).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
			}			
		}		

		el = ds.get(4194912);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(14).getDtoHandle(), this.f, fel, fetchDBColumns);
			}
			
			if (el.vm(charSet) == 0)
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(14).getDtoHandle(), this.f, fel, fetchDBColumns);
		}			
		
		// Creator 17 takes its values from the root dataset as a separate top-level element.
		dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(17).getDtoHandle(), this.f, null, fetchDBColumns);

		// Creator 18 always gets a null dataset, so it adds an element without any values from
		// this dataset.
		dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(18).getDtoHandle(), this.f, null, fetchDBColumns);
	}
	
	

	/**
	 * Adds instance criteria: the creator 19 root, three nested sequences and one flat sequence,
	 * all under it and all with the same null-dataset handling of empty sequences.
	 */
	private void _convertInstance(Dataset ds, boolean fetchDBColumns, SpecificCharacterSet charSet) {
		FilterElement fel = dtoConvert.convertFromDataset(ds, this.archCreaFac.getDtoCreator(19).getDtoHandle(), this.f, null, fetchDBColumns);

		// Outer items use creator 25 and inner items creator 24.
		DcmElement el = ds.get(4235379);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				Dataset dstmp = el.getItem(i);
				FilterElement felsrattr = dtoConvert.convertFromDataset(dstmp, this.archCreaFac.getDtoCreator(25).getDtoHandle(), this.f, fel, fetchDBColumns);
				
				DcmElement elinner = dstmp.get(4235400);
				if (elinner != null) {
					for (int j = 0; j < elinner.vm(charSet); j++) {
						Dataset dstmpinner = elinner.getItem(j);
						dtoConvert.convertFromDataset(dstmpinner, this.archCreaFac.getDtoCreator(24).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
					}	
					
					if (elinner.vm(charSet) == 0)
						dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(24).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
				}
			}
			
			if (el.vm(charSet) == 0) {
				FilterElement felsrattr = dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(25).getDtoHandle(), this.f, fel, fetchDBColumns);
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(24).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
			}			
		}

		// Outer items use creator 26; inner items, read from the same tag as one of the study
		// sequences, use creator 23 here.
		el = ds.get(4236144);
		if (el != null) {
			for (int i = 0; i < el.vm(charSet); i++) {
				Dataset dstmp = el.getItem(i);
				FilterElement felsrattr = dtoConvert.convertFromDataset(dstmp, this.archCreaFac.getDtoCreator(26).getDtoHandle(), this.f, fel, fetchDBColumns);
				
				DcmElement elinner = dstmp.get(3280996);
				if (elinner != null) {
					for (int j = 0; j < elinner.vm(charSet); j++) {
						Dataset dstmpinner = elinner.getItem(j);
						dtoConvert.convertFromDataset(dstmpinner, this.archCreaFac.getDtoCreator(23).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
					}	
					
					if (elinner.vm(charSet) == 0)
						dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(23).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
				}
			}

			if (el.vm(charSet) == 0) {
				FilterElement felsrattr = dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(26).getDtoHandle(), this.f, fel, fetchDBColumns);
				dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(23).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
			}						
		}
				
		// Outer items use creator 21 and inner items creator 22.
		el = ds.get(528661);
			if (el != null) {
				for (int i = 0; i < el.vm(charSet); i++) {
					Dataset dstmp = el.getItem(i);
					FilterElement felsrattr = dtoConvert.convertFromDataset(dstmp, this.archCreaFac.getDtoCreator(21).getDtoHandle(), this.f, fel, fetchDBColumns);
					
					DcmElement elinner = dstmp.get(528704);
					if (elinner != null) {
						for (int j = 0; j < elinner.vm(charSet); j++) {
							Dataset dstmpinner = elinner.getItem(j);
							dtoConvert.convertFromDataset(dstmpinner, this.archCreaFac.getDtoCreator(22).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
						}	
						
						if (elinner.vm(charSet) == 0)
							dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(22).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
					}
				}
				
				if (el.vm(charSet) == 0) {
					FilterElement felsrattr = dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(21).getDtoHandle(), this.f, fel, fetchDBColumns);
					dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(22).getDtoHandle(), this.f, felsrattr, fetchDBColumns);
				}			
			}

		
			// Flat sequence: each item is attached under the instance element with creator 20.
			el = ds.get(4235331);
			if (el != null) {
				for (int i = 0; i < el.vm(charSet); i++) {
					dtoConvert.convertFromDataset(el.getItem(i), this.archCreaFac.getDtoCreator(20).getDtoHandle(), this.f, fel, fetchDBColumns);
				}
				
				if (el.vm(charSet) == 0)
					dtoConvert.convertFromDataset(null, this.archCreaFac.getDtoCreator(20).getDtoHandle(), this.f, fel, fetchDBColumns);
			}	
	}
	
}
