/*
 * Tests the two directions between DICOM datasets and DTO trees. DatasetToDto builds a patient
 * tree, with every child list filled, from one full dataset. DtoToDataset builds an answer from
 * the tree and a find identifier, writing exactly the asked attributes and the character set. Tags
 * compares datasets by the top-level tags their dumps list.
 */
package com.melvitro.reader.dicom.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.TreeSet;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.junit.jupiter.api.Test;

import com.melvitro.convert.dcmtodto.DcmToDtoTest;
import com.melvitro.dto.instance.InstReferencedSeriesSeqDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.RefRequestSeqDto;
import com.melvitro.dto.instance.VerifyObserverSeqDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesRequestAttributeDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyPhysicianDto;

class DtoToDatasetTest {

	private static final DcmObjectFactory FAC = DcmObjectFactory.getInstance();

	/**
	 * Fails unless the list holds exactly one element, then returns that element.
	 */
	private static Object one(ArrayList list) {
		assertEquals(1, list.size());
		return list.get(0);
	}

	/** The top-level tags of ds, as its dump names them. */
	private static TreeSet<String> tags(Dataset ds) throws Exception {
		StringWriter w = new StringWriter();
		// Each top-level element line of the dump starts with a tag such as "(0008,0005)", which
		// is 11 characters long. Lines not starting with "(" are not counted.
		ds.dumpDataset(new PrintWriter(w), null);
		TreeSet<String> res = new TreeSet<String>();
		for (String line : w.toString().split("\n"))
			if (line.startsWith("("))
				res.add(line.substring(0, 11));
		return res;
	}

	@Test
	void datasetToDtoReturnsThePatientTree() throws Exception {
		// The tree is checked list by list, so a sequence that fails to convert shows up as a
		// wrong size.
		PatientDto pat = new DatasetToDto().__convert(DcmToDtoTest.dataset("P5", "5.1", "5.1.1", "5.1.1.1"));

		assertEquals("P5", pat.getPatID());
		assertEquals("ISO_IR 100", pat.getCharset());
		assertEquals(1, pat.getPatientDmgDto().getInsurancePlans().size());
		assertEquals(1, pat.getPatientDmgDto().getLanguage().size());
		StudyDto sty = (StudyDto) one(pat.getStudies());
		assertEquals("5.1", sty.getStudyUID());
		assertEquals(2, sty.getStudyPhysicians().size());
		assertEquals("Welby^Marcus", ((StudyPhysicianDto) sty.getStudyPhysicians().get(1)).getPersName());
		one(sty.getReferencedStudySeq());
		one(sty.getStudyProc());
		one(sty.getStudyReqProc());
		one(sty.getStudyAdmittingDiag());
		SeriesDto ser = (SeriesDto) one(sty.getSeries());
		assertEquals("OT", sty.getDtoValue(35));
		assertEquals(2, ser.getSeriesPhysicians().size());
		one(ser.getPerformedProcedureStepSeq());
		one(ser.getSeriesPerformedProt());
		one(((SeriesRequestAttributeDto) one((ArrayList) ser.getDto(15))).getRequestAttributeSps());
		InstanceDto inst = (InstanceDto) one(ser.getInstances());
		assertEquals("5.1.1.1", inst.getSopInstanceUID());
		one(((VerifyObserverSeqDto) one(inst.getVerifyingObserverSeq())).getVerifyingObserverIdentCodeSeq());
		one(((RefRequestSeqDto) one(inst.getRefRequestSeq())).getRequestProcCodeSeq());
		one(inst.getConceptNameCodeSeq());
		one(((InstReferencedSeriesSeqDto) one(inst.getRefSeriesSeq())).getReferencedImageSeq());
	}

