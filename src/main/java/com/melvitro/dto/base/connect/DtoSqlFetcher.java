/*
 * Turns one joined result set into object trees. Each row is split into one DTO per fetched
 * element, and a DTO whose pk was already seen for that element is replaced by the first instance,
 * so parent columns repeated over many rows collapse into one object. Each element's DTO is then
 * linked to its relation partner's DTO from the same row, and the side holding the FK decides
 * which of the two is the child.
 */
package com.melvitro.dto.base.connect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;

/**
 * Runs a Filter on a DtoConnect and returns trees: the DTOs of the first fetched element are the
 * roots; the DTOs of every other fetched element are linked (addOrSetDto) to the DTO of the
 * element they are joined to in the same row.
 */
public class DtoSqlFetcher {

	private DtoConnect connect;
	private Filter filter;

	public DtoSqlFetcher(DtoConnect connect, Filter filter) {
		this.connect = connect;
		this.filter = filter;
	}

	public ArrayList all() throws SQLException {
		try {
			return fetch();
		} catch (SQLException | RuntimeException e) {
			// Marks the session so that a transaction rolls back on remove.
			connect.setFailed();
			throw e;
		}
	}

	private ArrayList fetch() throws SQLException {
		ArrayList cols = new ArrayList();
		ArrayList params = new ArrayList();
		// createSQL fills cols with one {element, field index} pair per selected column, in select
		// order; read maps result columns back through it.
		String sql = filter.createSQL(null, cols, params);
		DtoConnect.dumpSql(filter.getOutPutListener(), sql, params);
		ArrayList<FilterElement> els = new ArrayList<FilterElement>();
		for (FilterElement e : filter.getFilterElements())
			if (e.isFetchResult())
				els.add(e);
		// per element: its DTOs by pk
		HashMap<FilterElement, HashMap<Object, DtoBase>> byPk = new HashMap<FilterElement, HashMap<Object, DtoBase>>();
		for (FilterElement e : els)
			byPk.put(e, new HashMap<Object, DtoBase>());
		// Keeps each (dto, partner) pair once, so a parent met in many rows is not linked again.
		HashSet<List<DtoBase>> linked = new HashSet<List<DtoBase>>();
		ArrayList roots = new ArrayList();
		try (PreparedStatement ps = connect.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				HashMap<FilterElement, DtoBase> row = new HashMap<FilterElement, DtoBase>();
				for (FilterElement e : els) {
					DtoBase dto = read(rs, e, cols);
					if (dto == null)
						continue;
					Object pk = dto.getDtoValue(0);
					// A DTO without a pk is never deduplicated, so each row yields a new one.
					DtoBase known = pk == null ? null : byPk.get(e).get(pk);
					if (known != null)
						dto = known;
					else {
						if (pk != null)
							byPk.get(e).put(pk, dto);
						// Only new DTOs of the first element become roots, so roots keep
						// first-seen order without duplicates.
						if (e == els.get(0))
							roots.add(dto);
					}
					row.put(e, dto);
				}
				for (FilterElement e : els) {
					FilterElement p = e.getRelationPartner();
					DtoBase dto = row.get(e), other = row.get(p);
					// A partner missing from this row through an outer join, or not fetched at
					// all, gives null and no link.
					if (dto != null && other != null && linked.add(Arrays.asList(dto, other))) {
						// If e's type has an FK to the partner's type, e is the child.
						if (e.getDTOBaseUtil().getFkIndexFor(p.getDTOBaseUtil().getDtoDictIndex()) >= 0)
							link(dto, other);
						else
							link(other, dto);
					}
				}
			}
		}
		return roots;
	}

	/** The DTO of element e in this row; null when the row has no row of e (outer join). */
	private static DtoBase read(ResultSet rs, FilterElement e, ArrayList cols) throws SQLException {
		DTOBaseHandle h = e.getDTOBaseUtil();
		DtoBase dto = h.createDto();
		boolean any = false;
		for (int c = 0; c < cols.size(); c++) {
			Object[] col = (Object[]) cols.get(c);
			if (col[0] != e)
				continue;
			int f = (Integer) col[1];
			DTOFieldDef fd = h.getFields()[f];
			Object v;
			switch (fd.getObjTypeIndex()) {
			case 2:
				v = rs.getObject(c + 1);
				// Any numeric column value is narrowed to Integer for type index 2.
				v = v == null ? null : Integer.valueOf(((Number) v).intValue());
				break;
			case 6:
				v = rs.getTimestamp(c + 1);
				break;
			case 7:
				v = rs.getBytes(c + 1);
				break;
			default:
				v = rs.getString(c + 1);
			}
			dto.setDtoValueFast(f, v);
			any |= v != null;
		}
		// Normally a null pk means this row has no row for the element; in without-pk mode the
		// element counts as absent only when every one of its columns is null.
		if (!h.isWithoutPkMode() ? dto.getDtoValue(0) == null : !any)
			return null;
		// Loaded values are not changes, so all flags start cleared.
		dto.setAllModifiedFields(false);
		return dto;
	}

	/** The parent takes the child when it has a slot for its type, else the child gets its parent slot set. */
	private static void link(DtoBase child, DtoBase parent) {
		// Prefers the parent side, which also sets the back link through addOrSetDto; otherwise
		// only the child's slot is set.
		if (parent.hasSlotFor(child.getDtoDictIndex()))
			parent.addOrSetDto(child);
		else if (child.hasSlotFor(parent.getDtoDictIndex()))
			child.setDto(parent.getDtoDictIndex(), parent);
	}
}
