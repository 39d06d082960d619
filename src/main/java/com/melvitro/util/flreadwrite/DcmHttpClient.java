/*
 * Opens a POST connection to a URL with one timeout in milliseconds for both connecting and
 * reading, and hands back the response stream, which the caller must close.
 */
package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DcmHttpClient {
	
	
	public InputStream getInptu(URL url, int timeout, ArchiveLogMessage log) throws Exception{
		HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
		urlConn.setConnectTimeout(timeout);
		urlConn.setReadTimeout(timeout);
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);

		urlConn.setRequestMethod("POST");

		urlConn.connect();
		// The log is optional; with a null log the connection is made without a message.
		if(log!=null) { log.info("DcmHttpClient connected TO :"+url);}
		return urlConn.getInputStream();
	}
}
