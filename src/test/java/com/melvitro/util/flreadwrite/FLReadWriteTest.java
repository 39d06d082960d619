/*
 * Tests the file location readers and writers in a temp directory. FLWriter writes to a side file
 * and leaves a <uid>.flush file for a flusher to rename. FLWriterOld replaces the target in place.
 * FLReader opens local files, optionally waiting for a pending flush, or fetches http references
 * with a POST. Error cases check that empty or failed writes leave nothing behind or keep the
 * original.
 */
package com.melvitro.util.flreadwrite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FLReadWriteTest {

	@TempDir
	Path dir;

	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "FLReadWriteTest");
	private final byte[] data = "DICM instance bytes".getBytes();

	/**
	 * Reads the stream to its end and closes it even if reading fails.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	void flushedFileReadsBackOnceTheFlushIsDone() throws Exception {
		File file = new File(dir.toFile(), "1.2.3");
		// A new FLWriter on a missing file reports no instance. After free, the write file is gone
		// and the data sits in the flush file.
		FLWriter w = new FLWriter(file, log);
		assertFalse(w.instanceExists());
		OutputStream out = w.openFile(log);
		out.write(data);
		w.free(log);
		assertTrue(w.isOrigFileWriten());
		assertFalse(w.getWriteFile().exists());
		// the flusher renames "<uid>.flush" to "<uid>" later; the reader waits for it
		Thread flusher = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			// The rename after 300 ms means openInput with wait true must block until the final
			// file appears.
			w.getFlushFile().renameTo(file);
		});
		flusher.start();
		assertArrayEquals(data, readAll(new FLReader().openInput(file, log, true)));
		flusher.join();
	}

	@Test
	void oldWriterReplacesTheFile() throws Exception {
		File file = new File(dir.toFile(), "1.2.4");
		Files.write(file.toPath(), "old".getBytes());
		FLWriterOld w = new FLWriterOld(file, true, 3, 10);
		assertTrue(w.instanceExists());
		// The write goes to a temp file, and free renames it over the existing "old" file.
		w.openFile(log).write(data);
		w.free(log);
		assertTrue(w.isOrigFileWriten());
		assertArrayEquals(data, readAll(new FLReader().openInput(file, log)));
		// the temp file is renamed over the original (where a rename cannot replace, the original is first kept aside)
		assertEquals(1, dir.toFile().list().length);
	}

	@Test
	void httpReferenceIsReadThroughDcmHttpClient() throws Exception {
		// Port 0 lets the system pick a free port; the handler records method and URI and replies
		// with the data.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] request = new String[1];
		server.createContext("/", ex -> {
			request[0] = ex.getRequestMethod() + " " + ex.getRequestURI();
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.start();
		try {
			// A File whose path is an http URL makes FLReader fetch it over HTTP instead of from
			// disk.
			File ref = new File("http://127.0.0.1:" + server.getAddress().getPort() + "/wado/1.2.5");
			// the log may be null on the http path as on the local one
			assertArrayEquals(data, readAll(new FLReader().openInput(ref, null)));
			// The reference is requested with a POST to its path.
			assertEquals("POST /wado/1.2.5", request[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void writerRefusesEmptyOrBlockedWritesAndCleansUp() throws Exception {
		File file = new File(dir.toFile(), "1.2.6");
		FLWriter empty = new FLWriter(file, log);
		// Freeing a writer with nothing written throws and leaves no file.
		empty.openFile(log);
		assertThrows(Exception.class, () -> empty.free(log));
		assertEquals(0, dir.toFile().list().length);

		FLWriter failed = new FLWriter(file, log);
		OutputStream out = failed.openFile(log);
		out.write(data);
		// The true flag marks the write as failed: the original is not written and the side files
		// are removed.
		failed.free(out, log, true);
		assertFalse(failed.isOrigFileWriten());
		assertEquals(0, dir.toFile().list().length);

		FLWriter first = new FLWriter(file, log);
		first.openFile(log).write(data);
		first.free(log);
		// A second FLWriter for a uid whose flush file is still pending throws.
		assertThrows(Exception.class, () -> new FLWriter(file, log));

		File stored = new File(dir.toFile(), "1.2.9");
		Files.write(stored.toPath(), data);
		// An existing stored file is detected without creating a .write file.
		assertTrue(new FLWriter(stored, log).instanceExists());
		assertFalse(new File(dir.toFile(), "1.2.9.write").exists());
	}

	@Test
	void oldWriterErrorOrEmptyOutputKeepsTheOriginal() throws Exception {
		File file = new File(dir.toFile(), "1.2.7");
		Files.write(file.toPath(), "old".getBytes());
		// Empty output and a failure flag both make free throw, keep the old content and leave no
		// temp file.
		FLWriterOld empty = new FLWriterOld(file, false, 3, 10);
		empty.openFile(log);
		assertThrows(Exception.class, () -> empty.free(log));
		FLWriterOld failed = new FLWriterOld(file, false, 3, 10);
		OutputStream out = failed.openFile(log);
		out.write(data);
		assertThrows(Exception.class, () -> failed.free(out, log, true));
		assertFalse(failed.isOrigFileWriten());
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
		assertEquals(1, dir.toFile().list().length);
	}

	@Test
	void missingFileFailsWithoutWaiting() throws Exception {
		File file = new File(dir.toFile(), "1.2.8");
		FLReader reader = new FLReader();
		// Without the wait argument, and with false, a missing file throws at once with a message
		// from FLReader.openFile.
		Exception e = assertThrows(Exception.class, () -> reader.openInput(file, log));
		assertTrue(e.getMessage().startsWith("FLReader.openFile"), e.getMessage());
		assertThrows(Exception.class, () -> reader.openInput(file, log, false));
		long start = System.currentTimeMillis();
		// Even with waiting on, a missing file with no pending flush throws FileNotFoundException
		// within a second.
		assertThrows(FileNotFoundException.class, () -> reader.openInput(file, log, true));
		assertTrue(System.currentTimeMillis() - start < 1000);
	}
}
