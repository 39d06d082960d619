/*
 * Maps root id strings to tree roots and stamps each DTO in a tree with an ExtDtoObj, whose id
 * comes from the fields DtoHolderCfg lists for its group and dict. getRootDto and findDto stamp
 * the probe first, then compare id strings or, for a type without ids, the non-key values from
 * itemValues. mergeDtoHolders folds another holder's roots into matching ones and recurses through
 * child slots in merge, where the three flags steer mergeValues. The key fields, index 0 and the
 * parent FK fields, come from the group's registered creator through parentFks.
 */
package com.melvitro.dto.base.holder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * Root id -> tree root. Identifies DTOs by the id fields of DtoHolderCfg, a child of a type
 * without ids by its other values, and merges holders: values (optionally overwriting, nulls only
 * when asked, pk/FK never overwritten or cleared), children matched so, unmatched ones adopted.
 */
public class DtoHolder extends HashMap<String, DtoBase> {

	private static final long serialVersionUID = 1L;

	private final String cfgStr;
	private boolean mergeDtoValues;
	/**
	 * Lets a non-null source value replace a different non-null target value outside the key
	 * fields; without it, only null targets are filled.
	 */
	private boolean overwriteByMerge;
	/**
	 * Lets a null source value clear a non-null target value, never in a key field.
	 */
	private boolean overwriteWithNullValues;

	/** cfg only names the holder config; the ids come from DtoHolderCfg. */
	public DtoHolder(String cfg) {
		this.cfgStr = cfg;
	}

	public String getUsedHolderCfgStr() {
		return cfgStr;
	}

	public DtoHolderInfo[][] getUsedHolderInfos() {
		return DtoHolderCfg.getHolderInfos();
	}

	public void setMergeDtoValues(boolean b) {
		mergeDtoValues = b;
	}

	public boolean isMergeDtoValues() {
		return mergeDtoValues;
	}

	public void setOverwriteByMerge(boolean b) {
		overwriteByMerge = b;
	}

	public boolean isOverwriteByMerge() {
		return overwriteByMerge;
	}

	public void setOverwriteWithNullValues(boolean b) {
		overwriteWithNullValues = b;
	}

	/**
	 * An empty result means the type has no ids, so every DTO of that type gets the same id, e.g.
	 * "1_17:" for group 1, dict 17; that is why such DTOs are matched by value.
	 */
	private static int[] idsOf(DtoBase dto) {
		return DtoHolderCfg.getIdsIndex(dto.getDtoGroupIndex(), dto.getDtoDictIndex());
	}

	private static String idOf(DtoBase dto) {
		return new ExtDtoObj(dto, idsOf(dto)).id;
	}

