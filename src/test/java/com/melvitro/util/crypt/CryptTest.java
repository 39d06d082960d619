/*
 * Checks Crypt in both modes on a generated DICOM dataset. With true, identifying values are
 * encrypted and DatasetEncrypter can restore them; with false, they are replaced by pseudonyms
 * that depend only on the input value. Each result is serialized as explicit little endian, and
 * the bytes are searched for the original strings.
 */
package com.melvitro.util.crypt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.dict.Tags;
import org.junit.jupiter.api.Test;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.testutil.DicomFiles;
import com.spirit.exchange.anonymization.DatasetEncrypter;

class CryptTest {

	/**
	 * Plain-text values that must not appear anywhere in a processed dataset written out.
	 */
	private static final String[] IDENTIFYING = { "Doe^John", "PID-77", "19700215", "ACC-PID-77", "Welby^Marcus",
			"General Hospital" };

	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "CryptTest");

	private static String bytes(Dataset ds) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ds.writeFile(out, DcmEncodeParam.valueOf(DicomFiles.EXPLICIT_LE));
		// ISO-8859-1 maps each byte to one char, so contains() finds any value still written as
		// plain text.
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void encryptionLeavesNoIdentifyingValueInClearTextAndCanBeUndone() throws Exception {
		Dataset ds = new Crypt(true).cryptData(DicomFiles.dataset("PID-77", 2, 2, 8), log);

		String written = bytes(ds);
		for (String v : IDENTIFYING)
			assertFalse(written.contains(v), v);
		assertEquals("OT", ds.getString(0x00080060, 0));

		// Decrypting with the second argument false restores the original values and removes the
		// 0x04000500 element.
		new DatasetEncrypter().encryptDataset(ds, false, null);
		assertEquals("Doe^John", ds.getString(Tags.PatientName, 0));
		assertEquals("PID-77", ds.getString(0x00100020, 0));
		assertEquals("19700215", ds.getString(0x00100030, 0));
		assertNull(ds.get(0x04000500));
	}

	@Test
	void pseudonymsDependOnlyOnTheValue() throws Exception {
		// a and b use separate Crypt instances, so equal pseudonyms show there is no per-instance
		// state; c differs only in patient id.
		Crypt pseudo = new Crypt(false);
		Dataset a = pseudo.cryptData(DicomFiles.dataset("PID-77", 2, 2, 8), log);
		Dataset b = new Crypt(false).cryptData(DicomFiles.dataset("PID-77", 2, 2, 8), log);
		Dataset c = pseudo.cryptData(DicomFiles.dataset("PID-78", 2, 2, 8), log);

		String written = bytes(a);
		for (String v : IDENTIFYING)
			assertFalse(written.contains(v), v);
		for (int tag : new int[] { Tags.PatientName, 0x00100020, 0x00100030, 0x00080050 })
			assertEquals(a.getString(tag, 0), b.getString(tag, 0));
		assertNotEquals(a.getString(0x00100020, 0), c.getString(0x00100020, 0));
		// The name pseudonym is the same for both patient ids, while the id pseudonym differs, so
		// each value is mapped on its own.
		assertEquals(a.getString(Tags.PatientName, 0), c.getString(Tags.PatientName, 0));
		// The pseudonym for 0x00100030 must still parse as a date.
		assertNotNull(a.getDate(0x00100030));
	}
}
