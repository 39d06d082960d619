/*
 * Declares the setters that write a physician's relation type, person name and two coded entries
 * onto a DTO. One coded entry is for the person and one for the institution, and each has a code
 * value, a scheme designator, a scheme version and a meaning.
 */
package com.melvitro.cldtoarchive.shared;

/**
 * Set by the physician converter on the study and series physician DTOs.
 */
public interface PhysicianBaseSetter {

	public void setRelationType(String relationType);

	public void setPersName(String persName);

	public void setPersCodeValue(String persCodeValue);

	public void setPersCodingSchemeDesignator(String persCodingSchemeDesignator);

	public void setPersCodingSchemeVersion(String persCodingSchemeVersion);

	public void setPersCodeMeaning(String persCodeMeaning);

	public void setInstCodeValue(String instCodeValue);

	public void setInstCodingSchemeDesignator(String instCodingSchemeDesignator);

	public void setInstCodingSchemeVersion(String instCodingSchemeVersion);

	public void setInstCodeMeaning(String instCodeMeaning);
}
