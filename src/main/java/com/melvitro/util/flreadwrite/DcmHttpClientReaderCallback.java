/*
 * Declares a single hook that receives an input stream to consume and may throw any exception.
 */
package com.melvitro.util.flreadwrite;

import java.io.InputStream;

interface DcmHttpClientReaderCallback{
	public void read(InputStream in)throws Exception;
}
