/*
 * Callback that turns one instance file into an object; the caller decides which file it receives.
 */
package com.melvitro.util.flreadwrite;

import java.io.File;

/**
 * Reads one instance file for FLCacheInstanceWriter.syncForRead, which picks the file (the ".flush"
 * file while a write is held, else the plain one).
 */
public interface FLCacheInstanceReader
{
	public Object read(File f) throws Exception;
}
