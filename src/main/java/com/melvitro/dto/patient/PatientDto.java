/*
 * Entity at the root of the tree, with typed accessors over field indices and links to its studies
 * and its demographics. Each of counter fields 13 to 15 has a boxed getter, an int getter through
 * getDtoIntValue, and a setter that boxes the int. setPatientDmgDto clears the single child slot
 * on null and otherwise attaches the entity through addOrSetDto.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.Date;

/**
 * A patient (dict 0, the root of the archive tree): the name parts of (0010,0010) in 1-5, the
 * patient ID in 6, the related counters in 13-15. Studies are list children, the demographics a
 * single child.
 */
public class PatientDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public PatientDto() {
		// The 19 equals the field count in PatientDtoHandle; {4} is the study dict, {1} is the
		// demographics slot, and the last list is empty, matching the handle's empty link array.
		super(1, (short) 0, 19, new short[] {4}, new short[] {1}, new short[0]);
	}

	public String getFamilyName() {
		return (String) getDtoValue(1);
	}

	public String getGivenName() {
		return (String) getDtoValue(2);
	}

	public String getMiddleName() {
		return (String) getDtoValue(3);
	}

	public String getNamePrefix() {
		return (String) getDtoValue(4);
	}

	public String getNameSuffix() {
		return (String) getDtoValue(5);
	}

	public String getPatID() {
		return (String) getDtoValue(6);
	}

	public void setPatID(String patID) {
		setDtoValue(6, patID);
	}

	public Integer getNumberOfRelatedStudies() {
		return (Integer) getDtoValue(13);
	}

	public int getNumberOfRelatedStudiesIntValue() {
		return getDtoIntValue(13);
	}

	public void setNumberOfRelatedStudies(int numberOfRelatedStudies) {
		setDtoValue(13, Integer.valueOf(numberOfRelatedStudies));
	}

	public Integer getNumberOfPatientRelatedSeries() {
		return (Integer) getDtoValue(14);
	}

	public int getNumberOfPatientRelatedSeriesIntValue() {
		return getDtoIntValue(14);
	}

	public void setNumberOfPatientRelatedSeries(int numberOfPatientRelatedSeries) {
		setDtoValue(14, Integer.valueOf(numberOfPatientRelatedSeries));
	}

	public Integer getNumberOfPatientRelatedInstances() {
		return (Integer) getDtoValue(15);
	}

	public int getNumberOfPatientRelatedInstancesIntValue() {
		return getDtoIntValue(15);
	}

	public void setNumberOfPatientRelatedInstances(int numberOfPatientRelatedInstances) {
		setDtoValue(15, Integer.valueOf(numberOfPatientRelatedInstances));
	}

	/**
	 * Field 16 is read from Specific Character Set in PatientDtoHandle.
	 */
	public String getCharset() {
		return (String) getDtoValue(16);
	}

	/**
	 * Field 17 is untagged in PatientDtoHandle, unlike the name and ID fields.
	 */
	public String getRelatedPatientPK() {
		return (String) getDtoValue(17);
	}

	public void setStoreDateTime(Date storeDateTime) {
		setDtoValue(18, storeDateTime);
	}

	public ArrayList getStudies() {
		return getDtoList(4);
	}

	public void addStudie(StudyDto dto) {
		addOrSetDto(dto);
	}

	public PatientDmgDto getPatientDmgDto() {
		return (PatientDmgDto) getDto(1);
	}

	public void setPatientDmgDto(PatientDmgDto dto) {
		// Null clears slot 1 through setDto; any other entity goes to addOrSetDto, the same call
		// the list adders use.
		if (dto == null)
			setDto(1, null);
		else
			addOrSetDto(dto);
	}
}
