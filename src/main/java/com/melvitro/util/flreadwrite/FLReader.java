package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;

/**
 * Opens input for files written through FLWriter, either from the local file system or from an
 * http reference stored as a File path.
 */
public class FLReader {

	private static Logger logger = Logger.getLogger(FLReader.class);
	
	public FLReader(){}
	/** 
	 * open File InputStream; if that fails and retryIfFlushFile is set, wait while the flush file exists
	 * (up to 300 * 100 ms) and try again
	 * @param file  FLWriterOld.getOrigFile
	 * @param log
	 * @param retryIfFlushFile
	 * @return InputStream
	 * @throws Exception
	 */
    public InputStream openInput(File file, ArchiveLogMessage log, boolean retryIfFlushFile) throws Exception {
        InputStream in = null;
        try {
        	in = new FileInputStream(file);
        } catch (Exception e) {
        	// file exists not (jet)
        	log.addWarn("ERROR FLReader openInput :"+file.getAbsolutePath() + ", retryIfFlushFile :"+retryIfFlushFile);
        	if(retryIfFlushFile) {
        		log.addWarn("FLReader openInput ..  retryIfFlushFile  == true,  try to wait for file :"+file.getAbsolutePath() );
        		// check if flush file is there
        		File fFlush = new File(file.getPath()+".flush");
        		// wait up to 300 * 100 ms, check for flush file, that can exists for any reason
        		int cnt=0;
        		// The wait ends when the flush file is gone or after 300 checks, so at most 300 *
        		// 100 ms = 30 s. With no flush file present, the open is retried once at once.
        		while(fFlush.exists() && cnt < 300) {
                	log.addWarn("FLReader openInput .... retryIfFlushFile == true .... and flush file found : "+fFlush.getAbsolutePath() +", wait 100 ms ..., retry :"+cnt+" / 300 ");
        			// An interrupt ends the method with InterruptedException.
        			Thread.sleep(100L);
        			cnt++;
        		}
            	log.addWarn("FLReader openInput ..  try to recreate FileInputStream :"+file.getAbsolutePath() + ", fExists :"+file.exists());
            	in = new FileInputStream(file);
            	// A second failure throws FileNotFoundException from the constructor, not the
            	// wrapped Exception below.
            	return in;
        	}
        	// Reached only when retryIfFlushFile is false.
        	log.addError("Error: FLReader.openFile: create FileInput  Input for file is NULL :"+file.getAbsolutePath());
        	log.addError("Error: FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());
        	throw new Exception("FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());
        }
        return in;
    }
	/** 
	 * open File InputStream or call HTTP reader if required
	 * 
	 * @param file  FLWriterOld.getOrigFile
	 * @param log
	 * @return InputStream
	 * @throws Exception
	 */
    public InputStream openInput(File file, ArchiveLogMessage log) throws Exception {
        InputStream in = null;
        try {
        	// Any path starting with "http" (so also "https") goes to DcmHttpClient; every other
        	// path is opened locally.
        	if(!file.getPath().startsWith("http")) {
        		if(log!=null) { log.addInfo("FLReader found FileSystem reference - open FileInputStream with http to :"+file.getPath());}
        	    in = new FileInputStream(file);
        		return in;
        	} else {
        		String urlPath = file.getPath();
        		// File collapses "://" to ":/", restore it
        		if(urlPath.indexOf("://") == -1 && urlPath.indexOf(":/") !=-1) {
        			urlPath = urlPath.replaceAll(":/", "://");
        		}
        		if(log!=null) { log.addInfo("FLReader found http reference - open DcmHttpClientInputStream with http to :"+urlPath);}
        	    in = (new DcmHttpClient().getInptu(new URL(urlPath), 60000, log));
        	    return in;
        	}
        } catch (Exception e) {
        	// log may be null here. The caught exception is not chained, so callers get only the
        	// path.
        	if(log!=null) { log.addError("Error: FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());}
        	throw new Exception("FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());
        }
    }
	/** 
	 * open FileImageInputStream; if that fails and retryIfFlushFile is set, wait while the flush file exists
	 * (up to 300 * 100 ms) and try again
	 * @param file
	 * @param log
	 * @param retryIfFlushFile
	 * @return FileImageInputStream 
	 * @throws Exception
	 */
    public FileImageInputStream openFileImageInput(File file, ArchiveLogMessage log, boolean retryIfFlushFile) throws Exception {
    	// Same flush-file retry rules as openInput(file, log, retryIfFlushFile), but for an image
    	// stream.
    	FileImageInputStream fInp = null;
        try {
        	fInp = new FileImageInputStream(file);
        } catch (Exception e) {
        	// file exists not (jet)
        	log.addWarn("ERROR FLReader openFileImageInput :"+file.getAbsolutePath() + ", retryIfFlushFile :"+retryIfFlushFile);
        	if(retryIfFlushFile) {
        		log.addWarn("FLReader openFileImageInput ..  retryIfFlushFile  == true,  try to wait for file :"+file.getAbsolutePath() );
        		// check if flush file is there
        		File fFlush = new File(file.getPath()+".flush");
        		// wait up to 300 * 100 ms, check for flush file, that can exists for any reason
        		int cnt=0;
        		while(fFlush.exists() && cnt < 300) {
                	log.addWarn("FLReader openFileImageInput .... retryIfFlushFile == true .... and flush file found : "+fFlush.getAbsolutePath() +", wait 100 ms ..., retry :"+cnt+" / 300 ");
        			Thread.sleep(100L);
        			cnt++;
        		}
            	log.addWarn("FLReader openFileImageInput ..  try to recreate FileImageInputStream :"+file.getAbsolutePath() + ", fExists :"+file.exists());
            	fInp = new FileImageInputStream(file);
            	return fInp;
        	}
        	log.addError("Error: FLReader.openFile: create FileInput  Input for file is NULL :"+file.getAbsolutePath());
        	log.addError("Error: FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());
        	throw new Exception("FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());
        }
        return fInp;
    }
	/** 
	 * open FileImageInputStream or MemoryCacheImageInputStream over HTTP if required
	 * 
	 * @param file
	 * @param log
	 * @return ImageInputStream
	 * @throws Exception
	 */
    public ImageInputStream openFileImageInput(File file, ArchiveLogMessage log) throws Exception {
    	// log may be null; then the class logger is used.
    	if(log!=null) { log.addFinest("FLReader openFileImageInput :"+file.getPath());} else  { logger.debug("FLReader openFileImageInput :"+file.getPath()); } 
    	// Local files get no flush-file wait in this variant.
    	if(!file.getPath().startsWith("http")) {
    		FileImageInputStream fInp = null;
    		try {
    			fInp = new FileImageInputStream(file);
    			return fInp;
    		} catch (Exception e) {
    			if(log!=null) { log.addError("Error: FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());}
    			throw new Exception("FLReader.openFile: create FileInput  file >"+file.getAbsolutePath());
    		}
    	} else {
        	if(log!=null) { log.addFinest("FLReader found http reference - open MemoryCacheImageInputStream with http to :"+file.getAbsolutePath());} else  { logger.debug("FLReader found http reference - open MemoryCacheImageInputStream with http to :"+file.getAbsolutePath()); } 
    		String urlPath = file.getPath();
    		// File collapses "://" to ":/", restore it
    		if(urlPath.indexOf("://") == -1 && urlPath.indexOf(":/") !=-1) {
    			urlPath = urlPath.replaceAll(":/", "://");
    		}
    	    // MemoryCacheImageInputStream caches the HTTP data in memory, so image readers can
    	    // seek back over a stream that cannot seek itself.
    	    return (new MemoryCacheImageInputStream(new DcmHttpClient().getInptu(new URL(urlPath), 60000, log)));
    	}
    }
}
