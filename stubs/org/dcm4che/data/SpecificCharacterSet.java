// Stand-in for the DICOM toolkit's org.dcm4che.data.SpecificCharacterSet (not served by any registry), written
// from its callers: the Java charset of a (0008,0005) value.
package org.dcm4che.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SpecificCharacterSet {

	private static final String[] TERMS = { "100", "ISO-8859-1", "101", "ISO-8859-2", "109", "ISO-8859-3",
			"110", "ISO-8859-4", "144", "ISO-8859-5", "127", "ISO-8859-6", "126", "ISO-8859-7", "138",
			"ISO-8859-8", "148", "ISO-8859-9", "203", "ISO-8859-15", "166", "TIS-620", "13", "Shift_JIS",
			"87", "ISO-2022-JP", "159", "ISO-2022-JP", "149", "EUC-KR", "58", "GB2312", "192", "UTF-8",
			"GB18030", "GB18030", "GBK", "GBK" };

	final Charset charset;

	private SpecificCharacterSet(Charset charset) {
		this.charset = charset;
	}

	/**
	 * The last non-empty term decides (ISO 2022 code extensions on a best-effort basis); absent,
	 * ISO_IR 6 and unknown terms decode as ISO-8859-1.
	 */
	static SpecificCharacterSet valueOf(String[] terms) {
		String term = "";
		for (String t : terms)
			if (t.length() > 0) term = t;
		term = term.replace("ISO 2022 IR ", "").replace("ISO_IR ", "").trim();
		for (int i = 0; i < TERMS.length; i += 2)
			if (TERMS[i].equals(term) && Charset.isSupported(TERMS[i + 1]))
				return new SpecificCharacterSet(Charset.forName(TERMS[i + 1]));
		return new SpecificCharacterSet(StandardCharsets.ISO_8859_1);
	}
}
