/*
 * Runs the archive layer end to end over the DICOM files named on the command line. Each file is
 * read, copied through an FLWriter into a directory per series while its MD5 is computed, and
 * converted into a DtoHolder of rows. All holders are then flushed in one StoreDBManag call, and
 * only after that are the written files renamed to their final names. The studies of the patient
 * the flush returns first are then queried, the first file's instance is written back out, and its
 * study is deleted. The query, write-out and delete all depend on the rows and files left by the
 * store step.
 */
package branevel;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.data.db.StoreDBManag;
import com.melvitro.delete.DtoAndFsDelete;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.log.base.Action;
import com.melvitro.reader.DataSetReader;
import com.melvitro.reader.dicom.convert.DatasetToFilter;
import com.melvitro.reader.dicom.convert.DtoToDataset;
import com.melvitro.util.Util;
import com.melvitro.util.flreadwrite.FLWriter;
import com.melvitro.writer.DatasetWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;

import org.apache.log4j.xml.DOMConfigurator;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;

/**
 * Uses the archive layer as the archive's server does: stores the DICOM files given (each file in
 * the location directory of its series through FLWriter, its rows through DcmToDto and
 * StoreDBManag), answers a STUDY query for the patient of the first file, writes that file's
 * instance out through DatasetWriter and deletes its study through DtoAndFsDelete. The location
 * directory is the system property archive.location.dir, else "archive" in the working directory.
 */
public class ArchiveExample {

	public static void main(String[] args) throws Exception {
		// log4j takes its configuration from log4j.xml in the working directory and keeps watching
		// that file for changes.
		DOMConfigurator.configureAndWatch("log4j.xml", 10);
		if (args.length == 0)
			throw new Exception("usage: ArchiveExample FILE...");
		// One message object collects the lines of every step; it is handed to the writers, the
		// store, the filter and the delete.
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("ArchiveExample"), "store, query, write out and delete");
		String host = InetAddress.getLocalHost().getHostName();
		// The absolute path is stored in each location row, so the files can be found again
		// whatever the working directory is later.
		String mnt = new File(System.getProperty("archive.location.dir", "archive")).getAbsolutePath();

		// store: the file goes to <mnt>/<study UID>/<series UID>/<SOP instance UID> on this host
		HashMap<String, FileLocationDto> fls = new HashMap<String, FileLocationDto>();
		// All holders are kept so the rows of every file are stored in a single flush.
		ArrayList<DtoHolder> holders = new ArrayList<DtoHolder>();
		// The writers are kept because the renaming must wait until the rows are stored.
		ArrayList<FLWriter> writers = new ArrayList<FLWriter>();
		// The first dataset read decides the study that is queried, written out and deleted.
		Dataset first = null;
		for (String name : args) {
			Dataset ds = new DataSetReader().readDataSet(new File(name), false);
			String tsx = ds.getFileMetaInfo().getTransferSyntaxUID(), seriesUID = ds.getString(0x0020000E, 0);
			// There is one FileLocationDto per series, so files of the same series share a
			// directory and add only one location row.
			FileLocationDto fl = fls.get(seriesUID);
			if (fl == null) {
				fl = new FileLocationDto();
				fl.setValues(new Object[] { null, null, "FL1", host, mnt, ds.getString(0x0020000D, 0) + "/" + seriesUID });
				// The directory tree is created before the first write; directories that already
				// exist are left as they are.
				fl.toDir().mkdirs();
			}
			// written as "<uid>.write", renamed to "<uid>.flush"; the md5 is taken on the way
			FLWriter w = new FLWriter(fl.toFile(ds.getString(0x00080018, 0)), log);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The digest sees exactly the bytes copied from the source file. Try-with-resources
			// closes the stream before free() is called.
			try (OutputStream out = new DigestOutputStream(w.openFile(log), md5)) {
				Files.copy(new File(name).toPath(), out);
			}
			w.free(log);
			writers.add(w);

			DtoHolder holder = new DtoHolder(DcmToDto.CStore);
			DcmToDto conv = new DcmToDto(DcmToDto.CStore, holder);
			// In CStore mode the converter fills the holder with the DTOs built from the dataset.
			conv.convertSReturn(ds);
			InstanceDto inst = (InstanceDto) conv.getLastUsedDto(19);
			// digest() yields 16 bytes, which are stored as 32 lowercase hex characters in field
			// 12 of the instance; the digest also resets for the next file.
			inst.setDtoValueFast(12, HexFormat.of().formatHex(md5.digest()));
			inst.setFlList(fl.getFlName());
			inst.setDtoValueFast(27, tsx);
			// The header bytes are encoded in the file's own transfer syntax and stored in field 4
			// of the instance's header DTO.
			inst.getDcmHeader().setDtoValueFast(4, new Util().datesetToByteA(ds, tsx));
			// a new location is stored as a row of its series
			if (fls.put(seriesUID, fl) == null)
				holder.addExtDto(fl, conv.getLastUsedDto(11));
			holders.add(holder);
			first = first == null ? ds : first;
		}
		// Every holder is stored in one call; the first value of the returned map is taken as the
		// patient, and an empty map makes next() throw.
		PatientDto pat = (PatientDto) new StoreDBManag().flushDtoHolders(holders, log).values().iterator().next();
		// the rows are stored: the files take their names, as the flusher does
		for (FLWriter w : writers)
			w.getFlushFile().renameTo(w.getOrigFile());
		System.out.println("stored patient " + pat.getPatID() + " " + pat.getFamilyName() + "^" + pat.getGivenName() + ": "
				+ args.length + " files");

