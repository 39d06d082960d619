/*
 * Re-encodes a DICOM file into an output stream. The parser reads up to Pixel Data, the dataset is
 * optionally pseudonymized, and getBestTsx picks an output transfer syntax from a comma-separated
 * request list. writeDs then writes the header part, with or without file meta information. Pixel
 * data is decompressed, compressed or copied depending on the source and target encapsulation, and
 * finally the elements after Pixel Data are parsed and appended. The overload taking a
 * FileLocationDto reaches the same path through a cache reader callback.
 */
package com.melvitro.writer;

import com.spirit.exchange.anonymization.DatasetEncrypter;
import com.spirit.exchange.anonymization.DatasetPseudonymization;
import com.melvitro.dcm.codec.CompressCmdImg;
import com.melvitro.dcm.codec.DecompressCmd;
import com.melvitro.dto.base.DtoTsxHelper;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.util.flreadwrite.FLCacheInstanceReader;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.stream.FileImageInputStream;

import org.apache.log4j.Category;
import org.apache.log4j.xml.DOMConfigurator;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

public class DatasetWriter {

	/**
	 * Factories are static and shared by all instances, and each call creates its own parser and
	 * dataset.
	 */
	private static final DcmParserFactory	parserFact	= DcmParserFactory.getInstance();
	private static final DcmObjectFactory	objFact		= DcmObjectFactory.getInstance();

	private Category						sysLog		= Category
																.getInstance(DatasetWriter.class.getName());

	private boolean							anonymize	= false;
	private boolean							useTsxOrdering = false;
	private boolean							writefmI = false;

	/**
	 * 
	 * @param anonymize - true when the dataset should be pseudonymized
	 * @param useTsxOrdering - true when the first matching requested transfer syntax is taken
	 * @param writefmI - true when the file meta information should be written
	 */
	public DatasetWriter(boolean anonymize,boolean useTsxOrdering,boolean writefmI) {
		this.anonymize = anonymize;
		this.useTsxOrdering = useTsxOrdering;
		this.writefmI = writefmI;
	}

	/**
	 * Leaves all three flags false, so there is no pseudonymization, getBestTsx uses priority
	 * rather than list order, and only the dataset is written, without file meta information.
	 */
	public DatasetWriter() {

	}

	public void writeTo(FileLocationDto floc,final OutputStream out, String sopInstUID,final String tsxUIDList)
			throws IOException, Exception {
		// The callback writes the File it is given to out and returns null because nothing is
		// returned as bytes; out is not closed here.
		FLCacheInstanceReader reader = new FLCacheInstanceReader () {
			public byte[] read(File f) throws Exception
			{
				DatasetWriter.this.writeTo(f,out,tsxUIDList);
			    return null;
			}
		};
		FLCacheInstanceWriter.syncForRead(reader,floc.toDir(), sopInstUID,floc.getFileLocationTmpHolderID());
	}
	
	public void writeTo(File file,File fOut, String tsxUIDList) throws IOException,
	Exception {
// Creates or truncates fOut, and the finally block closes it even when conversion throws.
FileOutputStream out = new FileOutputStream(fOut);
try
{
	writeTo(file,out,tsxUIDList);
}
finally
{
	out.close();
}
}
	
