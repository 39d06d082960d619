package com.melvitro.cldtoarchive.shared;

/**
 * Set by the physician converter on the study and series physician DTOs.
 */
public interface PhysicianBaseSetter {

	public void setRelationType(String relationType);

	public void setPersName(String persName);

	public void setPersCodeValue(String persCodeValue);
}
