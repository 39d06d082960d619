/*
 * Builds one SELECT from its FilterElements. createSQL first orders them: each pass takes the
 * first pending element that joinOn can relate to the placed ones, aliases it by its position and
 * appends it to FROM with that ON text. It then writes either the fetched columns, recording
 * element and field per column, or a distinct count, and ANDs each element's conditions into
 * WHERE. alias and partner are written into the elements, so they keep the values of the last
 * build.
 */
package com.melvitro.dto.filter;

import java.io.Serializable;
import java.util.ArrayList;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DTOBaseHandle;

/**
 * A query over related DTO tables. Top-level elements are INNER joined to an element of a
 * directly related type (FK to pk, either way), found when the SQL is built; "Join" elements are
 * LEFT joined to the element given. The conditions of all elements are ANDed in the WHERE clause.
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The first element is always placed first and becomes t0; fetched columns follow this order.
	 */
	private ArrayList<FilterElement> elements = new ArrayList<FilterElement>();
	private transient ArchiveLogMessage log;

	public Filter() {
	}

	public void setOutPutListener(ArchiveLogMessage log) {
		this.log = log;
	}

	public ArchiveLogMessage getOutPutListener() {
		return log;
	}

	public FilterElement createFetchResultAndRelation(DTOBaseHandle h) {
		return add(new FilterElement(h, true, null));
	}

	public FilterElement createFetchResultAndRelationJoin(FilterElement parent, DTOBaseHandle h) {
		return add(new FilterElement(h, true, parent));
	}

	public FilterElement createOnlyRelationWithoutFetchResult(DTOBaseHandle h) {
		return add(new FilterElement(h, false, null));
	}

	public FilterElement createOnlyRelationWithoutFetchResultJoin(FilterElement parent, DTOBaseHandle h) {
		return add(new FilterElement(h, false, parent));
	}

	/** A top-level element replaces one of the same type. */
	private FilterElement add(FilterElement e) {
		// A replaced top-level element keeps its list position; join elements are always appended.
		if (e.getJoinParent() == null) {
			for (int i = 0; i < elements.size(); i++) {
				FilterElement o = elements.get(i);
				if (o.getJoinParent() == null && o.getDTOBaseUtil().equals(e.getDTOBaseUtil())) {
					elements.set(i, e);
					return e;
				}
			}
		}
		elements.add(e);
		return e;
	}

	/** The elements in the order they were created. */
	public ArrayList<FilterElement> getFilterElements() {
		return elements;
	}

	/** The SELECT with every value inlined as an escaped literal. */
	public String createSQLString() {
		return createSQL(null, new ArrayList(), null);
	}

	/**
	 * Builds the SELECT of the fetched columns, adding one {FilterElement, Integer field} pair per
	 * column to cols, or with countHandle set COUNT(DISTINCT pk) of that handle's element. The values
	 * go into params, or are inlined when params is null.
	 */
	public String createSQL(DTOBaseHandle countHandle, ArrayList cols, ArrayList params) {
		if (elements.isEmpty())
			throw new IllegalStateException("Filter without elements");
		StringBuilder from = new StringBuilder();
		ArrayList<FilterElement> placed = new ArrayList<FilterElement>();
		ArrayList<FilterElement> pending = new ArrayList<FilterElement>(elements);
		while (!pending.isEmpty()) {
			FilterElement e = null;
			String on = null;
			for (FilterElement p : pending) {
				// The alias is set before the test because relation already writes it into the ON
				// text, so aliases follow placement order: t0, t1 and so on.
				p.alias = "t" + placed.size();
				on = placed.isEmpty() ? "" : joinOn(p, placed);
				if (on != null) {
					e = p;
					break;
				}
			}
			// Reached when no pending element relates to those placed, e.g. a type unrelated to
			// all others, or one joined to an element outside this filter.
			if (e == null)
				throw new IllegalStateException("Filter: no relation to the other elements for " + pending.get(0).getDTOBaseUtil().getName());
			pending.remove(e);
			if (placed.isEmpty()) {
				e.partner = null;
				from.append(e.getDTOBaseUtil().getTable()).append(' ').append(e.alias);
			} else
				from.append(e.getJoinParent() != null ? " LEFT JOIN " : " JOIN ").append(e.getDTOBaseUtil().getTable())
						.append(' ').append(e.alias).append(" ON ").append(on);
			placed.add(e);
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		if (countHandle != null) {
			FilterElement c = null;
			// The last element holding this very handle wins, otherwise the first with an equal
			// one; the count is over its field 0, the pk.
			for (FilterElement e : elements)
				if (e.getDTOBaseUtil() == countHandle || (c == null && e.getDTOBaseUtil().equals(countHandle)))
					c = e;
			if (c == null)
				throw new IllegalStateException("Filter has no element for " + countHandle.getName());
			sql.append("COUNT(DISTINCT ").append(c.alias).append('.').append(countHandle.getFields()[0].getName()).append(')');
		} else {
			for (FilterElement e : elements) {
				if (!e.isFetchResult())
					continue;
				// Example: a fetched element t0 returning fields 0 and 2 adds two columns and the
				// pairs {element, 0} and {element, 2}, so with an empty cols, column k maps to
				// pair k.
				for (int f : e.getDTOBaseUtil().getReturnFieldIndexes()) {
					sql.append(cols.isEmpty() ? "" : ", ").append(e.alias).append('.').append(e.getDTOBaseUtil().getFields()[f].getName());
					cols.add(new Object[] { e, f });
				}
			}
		}
		sql.append(" FROM ").append(from);
		String where = null;
		// Walks placed, not elements, so conditions and any params they add follow placement
		// order.
		for (FilterElement e : placed) {
			String c = e.toSql(params);
			if (c != null)
				where = where == null ? c : where + " AND " + c;
		}
		if (where != null)
			sql.append(" WHERE ").append(where);
		return sql.toString();
	}

	/**
	 * The ON clause joining e to the placed elements, or null when e cannot be joined yet. An
	 * explicit join takes its parent; otherwise the partner is the placed parent type that comes
	 * first in e's FKs, else a placed child type, and every placed related element is joined.
	 */
	private static String joinOn(FilterElement e, ArrayList<FilterElement> placed) {
		if (e.getJoinParent() != null) {
			if (!placed.contains(e.getJoinParent()))
				return null;
			e.partner = e.getJoinParent();
			String on = relation(e, e.partner);
			if (on == null)
				throw new IllegalStateException("Filter: " + e.getDTOBaseUtil().getName() + " is not related to " + e.partner.getDTOBaseUtil().getName());
			return on;
		}
		e.partner = null;
		// Example: an Equipment element placed after a Series element t0 finds FK {11, 1}, takes
		// t0 as partner and gets ON "t1.seriesPk = t0.x", x being field 0 of the Series handle.
		for (int[] fk : e.getDTOBaseUtil().getParentFks())
			for (FilterElement p : placed)
				if (e.partner == null && p.getDTOBaseUtil().getDtoGroupIndex() == e.getDTOBaseUtil().getDtoGroupIndex()
						&& p.getDTOBaseUtil().getDtoDictIndex() == fk[0])
					e.partner = p;
		String on = null;
		for (FilterElement p : placed) {
			String r = relation(e, p);
			if (r != null) {
				on = on == null ? r : on + " AND " + r;
				// Without a parent-type partner, the first related placed element, a child type
				// among them, becomes the partner; null is returned when none relates.
				if (e.partner == null)
					e.partner = p;
			}
		}
		return on;
	}

	/** "a.fk = b.pk" for the FK between the two types (either way), or null. */
	private static String relation(FilterElement a, FilterElement b) {
		DTOBaseHandle ha = a.getDTOBaseUtil(), hb = b.getDTOBaseUtil();
		if (ha.getDtoGroupIndex() != hb.getDtoGroupIndex())
			return null;
		// a's FK to b's type is tried before b's FK to a's type; a negative index means none.
		int fk = ha.getFkIndexFor(hb.getDtoDictIndex());
		if (fk >= 0)
			return col(a, fk) + " = " + col(b, 0);
		fk = hb.getFkIndexFor(ha.getDtoDictIndex());
		if (fk >= 0)
			return col(b, fk) + " = " + col(a, 0);
		return null;
	}

	private static String col(FilterElement e, int field) {
		return e.alias + "." + e.getDTOBaseUtil().getFields()[field].getName();
	}
}
