/*
 * Shares one FLCacheInstanceWriter among all callers that use the same file location holder ID.
 * getWriter hands the writer out and counts the use; release takes the use back and removes the
 * writer once it is idle. Both lock the same map, so a writer can't be removed between being found
 * and being counted.
 */
package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.util.HashMap;

/**
 * Manages the FLCacheInstanceWriters, one per file location holder ID, registered in
 * FLCacheInstanceWriter.getMapFLCacheInstanceWriter() so that syncForRead finds them.
 */
public class FLCache
{
	/**
	 * Whether the writers share their directories with other cluster nodes (then they hold an
	 * SFileLock): only when the system property "archive.flcache.cluster" is "true".
	 */
	public static class ClusterService
	{
		public boolean isClusterUsed()
		{
			// Boolean.getBoolean rereads the property on every call, so a change made at runtime
			// shows at the next check.
			return Boolean.getBoolean("archive.flcache.cluster");
		}
	}

	private static final ClusterService	clusterService	= new ClusterService();

	public static ClusterService getClusterService()
	{
		return clusterService;
	}

	/**
	 * Gives the writer registered for usedFL, creating and registering it first if there is none, and
	 * counts one use of it. Each call is ended by release.
	 */
	public static FLCacheInstanceWriter getWriter(File dir, FileLocationDto usedFL, ArchiveLogMessage log, boolean allowExistingFile) throws Exception
	{
		HashMap<String, FLCacheInstanceWriter> map = FLCacheInstanceWriter.getMapFLCacheInstanceWriter();
		synchronized (map)
		{
			FLCacheInstanceWriter w = map.get(usedFL.getFileLocationTmpHolderID());
			if (w == null)
			{
				// dir, log and allowExistingFile matter only here; later callers with the same ID
				// get the existing writer whatever they pass.
				w = new FLCacheInstanceWriter(dir, usedFL, log, allowExistingFile);
				map.put(usedFL.getFileLocationTmpHolderID(), w);
			}
			w.increaseUseCnt();
			return w;
		}
	}

	/**
	 * Ends one use of w. When no use and no instance is left, w is removed: unregistered, its
	 * storeinfo file (and lock) deleted.
	 */
	public static void release(FLCacheInstanceWriter w, ArchiveLogMessage log) throws Exception
	{
		synchronized (FLCacheInstanceWriter.getMapFLCacheInstanceWriter())
		{
			w.decreaseUseCnt();
			// A writer that still holds instances stays registered after its last release.
			if (w.getUseCnt() == 0 && w.instnaceSize() == 0)
				w.remove(log);
		}
	}
}
