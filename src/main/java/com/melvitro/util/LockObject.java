package com.melvitro.util;

/**
 * A wait/notify flag. One thread waits while another calls releaseLock.
 */
public  class  LockObject {
	private boolean lock = false;
	private  String name = "";
	private  int waitTime = 0;
	
	//time at which the waiting started
	private long stop = 0;
	
	private  boolean  autoReleased  = true;

	private  boolean ignoreAutoReleased = false;

	public LockObject(String name){
		
		//name plus object id
		this.name = name + "." + hashCode();
	}//LockObject
	
	public LockObject(String name,int waitTime){
		
		//name plus object id
		this.name = name + "." + hashCode();
		
		this.waitTime = waitTime;
	}//LockObject	
	private void lock(){
		if (lock){
			Thread.dumpStack();
		}//if
		
		lock = true;
	}//lock
	
	private void checkLocked() throws  InterruptedException{
		synchronized (this){
			if (!lock)
				return;
		
			autoReleased = true;
			stop = System.currentTimeMillis();
			
			// A waitTime of 0 waits until notified, with no timeout.
			if (waitTime != 0)
				wait(waitTime);
			else
				wait();
	
			//the lock is cleared after waiting, whether released or timed out
				lock = false;
		}//synchriozed
	}//checkLocked

	public synchronized void releaseLock(){
		// isAutoReleased stays true only if the wait ended without a counted release.
		// ignoreAutoReleased skips just one release, since every release resets it.
		if (!ignoreAutoReleased)
			autoReleased = false;
		
		ignoreAutoReleased = false;
		
		synchronized (this){
			
			if (!lock)
				return;

			lock = false;
			notify();
		}//synchronized;
	}//releaseLock
	
	public boolean isLocked(){
		return (lock);
	}//isLocked
	
	public synchronized void waitAndLock() throws Exception {
		checkLocked();
		lock();
	}//waitAndLock

	/**
	 * Sets the flag first, so the caller blocks until releaseLock or the timeout.
	 */
	public void lockAndWait() throws Exception {
		lock();
		checkLocked();
	}//lockAndWait
	
	public void waitForRelease() throws Exception {
		checkLocked();
	}//waitForRelease
	
	public boolean isAutoReleased() {
		return autoReleased;
	}//isAutoReleased

	public int getWaitTime() {
		return waitTime;
	}//getWaitTime

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}//setWaitTime

	public boolean isIgnoreAutoReleased() {
		return ignoreAutoReleased;
	}

	public void setIgnoreAutoReleased(boolean ignoreAutoReleased) {
		this.ignoreAutoReleased = ignoreAutoReleased;
	}//setIgnoreAutoReleased
}
