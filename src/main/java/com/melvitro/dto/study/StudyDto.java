/*
 * Wraps one study row with typed access to its fields by index and to related objects by dict
 * number: 0 for the patient, 11 for SeriesDto, and 6 to 10 and 43 for the other list children.
 * updateModInStudy derives modalitiesInStudy from the loaded series, so the series list must be
 * filled before it is called; series not loaded contribute nothing.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A study (dict 4, child of the patient): the study UID in 2, the counters in 32-34. Series,
 * physicians, the code sequences and the mandants are list children.
 */
public class StudyDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public StudyDto() {
		// 38 is the field count of StudyDtoHandle; the first array holds every list-child dict,
		// including 43 for StudyMandantDto, and {0} is the parent.
		super(1, (short) 4, 38, new short[] {11, 8, 10, 6, 9, 7, 43}, new short[0], new short[] {0});
	}

	public String getPatientPk() {
		return (String) getDtoValue(1);
	}

	public String getStudyUID() {
		return (String) getDtoValue(2);
	}

	public void setStudyUID(String studyUID) {
		setDtoValue(2, studyUID);
	}

	public void setSeriesInStudy(int seriesInStudy) {
		setDtoValue(32, Integer.valueOf(seriesInStudy));
	}

	public int getSeriesInStudyIntValue() {
		// Fields 32 to 34 are counters; the IntValue getters go through getDtoIntValue, while the
		// boxed ones can carry null.
		return getDtoIntValue(32);
	}

	public Integer getNumberOfStudyRelatedSeries() {
		return (Integer) getDtoValue(33);
	}

	public int getNumberOfStudyRelatedSeriesIntValue() {
		return getDtoIntValue(33);
	}

	public void setNumberOfStudyRelatedSeries(int numberOfStudyRelatedSeries) {
		setDtoValue(33, Integer.valueOf(numberOfStudyRelatedSeries));
	}

	public Integer getNumberOfStudyRelatedInstances() {
		return (Integer) getDtoValue(34);
	}

	public int getNumberOfStudyRelatedInstancesIntValue() {
		return getDtoIntValue(34);
	}

	public void setNumberOfStudyRelatedInstances(int numberOfStudyRelatedInstances) {
		setDtoValue(34, Integer.valueOf(numberOfStudyRelatedInstances));
	}

	public void setModalitiesInStudy(String modalitiesInStudy) {
		setDtoValue(35, modalitiesInStudy);
	}

	public void setStoreDateTime(Date storeDateTime) {
		setDtoValue(36, storeDateTime);
	}

	public void setTouchedDateTime(Date touchedDateTime) {
		setDtoValue(37, touchedDateTime);
	}

	/** The loaded parent, null when it was not fetched. */
	public PatientDto getPatient() {
		return (PatientDto) getDto(0);
	}

	public ArrayList getSeries() {
		return getDtoList(11);
	}

	public void addSerie(SeriesDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getStudyPhysicians() {
		return getDtoList(8);
	}

	public void addStudyPhysician(StudyPhysicianDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getStudyReqProc() {
		return getDtoList(10);
	}

	public void addStudyReqProc(StudyReqProcDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getReferencedStudySeq() {
		return getDtoList(6);
	}

	public void addReferencedStudySeq(ReferencedStudySeqDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getStudyProc() {
		return getDtoList(9);
	}

	public void addStudyProc(StudyProcDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getStudyAdmittingDiag() {
		return getDtoList(7);
	}

	public void addStudyAdmittingDiag(StudyAdmittingDiagDto dto) {
		addOrSetDto(dto);
	}

	/**
	 * Adds the modality of every child series to modalitiesInStudy (35), keeping the values already
	 * there: "CT" with series MR and CT gives "CT\MR". No value is listed twice.
	 */
	public void updateModInStudy() {
		ArrayList mods = new ArrayList();
		// Start from the stored value, so modalities of series not in the loaded list stay listed.
		String old = (String) getDtoValue(35);
		if (old != null && old.length() > 0)
			mods.addAll(Arrays.asList(old.split("\\\\")));
		ArrayList series = getSeries();
		for (int i = 0; i < series.size(); i++) {
			String mod = ((SeriesDto) series.get(i)).getModality();
			// Empty or null modalities are skipped, and comparison is case-sensitive, so ct and CT
			// would both be kept.
			if (mod != null && mod.length() > 0 && !mods.contains(mod))
				mods.add(mod);
		}
		// Nothing found clears the field to null rather than storing an empty string; otherwise
		// old values come first, then new ones in series order.
		setDtoValue(35, mods.isEmpty() ? null : String.join("\\", mods));
	}
}
