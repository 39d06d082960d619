/*
 * Mutable per-instance state: a value string, plus an association reference fixed at construction.
 */
package com.melvitro.util.flreadwrite;

/**
 * Write state of one SOP instance in an FLCacheInstanceWriter: FLCacheInstanceWriter.STATE_START, or
 * "md5:&lt;hash&gt;" once written. Writers and readers also synchronize on it.
 */
public class FlCacheInstance
{
	private String		value			= null;
	private Object		hashRefToAssoc	= null;

	public FlCacheInstance(String value, Object hashRefToAssoc)
	{
		this.value = value;
		this.hashRefToAssoc = hashRefToAssoc;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		// The assoc part appears only for a non-null reference, so a plain state prints as
		// FlCacheInstance[value].
		return "FlCacheInstance[" + value + (hashRefToAssoc == null ? "" : ", assoc " + hashRefToAssoc) + "]";
	}
}
