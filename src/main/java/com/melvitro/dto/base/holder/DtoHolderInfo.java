/*
 * Built by DtoHolderCfg.createInfo and read through its public fields. Untagged id fields are left
 * out of listDcmTags, so dcmIdsEndInex, not the length of idsIndex, marks where the non-id defs
 * begin.
 */
package com.melvitro.dto.base.holder;

import java.io.Serializable;

import com.melvitro.cldto.base.shared.DTOFieldDef;

/**
 * Holder info of one DTO type: its id fields, and its DICOM-mapped field defs with the id
 * fields first (dcmIdsEndInex of them).
 */
public class DtoHolderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int dcmIdsEndInex;
	public DTOFieldDef[] listDcmTags;
	private final int[] idsIndex;

	public DtoHolderInfo(int[] idsIndex, DTOFieldDef[] listDcmTags, int dcmIdsEndInex) {
		this.idsIndex = idsIndex;
		this.listDcmTags = listDcmTags;
		this.dcmIdsEndInex = dcmIdsEndInex;
	}

	public int[] getIdsIndex() {
		return idsIndex;
	}
}
