/*
 * Runs DsMapper over a small dataset with one mapping group and checks each mapping method,
 * filtered and unfiltered, by the tags it leaves behind. Mappings apply in the order they were
 * added.
 */
package com.melvitro.convert.mapper;

import static org.junit.jupiter.api.Assertions.*;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.junit.jupiter.api.Test;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

class DsMapperTest {

	private static Dataset dataset() {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putXX(0x00080060, "CT");
		ds.putXX(0x00100010, "Doe^John");
		ds.putXX(0x00100020, "ID1234");
		ds.putXX(0x00080050, "ACC1");
		ds.putXX(0x00080080, "Hosp");
		ds.putXX(0x00081040, "Dept");
		return ds;
	}

	private static DsMappingTagCfg map(String name, String method, String from, String to, String filter) throws Exception {
		// Method arguments and source tags are split on #; a null filter means the mapping has no
		// filter.
		return new DsMappingTagCfg(name, false, method, from, to, "#", filter == null ? null : new DsFilter(filter));
	}

	private static void correct(Dataset ds, DsMappingTagCfg... maps) throws Exception {
		DsMappingGroupCfg group = new DsMappingGroupCfg("group", null);
		for (DsMappingTagCfg m : maps) group.addDsTagMapping(m);
		new DsMapper(group, false).correctDs(ds, new ArchiveLogMessage(new Action("test"), "DsMapperTest"));
	}

	@Test
	void appliesEachMethodWhenItsFilterMatches() throws Exception {
		Dataset ds = dataset();
		String ct = "'0008,0060'CT.*";
		correct(ds,
				map("rplc", "rplc#ID#PAT", "0010,0020", "0010,0020", ct),
				map("move", "move", "0008,0050", "0020,0010", ct),
				map("copy", "copy", "0010,0010", "0010,1001", ct),
				map("swap", "swap", "0008,0080", "0008,1040", ct),
				map("fill", "fill#ST1", "0008,1010", "0008,1010", ct),
				map("concate", "concate#_", "0010,0020#0008,0060", "0008,103E", ct));

		// rplc replaced ID with PAT inside the value, so ID1234 became PAT1234.
		assertEquals("PAT1234", ds.getString(0x00100020, 0));
		assertNull(ds.get(0x00080050));
		assertEquals("ACC1", ds.getString(0x00200010, 0));
		assertEquals("Doe^John", ds.getString(0x00101001, 0));
		assertEquals("Doe^John", ds.getString(0x00100010, 0));
		assertEquals("Dept", ds.getString(0x00080080, 0));
		assertEquals("Hosp", ds.getString(0x00081040, 0));
		assertEquals("ST1", ds.getString(0x00081010, 0));
		// concate ran after rplc, so it joined PAT1234 and CT with _ into the series description.
		assertEquals("PAT1234_CT", ds.getString(0x0008103E, 0));
	}

	@Test
	void skipsMappingsWhoseFilterDoesNotMatch() throws Exception {
		Dataset ds = dataset();
		correct(ds,
				map("mr", "fill#MR only", "0008,1030", "0008,1030", "'0008,0060'MR.*"),
				map("absent", "fill#no maker", "0008,1030", "0008,0070", "'0008,0070'NULL#"),
				map("either", "copy", "0008,0060", "0018,0015", "'0008,0060'(MR||CT)#"),
				map("rplc", "rplc#ID#X", "0010,0020", "0010,0020", "'0010,0020'XX.*"));

		// The MR-only fill is skipped because the modality is CT.
		assertNull(ds.get(0x00081030));
		// NULL# matches an absent tag, so the fill runs when the manufacturer is missing.
		assertEquals("no maker", ds.getString(0x00080070, 0));
		// (MR||CT)# accepts either value; CT passes and is copied.
		assertEquals("CT", ds.getString(0x00180015, 0));
		assertEquals("ID1234", ds.getString(0x00100020, 0));
	}

	@Test
	void absentSourcesGiveEmptyTargets() throws Exception {
		Dataset ds = dataset();
		correct(ds,
				map("swap", "swap", "0008,0080", "0008,0070", null),
				map("move", "move", "0008,1090", "0008,0050", null),
				map("rplc", "rplc#A#B", "0018,1030", "0018,1030", null));

		// Swapping with an absent target leaves the source present but empty.
		assertTrue(ds.get(0x00080080).isEmpty());
		assertEquals("Hosp", ds.getString(0x00080070, 0));
		// Moving from an absent source creates an empty target and leaves the source absent.
		assertTrue(ds.get(0x00080050).isEmpty());
		assertNull(ds.get(0x00081090));
		// rplc on an absent tag creates nothing.
		assertNull(ds.get(0x00181030));
	}
}
