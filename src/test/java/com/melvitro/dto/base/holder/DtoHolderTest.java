/*
 * Tests DtoHolder, which keys root DTOs by their id and finds children by their ids or, for types
 * without ids, by their values. The holder helper fills it as the DICOM reader does: look up the
 * root, add it, look up the child, add it. Merging is steered by three flags (merge values,
 * overwrite, overwrite with nulls), and keys are never merged.
 */
package com.melvitro.dto.base.holder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyMandantDto;

class DtoHolderTest {

	private static PatientDto patient(String id, String sex) {
		PatientDto p = new PatientDto();
		p.setPatID(id);
		p.setDtoValueFast(9, sex);
		return p;
	}

	private static StudyDto study(String uid) {
		StudyDto s = new StudyDto();
		s.setStudyUID(uid);
		return s;
	}

	/** A holder with one patient and one study, filled as the DICOM reader does. */
	private static DtoHolder holder(PatientDto p, StudyDto s) {
		DtoHolder h = new DtoHolder("test");
		// An empty holder finds neither root nor child, so both are added.
		assertNull(h.getRootDto(p));
		h.addExtRootDto(p);
		assertNull(h.findDto(p, s));
		h.addExtDto(s, p);
		return h;
	}

	@Test
	void samePatientWithDifferentStudiesMergesIntoOnePatientWithBoth() {
		PatientDto p1 = patient("P1", "M");
		StudyDto s1 = study("1.1");
		DtoHolder first = holder(p1, s1);
		PatientDto p2 = patient("P1", "F");
		p2.setDtoValueFast(7, "ISSUER");
		StudyDto s2 = study("1.2");
		DtoHolder second = holder(p2, s2);
		// Turns on value merging for DTOs found in both holders.
		first.setMergeDtoValues(true);

		// p2 has the same id "P1" and so matches p1; s2 has another UID, so it is moved under p1.
		first.mergeDtoHolders(second);

		assertEquals(1, first.size());
		PatientDto merged = (PatientDto) first.values().iterator().next();
		assertSame(p1, merged);
		assertEquals(2, merged.getStudies().size());
		assertSame(p1, s2.getPatient(), "adopted study not re-parented");
		// Without overwrite, p1 keeps "M" in field 9, while its empty field 7 takes "ISSUER" and
		// is flagged modified.
		assertEquals("M", p1.getDtoValue(9), "overwritten without the overwrite flag");
		assertEquals("ISSUER", p1.getDtoValue(7), "empty field not filled");
		assertTrue(p1.isModifiedField(7));

		first.setOverwriteByMerge(true);
		// With overwrite, "F" replaces "M"; the study "1.2" now matches s2 and is not added again.
		first.mergeDtoHolders(holder(patient("P1", "F"), study("1.2")));
		assertEquals("F", p1.getDtoValue(9));
		assertEquals(2, p1.getStudies().size(), "study with the same UID added twice");
	}

	@Test
	void mergeNeverTouchesKeysAndWritesNullsOnlyWhenAsked() {
		PatientDto p = patient("P1", "M");
		StudyDto s = study("1.1");
		p.setPk("patpk");
		s.setPk("stypk");
		// Field 1 of the study holds the patient's pk, which getPatientPk reads.
		s.setDtoValueFast(1, "patpk");
		DtoHolder db = holder(p, s);
		StudyDto received = study("1.1");
		// The received copy carries another pk and a null sex.
		received.setPk("other");
		PatientDto rp = patient("P1", null);
		DtoHolder in = holder(rp, received);
		db.setMergeDtoValues(true);
		db.setOverwriteByMerge(true);

		// Overwrite alone never writes the null of rp, nor the pk "other".
		db.mergeDtoHolders(in);
		assertEquals("M", p.getDtoValue(9), "null written without being asked");
		assertEquals("stypk", s.getPk());

		// With nulls allowed, field 9 becomes null, but the pk and the foreign key still stay.
		db.setOverwriteWithNullValues(true);
		db.mergeDtoHolders(in);
		assertNull(p.getDtoValue(9));
		assertEquals("patpk", p.getPk(), "pk cleared by a null");
		assertEquals("stypk", s.getPk(), "pk overwritten");
		assertEquals("patpk", s.getPatientPk(), "FK cleared by a null");
		assertEquals(1, p.getStudies().size());
	}

