/*
 * Checks LockObject's wait and release. A helper thread calls lockAndWait, and the tests either
 * empty a LockObjectControlTable bound to the lock or let its timeout pass, then check isLocked
 * and isAutoReleased.
 */
package com.melvitro.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LockObjectTest {

	/** Starts a thread that locks and waits on lock, and returns once it waits. */
	private static Thread waiter(LockObject lock) throws Exception {
		Thread t = new Thread(() -> {
			try {
				lock.lockAndWait();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// Polls until the thread is in its timed wait or has died, so the removals below only
		// happen once it waits.
		while (t.getState() != Thread.State.TIMED_WAITING && t.isAlive())
			Thread.sleep(5);
		return t;
	}

	@Test
	void controlTableReleasesWaiterWhenItsLastEntryIsRemoved() throws Exception {
		LockObject lock = new LockObject("test", 10000);
		LockObjectControlTable table = new LockObjectControlTable(lock);
		table.put("a", "1");
		table.put("b", "2");
		Thread t = waiter(lock);
		table.remove("a");
		// The 300 ms join gives a wrong early release time to show up before the last entry goes.
		t.join(300);
		assertTrue(t.isAlive(), "released while an entry is left");
		table.remove("b");
		t.join(5000);
		assertFalse(t.isAlive());
		assertFalse(lock.isLocked());
		assertFalse(lock.isAutoReleased(), "counted as timeout although released");
	}

	@Test
	void waitEndsAtTimeoutAsAutoRelease() throws Exception {
		// The 200 ms timeout with no table means the waiter must end by itself and report an auto
		// release.
		LockObject lock = new LockObject("test", 200);
		Thread t = waiter(lock);
		t.join(5000);
		assertFalse(t.isAlive());
		assertFalse(lock.isLocked());
		assertTrue(lock.isAutoReleased());
	}
}
