/*
 * Parses DICOM input into a dcm4che Dataset from either a file or a stream, optionally stopping
 * before the pixel data. The boolean overloads turn the image flag into a stop tag, and the int
 * overloads feed the shared parser routine. That routine detects the file format, attaches the new
 * dataset's handler to the parser and parses up to the stop tag. The file overload opens and
 * closes its own stream, while the stream overload leaves closing to the caller.
 */
package com.melvitro.reader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

public class DataSetReader {

    /**
     * Shared factories, held statically, so every reader instance creates its parsers and datasets
     * from the same factory objects.
     */
    private static final DcmParserFactory   pFact = DcmParserFactory.getInstance();

    private static final DcmObjectFactory oFact = DcmObjectFactory.getInstance();



    public DataSetReader () {}


    public Dataset readDataSet(File file, boolean includeImage) throws Exception {
        if (includeImage){
            // When the image is wanted, -1 is passed as the stop tag, in contrast to
            // Tags.PixelData in the other branch.
            return readDataSet(file, -1);
        }else{
            // stop before the pixel data
            return readDataSet(file, Tags.PixelData);
        }
    }


    public Dataset readDataSet(InputStream in, boolean includeImage ) throws Exception {
        if (includeImage){
            return readDataSet(in, -1);
        }else{
            // stop before the pixel data
            return readDataSet(in, Tags.PixelData);
        }
    }


    /**
     * Reads Dicom data set from the file <code>file</code>.
     */
    public Dataset readDataSet(File file, int stopTag) throws Exception{
        // The stream is closed in the finally block even when parsing throws; a failure to close
        // is only printed, so the parse result or the parse exception still reaches the caller.
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return _readDataSet(in, stopTag);
        } finally {
            if ( in != null){
                try{in.close();} catch(IOException ex){ex.printStackTrace();}
            }
        }  
    }  


    /**
     * Reads Dicom data set from the input stream <code>in</code>.
     */
    public Dataset readDataSet(InputStream in, int stopTag)  throws Exception{
        // The caller owns the stream here; it is neither buffered nor closed.
        return _readDataSet(in, stopTag);
    }  


    private Dataset _readDataSet(InputStream in, int stopTag)  throws Exception{
        DcmParser parser  = null;
        Dataset   ds      = null;

        parser        = pFact.newDcmParser(in);
        // A null format means the input was not recognised, and the method then throws instead of
        // returning an empty dataset.
        FileFormat format    = parser.detectFileFormat();
        if (format != null) {
            ds      = oFact.newDataset();
            // The handler must be attached before parsing so that every parsed element is stored
            // into ds.
            parser.setDcmHandler(ds.getDcmHandler());
            parser.parseDcmFile(format, stopTag);
            return ds;
        }else{
            throw new Exception("_readDataSet: WRONG FileFormat !!  parser.detectFileFormat() >"+format);
        }
      
    }
 
	
}