		// query: the studies of the patient, at STUDY level
		Dataset keys = DcmObjectFactory.getInstance().newDataset();
		// The studies are selected by patient ID; the tags in the loop below are put without
		// values so that they come back in the answers.
		keys.putXX(0x00100020, pat.getPatID());
		for (int tag : new int[] { Tags.PatientName, 0x0020000D, 0x00080020, 0x00080050, 0x00080061, 0x00201206, 0x00201208 })
			keys.putXX(tag);
		DtoConnect connect = new DtoConnect();
		ArrayList patients;
		try {
			// The connection is released in the finally block even when the fetch throws.
			connect.create(1);
			// The keys become a filter at STUDY level, and the fetcher returns patient DTOs that
			// carry their studies.
			patients = new DtoSqlFetcher(connect, new DatasetToFilter(null, log).convert(keys, "STUDY")).all();
		} finally {
			connect.remove();
		}
		DtoToDataset toDataset = new DtoToDataset(DcmObjectFactory.getInstance());
		for (Object p : patients)
			for (Object s : ((PatientDto) p).getStudies()) {
				// Each patient and study pair is turned back into a dataset limited to the
				// requested keys.
				Dataset a = toDataset.convert((PatientDto) p, (StudyDto) s, null, null, keys, false);
				System.out.println("study " + a.getString(0x0020000D, 0) + " date " + a.getString(0x00080020, 0)
						+ " accession " + a.getString(0x00080050, 0) + " modalities " + String.join("\\", a.getStrings(0x00080061))
						+ " series " + a.getString(0x00201206, 0) + " instances " + a.getString(0x00201208, 0));
			}

		// write out: the first file's instance from its location, in Explicit VR Little Endian
		File out = File.createTempFile("ArchiveExample", ".dcm");
		// The temporary file is removed when the JVM exits.
		out.deleteOnExit();
		try (OutputStream o = new FileOutputStream(out)) {
			// The instance is found through the location of its series and its instance UID; the
			// last argument is the transfer syntax written.
			new DatasetWriter(false, false, true).writeTo(fls.get(first.getString(0x0020000E, 0)), o,
					first.getString(0x00080018, 0), "1.2.840.10008.1.2.1");
		}
		System.out.println("wrote " + first.getString(0x00080018, 0) + " to " + out + ": " + out.length() + " bytes");

		// delete: the study of the first file, rows and location directories
		StudyDto study = new StudyDto();
		// Only the study UID is set; deleteTree uses it to find the rows and directories to
		// remove.
		study.setStudyUID(first.getString(0x0020000D, 0));
		new DtoAndFsDelete(log, 2).deleteTree(study);
		System.out.println("deleted study " + study.getStudyUID());
	}
}
