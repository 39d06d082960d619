/*
 * Checks the database add-on step end to end. It writes a dbAdds XML config into a temporary
 * config directory and points the archive.cfg.dir system property at it. It then runs
 * DtoDbAdds.doDbPatch once and inspects the real table, its columns and index, the marker files
 * touched by exec commands, and the rows inserted. The table is dropped before and after, so
 * repeated runs start from nothing, and the connection from the dto group 1 data source is closed
 * in every case.
 */
package com.melvitro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.log.base.Action;

class DtoDbAddsTest {

	@Test
	void doDbPatchCreatesAddsAndPatches(@TempDir Path dir) throws Exception {
		DBConnect c = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(1));
		try (Statement st = c.getConnection().createStatement()) {
			// Dropping first means createTable c1 really creates the table, so c2 can only meet an
			// existing table and add columns to it.
			st.execute("drop table if exists DbAddsT");
			Files.createDirectories(dir.resolve("DtoDbAdds"));
			String t = "DbAddsT", x = dir.toString() + File.separator;
			// more on stderr than a pipe holds
			Path err = Files.writeString(dir.resolve("err.sh"), "#!/bin/sh\nseq 1 20000 >&2\n");
			// Without the execute bit, p5's exec could not start the script at all, and the large
			// stderr output would never be produced.
			err.toFile().setExecutable(true);
			// c2 finds the table present and, through checkColumns with add, adds note and amount.
			// All of p1's conditions hold, so it creates ix_name and runs both comma-separated
			// exec commands. p2 then sees ix_name present and is skipped, p3 is skipped because
			// its table is missing, and p4 holds and inserts the only row.
			Files.writeString(dir.resolve("DtoDbAdds/ArchiveDS_DtoDbAdds.xml"), "<dbAdds>\n"
					+ "<createTable name='c1' table='" + t + "' sql='create table " + t + " (pk varchar(40) primary key, name varchar(20))'/>\n"
					+ "<createTable name='c2' table='" + t + "' checkColumns='y,add=y' sql='create table " + t + " (pk varchar(40) primary key, name varchar(20), note varchar(30), amount decimal(10,2))'/>\n"
					+ "<patch name='p1' table='" + t + "' onlyIftable='" + t + ".exists' onlyIfColumn='NOTE.exists,other.not_exists' onlyIfIndex='ix_name.not_exists'"
					+ " sql='create index ix_name on " + t + " (name)' exec='touch " + x + "e1, touch " + x + "e2'/>\n"
					+ "<patch name='p2' table='" + t + "' onlyIfIndex='ix_name.not_exists' sql=\"insert into " + t + " (pk) values ('p2')\" exec='touch " + x + "e3'/>\n"
					+ "<patch name='p3' table='" + t + "' onlyIftable='NoSuchTable.exists' sql=\"insert into " + t + " (pk) values ('p3')\"/>\n"
					+ "<patch name='p4' table='" + t + "' onlyIfColumn='other.not_exists' sql=\"insert into " + t + " (pk) values ('p4')\"/>\n"
					+ "<patch name='p5' table='" + t + "' exec='" + err + "'/>\n"
					+ "</dbAdds>");
			// doDbPatch reads its config from this property; clearing it in finally keeps later
			// tests on the default location.
			System.setProperty("archive.cfg.dir", dir.toString());
			try {
				// The preemptive 30 second timeout turns a hang on p5's full stderr pipe into a
				// test failure instead of a stuck build.
				assertTimeoutPreemptively(Duration.ofSeconds(30), () -> DtoDbAdds.doDbPatch(new ArchiveLogMessage(new Action("test"), "DtoDbAdds")));
			} finally {
				System.clearProperty("archive.cfg.dir");
			}
			// The names differ in case from the ones created, so these existence checks are
			// expected to match regardless of case.
			assertTrue(DTOBaseHandle._DBTableExists(c, "dbaddsT"));
			assertTrue(DTOBaseHandle._DBColumnExists(c, t, "note"));
			assertTrue(DTOBaseHandle._DBColumnExists(c, t, "amount"));
			assertTrue(DTOBaseHandle._DBIndexExists(c, t, "IX_NAME"));
			assertFalse(DTOBaseHandle._DBIndexExists(c, t, "ix_note"));
			assertTrue(new File(x + "e1").exists() && new File(x + "e2").exists());
			// e3 belongs to the skipped p2, so its absence shows a skipped patch runs no exec
			// either.
			assertFalse(new File(x + "e3").exists());
			ResultSet rs = st.executeQuery("select pk from " + t);
			assertTrue(rs.next());
			// p4 is the sole row because p2 and p3 were skipped.
			assertEquals("p4", rs.getString(1));
			assertFalse(rs.next());
			st.execute("drop table " + t);
		} finally {
			c.CloseConnection();
		}
	}
}
