/*
 * Gives each holder its own DtoCreatorFac per group: the first request builds one from the group's
 * registered fac via getNewDtoCreatorFac, and later requests reuse it.
 */
package com.melvitro.dto.base.creator;

import java.util.HashMap;

/**
 * Per-instance cache of fresh creator facs (own handles) by group.
 */
public class DtoGroupCreatorHolder {

	private final HashMap<Integer, DtoCreatorFac> facs = new HashMap<Integer, DtoCreatorFac>();

	public DtoCreatorFac getCreatorFac(int group) {
		DtoCreatorFac fac = facs.get(group);
		if (fac == null) {
			fac = DtoGroupCreatorFac.getCreatorFac(group).getNewDtoCreatorFac();
			facs.put(group, fac);
		}
		return fac;
	}
}
