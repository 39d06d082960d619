// Stand-in for the DICOM toolkit's org.dcm4che.data.PersonName (not served by any registry), written from its
// callers: the five components of a PN value.
package org.dcm4che.data;

public class PersonName {

	public static final int FAMILY = 0, GIVEN = 1, MIDDLE = 2, PREFIX = 3, SUFFIX = 4;

	private final String[] parts = new String[5];

	PersonName(String s) {
		// Groups after the first = are dropped in this stub; the library keeps ideographic and
		// phonetic groups.
		String[] p = s.split("=")[0].split("\\^", -1);
		for (int i = 0; i < 5; i++)
			set(i, i < p.length ? p[i] : null);
	}

	public void set(int field, String v) {
		parts[field] = v == null ? "" : v;
	}

	/** F^G^M^P^S without trailing empty components. */
	public String toString() {
		String s = String.join("^", parts);
		while (s.endsWith("^"))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
