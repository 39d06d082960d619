/*
 * Holds one row of a generated DTO type as an Object array of field values, a parallel array of
 * modified flags, and one array of related-DTO slots whose layout the constructor fixes from three
 * dict-index lists. setDtoValue marks a field modified only when the value really changes, while
 * setDtoValueFast and setValues leave the flags alone. Loaders therefore use the fast path and
 * editors the tracked one. addOrSetDto links both directions at once: it fills this DTO's child
 * slot and the child's parent slot that points back.
 */
package com.melvitro.dto.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * One row of a DTO type: values by field index (0 = pk) with modified flags, and the slots of
 * the related DTOs. Slots: list children (ArrayList), single children, then parents; they are
 * addressed by the dict index of the related type. Equality is identity.
 */
public abstract class DtoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int dtoGroupIndex;
	private final short dtoDictIndex;
	/**
	 * The length is fixed at fieldCount, and setValues keeps it by padding with null or
	 * truncating.
	 */
	private Object[] values;
	private boolean[] modified;
	private final Object[] childsParents;
	/**
	 * Holds, for each position in childsParents, the dict index of the related type there. A dict
	 * listed twice only ever resolves to its first slot, because slotOf returns the first match.
	 */
	private final short[] childsParentsDictMap;
	private final int listChildCount;
	/**
	 * Slots [0, listChildCount) hold lists, [listChildCount, childEndIndex) hold single children,
	 * and the rest hold parents. Example: 2 list dicts, 1 single and 3 parents give listChildCount
	 * 2, childEndIndex 3 and 6 slots.
	 */
	private final int childEndIndex;
	private Object extObj;

	protected DtoBase(int dtoGroupIndex, short dtoDictIndex, int fieldCount, short[] listChildDicts,
			short[] singleChildDicts, short[] parentDicts) {
		this.dtoGroupIndex = dtoGroupIndex;
		this.dtoDictIndex = dtoDictIndex;
		this.values = new Object[fieldCount];
		this.modified = new boolean[fieldCount];
		listChildCount = listChildDicts == null ? 0 : listChildDicts.length;
		int singles = singleChildDicts == null ? 0 : singleChildDicts.length;
		int parents = parentDicts == null ? 0 : parentDicts.length;
		childEndIndex = listChildCount + singles;
		childsParentsDictMap = new short[childEndIndex + parents];
		if (listChildCount > 0)
			System.arraycopy(listChildDicts, 0, childsParentsDictMap, 0, listChildCount);
		if (singles > 0)
			System.arraycopy(singleChildDicts, 0, childsParentsDictMap, listChildCount, singles);
		if (parents > 0)
			System.arraycopy(parentDicts, 0, childsParentsDictMap, childEndIndex, parents);
		childsParents = new Object[childsParentsDictMap.length];
	}

	public short getDtoDictIndex() {
		return dtoDictIndex;
	}

	public int getDtoGroupIndex() {
		return dtoGroupIndex;
	}

	public Object getExtObj() {
		return extObj;
	}

	public void setExtObj(Object o) {
		extObj = o;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] v) {
		// Copies v, so a later change to the caller's array does not reach this DTO; the modified
		// flags are not touched.
		values = Arrays.copyOf(v, values.length);
	}

	public Object getValue(int i) {
		return values[i];
	}

	public Object getDtoValue(int i) {
		return values[i];
	}

	/** An Integer field as int, 0 when it is null. */
	protected int getDtoIntValue(int i) {
		return values[i] == null ? 0 : ((Integer) values[i]).intValue();
	}

	protected void setDtoValue(int i, Object v) {
		// deepEquals compares arrays by content, so setting an equal byte[] again leaves the flag
		// clear, and setting null over null does nothing.
		if (!Objects.deepEquals(values[i], v)) {
			values[i] = v;
			modified[i] = true;
		}
	}

	public void setDtoValueFast(int i, Object v) {
		values[i] = v;
	}

	public boolean isModifiedField(int i) {
		return modified[i];
	}

	public void setModifiedField(int i, boolean b) {
		modified[i] = b;
	}

	public void setAllModifiedFields(boolean b) {
		Arrays.fill(modified, b);
	}

	/**
	 * Copies every non-null value of src into an empty field, or over a different value when
	 * overwrite is set; the copied fields are marked modified.
	 */
	public void mergeValues(DtoBase src, boolean overwrite) {
		Object[] s = src.values;
		for (int i = 0; i < s.length && i < values.length; i++) {
			// Null source values are never copied, so a merge cannot clear a field. With overwrite
			// false, a target field that already has a value is kept; with true, setDtoValue still
			// skips equal values and flags only real changes.
			if (s[i] != null && (values[i] == null || overwrite))
				setDtoValue(i, s[i]);
		}
	}

	public String getPk() {
		Object pk = values[0];
		// A pk that is not a String, such as a PreferedInsertPkValue before insert, reads as null
		// here.
		return pk instanceof String ? (String) pk : null;
	}

	public void setPk(String pk) {
		setDtoValue(0, pk);
	}

	/**
	 * Searches [from, to) linearly and returns the first slot whose dict matches, or -1.
	 */
	private int slotOf(int dict, int from, int to) {
		for (int i = from; i < to; i++)
			if (childsParentsDictMap[i] == dict)
				return i;
		return -1;
	}

	public boolean hasSlotFor(int dict) {
		return slotOf(dict, 0, childsParentsDictMap.length) >= 0;
	}

	/**
	 * Appends (list slot, once) or sets (single slot) the child and sets the child's parent slot
	 * to this DTO.
	 */
	public void addOrSetDto(DtoBase child) {
		// Only child slots are searched, so a type that is only a parent of this one throws below.
		int slot = slotOf(child.dtoDictIndex, 0, childEndIndex);
		if (slot < 0)
			throw new IllegalArgumentException(getClass().getSimpleName() + " has no child slot for dict " + child.dtoDictIndex);
		if (slot < listChildCount) {
			ArrayList list = getDtoList(child.dtoDictIndex);
			// A list keeps each child object once, while a single slot is simply replaced; the
			// earlier child keeps its parent slot pointing here.
			if (!list.contains(child))
				list.add(child);
		} else
			childsParents[slot] = child;
		// The back link is searched only in the child's parent range. When the child type has no
		// parent slot for this type, the link stays one-way.
		int pSlot = child.slotOf(dtoDictIndex, child.childEndIndex, child.childsParents.length);
		if (pSlot >= 0)
			child.childsParents[pSlot] = this;
	}

	/** Slot content for the related type; a list slot never returns null; no slot gives null. */
	public Object getDto(int dict) {
		int slot = slotOf(dict, 0, childsParents.length);
		if (slot < 0)
			return null;
		// List slots are created lazily, so getDtoList never sees null for a list slot.
		if (slot < listChildCount && childsParents[slot] == null)
			childsParents[slot] = new ArrayList();
		return childsParents[slot];
	}

	public void setDto(int dict, Object v) {
		int slot = slotOf(dict, 0, childsParents.length);
		if (slot < 0)
			throw new IllegalArgumentException(getClass().getSimpleName() + " has no slot for dict " + dict);
		// Unlike addOrSetDto, this sets only this side; the slot of the DTO in v is left
		// unchanged.
		childsParents[slot] = v;
	}

	protected ArrayList getDtoList(int dict) {
		return (ArrayList) getDto(dict);
	}

	public Object[] getChildsParents() {
		return childsParents;
	}

	public int getChildEndIndex() {
		return childEndIndex;
	}

	public short[] getChildsParentsDictMap() {
		return childsParentsDictMap;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(", ");
			Object v = values[i];
			// Prints a byte[] value as its length only.
			sb.append(i).append('=').append(v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : v);
		}
		return sb.append(']').toString();
	}
}
