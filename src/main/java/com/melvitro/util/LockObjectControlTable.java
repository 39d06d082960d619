package com.melvitro.util;

import java.util.Hashtable;

public class LockObjectControlTable extends Hashtable {
	private LockObject lock = null;
	
	public LockObjectControlTable(LockObject lock){
		
		this.lock = lock;
	}//LockObjectControlTable
	
	public Object put(Object o , Object oo){
		return super.put(o , oo);
	}//put
	
	public Object remove(Object o){
		Object oo = super.remove(o);
		
		// A remove that leaves the table empty releases the lock, even when the key was absent.
		if (this.size() == 0){
			//release the lock once the table is empty
			lock.releaseLock();
		}//if
		
		return oo;
	}//remove
	
}//LockObjectControlTable
