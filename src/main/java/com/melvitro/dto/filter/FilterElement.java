/*
 * Renders one table's conditions for a Filter: each AND group is one term, all OR groups together
 * form one more, and the terms are joined with AND. alias and partner are package fields that
 * Filter writes while it builds the SQL; toSql uses alias, so it only makes sense during a build.
 */
package com.melvitro.dto.filter;

import java.io.Serializable;
import java.util.ArrayList;

import com.melvitro.dto.base.DTOBaseHandle;

/**
 * One table of a Filter: its handle (live, so the projection is read when the SQL is built),
 * whether its rows are fetched, the element it is explicitly joined to (null: related
 * automatically), and its AND groups (all must hold) and OR groups (one must hold).
 */
public class FilterElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private DTOBaseHandle handle;
	private boolean fetch;
	private FilterElement joinParent;
	private ArrayList<FilterGroup> andGroups = new ArrayList<FilterGroup>();
	private ArrayList<FilterGroup> orGroups = new ArrayList<FilterGroup>();
	// set while the SQL is built
	String alias;
	FilterElement partner;

	/**
	 * Package-private, so elements come only from Filter's create methods, which also list them.
	 */
	FilterElement(DTOBaseHandle handle, boolean fetch, FilterElement joinParent) {
		this.handle = handle;
		this.fetch = fetch;
		this.joinParent = joinParent;
	}

	public FilterGroup createANDFilterGroup(FilterValue fv) {
		FilterGroup g = new FilterGroup(fv);
		andGroups.add(g);
		return g;
	}

	public FilterGroup createORFilterGroup(FilterValue fv) {
		FilterGroup g = new FilterGroup(fv);
		orGroups.add(g);
		return g;
	}

	/** Drops the conditions, keeps the element and its relation. */
	public void clearFilterElement() {
		andGroups.clear();
		orGroups.clear();
	}

	public DTOBaseHandle getDTOBaseUtil() {
		return handle;
	}

	public boolean isFetchResult() {
		return fetch;
	}

	/** The element this one was joined to when the SQL was last built (null for the first). */
	public FilterElement getRelationPartner() {
		return partner;
	}

	FilterElement getJoinParent() {
		return joinParent;
	}

	/** The element's condition, or null when it has none. */
	String toSql(ArrayList params) {
		ArrayList<String> parts = new ArrayList<String>();
		for (FilterGroup g : andGroups)
			parts.add(g.toSql(alias, handle, params));
		if (!orGroups.isEmpty()) {
			ArrayList<String> or = new ArrayList<String>();
			for (FilterGroup g : orGroups)
				or.add(g.toSql(alias, handle, params));
			// Example: AND groups a, b and OR groups c, d give "a AND b AND (c OR d)"; a single OR
			// group needs no parentheses.
			parts.add(or.size() == 1 ? or.get(0) : "(" + String.join(" OR ", or) + ")");
		}
		// A null result tells Filter to leave the element out of WHERE.
		return parts.isEmpty() ? null : String.join(" AND ", parts);
	}
}
