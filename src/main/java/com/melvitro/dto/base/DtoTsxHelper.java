/*
 * Classifies transfer syntax UID strings by exact comparison; a null or unlisted UID gives false
 * in every method.
 */
package com.melvitro.dto.base;

/**
 * Transfer syntax classes: native little endian, native, and what the own codecs can write.
 */
public class DtoTsxHelper {

	public static boolean isNativeLETsx(String tsx) {
		return "1.2.840.10008.1.2".equals(tsx) || "1.2.840.10008.1.2.1".equals(tsx);
	}

	public static boolean isNativeTsx(String tsx) {
		// Accepts the two UIDs of isNativeLETsx plus one more.
		return isNativeLETsx(tsx) || "1.2.840.10008.1.2.2".equals(tsx);
	}

	/** RLE Lossless and JPEG Baseline. */
	public static boolean isCompressAbleTsx(String tsx) {
		return "1.2.840.10008.1.2.5".equals(tsx) || "1.2.840.10008.1.2.4.50".equals(tsx);
	}
}
