// Stand-in for the maker's shared library com.spirit.exchange.anonymization (not served by any registry),
// written from its callers: encrypts the identifying attributes of a dataset reversibly (AES through JCE).
package com.spirit.exchange.anonymization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.dict.Tags;

public class DatasetEncrypter {

	/** The identifying attributes: patient, physician and institution names, ids, birth data, addresses. */
	public static final int[] ENC_TAGS = { 0x00080050, 0x00080080, 0x00080081, 0x00080090, 0x00080092,
			0x00080094, 0x00081048, 0x00081050, 0x00081060, 0x00081070, Tags.PatientName, 0x00100020, 0x00100021,
			0x00100030, 0x00100032, 0x00101000, 0x00101001, 0x00101005, 0x00101040, 0x00101060, 0x00102154,
			0x00321032 };

	private static final int ENCRYPTED_ATTRIBUTES_SEQ = 0x04000500, ENCRYPTED_CONTENT = 0x04000520;
	private static final String EVR_LE = "1.2.840.10008.1.2.1";
	private static final String DEFAULT_KEY = "spirit.exchange.anonymization";

	/**
	 * encrypt true: the present ENC_TAGS attributes are emptied and their original values go, AES encrypted,
	 * into an Encrypted Attributes Sequence (0400,0500) item as Encrypted Content (0400,0520). encrypt false
	 * restores them from there and removes the sequence. key null uses the default key. Returns ds itself.
	 */
	public Dataset encryptDataset(Dataset ds, boolean encrypt, String key) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest((key == null ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8));
		SecretKeySpec spec = new SecretKeySpec(k, 0, 16, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Dataset orig = DcmObjectFactory.getInstance().newDataset();
		if (encrypt) {
			for (int tag : ENC_TAGS) {
				ByteBuffer v = ds.getByteBuffer(tag);
				if (v == null) continue;
				orig.putXX(tag, v);
				ds.putXX(tag);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			orig.writeDataset(out, DcmEncodeParam.valueOf(EVR_LE));
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(out.toByteArray());
			Dataset item = ds.putXX(ENCRYPTED_ATTRIBUTES_SEQ).addNewItem();
			item.putXX(0x04000510, EVR_LE);
			item.putXX(ENCRYPTED_CONTENT, ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc));
		} else {
			Dataset item = ds.getItem(ENCRYPTED_ATTRIBUTES_SEQ);
			if (item == null || item.getByteBuffer(ENCRYPTED_CONTENT) == null) return ds;
			byte[] enc = item.getByteBuffer(ENCRYPTED_CONTENT).array();
			cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(Arrays.copyOf(enc, 16)));
			DcmParser parser = DcmParserFactory.getInstance().newDcmParser(
					new ByteArrayInputStream(cipher.doFinal(enc, 16, enc.length - 16)));
			parser.setDcmHandler(orig.getDcmHandler());
			parser.parseDataset(DcmEncodeParam.valueOf(EVR_LE), -1);
			for (int tag : ENC_TAGS)
				if (orig.get(tag) != null) ds.putXX(tag, orig.getByteBuffer(tag));
			ds.remove(ENCRYPTED_ATTRIBUTES_SEQ);
		}
		return ds;
	}
}