	@Test
	void typesWithoutIdsMatchAnItemWithTheirValuesOnly() {
		StudyDto s = study("1.1");
		StudyMandantDto m1 = new StudyMandantDto();
		m1.setDtoValueFast(2, "7");
		DtoHolder h = new DtoHolder("test");
		h.addExtDto(m1, s);
		StudyMandantDto m2 = new StudyMandantDto();
		// Field 1 is the parent key and is left out of the match, so only field 2 decides: "7"
		// matches m1, "8" matches nothing.
		m2.setDtoValueFast(1, "stypk");
		m2.setDtoValueFast(2, "7");
		assertSame(m1, h.findDto(s, m2), "parent key compared");
		// findDto attaches an ExtDtoObj to the probe it checks.
		assertNotNull(m2.getExtObj(), "probe got no ExtDtoObj");
		m2.setDtoValueFast(2, "8");
		assertNull(h.findDto(s, m2));
		// A probe with no values never matches, and without a parent no child is found.
		assertNull(h.findDto(s, new StudyMandantDto()), "a probe not yet read matched");
		assertNull(h.findDto(null, study("1.1")));
	}

	@Test
	void removeDtoRollsBackOnlyWhatWasAdded() {
		PatientDto p = patient("P1", "M");
		StudyDto s = study("1.1");
		DtoHolder h = holder(p, s);
		// a probe with the same id, rolled back after the cached root was reused
		PatientDto probe = patient("P1", "M");
		// A probe with the root's id returns the cached p instead of being added.
		assertSame(p, h.getRootDto(probe));
		// Removing the probe leaves p in place, since the probe itself was never added.
		h.removeDto(probe, null);
		assertSame(p, h.getRootDto(patient("P1", null)));

		// Removal unlinks both ways; removing the study again does nothing, and removing the root
		// empties the holder.
		h.removeDto(s, p);
		assertTrue(p.getStudies().isEmpty());
		assertNull(s.getPatient());
		h.removeDto(s, p);
		h.removeDto(p, null);
		assertTrue(h.isEmpty());
	}

	@Test
	void clearedKeysSurviveSerialization() throws Exception {
		PatientDto p = patient("P1", "M");
		StudyDto s = study("1.1");
		p.setPk("patpk");
		s.setPk("stypk");
		s.setDtoValueFast(1, "patpk");
		DtoHolder h = holder(p, s);
		// Clears pk and foreign keys; the round trip below shows that the nulls, the UID and the
		// back link all survive Java serialization.
		h.clearHolderPksAndForeignKeys(1);

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
			out.writeObject(h);
		}
		DtoHolder back = (DtoHolder) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
		PatientDto bp = (PatientDto) back.getRootDto(patient("P1", null));
		assertNotNull(bp);
		assertNull(bp.getPk());
		StudyDto bs = (StudyDto) bp.getStudies().get(0);
		assertNull(bs.getPk());
		assertNull(bs.getPatientPk());
		assertEquals("1.1", bs.getStudyUID());
		assertSame(bp, bs.getPatient());
	}

	@Test
	void holderInfoListsIdFieldsFirst() {
		// [1][0] is the patient info. Its id field 6 comes first, dcmIdsEndInex 1 marks one id
		// field, and only fields with DICOM tags follow.
		DtoHolderInfo pat = new DtoHolder("test").getUsedHolderInfos()[1][0];
		assertEquals(1, pat.dcmIdsEndInex);
		assertEquals(6, pat.listDcmTags[0].getIndex());
		for (int i = 1; i < pat.listDcmTags.length; i++) {
			assertFalse(pat.listDcmTags[i].getIndex() == 6);
			assertNotNull(pat.listDcmTags[i].getDcmTags(), "untagged field listed");
		}
	}
}