	/** Sets a fresh ExtDtoObj on dto and, with all set, on every descendant (else only where none is). */
	private static void setExt(DtoBase dto, boolean all) {
		// With all false, an ExtDtoObj set earlier is kept, so its id may no longer match the
		// current values. Only the first getChildEndIndex slots of getChildsParents hold children,
		// each slot either a list or a single DTO.
		if (all || !(dto.getExtObj() instanceof ExtDtoObj))
			dto.setExtObj(new ExtDtoObj(dto, idsOf(dto)));
		Object[] slots = dto.getChildsParents();
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			if (slots[i] instanceof ArrayList) {
				for (Object c : (ArrayList) slots[i])
					setExt((DtoBase) c, all);
			} else if (slots[i] != null)
				setExt((DtoBase) slots[i], all);
		}
	}

	public void addRootDto(DtoBase dto) {
		setExt(dto, true);
		put(((ExtDtoObj) dto.getExtObj()).id, dto);
	}

	public void addExtRootDto(DtoBase dto) {
		// Keeps ExtDtoObjs already on the tree, so the root is keyed by its stored id, which can
		// differ from one computed now.
		setExt(dto, false);
		put(((ExtDtoObj) dto.getExtObj()).id, dto);
	}

	/** A null parent (one rejected by ID_NOT_FOUND_HANDLING notAdd) links nothing. */
	public void addExtDto(DtoBase dto, DtoBase parent) {
		if (parent == null)
			return;
		parent.addOrSetDto(dto);
		setExt(dto, false);
	}

	/** Sets the probe's ExtDtoObj and returns the root with the same id, or null. */
	public DtoBase getRootDto(DtoBase probe) {
		ExtDtoObj ext = new ExtDtoObj(probe, idsOf(probe));
		probe.setExtObj(ext);
		// A type without ids never finds a root here, even though its probe was stamped, since all
		// its DTOs would share one id.
		return ext.getIdsIndex().length == 0 ? null : get(ext.id);
	}

	/** The values of dto but its pk and parent keys, a Date as its milliseconds. */
	private static List<Object> itemValues(DtoBase dto) {
		int[][] fks = parentFks(dto);
		Object[] v = dto.getValues();
		List<Object> res = new ArrayList<Object>();
		// Starting at 1 skips the pk; FK positions become null rather than being dropped, so the
		// lists of two DTOs of one type stay aligned and List.equals compares them field by field.
		// A Date is compared by its milliseconds alone.
		for (int i = 1; i < v.length; i++)
			res.add(isKey(fks, i) ? null : v[i] instanceof Date ? ((Date) v[i]).getTime() : v[i]);
		return res;
	}

	/** The item of items, other than probe, whose values are those of probe (a type without ids), or null. */
	private static DtoBase equalItem(ArrayList items, DtoBase probe) {
		List<Object> values = itemValues(probe);
		for (Object c : items)
			if (c != probe && values.equals(itemValues((DtoBase) c)))
				return (DtoBase) c;
		return null;
	}

	/**
	 * Sets the probe's ExtDtoObj and returns the child of parent with the same id, or null. A single
	 * child without ids is the one its parent holds, as in mergeDtoHolders; in a list it is the one
	 * with the probe's values.
	 */
	public DtoBase findDto(DtoBase parent, DtoBase probe) {
		ExtDtoObj ext = new ExtDtoObj(probe, idsOf(probe));
		probe.setExtObj(ext);
		Object slot = parent == null ? null : parent.getDto(probe.getDtoDictIndex());
		if (ext.getIdsIndex().length == 0 && slot instanceof ArrayList)
			return equalItem((ArrayList) slot, probe);
		if (ext.getIdsIndex().length == 0)
			return slot instanceof DtoBase && slot != probe ? (DtoBase) slot : null;
		// Each candidate's id is recomputed from its current values, not read from its ExtDtoObj.
		if (slot instanceof ArrayList) {
			for (Object c : (ArrayList) slot)
				if (c != probe && ext.id.equals(idOf((DtoBase) c)))
					return (DtoBase) c;
		} else if (slot instanceof DtoBase && slot != probe && ext.id.equals(idOf((DtoBase) slot)))
			return (DtoBase) slot;
		return null;
	}

	/**
	 * Unlinks dto from parent (nothing when already unlinked); with a null parent drops the root
	 * entry when it holds this very object.
	 */
	public void removeDto(DtoBase dto, DtoBase parent) {
		int dict = dto.getDtoDictIndex();
		if (parent != null) {
			Object slot = parent.getDto(dict);
			if (slot instanceof ArrayList)
				((ArrayList) slot).remove(dto);
			else if (slot == dto)
				parent.setDto(dict, null);
			if (dto.getDto(parent.getDtoDictIndex()) == parent)
				dto.setDto(parent.getDtoDictIndex(), null);
			return;
		}
		// A root may sit under its stored id or, after its id values changed, under a freshly
		// computed one. Both keys are tried, and each entry is removed only when it holds this
		// very object, so another root with the same id stays.
		if (dto.getExtObj() instanceof ExtDtoObj && get(((ExtDtoObj) dto.getExtObj()).id) == dto)
			remove(((ExtDtoObj) dto.getExtObj()).id);
		String id = idOf(dto);
		if (get(id) == dto)
			remove(id);
	}

	public void mergeDtoHolders(DtoHolder other) {
		// Loops over a copy of other's entries. Each root is matched by other's key first, then by
		// its id computed now; an unmatched root is put in under other's key, so both holders then
		// share that object.
		for (Map.Entry<String, DtoBase> e : new ArrayList<Map.Entry<String, DtoBase>>(other.entrySet())) {
			DtoBase src = e.getValue();
			DtoBase dst = get(e.getKey());
			if (dst == null)
				dst = get(idOf(src));
			if (dst == null) {
				setExt(src, false);
				put(e.getKey(), src);
			} else
				merge(dst, src);
		}
	}

	private void merge(DtoBase dst, DtoBase src) {
		if (dst == src)
			return;
		if (mergeDtoValues)
			mergeValues(dst, src);
		Object[] slots = src.getChildsParents();
		short[] dicts = src.getChildsParentsDictMap();
		for (int i = 0; i < src.getChildEndIndex(); i++) {
			Object s = slots[i];
			if (s instanceof ArrayList) {
				HashMap<String, DtoBase> mine = new HashMap<String, DtoBase>();
				// A snapshot taken before any adoption, so source children adopted in this loop
				// are never matched against each other; when ids repeat in dst, the later child is
				// indexed.
				ArrayList before = new ArrayList((ArrayList) dst.getDto(dicts[i]));
				for (Object c : before)
					if (idsOf((DtoBase) c).length > 0)
						mine.put(idOf((DtoBase) c), (DtoBase) c);
				for (Object c : new ArrayList((ArrayList) s)) {
					DtoBase sc = (DtoBase) c;
					// Children with ids match by id and others by equal non-key values; unmatched
					// ones move to dst through adopt. Example: dst holds A with id x, src holds A'
					// with id x and B with id y: A' merges into A and B is adopted.
					DtoBase dc = idsOf(sc).length > 0 ? mine.get(idOf(sc)) : equalItem(before, sc);
					if (dc != null)
						merge(dc, sc);
					else
						adopt(dst, sc);
				}
			} else if (s != null) {
				DtoBase dc = (DtoBase) dst.getDto(dicts[i]);
				if (dc != null)
					merge(dc, (DtoBase) s);
				else
					adopt(dst, (DtoBase) s);
			}
		}
	}

	private static void adopt(DtoBase parent, DtoBase child) {
		parent.addOrSetDto(child);
		setExt(child, false);
	}

	private void mergeValues(DtoBase dst, DtoBase src) {
		int[][] fks = parentFks(dst);
		Object[] sv = src.getValues();
		Object[] dv = dst.getValues();
		// Runs over the length both value arrays share. A null target takes any non-null source
		// value, even in a key field. A non-null target changes only under overwriteByMerge,
		// outside keys, when deepEquals finds the values differ. Example: target "A" with source
		// "B" changes only with overwriteByMerge; target null with source "B" always changes.
		// Every copied field is marked modified.
		for (int i = 0; i < sv.length && i < dv.length; i++) {
			boolean key = isKey(fks, i);
			Object v = sv[i];
			boolean set;
			if (v == null)
				set = overwriteWithNullValues && !key && dv[i] != null;
			else
				set = dv[i] == null || (overwriteByMerge && !key && !Objects.deepEquals(dv[i], v));
			if (set) {
				dst.setDtoValueFast(i, v);
				dst.setModifiedField(i, true);
			}
		}
	}

	/** Whether field i is the pk or one of the parent keys fks. */
	private static boolean isKey(int[][] fks, int i) {
		boolean key = i == 0;
		for (int[] fk : fks)
			key |= fk[1] == i;
		return key;
	}

	private static int[][] parentFks(DtoBase dto) {
		DtoCreatorFac fac = DtoGroupCreatorFac.getCreatorFac(dto.getDtoGroupIndex());
		BaseDtoCreator c = fac == null ? null : fac.getDtoCreator(dto.getDtoDictIndex());
		// Each entry is {parent dict, FK field}, with fk[1] as the field. A group or dict without
		// a registered creator yields no FKs, so only field 0 counts as a key.
		return c == null ? new int[0][] : c.getDtoHandle().getParentFks();
	}

	/** Sets pk and FK fields to null in every DTO of the group, so a replay resolves them anew. */
	public void clearHolderPksAndForeignKeys(int group) {
		for (DtoBase root : values())
			clearKeys(root, group);
	}

	private static void clearKeys(DtoBase dto, int group) {
		if (dto.getDtoGroupIndex() == group) {
			dto.setDtoValueFast(0, null);
			for (int[] fk : parentFks(dto))
				dto.setDtoValueFast(fk[1], null);
		}
		Object[] slots = dto.getChildsParents();
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			if (slots[i] instanceof ArrayList) {
				for (Object c : (ArrayList) slots[i])
					clearKeys((DtoBase) c, group);
			} else if (slots[i] != null)
				clearKeys((DtoBase) slots[i], group);
		}
	}
}