	/**
	 * Closes the input file in every case but never closes out, which belongs to the caller.
	 */
	public void writeTo(File file, OutputStream out, String tsxUIDList) throws IOException,
			Exception {
		boolean isDebug = sysLog.isDebugEnabled();
		sysLog.info("writeTo -> srcFile '" + file.getName() + "', tsxUIDList '"
				+ tsxUIDList + "', anonymize :" + anonymize + "\', useTsxOrdering :" + useTsxOrdering + "', writefmI :" + writefmI);
		// Holds the start time; the final info log prints the elapsed milliseconds.
		long stop = System.currentTimeMillis();
		// One 1024-byte buffer is reused by copy and by the byte-swap loop.
		byte[] buffer = new byte[1024];

		FileImageInputStream fiis = null;
		DcmParser parser = null;
		Dataset ds = null;
		try {
			if (isDebug) {
				sysLog.debug("writeTo -> create FileImageInputStream :"
						+ file.getAbsolutePath());
			}
			fiis = new FileImageInputStream(file);

			parser = parserFact.newDcmParser(fiis);
			ds = objFact.newDataset();
			parser.setDcmHandler(ds.getDcmHandler());
			if (isDebug) {
				sysLog.debug("writeTo -> parseDcmHeader..... ");
			}
			// Parsing stops at the Pixel Data header, leaving the stream at the start of its
			// value; without Pixel Data the whole file is parsed.
			parser.parseDcmFile(FileFormat.DICOM_FILE, Tags.PixelData);
		} catch (Exception e) {
			// On a parse failure the input is closed before rethrowing; on success it stays open
			// because the pixel data is still read from it.
			if (fiis != null) {
				fiis.close();
			}
			throw e;
		}
		try {
			// anonymize modifies the dataset if anonymize-parameter is set to true
			if (anonymize) {
				if (isDebug) {
					sysLog.debug("writeTo -> anonymize == true ..... ");
				}
				ds = anonymize(ds);
			}
			String orgTsx = ds.getFileMetaInfo().getTransferSyntaxUID();
			DcmDecodeParam decParam = parser.getDcmDecodeParam();
			// picks the Transfer-Syntax for the output from the requested list
			String tsUID = getBestTsx(decParam, orgTsx, tsxUIDList,useTsxOrdering, parser
					.getReadTag() == Tags.PixelData);
			// Overwrites the transfer syntax in the file meta information so that writeFile
			// records the chosen syntax rather than the source one.
			ds.getFileMetaInfo().putUI(Tags.TransferSyntaxUID, tsUID);
			if (isDebug) {
				sysLog.debug("writeTo -> create DcmEncodeParam for tsUID :"
						+ tsUID);
			}
			DcmEncodeParam enc = DcmEncodeParam.valueOf(tsUID);
			// read file with parser and write to outputStream
			// Without Pixel Data the whole file has already been parsed, so the dataset is
			// complete and is written on its own.
			if (parser.getReadTag() != Tags.PixelData) {
				if (isDebug) {
					sysLog.debug("writeTo -> parser.getReadTag != Tags.PixelData -> NO PIXEL_DATA FOUND -> write header and return ......");
				}

				writeDs(ds,out,enc);

				// no image -> no need to parse and write 
				return;
			} 
			// A length of -1 means undefined length, i.e. encapsulated fragments follow.
			int len = parser.getReadLength();
			
			if (len == -1 && !enc.encapsulated) {
				if (isDebug) {
					sysLog.debug("writeTo -> FILE IS COMPRESSED & EncodeParam NOT encapsulated -> create DecompressCmd......");
				}
				DecompressCmd cmd = new DecompressCmd(ds, orgTsx,
						parser);
				len = cmd.getPixelDataLength();

				writeDs(ds,out,enc);

				// Rounds the length up to even, e.g. 1001 becomes 1002; the missing byte is the
				// zero padding written after decompression.
				ds.writeHeader(out, enc, Tags.PixelData, VRs.OW, (len + 1) & ~1);
				try {
					cmd.decompress(enc.byteOrder, out);
				} catch (IOException e) {
					throw e;
				} catch (Throwable e) {
					// TODO: should not intercept generic throwable
					throw new RuntimeException("Decompression failed:", e);
				}
				if ((len & 1) != 0)
					out.write(0);
			} else if (enc.encapsulated && !decParam.encapsulated) {
				if (isDebug) {
					sysLog.debug("writeTo -> FILE IS NOT COMPRESSED & EncodeParam IS encapsulated -> compress for :"
							+ tsUID);
				}
				CompressCmdImg compressCmd = new CompressCmdImg(ds,
						tsUID);

				writeDs(ds,out,enc);


				// Written with undefined length (-1), so it must be closed by the sequence
				// delimiter written after compression.
				ds.writeHeader(out, enc, Tags.PixelData, VRs.OB, -1);
				int read = compressCmd.compress(decParam.byteOrder, parser
						.getImageInputStream(), out);
				// Skips any source pixel bytes the compressor did not consume so the parser sits
				// after Pixel Data; e.g. length 524288 with 524288 read skips 0.
				parser.getImageInputStream().skipBytes(parser.getReadLength() - read);
				ds.writeHeader(out, enc, Tags.SeqDelimitationItem, VRs.NONE,
						0);
			} else {
				if (isDebug) {
					sysLog.debug("writeTo -> Do NOT change COMPRESSION -> EncodeParam.encapsulated :"
							+ enc.encapsulated
							+ ", DecodeParam.encapsulated:"
							+ decParam.encapsulated);
				}

				writeDs(ds,out,enc);


				// An unchanged encoding copies bytes as they are: fragment by fragment when
				// encapsulated, otherwise as one block of len bytes. Native data of more than 8 bits
				// is OW, and its words are swapped when the byte order changes.
				Integer bits = ds.getInteger(0x00280100);
				// The VR is OW only for defined-length data whose tag value is above 8, e.g. 16
				// gives OW and 8 gives OB.
				boolean ow = len != -1 && bits != null && bits.intValue() > 8;
				boolean swap = ow && decParam.byteOrder != enc.byteOrder;
				ds.writeHeader(out, enc, Tags.PixelData, ow ? VRs.OW : VRs.OB, len);
				if (len == -1) {
					// Re-writes each Item header with its length and copies its bytes until a
					// non-Item tag is read, then writes the sequence delimiter.
					parser.parseHeader();
					while (parser.getReadTag() == Tags.Item) {
						int itemlen = parser.getReadLength();
						ds.writeHeader(out, enc, Tags.Item, VRs.NONE, itemlen);
						copy(fiis, out, itemlen, buffer);
						parser.parseHeader();
					}
					ds.writeHeader(out, enc, Tags.SeqDelimitationItem,
							VRs.NONE, 0);
				} else if (swap) {
					// readFully fills each chunk, and adjacent bytes are swapped pairwise; e.g.
					// len 2050 is handled as 1024, 1024 and 2 bytes.
					for (int toRead = len, rlen; toRead > 0; toRead -= rlen) {
						fiis.readFully(buffer, 0, rlen = Math.min(toRead, buffer.length));
						for (int i = 0; i + 1 < rlen; i += 2) {
							byte b = buffer[i];
							buffer[i] = buffer[i + 1];
							buffer[i + 1] = b;
						}
						out.write(buffer, 0, rlen);
					}
				} else {
					copy(fiis, out, len, buffer);
				}
			}
			if (isDebug) {
				sysLog.debug("writeTo -> parse and write rest of dataset ..... ");
			}
			// Parses the remaining elements, and subSet writes only from Pixel Data onward so the
			// elements written earlier are not repeated.
			parser.parseDataset(parser.getDcmDecodeParam(), -1);
			ds.subSet(Tags.PixelData, -1).writeDataset(out, enc);
			sysLog.info("writeTo for file '" + file.getName() + "' - done in :"
					+ (System.currentTimeMillis() - stop));
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				// Close errors are ignored so they cannot hide an exception already thrown.
				fiis.close();
			} catch (IOException ignore) {
			}
		}
	}

	private void writeDs(Dataset ds,OutputStream out,DcmEncodeParam enc) throws IOException
	{
		// writeFile adds the file meta information before the dataset, while writeDataset writes
		// the dataset alone.
		if (writefmI)
			ds.writeFile(out, enc);
		else
			ds.writeDataset(out, enc);
	}
		
	
	/**
	 * A null or empty request keeps the source syntax. With ordering, entries are scanned in list
	 * order and the first entry that matches any category is returned; without ordering, the
	 * priority is existing, native LE, native, then compressible. E.g. "A,B" with A compressible
	 * and B equal to the source returns A with ordering and B without it.
	 */
	private String getBestTsx(DcmDecodeParam dcmDecode, String existingTsx,
			String requestedTsxStr, boolean useOrdering, boolean hasPixelData) {
		sysLog
				.info("writeTo -> getBestTsx, existing '" + existingTsx
						+ "'->encapsulated(" + dcmDecode.encapsulated
						+ ") , requestedTsx '" + requestedTsxStr
						+ "', useOrdering :" + useOrdering + ", hasPixelData :"
						+ hasPixelData);
		if (requestedTsxStr == null || requestedTsxStr.length() == 0) {
			sysLog
					.info("writeTo -> getBestTsx, tsxUIDList==null -> use TransferSyntaxUID of existing file also for new file :"
							+ existingTsx);
			return existingTsx;
		}

		// Entries are not trimmed, so an entry with surrounding spaces matches nothing.
		String[] requestedTsx = requestedTsxStr.split(",");
		String myTsx = null;
		String natTsx = null;
		String natLeTsx = null;
		String compTsx = null;

		for (int i = 0; i < requestedTsx.length; i++) {
			if (requestedTsx[i].equals(existingTsx)) {
				myTsx = requestedTsx[i];
				sysLog.info("writeTo -> getBestTsx, found my TSX '" + myTsx
						+ "'");
				if (useOrdering) {
					return myTsx;
				}
			}
			if (natLeTsx == null && DtoTsxHelper.isNativeLETsx(requestedTsx[i])) {
				natLeTsx = requestedTsx[i];
				sysLog.info("writeTo -> getBestTsx, found LE TSX '" + natLeTsx
						+ "'");
				if (useOrdering) {
					return natLeTsx;
				}
			}	
			if (natTsx == null && DtoTsxHelper.isNativeTsx(requestedTsx[i])) {
				natTsx = requestedTsx[i];
				sysLog.info("writeTo -> getBestTsx, found NATIVE TSX '"
						+ natTsx + "'");
				if (useOrdering) {
					return natTsx;
				}
			}
			// Compression is offered only when Pixel Data exists and the source is not already
			// encapsulated.
			if (hasPixelData && compTsx == null && !dcmDecode.encapsulated
					&& DtoTsxHelper.isCompressAbleTsx(requestedTsx[i])) {
				compTsx = requestedTsx[i];
				sysLog.info("writeTo -> getBestTsx, found COMPRESS TSX '"
						+ compTsx + "'");
				if (useOrdering) {
					return compTsx;
				}
			}
		}
		
	
		
		return myTsx != null ? myTsx : (natLeTsx != null ? natLeTsx : (natTsx != null ? natTsx : (compTsx != null ? compTsx:"1.2.840.10008.1.2")));// 1)
																// the TSX of
																// the dataset,
																// 2) the first
																// native LE TSX,
																// 3) the first
																// native TSX,
																// 4) the first
																// pixeldata
																// compression,
																// 5) implicit
																// LE as default
	}
	
	private Dataset anonymize(Dataset ds) {

		// The table keys are the string form of each DatasetEncrypter.ENC_TAGS value, each mapped
		// to an empty string; the returned dataset replaces the parsed one.
		Hashtable tags = new Hashtable();
		for (int i = 0; i < DatasetEncrypter.ENC_TAGS.length; i++) {
			tags.put("" + DatasetEncrypter.ENC_TAGS[i], "");
		}
		
		return new DatasetPseudonymization().pseudonymizeDataset(ds, tags);
	}

	private void copy(FileImageInputStream fiis, OutputStream out, int totLen,
			byte[] buffer) throws IOException {
		// read may return fewer bytes than asked, so the loop runs until totLen bytes have been
		// copied; an early end of file throws EOFException, and a totLen of 0 copies nothing.
		for (int toRead = totLen, rlen; toRead > 0; toRead -= rlen) {
			rlen = fiis.read(buffer, 0, Math.min(toRead, buffer.length));
			if (rlen == -1) {
				throw new EOFException();
			}
			out.write(buffer, 0, rlen);
		}
	}

	public static void main(String[] args) throws Exception {

		// Reloads the logging configuration from log4j.xml, checking it every 60 seconds.
		DOMConfigurator.configureAndWatch("log4j.xml", 60 * 1000);

		String tsxList = "1.2.840.10008.1.2.1,1.2.840.10008.1.2.4.57,1.2.840.10008.1.2.4.70";
		
		// args[0] is the source file, args[1] the request list and args[2] the ordering flag,
		// which is true only for "true" in any case; output always goes to test_new.dcm with file
		// meta information and without pseudonymization.
		File srcFile = new File(args[0]);
		File outFile = new File("test_new.dcm");
		
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			DatasetWriter dsWriter = new DatasetWriter(false,Boolean.valueOf(args[2]).booleanValue(),true);
			dsWriter.writeTo(srcFile, out, args[1]);
		} finally {
			out.close();
		}

	}

}
