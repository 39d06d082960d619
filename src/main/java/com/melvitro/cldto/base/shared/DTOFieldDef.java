/*
 * Describes one column of a DTO type and the DICOM tags that feed it. The constructor derives
 * objTypeIndex from the Java type name and rejects unknown types. copy returns a clone with its
 * own tag Vector, so the tag list can be changed without touching the shared definition.
 */
package com.melvitro.cldto.base.shared;

import java.io.Serializable;
import java.util.Vector;

/**
 * Definition of one DTO field: index, name (= column), java type, column length and
 * the DICOM tags it is read from.
 */
public class DTOFieldDef implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private int index;
	private String name;
	private String jtype;
	private int objTypeIndex;
	private int len;
	private Vector dcmTags;

	public DTOFieldDef(int index, String name, String jtype, int len, DtoDcmTag... tags) {
		this.index = index;
		this.name = name;
		this.jtype = jtype;
		this.len = len;
		// String maps to 1, Integer to 2, Date to 6 and "java.lang.byte[]" to 7; any other type
		// name throws IllegalArgumentException.
		if ("java.lang.String".equals(jtype))
			objTypeIndex = 1;
		else if ("java.lang.Integer".equals(jtype))
			objTypeIndex = 2;
		else if ("java.util.Date".equals(jtype))
			objTypeIndex = 6;
		else if ("java.lang.byte[]".equals(jtype))
			objTypeIndex = 7;
		else
			throw new IllegalArgumentException("unknown jtype " + jtype + " of field " + name);
		// Without tags, dcmTags stays null; getDcmTags then returns null and toString leaves the
		// tag part out.
		if (tags != null && tags.length > 0) {
			dcmTags = new Vector();
			for (DtoDcmTag t : tags)
				dcmTags.add(t);
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(String index) {
		// The string is trimmed and parsed; text that is not a number throws
		// NumberFormatException.
		this.index = Integer.parseInt(index.trim());
	}

	public String getName() {
		return name;
	}

	public String getJtype() {
		return jtype;
	}

	public int getObjTypeIndex() {
		return objTypeIndex;
	}

	public int getLen() {
		return len;
	}

	public Vector getDcmTags() {
		return dcmTags;
	}

	public DTOFieldDef copy() {
		try {
			// clone() is shallow, so the tag Vector is copied below; the DtoDcmTag objects
			// themselves are still shared.
			DTOFieldDef c = (DTOFieldDef) clone();
			if (dcmTags != null)
				c.dcmTags = new Vector(dcmTags);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		// An untagged field prints as, for example, "0:pk(java.lang.String,40)".
		return index + ":" + name + "(" + jtype + "," + len + (dcmTags != null ? "," + dcmTags : "") + ")";
	}
}
