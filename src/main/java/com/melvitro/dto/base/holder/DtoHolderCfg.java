/*
 * Maps each (group, dict) to the fields that identify a DTO in a holder, taken from a fixed table
 * for group 1. From those it builds, once, a DtoHolderInfo per creator of each registered group.
 * ExtDtoObj and DtoHolder call getIdsIndex for every id.
 */
package com.melvitro.dto.base.holder;

import java.util.ArrayList;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * The id fields per (group, dict) and the holder infos built from them and from the field defs
 * of the registered group facs. A type without ids is matched in a holder by its other values.
 */
public class DtoHolderCfg {

	/** {dict, id fields...} of group 1 (archive). */
	private static final int[][] ARCHIVE_IDS = { { 0, 6 }, { 4, 2 }, { 11, 4 }, { 19, 6 }, { 5, 3 }, { 8, 2, 20 },
			{ 16, 2, 19 } };

	/**
	 * The infos array is sized by the last entry, so the entries must ascend.
	 */
	private static final int[] GROUPS = { 1 };

	private static DtoHolderInfo[][] infos;

	public static int[] getIdsIndex(int group, int dict) {
		if (group == 1)
			for (int[] e : ARCHIVE_IDS)
				if (e[0] == dict) {
					// Copies the entry minus its leading dict: {8, 2, 20} gives {2, 20}.
					int[] r = new int[e.length - 1];
					System.arraycopy(e, 1, r, 0, r.length);
					return r;
				}
		return new int[0];
	}

	/** [group][dict], built once from the registered facs. */
	public static synchronized DtoHolderInfo[][] getHolderInfos() {
		if (infos == null) {
			DtoHolderInfo[][] res = new DtoHolderInfo[GROUPS[GROUPS.length - 1] + 1][];
			for (int g : GROUPS) {
				BaseDtoCreator[] creators = DtoGroupCreatorFac.getCreatorFac(g).getDtoCreators();
				res[g] = new DtoHolderInfo[creators.length];
				for (int d = 0; d < creators.length; d++)
					if (creators[d] != null)
						res[g][d] = createInfo(g, d, creators[d].getDtoHandle());
			}
			infos = res;
		}
		return infos;
	}

	private static DtoHolderInfo createInfo(int group, int dict, DTOBaseHandle handle) {
		int[] ids = getIdsIndex(group, dict);
		DTOFieldDef[] fields = handle.getFields();
		ArrayList<DTOFieldDef> list = new ArrayList<DTOFieldDef>();
		// Tagged id fields go first and idsEnd counts them. The other tagged fields follow in
		// field order, with ids skipped so none appears twice; untagged fields are left out.
		for (int id : ids)
			if (fields[id].getDcmTags() != null)
				list.add(handle.getFieldDef(id));
		int idsEnd = list.size();
		for (DTOFieldDef f : fields) {
			if (f.getDcmTags() == null)
				continue;
			boolean isId = false;
			for (int id : ids)
				isId |= id == f.getIndex();
			if (!isId)
				list.add(handle.getFieldDef(f.getIndex()));
		}
		return new DtoHolderInfo(ids, list.toArray(new DTOFieldDef[list.size()]), idsEnd);
	}
}
