/*
 * Tests DcmToDto, which turns DICOM datasets into trees of DTOs rooted at patients and gathered in
 * a DtoHolder. dataset() fills every sequence the C-Store config converts with one item, and
 * converter() writes small custom configs to the directory the converter reads. The tests check
 * that repeated instances merge, the three ways of handling an empty id (throw, notAdd,
 * useOtherTag), the parent links of the C-Store config's nested sequences and one physician edge
 * case.
 */
package com.melvitro.convert.dcmtodto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.instance.InstReferencedSeriesSeqDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.RefRequestSeqDto;
import com.melvitro.dto.instance.VerifyObserverSeqDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesRequestAttributeDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyPhysicianDto;
import com.melvitro.testutil.DicomFiles;

public class DcmToDtoTest {

	@TempDir
	static Path dir;

	private static String oldCfgDir;

	/** Where DcmToDtoConvertCfg keeps its configs: fixed when the class loads, maybe by another test. */
	private static File cfgDir;

	@BeforeAll
	static void cfgDir() throws Exception {
		// Reading the field by reflection gives the directory actually in use, even if the
		// property set here came too late.
		oldCfgDir = System.setProperty("archive.cfg.dir", dir.toString());
		Field f = DcmToDtoConvertCfg.class.getDeclaredField("dcmToDtoDir");
		f.setAccessible(true);
		cfgDir = (File) f.get(null);
	}

	@AfterAll
	static void restoreCfgDir() {
		// Restores the property as it was found, clearing it if it was unset.
		if (oldCfgDir == null)
			System.clearProperty("archive.cfg.dir");
		else
			System.setProperty("archive.cfg.dir", oldCfgDir);
	}

	private static Dataset code(DcmElement sq, String value) {
		// Adds one code item with the code value, coding scheme designator 99T and a meaning
		// derived from the value, for example PROC and "PROC meaning".
		Dataset item = sq.addNewItem();
		item.putXX(0x00080100, value);
		item.putXX(0x00080102, "99T");
		item.putXX(0x00080104, value + " meaning");
		return item;
	}

	/** An instance with every sequence the C-Store config converts, one item each. */
	public static Dataset dataset(String pid, String studyUid, String seriesUid, String sopUid) {
		Dataset ds = DicomFiles.dataset(pid, 2, 2, 8);
		// 0020,000D, 0020,000E and 0008,0018 are the study, series and SOP instance UIDs, so
		// callers decide which instances share a study or series.
		ds.putXX(0x0020000D, studyUid);
		ds.putXX(0x0020000E, seriesUid);
		ds.putXX(0x00080018, sopUid);
		code(ds.putXX(0x00100050), "INS");
		code(ds.putXX(0x00100101), "de");
		code(ds.putXX(0x00081032), "PROC");
		code(ds.putXX(0x00321064), "REQPROC");
		code(ds.putXX(0x00081084), "DIAG");
		ds.putXX(0x00081050, "Perform^Paula");
		ds.putXX(0x00081070, "Op^Otto");
		// Each nested item (step reference, request attributes, verifying observer, referenced
		// request, referenced series) gets exactly one inner item, which the tests count.
		Dataset pps = ds.putXX(0x00081111).addNewItem();
		pps.putXX(0x00081150, "1.2.840.10008.3.1.2.3.3");
		pps.putXX(0x00081155, seriesUid + ".5");
		Dataset req = ds.putXX(0x00400275).addNewItem();
		req.putXX(0x00401001, "RP1");
		code(req.putXX(0x00400008), "PROT");
		code(ds.putXX(0x00400260), "PERF");
		Dataset obs = ds.putXX(0x0040A073).addNewItem();
		obs.putXX(0x0040A075, "Verify^Vera");
		code(obs.putXX(0x0040A088), "OBS");
		Dataset rr = ds.putXX(0x0040A370).addNewItem();
		rr.putXX(0x00402016, "PLACER");
		code(rr.putXX(0x00321064), "RRPROC");
		code(ds.putXX(0x0040A043), "CONCEPT");
		Dataset rs = ds.putXX(0x00081115).addNewItem();
		rs.putXX(0x0020000E, seriesUid);
		Dataset img = rs.putXX(0x00081140).addNewItem();
		img.putXX(0x00081150, DicomFiles.SECONDARY_CAPTURE);
		img.putXX(0x00081155, sopUid + ".0");
		return ds;
	}

