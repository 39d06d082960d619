/*
 * Renders one filter condition as SQL for FilterGroup. The value is either appended to the shared
 * params list behind a ? placeholder, which keeps placeholders and params in the same order, or
 * inlined as a quoted literal when params is null.
 */
package com.melvitro.dto.filter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One condition: field op value. Operators "=", "&gt;=", "&lt;=" take the value as a parameter,
 * "IN" takes the raw "(…)" string as is. A String with '*' or '?' under "=" becomes LIKE
 * ('%', '_'). With upper set both sides are compared upper-cased.
 */
public class FilterValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private int field;
	private String op;
	private Object value;
	private boolean upper;

	public FilterValue(int field, String op, Object value) {
		this(field, op, value, false);
	}

	public FilterValue(int field, String op, Object value, boolean upper) {
		this.field = field;
		// The operator is trimmed so that " = " still passes the equals test that turns wildcards
		// into LIKE.
		this.op = op.trim();
		this.value = value;
		this.upper = upper;
	}

	public void setNotUpper() {
		upper = false;
	}

	/** The condition on column col; the value goes into params, or is inlined when params is null. */
	String toSql(String col, ArrayList params) {
		if (op.equalsIgnoreCase("IN"))
			return col + " IN " + value;
		String o = op;
		Object v = value;
		if (v instanceof String) {
			String s = (String) v;
			if (o.equals("=") && (s.indexOf('*') > -1 || s.indexOf('?') > -1)) {
				o = "LIKE";
				// Backslash is escaped first, so the backslashes added for % and _ are not doubled
				// again; "50%*" becomes "50\%%".
				s = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_');
			}
			if (upper) {
				col = "UPPER(" + col + ")";
				s = s.toUpperCase();
			}
			v = s;
		}
		// Only the String branch changes o or col; other values keep the operator and column as
		// given.
		if (params == null)
			return col + " " + o + " " + literal(v);
		params.add(v);
		return col + " " + o + " ?";
	}

	private static String literal(Object v) {
		if (v == null)
			return "NULL";
		if (v instanceof Number)
			return v.toString();
		if (v instanceof Date)
			v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v);
		// Single quotes are doubled, so it's becomes 'it''s'.
		return "'" + v.toString().replace("\\", "\\\\").replace("'", "''") + "'";
	}

	int getField() {
		return field;
	}

	public String toString() {
		return field + " " + op + " " + value + (upper ? " (upper)" : "");
	}
}
