/*
 * Checks that one DtoIDFactory id, built from the id fields of a patient, keys both Util.listToMap
 * and the roots of a DtoHolder. It also checks that listToMap throws when two list entries give
 * the same id.
 */
package com.melvitro.dto.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.util.Util;

class DtoIDFactoryTest {

	private static PatientDto patient(String id) {
		PatientDto p = new PatientDto();
		p.setPatID(id);
		return p;
	}

	@Test
	void listToMapKeysByIdsAndRefusesADuplicate() throws Exception {
		DtoIDFactory f = new DtoIDFactory(1);
		// These are the field indexes whose values make up a patient's id; the same array is
		// passed to every getIdFor call below.
		int[] ids = f.getIDsForPatientDto();
		PatientDto a = patient("A");
		PatientDto b = patient("B");
		ArrayList list = new ArrayList();
		list.add(a);
		list.add(b);

		HashMap map = new Util().listToMap(list, ids, f);
		assertEquals(2, map.size());
		assertSame(a, map.get(f.getIdFor(a, ids)));

		// the holder keys a root by the same id
		DtoHolder h = new DtoHolder("test");
		h.addExtRootDto(b);
		assertTrue(h.containsKey(f.getIdFor(b, ids)));

		// A second patient with PatID "A" yields the same key as a, so the conversion throws and
		// its message names that key.
		list.add(patient("A"));
		Exception e = assertThrows(Exception.class, () -> new Util().listToMap(list, ids, f));
		assertTrue(e.getMessage().contains(f.getIdFor(a, ids)));
	}
}
