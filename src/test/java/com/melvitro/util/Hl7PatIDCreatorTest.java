/*
 * Exercises Hl7PatIDCreator. main runs with System.out captured, and its "ID:..., len :..." lines
 * are parsed. createNewPatID is then called with a plain prefix and with HEXTIME and LONG style
 * strings, and invalid idents are shown to throw.
 */
package com.melvitro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class Hl7PatIDCreatorTest {

	@Test
	void mainPrintsHundredDistinctHexIdsOfAtMost15Chars() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush puts everything main prints into buf before it is read; the original stream is
		// restored even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Hl7PatIDCreator.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		Set<String> ids = new HashSet<String>();
		// Each match checks that the printed length equals the id's real length, and collecting
		// into a set proves the hundred ids are distinct.
		Matcher m = Pattern.compile("ID:(.*), len :(\\d+)").matcher(buf.toString());
		while (m.find()) {
			assertTrue(m.group(1).matches("[0-9A-Z]{1,15}"), m.group(1));
			assertEquals(m.group(1).length(), Integer.parseInt(m.group(2)));
			ids.add(m.group(1));
		}
		assertEquals(100, ids.size());
	}

	@Test
	void styleSelectsDigitsAndCounterWraps() throws Exception {
		// one value: prefix + decimal millis + counter (wrapping after 2 digits), at most 20 chars
		String old = Hl7PatIDCreator.createNewPatID("001.");
		assertTrue(old.matches("001\\.\\d{14,15}"), old);
		// HEXTIME keeps the prefix and writes millis + counter in base 36
		String hexTime = Hl7PatIDCreator.createNewPatID("HEXTIME,P.,2,15");
		assertTrue(hexTime.matches("P\\.[0-9A-Z]{9,10}"), hexTime);
		// 150 calls run the two-digit counter past its wrap; each id must still be 7, then 13
		// digits, then one or two digits.
		for (int i = 0; i < 150; i++)
			assertTrue(Hl7PatIDCreator.createNewPatID("LONG,7,2,20").matches("7\\d{13}\\d{1,2}"));
		// toHarryHEX(36, n) writes n in base 36 with digits 0-9 then A-Z: 35 is Z, and 36 carries
		// to 10.
		assertEquals("Z", Hl7PatIDCreator.toHarryHEX(36, 35));
		assertEquals("10", Hl7PatIDCreator.toHarryHEX(36, 36));
	}

	@Test
	void badIdentOrTooLongIdThrows() {
		// A null ident, a HEX ident with too few fields, a dotted prefix for the hex variant and a
		// LONG ident whose 10-char limit its ids exceed must all throw.
		assertThrows(Exception.class, () -> Hl7PatIDCreator.createNewPatID((String) null));
		assertThrows(Exception.class, () -> Hl7PatIDCreator.createNewPatID("HEX,001,2"));
		assertThrows(Exception.class, () -> Hl7PatIDCreator.createNewPatID_Hex("00.1"));
		assertThrows(Exception.class, () -> Hl7PatIDCreator.createNewPatID("LONG,001,2,10"));
	}
}
