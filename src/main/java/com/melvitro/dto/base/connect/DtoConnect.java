/*
 * Wraps one JDBC Connection per session: create opens it from the data source configuration, the
 * public operations build SQL from DTO handles and run it, and remove ends it. Every public
 * operation that fails sets the failed flag before rethrowing, and remove then rolls back instead
 * of committing. Writes walk DTO trees through the child slots of DtoBase. Parents are inserted or
 * updated before children, so a child's FK can be taken from the pk just written, and deletes go
 * the other way, children first. DtoSqlFetcher runs its queries on the same connection through
 * prepare and setFailed.
 */
package com.melvitro.dto.base.connect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.PreferedInsertPkValue;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.filter.Filter;

/**
 * A database session of the archive (data source of DTO group 1). create(1) and create() read
 * with auto-commit; create(2) writes in one transaction that remove() commits, or rolls back when
 * an operation of this session failed.
 */
public class DtoConnect {

	private Connection con;
	/**
	 * Set by any failing operation and cleared only by create; remove reads it to choose between
	 * commit and rollback.
	 */
	private boolean failed;

	public DtoConnect() {
	}

	public void create() throws SQLException {
		create(1);
	}

	public void create(int mode) throws SQLException {
		DataSourceCfg cfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(1);
		con = DriverManager.getConnection(cfg.getUrl(), cfg.getUser(), cfg.getPassword());
		// Mode 2 turns auto-commit off, so every write up to remove forms one transaction; any
		// other mode commits each statement on its own.
		con.setAutoCommit(mode != 2);
		failed = false;
	}

	/** Ends the session; nothing happens when there is none. */
	public void remove() throws SQLException {
		Connection c = con;
		// con is cleared before closing, so a later call fails in getConnection instead of
		// reaching a closed connection, even when commit throws.
		con = null;
		if (c == null)
			return;
		try {
			// Only a session with auto-commit off commits or rolls back. The finally block closes
			// the connection even when commit or rollback throws.
			if (!c.getAutoCommit()) {
				if (failed)
					c.rollback();
				else
					c.commit();
			}
		} finally {
			c.close();
		}
	}

	Connection getConnection() throws SQLException {
		if (con == null)
			throw new SQLException("DtoConnect: create was not called");
		return con;
	}

	void setFailed() {
		failed = true;
	}

	static void dumpSql(ArchiveLogMessage log, String sql, ArrayList params) {
		// Logs only when a listener is given and SQL dumping is on; the parameters follow the
		// statement in list form.
		if (log != null && ConfigProps.isDumpSql())
			log.addInfo("SQL >" + sql + (params == null || params.isEmpty() ? "" : " " + params));
	}

	/** The number of distinct rows of handle's element that the filter finds. */
	public int count(Filter f, DTOBaseHandle handle) throws SQLException {
		try {
			ArrayList params = new ArrayList();
			// The first column of the first row is returned, so createSQL with a handle has to
			// yield a query whose first row carries the count; the column list is not used.
			String sql = f.createSQL(handle, new ArrayList(), params);
			dumpSql(f.getOutPutListener(), sql, params);
			try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException | RuntimeException e) {
			// A failed read also marks the session, so a transaction session rolls back later.
			failed = true;
			throw e;
		}
	}

	/**
	 * Writes each tree, parents before children: a DTO whose pk is null or a
	 * PreferedInsertPkValue is inserted with a new pk, any other is updated in its modified fields.
	 */
	public void insertsOrUpdates(ArrayList roots, Vector handles) throws SQLException {
		try {
			for (Object o : roots)
				insertOrUpdateTree((DtoBase) o, handles);
		} catch (SQLException | RuntimeException e) {
			failed = true;
			throw e;
		}
	}

	private void insertOrUpdateTree(DtoBase dto, Vector handles) throws SQLException {
		DTOBaseHandle h = handleFor(dto, handles);
		Object pk = dto.getDtoValue(0);
		// FKs are filled from the parents first, so both INSERT and UPDATE see the parent's pk.
		// Only an update needs the flag, because insert writes every non-null field anyway.
		setFks(dto, h, pk != null && !(pk instanceof PreferedInsertPkValue));
		if (pk == null || pk instanceof PreferedInsertPkValue)
			insert(dto, h);
		else
			update(dto, h);
		// Children run after their parent is written, so on insert setFks finds the parent's new
		// pk. Only list and single child slots are walked, never parent slots, which keeps the
		// walk from going back up.
		for (DtoBase c : children(dto))
			insertOrUpdateTree(c, handles);
	}

