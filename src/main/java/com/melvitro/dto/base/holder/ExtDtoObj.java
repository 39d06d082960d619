/*
 * Computes a DTO's id string from the values at idsIndex and keeps those raw values beside it, so
 * DtoHolder can key and compare DTOs by the string alone.
 */
package com.melvitro.dto.base.holder;

import java.io.Serializable;
import java.util.Date;

import com.melvitro.dto.base.DtoBase;

/**
 * Identity of a DTO in a holder: group, dict and the values of the id fields, as
 * "group_dict:v1|v2" (a Date as its milliseconds, null as empty).
 */
public class ExtDtoObj implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public boolean reusedInCache;
	private int[] idsIndex;
	private Object[] ids;

	public ExtDtoObj(DtoBase dto, int[] idsIndex) {
		this.idsIndex = idsIndex;
		compute(dto);
	}

	private void compute(DtoBase dto) {
		ids = new Object[idsIndex.length];
		// Example: group 1, dict 8, ids {2, 20} holding "X" and a Date of 1000 ms give
		// "1_8:X|1000".
		StringBuilder sb = new StringBuilder().append(dto.getDtoGroupIndex()).append('_').append(dto.getDtoDictIndex()).append(':');
		for (int k = 0; k < idsIndex.length; k++) {
			Object v = dto.getDtoValue(idsIndex[k]);
			ids[k] = v;
			if (k > 0)
				sb.append('|');
			if (v instanceof Date)
				sb.append(((Date) v).getTime());
			else if (v != null)
				sb.append(v);
		}
		id = sb.toString();
	}

	public String getID() {
		return id;
	}

	public int[] getIdsIndex() {
		return idsIndex;
	}

	public Object[] getIds() {
		return ids;
	}

	/** Recomputes the id from the dto's values and attaches this object to it. */
	public void renewId(DtoBase dto) {
		// A root already keyed in a holder under the old id keeps that key.
		compute(dto);
		dto.setExtObj(this);
	}

	public String toString() {
		return id;
	}
}
