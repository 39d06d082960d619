/*
 * Wraps DtoHolderCfg and ExtDtoObj for one fixed group number. The getIDsFor methods fetch index
 * arrays, which the caller then passes with a DTO to addDtoInfoFor or getIdFor.
 */
package com.melvitro.dto.base;

import com.melvitro.dto.base.holder.DtoHolderCfg;
import com.melvitro.dto.base.holder.ExtDtoObj;

/**
 * Ids of the DTOs of one group, the same as a DtoHolder computes them.
 */
public class DtoIDFactory {

	private final int group;

	public DtoIDFactory(int group) {
		this.group = group;
	}

	public void addDtoInfoFor(DtoBase dto, int[] ids) {
		// Stores the id info as the DTO's extObj, replacing any object kept there.
		dto.setExtObj(new ExtDtoObj(dto, ids));
	}

	public String getIdFor(DtoBase dto, int[] ids) {
		// Computes the id without touching the DTO's extObj.
		return new ExtDtoObj(dto, ids).getID();
	}

	public int[] getIDsForPatientDto() {
		// The second argument selects which index array of the group DtoHolderCfg returns; each
		// getter passes its own fixed value.
		return DtoHolderCfg.getIdsIndex(group, 0);
	}

	public int[] getIDsForStudyDto() {
		return DtoHolderCfg.getIdsIndex(group, 4);
	}

	public int[] getIDsForSeriesDto() {
		return DtoHolderCfg.getIdsIndex(group, 11);
	}

	public int[] getIDsForInstanceDto() {
		return DtoHolderCfg.getIdsIndex(group, 19);
	}

	public int[] getIDsForStudyPhysicanDto() {
		return DtoHolderCfg.getIdsIndex(group, 8);
	}

	public int[] getIDsForSeriesPhysicanDto() {
		return DtoHolderCfg.getIdsIndex(group, 16);
	}
}
