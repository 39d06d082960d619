/*
 * Runs AppReleaseInfo.main with stdout captured and checks the text table it prints, both with -t
 * and as the fallback when no display is available.
 */
package branevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {

	private static String run(String... args) throws Exception {
		// The original stream is restored in finally, so a failing main never leaves later tests
		// writing into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			AppReleaseInfo.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void dashTPrintsEveryBuildDetailSortedByProperty() throws Exception {
		String[] lines = run("-t").split("\\R");
		assertEquals("BraneVel TS-3.2.0 - Release Information", lines[0]);
		assertTrue(lines[1].matches("Property\\s+Value"));
		List<String> props = new ArrayList<String>();
		// Rows start at index 2, after the title and the header; each row's property is its first
		// whitespace-separated token.
		for (int i = 2; i < lines.length; i++)
			props.add(lines[i].split("\\s+", 2)[0]);
		// one row per getter of the release info (not getClass), in property-name order
		assertEquals(Arrays.asList("buildDate", "buildHost", "buildNumber", "buildRevision", "buildTimeStamp", "company",
				"copyright", "home", "mail", "project", "version"), props);
		// Index 6 is the fifth row, which is buildTimeStamp in the sorted order above.
		assertTrue(lines[6].matches("buildTimeStamp\\s+20160724-2351"), lines[6]);
		assertTrue(lines[2].contains("2016"), lines[2]);
	}

	@Test
	void withoutDisplayTheViewerFallsBackToTheSameTable() throws Exception {
		// Skipped unless headless; in that case main prints the notice followed by the same table
		// as -t.
		assumeTrue(GraphicsEnvironment.isHeadless());
		String out = run();
		assertTrue(out.startsWith("Release information window not available"), out);
		assertTrue(out.endsWith(run("-t")), out);
	}
}
