/*
 * Groups three HashMaps of instance records, for all, failed and succeeded instances, keyed the
 * same way. Getters return the live maps, so FSCheck's removals and puts change this object
 * directly, while the all-instances map keeps every entry.
 */
package com.melvitro.util.consistency;

import java.util.HashMap;

public class InstanceConsistencyMap {
	private HashMap allInstances = new HashMap();
	private HashMap failedInstances = new HashMap();
	private HashMap succesInstances = new HashMap();
	
	public InstanceConsistencyMap() {
		
	}
	
	public HashMap getAllInstances() {
		return allInstances;
	}
	public void setAllInstances(HashMap allInstances) {
		this.allInstances = allInstances;
	}

	public HashMap getFailedInstances() {
		return failedInstances;
	}
	public void setFailedInstances(HashMap failedInstances) {
		this.failedInstances = failedInstances;
	}
	public HashMap getSuccesInstances() {
		return succesInstances;
	}
	public void setSuccesInstances(HashMap succesInstances) {
		this.succesInstances = succesInstances;
	}
	
}