	/** The round trip a C-Find answer takes; the series has a performed procedure step. */
	@Test
	void dtoToDatasetWritesExactlyTheAskedAttributes() throws Exception {
		Dataset src = DcmToDtoTest.dataset("P6", "6.1", "6.1.1", "6.1.1.1");
		// ISO_IR 192 is UTF-8, and the answer must keep it together with the umlauts of the name.
		src.putCS(0x00080005, "ISO_IR 192");
		src.putXX(0x00100010, "Müller^Jürgen");
		PatientDto pat = new DatasetToDto().__convert(src);
		StudyDto sty = (StudyDto) pat.getStudies().get(0);
		SeriesDto ser = (SeriesDto) sty.getSeries().get(0);
		InstanceDto inst = (InstanceDto) ser.getInstances().get(0);

		// The keys span all four levels and include sequences, so one call checks every level of
		// the tree.
		int[] asked = { 0x00100010, 0x00100020, 0x00100030, 0x00100050, 0x0020000D, 0x00080020, 0x00080090,
				0x00081110, 0x0020000E, 0x00080060, 0x00081050, 0x00400275, 0x00080018, 0x00081115 };
		Dataset find = FAC.newDataset();
		for (int tag : asked)
			find.putXX(tag);
		// The request attributes item asks only for its nested protocol code sequence, and the
		// answer fills the requested procedure id too.
		find.get(0x00400275).addNewItem().putXX(0x00400008);
		// The empty item brings back the referenced series UID, but not the referenced image
		// sequence the tree holds.
		find.get(0x00081115).addNewItem();
		Dataset res = new DtoToDataset(FAC).convert(pat, sty, ser, inst, find, false);

		// The answer must have exactly the asked top-level tags plus the character set, which
		// convert adds even when it was not asked for.
		TreeSet<String> want = tags(find);
		want.add("(0008,0005)");
		assertEquals(want, tags(res));
		assertEquals("ISO_IR 192", res.getString(0x00080005, 0));
		assertEquals("Müller^Jürgen", res.getString(0x00100010, 0));
		assertEquals("P6", res.getString(0x00100020, 0));
		assertEquals("19700215", res.getString(0x00100030, 0));
		assertEquals("20240102", res.getString(0x00080020, 0));
		assertEquals("Welby^Marcus", res.getString(0x00080090, 0));
		assertEquals("Perform^Paula", res.getString(0x00081050, 0));
		assertEquals("6.1.1.1", res.getString(0x00080018, 0));
		assertEquals("INS", res.getItem(0x00100050).getString(0x00080100, 0));
		assertEquals(src.getItem(0x00081110).getString(0x00081155, 0), res.getItem(0x00081110).getString(0x00081155, 0));
		Dataset req = res.getItem(0x00400275);
		// The one asked item gives exactly one answer item.
		assertEquals(1, res.vm(0x00400275));
		assertEquals("RP1", req.getString(0x00401001, 0));
		assertEquals("PROT", req.getItem(0x00400008).getString(0x00080100, 0));
		Dataset refSeries = res.getItem(0x00081115);
		assertEquals("6.1.1", refSeries.getString(0x0020000E, 0));
		assertEquals(null, refSeries.get(0x00081140), "not asked for");
	}

	/** convert() declares ISO_IR 100 for a patient without a character set and encodes the values so. */
	@Test
	void askedCharacterSetOfAPatientWithoutOneStaysTheOneTheValuesAreEncodedIn() throws Exception {
		Dataset src = DcmToDtoTest.dataset("P7", "7.1", "7.1.1", "7.1.1.1");
		// With the character set removed, the patient tree is built without one.
		src.remove(0x00080005);
		src.putXX(0x00100010, "Müller^Jürgen");
		PatientDto pat = new DatasetToDto().__convert(src);
		Dataset find = FAC.newDataset();
		find.putXX(0x00100010);
		find.putXX(0x00080005);

		Dataset res = new DtoToDataset(FAC).convert(pat, null, null, null, find, false);
		assertEquals("ISO_IR 100", res.getString(0x00080005, 0));
		assertEquals("Müller^Jürgen", res.getString(0x00100010, 0));
	}

	/** Two performing physician items beside one name: the second physician has no name. */
	@Test
	void physicianWithoutANameAddsNoName() throws Exception {
		Dataset src = DcmToDtoTest.dataset("P8", "8.1", "8.1.1", "8.1.1.1");
		// Two performing physician items stand beside the single name the source dataset already
		// has, and neither item carries a name.
		DcmElement seq = src.putXX(0x00081052);
		for (String code : new String[] { "PP1", "PP2" })
			seq.addNewItem().putXX(0x00401101).addNewItem().putXX(0x00080100, code);
		PatientDto pat = new DatasetToDto().__convert(src);
		StudyDto sty = (StudyDto) pat.getStudies().get(0);
		Dataset find = FAC.newDataset();
		find.putXX(0x00081050);

		Dataset res = new DtoToDataset(FAC).convert(pat, sty, (SeriesDto) sty.getSeries().get(0), null, find, false);
		// The item without a name adds no empty value, so only one name is answered.
		assertEquals(1, res.vm(0x00081050));
		assertEquals("Perform^Paula", res.getString(0x00081050, 0));
	}
}
