// Stand-in for the maker's shared library com.spirit.exchange.anonymization (not served by any registry),
// written from its callers: replaces attribute values by pseudonyms derived from them.
package com.spirit.exchange.anonymization;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.VRMap;
import org.dcm4che.dict.VRs;

public class DatasetPseudonymization {

	private static final String SALT = "spirit.exchange.pseudonym:";

	/**
	 * tags: keys are decimal tag numbers (values unused); null means DatasetEncrypter.ENC_TAGS. Each present,
	 * non-empty attribute gets a pseudonym that depends only on its value, in a form its VR allows:
	 * PN "PSEUDO^&lt;hex&gt;", DA/TM/DT a date or time, UI a 2.25 UID, other text 16 hex digits; binary
	 * values are emptied. Returns ds itself.
	 */
	public Dataset pseudonymizeDataset(Dataset ds, Hashtable tags) {
		int[] list = DatasetEncrypter.ENC_TAGS;
		if (tags != null) {
			list = new int[tags.size()];
			int i = 0;
			for (Object key : tags.keySet())
				list[i++] = Integer.parseInt(key.toString().trim());
		}
		for (int tag : list) {
			String[] v = ds.getStrings(tag);
			if (v == null || v.length == 0) continue;
			int vr = VRMap.DEFAULT.lookup(tag);
			if (VRs.isText(vr)) ds.putXX(tag, pseudonym(vr, String.join("\\", v)));
			else ds.putXX(tag);
		}
		return ds;
	}

	private static String pseudonym(int vr, String value) {
		byte[] h;
		try {
			h = MessageDigest.getInstance("SHA-256").digest((SALT + value).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		long n = ByteBuffer.wrap(h).getLong() & Long.MAX_VALUE;
		String date = LocalDate.of(1900, 1, 1).plusDays(n % 40000).format(DateTimeFormatter.BASIC_ISO_DATE);
		String time = LocalTime.ofSecondOfDay(n % 86400).format(DateTimeFormatter.ofPattern("HHmmss"));
		String hex = HexFormat.of().withUpperCase().formatHex(h, 0, 8);
		switch (vr) {
		case VRs.PN: return "PSEUDO^" + hex;
		case VRs.DA: return date;
		case VRs.TM: return time;
		case VRs.DT: return date + time;
		case VRs.UI: return "2.25." + new BigInteger(1, Arrays.copyOf(h, 16));
		default: return hex;
		}
	}
}