	/** The DTOs in the child slots. */
	private static ArrayList<DtoBase> children(DtoBase dto) {
		ArrayList<DtoBase> list = new ArrayList<DtoBase>();
		Object[] slots = dto.getChildsParents();
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			if (slots[i] instanceof DtoBase)
				list.add((DtoBase) slots[i]);
			else if (slots[i] instanceof ArrayList)
				list.addAll((ArrayList) slots[i]);
		}
		return list;
	}

	/** FK fields from the pk of the DTO in the parent slot; an update writes a changed FK. */
	private static void setFks(DtoBase dto, DTOBaseHandle h, boolean markModified) {
		// Each entry is read as {parent dict, FK field index}.
		for (int[] fk : h.getParentFks()) {
			Object p = dto.getDto(fk[0]);
			// A missing parent, a list slot, or a parent without a String pk leaves the FK field
			// as it is.
			if (p instanceof DtoBase && ((DtoBase) p).getPk() != null) {
				String pk = ((DtoBase) p).getPk();
				if (markModified && !pk.equals(dto.getDtoValue(fk[1])))
					dto.setModifiedField(fk[1], true);
				// Bypasses setDtoValue, so on update only the explicit flag above decides whether
				// the FK is written.
				dto.setDtoValueFast(fk[1], pk);
			}
		}
	}

	private void insert(DtoBase dto, DTOBaseHandle h) throws SQLException {
		DTOFieldDef[] fields = h.getFields();
		Object pk = dto.getDtoValue(0);
		// A plain non-null pk never gets here, because those DTOs are updated instead. A
		// PreferedInsertPkValue resolves from its reference; a null result falls back to a random
		// UUID with its dashes removed, which is 32 hex characters.
		pk = pk instanceof PreferedInsertPkValue ? ((PreferedInsertPkValue) pk).getValue() : null;
		dto.setDtoValueFast(0, pk != null ? pk : UUID.randomUUID().toString().replace("-", ""));
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		ArrayList params = new ArrayList();
		for (int i = 0; i < fields.length; i++) {
			Object v = dto.getDtoValue(i);
			if (v instanceof PreferedInsertPkValue) {
				v = ((PreferedInsertPkValue) v).getValue();
				// Resolved values are written back, so after insert the DTO holds real values and
				// its children read the actual pk.
				dto.setDtoValueFast(i, v);
			}
			if (v == null)
				continue;
			cols.append(params.isEmpty() ? "" : ", ").append(fields[i].getName());
			marks.append(params.isEmpty() ? "?" : ", ?");
			params.add(v);
		}
		execute(h, "INSERT INTO " + h.getTable() + " (" + cols + ") VALUES (" + marks + ")", params, null);
		// Flags are cleared only after executeUpdate returns; a failed insert keeps them, along
		// with the pk already stored.
		dto.setAllModifiedFields(false);
	}

	/** UPDATE … WHERE pk = ? of the modified fields; nothing when none is modified. */
	private void update(DtoBase dto, DTOBaseHandle h) throws SQLException {
		DTOFieldDef[] fields = h.getFields();
		StringBuilder set = new StringBuilder();
		ArrayList params = new ArrayList();
		ArrayList<Integer> types = new ArrayList<Integer>();
		// Starts at 1 because the pk never goes into SET; it is used in the WHERE clause.
		for (int i = 1; i < fields.length; i++) {
			if (!dto.isModifiedField(i))
				continue;
			Object v = dto.getDtoValue(i);
			if (v instanceof PreferedInsertPkValue)
				v = ((PreferedInsertPkValue) v).getValue();
			set.append(params.isEmpty() ? "" : ", ").append(fields[i].getName()).append(" = ?");
			params.add(v);
			// types runs in step with params so that bind can type a null; a field set to null
			// becomes NULL in the table.
			types.add(fields[i].getObjTypeIndex());
		}
		if (params.isEmpty())
			return;
		params.add(dto.getPk());
		// Type index 1 falls to VARCHAR in bind's mapping.
		types.add(1);
		execute(h, "UPDATE " + h.getTable() + " SET " + set + " WHERE " + fields[0].getName() + " = ?", params, types);
		dto.setAllModifiedFields(false);
	}

	public void updateWithPk(DtoBase dto, Vector handles) throws SQLException {
		try {
			update(dto, handleFor(dto, handles));
		} catch (SQLException | RuntimeException e) {
			failed = true;
			throw e;
		}
	}

	public void updateWithPks(ArrayList dtos, Vector handles) throws SQLException {
		// Each DTO is handled by its own updateWithPk call, so the first failure stops the loop
		// after the earlier updates have already run.
		for (Object o : dtos)
			updateWithPk((DtoBase) o, handles);
	}

	/** Deletes the DTO and every loaded descendant by pk, leaves first. */
	public void deleteWithPk(DtoBase root, Vector handles) throws SQLException {
		try {
			// Recurses only into the children loaded in the tree, before deleting the parent row;
			// rows not loaded are not touched.
			for (DtoBase c : children(root))
				deleteWithPk(c, handles);
			DTOBaseHandle h = handleFor(root, handles);
			ArrayList params = new ArrayList();
			params.add(root.getPk());
			execute(h, "DELETE FROM " + h.getTable() + " WHERE " + h.getFields()[0].getName() + " = ?", params, null);
		} catch (SQLException | RuntimeException e) {
			failed = true;
			throw e;
		}
	}

	/** Deletes the DTO's row and, children first, every row below it by the types' relations. */
	public void deleteTree(DtoBase dto, DeleteHandle dh) throws SQLException {
		try {
			// Passing null always takes the group's registered handle, unlike the Vector lookup of
			// the other operations.
			DTOBaseHandle h = handleFor(dto, null);
			ArrayList params = new ArrayList();
			params.add(dto.getPk());
			String pk = h.getFields()[0].getName();
			// The select of this pk seeds the recursion, and each level nests the previous select.
			// Example: for A over B over C, DELETE FROM C WHERE fk IN (SELECT pk FROM B WHERE fk
			// IN (SELECT pk FROM A WHERE pk = ?)) runs before B is deleted. The single pk
			// parameter serves every level.
			deleteBelow(dto, "SELECT " + pk + " FROM " + h.getTable() + " WHERE " + pk + " = ?", params, dh);
			execute(dh.getOutputListener(), "DELETE FROM " + h.getTable() + " WHERE " + pk + " = ?", params, null);
		} catch (SQLException | RuntimeException e) {
			failed = true;
			throw e;
		}
	}

	/** Deletes the rows of every child type of dto's type whose FK is in pkSelect. */
	private void deleteBelow(DtoBase dto, String pkSelect, ArrayList params, DeleteHandle dh) throws SQLException {
		short[] dicts = dto.getChildsParentsDictMap();
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			DTOBaseHandle ch = DtoGroupCreatorFac.getCreatorFac(dto.getDtoGroupIndex()).getDtoCreator(dicts[i]).getDtoHandle();
			int fk = ch.getFkIndexFor(dto.getDtoDictIndex());
			// Child types without an FK to this type are skipped.
			if (fk < 0)
				continue;
			String where = " WHERE " + ch.getFields()[fk].getName() + " IN (" + pkSelect + ")";
			// A fresh empty DTO of the child type serves only to read that type's slot layout. The
			// recursion descends first, so grandchildren are deleted before children.
			deleteBelow(ch.createDto(), "SELECT " + ch.getFields()[0].getName() + " FROM " + ch.getTable() + where, params, dh);
			execute(dh.getOutputListener(), "DELETE FROM " + ch.getTable() + where, params, null);
		}
	}

	/** The handle of the DTO's type from the Vector, else the shared one of its group's fac. */
	private static DTOBaseHandle handleFor(DtoBase dto, Vector handles) {
		if (handles != null)
			for (Object o : handles) {
				DTOBaseHandle h = (DTOBaseHandle) o;
				// Matches on both dict and group index; the first match wins.
				if (h.getDtoDictIndex() == dto.getDtoDictIndex() && h.getDtoGroupIndex() == dto.getDtoGroupIndex())
					return h;
			}
		return DtoGroupCreatorFac.getCreatorFac(dto.getDtoGroupIndex()).getDtoCreator(dto.getDtoDictIndex()).getDtoHandle();
	}

	private void execute(DTOBaseHandle h, String sql, ArrayList params, ArrayList<Integer> types) throws SQLException {
		execute(h.getOutPutListener(), sql, params, types);
	}

	private void execute(ArchiveLogMessage log, String sql, ArrayList params, ArrayList<Integer> types) throws SQLException {
		dumpSql(log, sql, params);
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, params, types);
			ps.executeUpdate();
		}
	}

	/**
	 * The caller owns the returned statement and has to close it, as count and DtoSqlFetcher do
	 * with try-with-resources.
	 */
	PreparedStatement prepare(String sql, ArrayList params) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		bind(ps, params, null);
		return ps;
	}

	/** Binds the values; a null takes its type from types (objTypeIndex). */
	private static void bind(PreparedStatement ps, ArrayList params, ArrayList<Integer> types) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v == null) {
				// Without types every null is bound as VARCHAR. With types, index 2 maps to
				// INTEGER, 6 to TIMESTAMP, 7 to BLOB and any other index to VARCHAR.
				int t = types == null ? 1 : types.get(i);
				ps.setNull(i + 1, t == 2 ? Types.INTEGER : t == 6 ? Types.TIMESTAMP : t == 7 ? Types.BLOB : Types.VARCHAR);
			} else if (v instanceof Date)
				ps.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
			else
				ps.setObject(i + 1, v);
		}
	}
}
