/*
 * Combines FilterValue conditions into one SQL condition, folding them in insertion order; each
 * value gets its column as the alias plus the handle's name for its field index.
 */
package com.melvitro.dto.filter;

import java.io.Serializable;
import java.util.ArrayList;

import com.melvitro.dto.base.DTOBaseHandle;

/**
 * Values joined left to right with AND or OR.
 */
public class FilterGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<FilterValue> values = new ArrayList<FilterValue>();
	private ArrayList<String> ops = new ArrayList<String>();

	FilterGroup(FilterValue fv) {
		values.add(fv);
		ops.add("");
	}

	public void setANDValue(FilterValue fv) {
		values.add(fv);
		ops.add(" AND ");
	}

	public void setORValue(FilterValue fv) {
		values.add(fv);
		ops.add(" OR ");
	}

	String toSql(String alias, DTOBaseHandle h, ArrayList params) {
		String sql = "";
		for (int i = 0; i < values.size(); i++) {
			FilterValue fv = values.get(i);
			String c = fv.toSql(alias + "." + h.getFields()[fv.getField()].getName(), params);
			// Each join is wrapped in parentheses, so a, then AND b, then OR c gives ((a AND b) OR
			// c); the operator stored at index 0 is never read.
			sql = i == 0 ? c : "(" + sql + ops.get(i) + c + ")";
		}
		return sql;
	}
}
