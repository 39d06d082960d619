/*
 * Abstract metadata for one DTO type: its group and dictionary index, table, ordered field
 * definitions and parent foreign keys. It also holds a projection that filters build with the add
 * methods and read through getReturnFieldIndexes; that projection stays in force until
 * clearTmpReturnFields is called. Two handles are equal when they have the same group and
 * dictionary index, whatever their fields. Static helpers search JDBC metadata for tables, columns
 * and indexes in the connection's catalog.
 */
package com.melvitro.dto.base;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.db.DBConnect;

import org.dcm4che.dict.Tags;

/**
 * Metadata of one DTO type (table, field defs, pk and FK fields) and the mutable projection
 * ("tmp return fields") used by the filters. One handle is shared per creator.
 */
public abstract class DTOBaseHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int dtoGroupIndex;
	private final int dtoDictIndex;
	private final String name;
	private final String table;
	private final DTOFieldDef[] fields;
	/**
	 * Each entry is {parent dictionary index, index of the FK field}.
	 */
	private final int[][] parentFks;
	private final TreeSet<Integer> tmpReturnFields = new TreeSet<Integer>();
	/**
	 * The mode is set by whichever add method was called last and applies to the whole set.
	 */
	private boolean withoutPkMode;
	/**
	 * Transient, so it is null after deserialization until it is set again.
	 */
	private transient ArchiveLogMessage outPutListener;

	protected DTOBaseHandle(int dtoGroupIndex, int dtoDictIndex, String name, String table, DTOFieldDef[] fields,
			int[][] parentFks) {
		this.dtoGroupIndex = dtoGroupIndex;
		this.dtoDictIndex = dtoDictIndex;
		this.name = name;
		this.table = table;
		this.fields = fields;
		// A null array becomes empty, so the FK loops below need no null checks.
		this.parentFks = parentFks == null ? new int[0][] : parentFks;
		// Each field must sit at its own index, so fields[i] and getFieldDef(i) always describe
		// field i.
		for (int i = 0; i < fields.length; i++)
			if (fields[i].getIndex() != i)
				throw new IllegalArgumentException(name + ": field " + fields[i] + " is not at index " + i);
	}

	/**
	 * The fields of a code sequence item (CodeValue, CodingSchemeDesignator, CodingSchemeVersion,
	 * CodeMeaning) after the pk and the parent's pk.
	 */
	protected static DTOFieldDef[] codeItemFields(String parentPkName) {
		String s = "java.lang.String";
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", s, 40),
			new DTOFieldDef(1, parentPkName, s, 40),
			new DTOFieldDef(2, "codeValue", s, 64, new DtoDcmTag(Tags.CodeValue)),
			new DTOFieldDef(3, "codingSchemeDesignator", s, 16, new DtoDcmTag(Tags.CodingSchemeDesignator)),
			new DTOFieldDef(4, "codingSchemeVersion", s, 16, new DtoDcmTag(Tags.CodingSchemeVersion)),
			new DTOFieldDef(5, "codeMeaning", s, 64, new DtoDcmTag(Tags.CodeMeaning))
		};
	}

	public abstract DtoBase createDto();

	public int getDtoDictIndex() {
		return dtoDictIndex;
	}

	public int getDtoGroupIndex() {
		return dtoGroupIndex;
	}

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public DTOFieldDef[] getFields() {
		return fields;
	}

	public DTOFieldDef getFieldDef(int i) {
		// A copy is returned, so changes made by the caller do not reach the shared definition.
		return fields[i].copy();
	}

	public int getFieldDefIndex(String fieldName) {
		// The name is compared case-insensitively and the first match wins; an unknown name
		// throws.
		for (DTOFieldDef f : fields)
			if (f.getName().equalsIgnoreCase(fieldName))
				return f.getIndex();
		throw new IllegalArgumentException(name + " has no field '" + fieldName + "'");
	}

	public int[] getpKIndexes() {
		// The primary key is always the single field 0.
		return new int[] { 0 };
	}

	public int[][] getParentFks() {
		return parentFks;
	}

	/**
	 * -1 means this type has no FK to that parent.
	 */
	public int getFkIndexFor(int parentDict) {
		for (int[] fk : parentFks)
			if (fk[0] == parentDict)
				return fk[1];
		return -1;
	}

	public DTOBaseHandle addToTmpReturnFields(int i) {
		withoutPkMode = false;
		tmpReturnFields.add(i);
		return this;
	}

	public DTOBaseHandle addWithoutPKToTmpReturnFields(int i) {
		withoutPkMode = true;
		tmpReturnFields.add(i);
		return this;
	}

	public void addPksAndForeignsToTmpReturnFields() {
		withoutPkMode = false;
		tmpReturnFields.add(0);
		for (int[] fk : parentFks)
			tmpReturnFields.add(fk[1]);
	}

	public void clearTmpReturnFields() {
		tmpReturnFields.clear();
		withoutPkMode = false;
	}

	/**
	 * The projection in force: all fields when nothing was added; else the added fields plus pk
	 * and every FK (not in without-PK mode), ascending.
	 */
	public int[] getReturnFieldIndexes() {
		// The set is copied, so adding pk and FKs does not change the stored projection. With 6
		// fields, parentFks {{3,1}} and field 4 added: normal mode gives [0,1,4], without-PK mode
		// gives [4], and nothing added gives [0..5].
		TreeSet<Integer> set = new TreeSet<Integer>(tmpReturnFields);
		if (set.isEmpty()) {
			for (int i = 0; i < fields.length; i++)
				set.add(i);
		} else if (!withoutPkMode) {
			set.add(0);
			for (int[] fk : parentFks)
				set.add(fk[1]);
		}
		int[] r = new int[set.size()];
		int k = 0;
		for (Integer i : set)
			r[k++] = i;
		return r;
	}

	public boolean isWithoutPkMode() {
		return withoutPkMode;
	}

	public void setOutPutListener(ArchiveLogMessage log) {
		outPutListener = log;
	}

	public ArchiveLogMessage getOutPutListener() {
		return outPutListener;
	}

	public boolean equals(Object o) {
		return o instanceof DTOBaseHandle && ((DTOBaseHandle) o).dtoGroupIndex == dtoGroupIndex
				&& ((DTOBaseHandle) o).dtoDictIndex == dtoDictIndex;
	}

	public int hashCode() {
		// The hash matches equals; group 2 with dictionary index 19 gives 2019.
		return dtoGroupIndex * 1000 + dtoDictIndex;
	}

	/** Whether the table is in the connection's database; names compare case-insensitively. */
	public static boolean _DBTableExists(DBConnect connect, String table) throws SQLException {
		Connection c = connect.getConnection();
		// "%" matches every table in the current catalog, and the null types array includes every
		// table type.
		return hasRow(c.getMetaData().getTables(c.getCatalog(), null, "%", null), "TABLE_NAME", table);
	}

	public static boolean _DBColumnExists(DBConnect connect, String table, String column) throws SQLException {
		Connection c = connect.getConnection();
		return hasRow(c.getMetaData().getColumns(c.getCatalog(), null, table, "%"), "COLUMN_NAME", column);
	}

	public static boolean _DBIndexExists(DBConnect connect, String table, String index) throws SQLException {
		Connection c = connect.getConnection();
		// Both flags false ask for all indexes, unique or not, with exact rather than approximate
		// statistics.
		return hasRow(c.getMetaData().getIndexInfo(c.getCatalog(), null, table, false, false), "INDEX_NAME", index);
	}

	private static boolean hasRow(ResultSet rs, String column, String name) throws SQLException {
		// The result set is closed even when a match returns early.
		try (rs) {
			while (rs.next())
				if (name.equalsIgnoreCase(rs.getString(column)))
					return true;
		}
		return false;
	}
}