	/** Writes a config of the given entries beside the C-Store one; the converter reads it from disk. */
	private static DcmToDto converter(String name, DtoHolder holder, String... entries) throws Exception {
		// The file is DcmToDto.name in that directory, each entry ending in # and a line break;
		// the holder receives whatever the converter builds.
		cfgDir.mkdirs();
		Files.writeString(new File(cfgDir, "DcmToDto." + name).toPath(), String.join("#\n", entries) + "#\n");
		return new DcmToDto(name, holder);
	}

	private static void assertSequences(InstanceDto inst) {
		// Field 3 of the header holds the instance's SOP UID.
		assertEquals(inst.getSopInstanceUID(), inst.getDcmHeader().getDtoValue(3));
		assertEquals(1, ((VerifyObserverSeqDto) inst.getVerifyingObserverSeq().get(0)).getVerifyingObserverIdentCodeSeq().size());
		assertEquals(1, ((RefRequestSeqDto) inst.getRefRequestSeq().get(0)).getRequestProcCodeSeq().size());
		assertEquals(1, inst.getConceptNameCodeSeq().size());
		assertEquals(1, ((InstReferencedSeriesSeqDto) inst.getRefSeriesSeq().get(0)).getReferencedImageSeq().size());
	}

	@Test
	void threeInstancesOfOnePatientBecomeOneTree() throws Exception {
		DtoHolder holder = new DtoHolder("C-Store");
		DcmToDto conv = new DcmToDto(DcmToDto.CStore, holder);
		conv.convert(dataset("P1", "1.1", "1.1.1", "1.1.1.1"));
		conv.convert(dataset("P1", "1.1", "1.1.1", "1.1.1.2"));
		Object ret = conv.convertSReturn(dataset("P1", "1.2", "1.2.1", "1.2.1.1"));

		// The first two instances share study 1.1 and series 1.1.1 and the third opens study 1.2,
		// so one patient gets two studies and three instances.
		assertEquals(1, holder.size());
		PatientDto pat = (PatientDto) holder.values().iterator().next();
		// convertSReturn gives back the patient it converted into, the same object the holder
		// keeps.
		assertSame(pat, ret);
		assertEquals(1, pat.getPatientDmgDto().getInsurancePlans().size());
		assertEquals(1, pat.getPatientDmgDto().getLanguage().size());
		assertEquals(2, pat.getStudies().size());
		int instances = 0;
		for (Object o : pat.getStudies()) {
			StudyDto sty = (StudyDto) o;
			// Study 1.1 was converted twice yet keeps one entry per physician and per sequence
			// item, so repeated data merges rather than adds.
			assertEquals(2, sty.getStudyPhysicians().size(), "referring and performing physician once each");
			assertEquals("Welby^Marcus", ((StudyPhysicianDto) sty.getStudyPhysicians().get(0)).getPersName());
			assertEquals(1, sty.getReferencedStudySeq().size());
			assertEquals(1, sty.getStudyProc().size());
			assertEquals(1, sty.getStudyReqProc().size());
			assertEquals(1, sty.getStudyAdmittingDiag().size());
			assertEquals(1, sty.getSeries().size());
			SeriesDto ser = (SeriesDto) sty.getSeries().get(0);
			assertEquals(2, ser.getSeriesPhysicians().size());
			assertEquals(1, ser.getPerformedProcedureStepSeq().size());
			assertEquals(1, ser.getSeriesPerformedProt().size());
			ArrayList req = (ArrayList) ser.getDto(15);
			assertEquals(1, ((SeriesRequestAttributeDto) req.get(0)).getRequestAttributeSps().size());
			for (Object i : ser.getInstances()) {
				assertSequences((InstanceDto) i);
				instances++;
			}
		}
		assertEquals(3, instances);
	}

	@Test
	void emptyIdWithThrowLeavesTheHolderAsItWas() throws Exception {
		DtoHolder holder = new DtoHolder("C-Store");
		DcmToDto conv = new DcmToDto(DcmToDto.CStore, holder);
		PatientDto pat = (PatientDto) conv.convertSReturn(dataset("P2", "2.1", "2.1.1", "2.1.1.1"));
		Object dmg = pat.getPatientDmgDto();
		// An empty SOP UID, first under the known patient, then under a new one.
		Dataset bad = dataset("P2", "2.2", "2.2.1", "");
		Dataset badNewPatient = dataset("P9", "9.1", "9.1.1", "");

		assertThrows(Exception.class, () -> conv.convert(bad));
		assertThrows(Exception.class, () -> conv.convert(badNewPatient));
		// Both failures leave nothing behind: no new patient, no study 2.2, the same demographics
		// object and still one instance.
		assertEquals(1, holder.size());
		assertEquals(1, pat.getStudies().size());
		assertSame(dmg, pat.getPatientDmgDto());
		assertEquals(1, ((SeriesDto) ((StudyDto) pat.getStudies().get(0)).getSeries().get(0)).getInstances().size());
		// the converter is usable again
		conv.convert(dataset("P2", "2.2", "2.2.1", "2.2.1.1"));
		assertEquals(2, pat.getStudies().size());
	}

