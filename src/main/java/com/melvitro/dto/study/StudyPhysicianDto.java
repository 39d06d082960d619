/*
 * Holds one person linked to a study with a person code and an institution code, filled through
 * the PhysicianBaseSetter accessors. Each accessor reads a fixed index that must follow
 * StudyPhysicianDtoHandle's order, which puts personTelephoneNumbers at 4 and so shifts the codes
 * one place later than in SeriesPhysicianDto.
 */
package com.melvitro.dto.study;

import com.melvitro.cldtoarchive.shared.PhysicianBaseSetter;
import com.melvitro.dto.base.DtoBase;

/**
 * A physician of a study (dict 8): relationType 2 is the identification sequence tag as a decimal
 * string, the person code in 5-8, the institution code in 11-14, the name from the paired name tag
 * in 20.
 */
public class StudyPhysicianDto extends DtoBase implements PhysicianBaseSetter {

	private static final long serialVersionUID = 1L;

	public StudyPhysicianDto() {
		// Twenty-one fields, one more than the series variant because of contextUID in 19, under
		// parent dict 4.
		super(1, (short) 8, 21, new short[0], new short[0], new short[] {4});
	}

	public String getRelationType() {
		return (String) getDtoValue(2);
	}

	public void setRelationType(String relationType) {
		// relationType has no tag in the handle, so it is set here rather than read from a tag.
		setDtoValue(2, relationType);
	}

	public String getPersName() {
		// persName sits at 20, the last column, and has no tag of its own in the handle.
		return (String) getDtoValue(20);
	}

	public void setPersName(String persName) {
		setDtoValue(20, persName);
	}

	public String getPersCodeValue() {
		// Person code fields 5 to 8 share their tags with institution code fields 11 to 14.
		return (String) getDtoValue(5);
	}

	public void setPersCodeValue(String persCodeValue) {
		setDtoValue(5, persCodeValue);
	}

	public String getPersCodingSchemeDesignator() {
		return (String) getDtoValue(6);
	}

	public void setPersCodingSchemeDesignator(String persCodingSchemeDesignator) {
		setDtoValue(6, persCodingSchemeDesignator);
	}

	public String getPersCodingSchemeVersion() {
		return (String) getDtoValue(7);
	}

	public void setPersCodingSchemeVersion(String persCodingSchemeVersion) {
		setDtoValue(7, persCodingSchemeVersion);
	}

	public String getPersCodeMeaning() {
		return (String) getDtoValue(8);
	}

	public void setPersCodeMeaning(String persCodeMeaning) {
		setDtoValue(8, persCodeMeaning);
	}

	public String getInstCodeValue() {
		return (String) getDtoValue(11);
	}

	public void setInstCodeValue(String instCodeValue) {
		setDtoValue(11, instCodeValue);
	}

	public String getInstCodingSchemeDesignator() {
		return (String) getDtoValue(12);
	}

	public void setInstCodingSchemeDesignator(String instCodingSchemeDesignator) {
		setDtoValue(12, instCodingSchemeDesignator);
	}

	public String getInstCodingSchemeVersion() {
		return (String) getDtoValue(13);
	}

	public void setInstCodingSchemeVersion(String instCodingSchemeVersion) {
		setDtoValue(13, instCodingSchemeVersion);
	}

	public String getInstCodeMeaning() {
		return (String) getDtoValue(14);
	}

	public void setInstCodeMeaning(String instCodeMeaning) {
		setDtoValue(14, instCodeMeaning);
	}
}
