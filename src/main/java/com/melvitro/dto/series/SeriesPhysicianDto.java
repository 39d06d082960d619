/*
 * Holds one person linked to a series together with a coded identity and an institution code. The
 * accessors required by PhysicianBaseSetter read and write fixed field indices, which must follow
 * the column order of SeriesPhysicianDtoHandle. That order differs from StudyPhysicianDto's, where
 * the telephone column sits earlier, so the same accessor reaches a different index in each class.
 */
package com.melvitro.dto.series;

import com.melvitro.cldtoarchive.shared.PhysicianBaseSetter;
import com.melvitro.dto.base.DtoBase;

/**
 * A physician or operator of a series (dict 16): relationType 2 is the identification sequence tag
 * as a decimal string, the person code in 4-7, the institution code in 10-13, the name in 19.
 */
public class SeriesPhysicianDto extends DtoBase implements PhysicianBaseSetter {

	private static final long serialVersionUID = 1L;

	public SeriesPhysicianDto() {
		// Twenty fields, the count SeriesPhysicianDtoHandle defines, under parent dict 11, the
		// series.
		super(1, (short) 16, 20, new short[0], new short[0], new short[] {11});
	}

	public String getRelationType() {
		// relationType has no tag in the handle, so a value here comes through the setter.
		return (String) getDtoValue(2);
	}

	public void setRelationType(String relationType) {
		setDtoValue(2, relationType);
	}

	public String getPersName() {
		// Field 19, the last of the table; like relationType it has no tag of its own.
		return (String) getDtoValue(19);
	}

	public void setPersName(String persName) {
		setDtoValue(19, persName);
	}

	public String getPersCodeValue() {
		return (String) getDtoValue(4);
	}

	public void setPersCodeValue(String persCodeValue) {
		setDtoValue(4, persCodeValue);
	}

	public String getPersCodingSchemeDesignator() {
		return (String) getDtoValue(5);
	}

	public void setPersCodingSchemeDesignator(String persCodingSchemeDesignator) {
		setDtoValue(5, persCodingSchemeDesignator);
	}

	public String getPersCodingSchemeVersion() {
		return (String) getDtoValue(6);
	}

	public void setPersCodingSchemeVersion(String persCodingSchemeVersion) {
		setDtoValue(6, persCodingSchemeVersion);
	}

	public String getPersCodeMeaning() {
		return (String) getDtoValue(7);
	}

	public void setPersCodeMeaning(String persCodeMeaning) {
		setDtoValue(7, persCodeMeaning);
	}

	public String getInstCodeValue() {
		// Institution code values use the same code tags as the person code in 4 to 7, but their
		// own columns 10 to 13.
		return (String) getDtoValue(10);
	}

	public void setInstCodeValue(String instCodeValue) {
		setDtoValue(10, instCodeValue);
	}

	public String getInstCodingSchemeDesignator() {
		return (String) getDtoValue(11);
	}

	public void setInstCodingSchemeDesignator(String instCodingSchemeDesignator) {
		setDtoValue(11, instCodingSchemeDesignator);
	}

	public String getInstCodingSchemeVersion() {
		return (String) getDtoValue(12);
	}

	public void setInstCodingSchemeVersion(String instCodingSchemeVersion) {
		setDtoValue(12, instCodingSchemeVersion);
	}

	public String getInstCodeMeaning() {
		return (String) getDtoValue(13);
	}

	public void setInstCodeMeaning(String instCodeMeaning) {
		setDtoValue(13, instCodeMeaning);
	}
}