	@Test
	void emptyIdWithNotAddSkipsTheDtoAndItsChildren() throws Exception {
		DtoHolder holder = new DtoHolder("NotAdd");
		DcmToDto conv = converter("NotAdd", holder, "RETURNDTOS=PatientDto",
				"DTO=PatientDto,DCM=root,PARENT=root,ID_NOT_FOUND_HANDLING=throw",
				"DTO=StudyDto,PARENT=PatientDto,ID_NOT_FOUND_HANDLING=notAdd",
				"DTO=SeriesDto,PARENT=StudyDto",
				"DTO=StudyPhysicianDto,DCM=ReferringPhysicianIdentificationSeq,NAMETAG=ReferringPhysicianName,PARENT=StudyDto,CONVERTER=physician",
				"DTO=ReferencedStudySeqDto,DCM=RefStudySeq,PARENT=StudyDto");
		// Empty study UID: with notAdd the study is dropped along with its series, physicians and
		// referenced studies, while the patient is still returned.
		Dataset ds = dataset("P3", "", "3.1.1", "3.1.1.1");

		PatientDto pat = (PatientDto) conv.convertSReturn(ds);
		assertSame(pat, holder.values().iterator().next());
		assertEquals(0, pat.getStudies().size());
	}

	@Test
	void emptyIdWithUseOtherTagReadsTheOtherTagOrFollowsItsHandling() throws Exception {
		DtoHolder holder = new DtoHolder("OtherTag");
		DcmToDto conv = converter("OtherTag", holder, "RETURNDTOS=PatientDto",
				"DTO=PatientDto,DCM=root,PARENT=root,ID_NOT_FOUND_HANDLING=useOtherTag(PatientDto>otherPatientIDs>notAdd)",
				"DTO=StudyDto,PARENT=PatientDto");
		Dataset ds = dataset("", "4.1", "4.1.1", "4.1.1.1");
		// 0010,1000 is Other Patient IDs, which the config reads when the patient ID is empty.
		ds.putXX(0x00101000, "OTHER-4");

		PatientDto pat = (PatientDto) conv.convertSReturn(ds);
		assertEquals("OTHER-4", pat.getPatID());
		assertEquals(1, pat.getStudies().size());
		assertNotNull(holder.get("1_0:OTHER-4"));

		// Now both IDs are empty, so the inner notAdd applies: nothing is returned, nothing is
		// added and the earlier patient gains no study 4.2.
		ds.putXX(0x00101000, "");
		ds.putXX(0x0020000D, "4.2");
		assertNull(conv.convertSReturn(ds));
		assertEquals(1, holder.size());
		assertEquals(1, pat.getStudies().size());
	}

	@Test
	void eachNestedSequenceOfTheConfigHasItsParentAsParent() throws Exception {
		DcmToDtoConvertCfg cfg = new DcmToDtoConvertCfg(DcmToDto.CStore, new DtoCreatorFacArchive());
		int children = 0;
		for (Object root : cfg.dcmTree)
			for (Object child : ((DcmToDtoSq) root).getListChilds()) {
				// Each child lists exactly its root as parent, with no other parent and no
				// duplicate.
				assertEquals(List.of(root), ((DcmToDtoSq) child).getListParents());
				children++;
			}
		// The C-Store config has four nested sequences in all.
		assertEquals(4, children);
	}

	@Test
	void physicianItemWithOnlyAnInstitutionCodeKeepsNameAndInstitution() throws Exception {
		Dataset ds = dataset("P10", "10.1", "10.1.1", "10.1.1.1");
		// 0008,0096 is the Referring Physician Identification Sequence; its only item holds just
		// an Institution Code Sequence with IN1.
		code(ds.putXX(0x00080096).addNewItem().putXX(0x00080082), "IN1");

		PatientDto pat = (PatientDto) new DcmToDto(DcmToDto.CStore, new DtoHolder("C-Store")).convertSReturn(ds);
		StudyPhysicianDto phy = (StudyPhysicianDto) ((StudyDto) pat.getStudies().get(0)).getStudyPhysicians().get(0);
		// The name still comes from the referring physician's name tag, and no person code is set.
		assertEquals("Welby^Marcus", phy.getPersName());
		assertEquals("IN1", phy.getInstCodeValue());
		assertNull(phy.getPersCodeValue());
	}
}
