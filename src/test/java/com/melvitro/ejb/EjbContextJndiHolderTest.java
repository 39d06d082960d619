/*
 * Looks up the util bean on archive1, has it call the bean on archive2, and expects this machine's
 * file separator back, so both hosts must be running.
 */
package com.melvitro.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvitro.session.UtilConnect;

import java.io.File;

import org.junit.jupiter.api.Test;

class EjbContextJndiHolderTest {

	@Test
	void utilBeanIsLookedUpOnOneHostAndCallsOnToAnother() throws Exception {
		UtilConnect connect = new UtilConnect("archive1:1099");
		connect.create();
		// the bean on archive1 looks the bean on archive2 up in its turn
		assertEquals(File.separator, connect.getRemoteFileSeparator("archive2:1099"));
		connect.remove();
	}
}
