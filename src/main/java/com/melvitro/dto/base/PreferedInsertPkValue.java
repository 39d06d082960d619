/*
 * Stands in for a DTO field until insert time, when DtoConnect replaces it with the current value
 * of another DTO's field.
 */
package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * Placeholder value for a pk or FK field that is taken from another DTO when the row is
 * inserted: ref's field value plus suffix (ref is inserted first).
 */
public class PreferedInsertPkValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private DtoBase ref;
	private int field;
	private String suffix;

	public PreferedInsertPkValue(DtoBase ref, int field, String suffix) {
		this.ref = ref;
		this.field = field;
		this.suffix = suffix;
	}

	/** ref's value plus the suffix; null while ref has no value. */
	public String getValue() {
		Object v = ref.getDtoValue(field);
		// Evaluated on every call, so the result follows ref's current value. Example: ref value
		// "ab" with suffix "_1" gives "ab_1", and a null suffix gives "ab"; a non-String value is
		// turned into text.
		return v == null ? null : v + (suffix == null ? "" : suffix);
	}

	public String toString() {
		return "PreferedInsertPkValue(" + ref.getClass().getSimpleName() + "." + field + "+" + suffix + ")";
	}
}
