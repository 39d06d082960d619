/*
 * Checks three things about DTOs: how PatientDto and StudyDto link through numbered slots, how set
 * values keep modified flags and merge, and how creator factories hand out one shared
 * DTOBaseHandle. Because every creator of the same factory sees that handle, its temporary
 * return-field projection has to be cleared after use.
 */
package com.melvitro.dto.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.study.StudyDto;

class DtoBaseTest {

	@Test
	void slotsLinkBothWaysOnceAndOnlyForRelatedTypes() {
		PatientDto p = new PatientDto();
		StudyDto s = new StudyDto();
		// On a new patient, slot 4 already holds a non-null list before anything has been added.
		assertNotNull(p.getDto(4), "list slot null");
		p.addOrSetDto(s);
		// Adding the same study twice leaves one entry, and the study gets the patient in its slot
		// 0.
		p.addOrSetDto(s);
		assertEquals(1, p.getStudies().size());
		assertSame(p, s.getDto(0));
		// A patient is not an allowed child of a study, so the link is refused rather than stored.
		assertThrows(IllegalArgumentException.class, () -> s.addOrSetDto(new PatientDto()));
	}

	@Test
	void valuesKeepModifiedFlagsAndMergeFillsOnlyEmptyFieldsWithoutOverwrite() {
		PatientDto p = new PatientDto();
		p.setPatID("A");
		assertTrue(p.isModifiedField(6));
		// Flags are cleared first, so the second setPatID with the same value "A" shows that an
		// unchanged value sets no flag.
		p.setAllModifiedFields(false);
		p.setPatID("A");
		assertFalse(p.isModifiedField(6), "unchanged value marked modified");

		PatientDto src = new PatientDto();
		src.setPatID("B");
		src.setDtoValueFast(9, "M");
		// With overwrite false only empty fields are filled: PatID stays "A", while field 9 was
		// empty, takes "M" and is flagged. The second call, with true, replaces "A" by "B".
		p.mergeValues(src, false);
		assertEquals("A", p.getPatID());
		assertEquals("M", p.getDtoValue(9));
		assertTrue(p.isModifiedField(9));
		p.mergeValues(src, true);
		assertEquals("B", p.getPatID());
	}

	@Test
	void creatorsShareOneHandleAndItsProjection() {
		// Number 1 and name "archive" reach the same factory, and index 4 and "StudyDto" reach the
		// same creator handle.
		DtoGroupCreatorFac fac = DtoGroupCreatorFac.getCreatorFac(1);
		assertSame(fac, DtoGroupCreatorFac.getCreatorFac("archive"));
		DTOBaseHandle h = fac.getDtoCreator(4).getDtoHandle();
		assertSame(h, fac.getDtoCreator("StudyDto").getCachedDtoHandle());
		// A new creator factory has its own handles, so its projection stays untouched by changes
		// to h.
		DtoCreatorFac fresh = fac.getNewDtoCreatorFac();
		assertNotSame(h, fresh.getDtoCreator(4).getDtoHandle());

		try {
			h.addToTmpReturnFields(33).addToTmpReturnFields(2);
			// The requested 33 and 2 come back sorted, with pk 0 and FK 1 added in front.
			assertArrayEquals(new int[] { 0, 1, 2, 33 }, h.getReturnFieldIndexes(), "pk/FK not returned");
			assertEquals(h.getFields().length, fresh.getDtoCreator(4).getDtoHandle().getReturnFieldIndexes().length);
			h.clearTmpReturnFields();
			h.addWithoutPKToTmpReturnFields(2);
			assertArrayEquals(new int[] { 2 }, h.getReturnFieldIndexes());
			h.clearTmpReturnFields();
			assertEquals(h.getFields().length, h.getReturnFieldIndexes().length);
		} finally {
			// The handle is shared across tests through the factory, so the projection is cleared
			// even when an assertion fails.
			h.clearTmpReturnFields();
		}
		assertThrows(IllegalArgumentException.class, () -> h.getFieldDefIndex("noSuchField"));
		// getFieldDef returns a copy: changing its index leaves the handle's field 2 at index 2.
		h.getFieldDef(2).setIndex("5");
		assertEquals(2, h.getFields()[2].getIndex(), "getFieldDef returned the live def");
	}
}
