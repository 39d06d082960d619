/*
 * Keeps, for one storage directory, a record of which instances are being written and which are
 * finished, and persists the finished ones to an "instance.storeinfo" file as comma-separated
 * "uid=md5:hash" records. The constructor opens that file, optionally under a cluster file lock,
 * and re-parses it on a retry. startInstanceWrite puts an entry in the "start" state, and
 * endInstanceWrite moves it to the written state and appends a record. The removal methods go
 * through reOrgInstances, which renames or deletes instance files, drops entries and then rewrites
 * the storeinfo file from what remains. syncObj guards the map and stream, and each entry's own
 * monitor is held while its value or file changes, so syncForRead can pick the ".flush" file or
 * the plain file consistently.
 */
package com.melvitro.util.flreadwrite;

import com.spirit.groups.util.SFileLock;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.log4j.Category;

public class FLCacheInstanceWriter
{
	/**
	 * Directory that holds both the storeinfo file and, in cluster mode, its lock file.
	 */
	private File						dir 						= null;
	/**
	 * Static registry keyed by file-location holder id; syncForRead looks writers up here, and
	 * within this class only remove deletes from it.
	 */
	private static HashMap<String, FLCacheInstanceWriter> mapFLCacheInstanceWriter = new HashMap<String, FLCacheInstanceWriter>();

	/**
	 * Monitor guarding mapInstances and out; setSyncObj can replace it, and syncForRead locks
	 * whatever getSyncObj returns.
	 */
	private Object 						syncObj					= new Object();
	private FileOutputStream 			out 						= null;
	private File 						file						= null;

	/**
	 * Maps sopUid to its entry, whose value is either "start" or "md5:<hash>"; entries reloaded
	 * from file hold whatever text followed the '='.
	 */
	private HashMap<String, FlCacheInstance> mapInstances			= new HashMap<String, FlCacheInstance>();
	private FileLocationDto				usedFL						= null;
	
	public static final String			STATE_START 				= "start";
	/**
	 * Used as a prefix: a finished entry's value is "md5:" followed by the hash.
	 */
	public static final String			STATE_WRITTEN 				= "md5";
	
	/**
	 * Reference count changed under syncObj; decreaseUseCnt refuses to take it below zero.
	 */
	private int 						useCnt						= 0;

	/**
	 * Set only when the cluster service reports a cluster; otherwise remains null.
	 */
	private SFileLock								fileLock					= null;


	public FLCacheInstanceWriter(File dir, FileLocationDto usedFL, ArchiveLogMessage log, boolean allowExistingFile) throws Exception
	{
		long stop = System.currentTimeMillis();
		this.dir = dir;
		
		// In cluster mode "instance.storeinfo.lock" is locked forcibly before the storeinfo file
		// is touched.
		if (FLCache.getClusterService().isClusterUsed())
		{
			this.fileLock			= new SFileLock(new File(dir, "instance.storeinfo.lock"),"FLCache");
			this.fileLock.tryLockFileForced();
		}
			
		file = new File(dir, "instance.storeinfo");

		// An existing storeinfo file means an earlier run left records; it is accepted only when
		// allowExistingFile is true, otherwise construction fails.
		if (file.exists())
		{
			log.addWarn("FLCacheInstanceWriter ... file exists ...."+file.getAbsolutePath());
			if (allowExistingFile == false)
			{
				throw new Exception("FLCacheInstanceWriter -> file exists :"+file.getAbsolutePath());
			}

			log.addWarn("FLCacheInstanceWriter ... file exists ... is flusherRetry ... recreate FLCacheInstanceWriter ...");
			InputStream in = new FileInputStream(file);
			try
			{
			// The whole file is read with one read call into a buffer sized from its length.
			byte[] b = new byte[(int)file.length()];
			in.read(b);
			
			String s = new String(b);
			
			if (log.shouldLog(Level.FINE))
				log.addFine("FLCacheInstanceWriter ... file for parse "+s);
			
			if (s.trim().length() > 0)
			{
				// E.g. "1.2=md5:ab,3.4=md5:cd," splits into "1.2=md5:ab" and "3.4=md5:cd" (the
				// trailing empty part is dropped), each then split at '=' into key and value;
				// reloaded entries carry a null hash reference.
				String str[] = s.split(",");

				for (int i = 0; i < str.length; i++)
				{
					String values[] = str[i].split("=");

					// A fragment without '=' (an append cut off by a crash) is skipped.
					if (values.length > 1)
						mapInstances.put(values[0], new FlCacheInstance(values[1],null));
				}
			}
			else
			{
				log.addWarn("FLCacheInstanceWriter ... file for parse is empty !!!");
			}
			
			if (log.shouldLog(Level.FINE))
				log.addFine("FLCacheInstanceWriter ... new mapInstances :"+mapInstances);
			}
			finally
			{
				in.close();
			
			}
			// Reopened in append mode so later endInstanceWrite records follow the reloaded ones.
			out = new FileOutputStream(file, true);
		}
		else
		{
			// No earlier file: created, or truncated, empty.
			out = new FileOutputStream(file);
		}

		
		log.addFine("FLCacheInstanceWriter init -> DIR :"+dir.getAbsolutePath()+" ... done in :"+(System.currentTimeMillis()-stop));

		this.usedFL = usedFL;
	}
	
	public void increaseUseCnt()
	{
		synchronized (syncObj)
		{
			useCnt++;
		}
	}
	
	public void decreaseUseCnt() throws Exception
	{
		synchronized (syncObj)
		{
			if (useCnt < 1)
				throw new Exception("FLCacheInstanceWriter decreaseUseCnt useCnt already 0");
			useCnt--;
		}
	}

	public void startInstanceWrite(String sopUid, Object hashRefToAssoc, ArchiveLogMessage log) throws StartWriteInstanceException
	{
		long stop = System.currentTimeMillis();
		synchronized (syncObj)
		{
			// Any existing entry, whatever its state, rejects the start, so a uid can be started
			// again only after it has been removed.
			FlCacheInstance o = mapInstances.get(sopUid);
			if (o != null)
				throw new StartWriteInstanceException("FLCacheInstanceWriter.startInstanceWrite->exists with wrong state :"+sopUid+" / "+o);

			mapInstances.put(sopUid, new FlCacheInstance(STATE_START, hashRefToAssoc));
		}
		if (log.shouldLog(Level.FINE))
			log.addFine("FLCacheInstanceWriter.startInstanceWrite:"+sopUid+" , DIR :"+dir.getName()+" ... done in :"+(System.currentTimeMillis()-stop));
	}

	public void endInstanceWrite(String sopUid, String md5, ArchiveLogMessage log) throws Exception
	{
		long stop = System.currentTimeMillis();
		synchronized (syncObj)
		{
			FlCacheInstance instance = mapInstances.get(sopUid);
			// The entry must be exactly "start"; a second end call for the same uid fails because
			// its value then begins with "md5:".
			if ((instance == null) || (instance.getValue().equals(STATE_START) == false))
				throw new Exception("FLCacheInstanceWriter.endInstanceWrite->exists with wrong state :"+sopUid+" / "+instance+", need state :"+STATE_START);
			
			// The value change and the file append happen under both monitors, so syncForRead sees
			// them together.
			synchronized (instance)
			{
				// md5 is reassigned so the log below shows the prefixed value too.
				md5 = STATE_WRITTEN+":"+md5;
				instance.setValue(md5);
				// E.g. uid "1.2" with md5 "ab" appends "1.2=md5:ab,", the same format the
				// constructor parses.
				out.write((sopUid+"="+md5+",").getBytes());
			}
		}

		if (log.shouldLog(Level.FINE))
			log.addFine("FLCacheInstanceWriter.endInstanceWrite:"+sopUid+", "+md5+" , DIR :"+dir.getName()+" ... done in :"+(System.currentTimeMillis()-stop));
	}

	/**
	 * Removes the instance only from the in-memory map, the file system is not touched.
	 * @param log
	 * @param sopUid
	 * @param instFl
	 * @throws Exception 
	 */
	public void removeOneInstanceOnlyFromMap(ArchiveLogMessage log, String sopUid, String instFl) throws Exception
	{
		// Instance files are not renamed or deleted, but for a written entry whose FL list names
		// this location the entry is still dropped and the storeinfo file is rewritten.
		removeOneInstance(log, sopUid, instFl, null, null, null, false, true);
	}
	
	/**
	 * deleteActFile true requires renameExtTo null; reOrgInstances checks this.
	 */
	public void removeOneInstanceAllowFsDelete(ArchiveLogMessage log, String sopUid, String instFl, String checkState, String renameExtFrom, String renameExtTo, boolean deleteActFile) throws Exception
	{
		removeOneInstance(log, sopUid, instFl, checkState, renameExtFrom, renameExtTo, deleteActFile, false);
	}
	
	public void removeOneInstance(ArchiveLogMessage log, String sopUid, String instFl, String checkState, String renameExtFrom, String renameExtTo) throws Exception
	{
		removeOneInstance(log, sopUid, instFl, checkState, renameExtFrom, renameExtTo, false, false);
	}
	
	public FlCacheInstance getFlCacheInstance(String sopUid)
	{
		// Reads the map without taking syncObj.
		return mapInstances.get(sopUid);
	}
	
	private void removeOneInstance(ArchiveLogMessage log, String sopUid, String instFl, String checkState, String renameExtFrom, String renameExtTo, boolean deleteActFile, boolean forceOnlyDeleteFromMap) throws Exception
	{
		synchronized (syncObj)
		{
			long stop = System.currentTimeMillis();

			FlCacheInstance instance = mapInstances.get(sopUid);
			// An unknown uid is not an error; only a FINEST log is written.
			if (instance == null)
			{
				if (log.shouldLog(Level.FINEST))
					log.addFinest("FLCacheInstanceWriter.removeOneInstance sopUid :"+sopUid+" not found in cache...");
			}
			else
			{
				synchronized (instance)
				{
					// checkState is compared with the full value, so for a finished entry the
					// caller must pass "md5:<hash>".
					if (checkState != null)
					{
						if (checkState.equals(instance.getValue()) == false)
						{
							throw new Exception("FLCacheInstanceWriter.removeOneInstance wrong state '"+instance.getValue()+"', checkState '"+checkState+"' sopUid :"+sopUid+" found in cache state :"+instance.getValue());
						}
					}
					
					// A "start" entry was never appended to the file, so removing it from memory
					// is enough.
					if (instance.getValue().equals(STATE_START))
					{
						if (log.shouldLog(Level.FINEST))
							log.addFinest("FLCacheInstanceWriter.removeOneInstance sopUid :"+sopUid+" found in cache state :"+instance+", only remove from MEM ..");
						mapInstances.remove(sopUid);
					}
					else
					{
						if (log.shouldLog(Level.FINEST))
							log.addFinest("FLCacheInstanceWriter.removeOneInstance sopUid :"+sopUid+" found in cache state :"+instance+", start reOrgInstances ....");
						// The single uid is wrapped as a one-element batch so the same checks
						// apply; flusherRetry is false, so a missing file throws.
						ArrayList<InstanceDto> list = new ArrayList<InstanceDto>();
						InstanceDto dto = new InstanceDto();
						dto.setFlList(instFl);
						dto.setSopInstanceUID(sopUid);
						list.add(dto);
						
						reOrgInstances(log,list,false,renameExtFrom,renameExtTo,deleteActFile,forceOnlyDeleteFromMap);					
					}
				}
			}
			
			if (log.shouldLog(Level.FINEST))
				log.addFinest("FLCacheInstanceWriter.removeOneInstance newInstanceSize:"+mapInstances.size()+" , DIR :"+dir.getAbsolutePath()+"... done in :"+(System.currentTimeMillis()-stop));
		}
	}

	/**
	 * 
	 * @param log
	 * @param listInstanceForDelete
	 * @param flusherRetry		if true, then ignore missing files
	 * @param renameExtFrom
	 * @param renameExtTo
	 * @throws Exception
	 */
	public void reOrgInstances(ArchiveLogMessage log, ArrayList<InstanceDto> listInstanceForDelete, boolean flusherRetry, String renameExtFrom, String renameExtTo) throws Exception
	{
		// The public batch form never deletes files and never limits itself to the map.
		this.reOrgInstances(log, listInstanceForDelete, flusherRetry, renameExtFrom, renameExtTo, false, false);
		
	}

	private void reOrgInstances(ArchiveLogMessage log, ArrayList<InstanceDto> listInstanceForDelete, boolean flusherRetry, String renameExtFrom, String renameExtTo, boolean deleteActFile, boolean forceOnlyDeleteFromMap) throws Exception
	{
		// Deleting the file and renaming it to another extension exclude each other.
		if (deleteActFile && renameExtTo != null)
			throw new Exception("FLCacheInstanceWriter.reOrgInstances deleteActFile == true & renameExtTo is not null");
		
		if (log.shouldLog(Level.FINE))
			log.addFine("FLCacheInstanceWriter.reOrgInstances -> oldInsSize:"+mapInstances.size()+", instForDel:"+listInstanceForDelete.size()+" , DIR :"+dir.getAbsolutePath());

		// An empty map returns at once, which also skips rewriting the storeinfo file; this check
		// runs before syncObj is taken.
		if (mapInstances.size() == 0)	
			return;

		synchronized (syncObj)
		{
			long stop = System.currentTimeMillis();
			for (int i = 0; i < listInstanceForDelete.size(); i++)
			{
				String FLListOfInstance = listInstanceForDelete.get(i).getFlList();
				if (FLListOfInstance == null)
				{
					if (log.shouldLog(Level.FINE))
						log.addFine("FLCacheInstanceWriter.reOrgInstances -> FLList of Instance is NULL -> sopUid : "+listInstanceForDelete.get(i).getSopInstanceUID());
					continue;
				}
				
				// The FL list is comma-separated; only names equal to this writer's location are
				// processed, e.g. "FL1,FL2" with usedFL "FL2" acts once, at j = 1.
				String fls[] = FLListOfInstance.split(",");
				
				for (int j = 0; j < fls.length; j++)
				{
					if (fls[j].equals(usedFL.getFlName()) == false)
						continue;
					
					FlCacheInstance instance = mapInstances.get(listInstanceForDelete.get(i).getSopInstanceUID());
					// A missing entry or one still in "start" counts as unfinished; that throws
					// unless flusherRetry, where it is only logged and processing continues.
					boolean md5_not_written = ((instance == null) || (instance.getValue().startsWith(STATE_WRITTEN+":") == false));
							
					if (md5_not_written)
					{
						if (flusherRetry == false)
						{
							throw new Exception("FLCacheInstanceWriter.reOrgInstances wrong state or md5 null, "+usedFL.toFile(listInstanceForDelete.get(i)).getAbsolutePath()+", state :"+instance);
						}
						else
						{
							log.addWarn("FLCacheInstanceWriter.reOrgInstances md5Value == null || !md5Value.startsWith(STATE_WRITTEN) flusherRetry == true ... ignore ...");
						}
					}

					// The entry's monitor keeps syncForRead from reading while its file is renamed
					// or deleted; with no entry, syncObj is already held and is taken again.
					synchronized (instance == null ? syncObj : instance)
					{
						// Map-only mode drops the entry without looking at any file.
						if (forceOnlyDeleteFromMap)
						{
							Object obj = mapInstances.remove(listInstanceForDelete.get(i).getSopInstanceUID());
							if (log.shouldLog(Level.FINE))
								log.addFine("FLCacheInstanceWriter.reOrgInstances (forceOnlyDeleteFromMap) -> FL:"+usedFL.getFlName()+" found in instance : "+listInstanceForDelete.get(i).getSopInstanceUID()+" ... delete from cache -> found in cache :"+obj);
						}	
						else
						{
					
							File f = usedFL.toFile(listInstanceForDelete.get(i),renameExtFrom);
							// The entry is removed from the map only when the file under
							// renameExtFrom exists, after it has been renamed, left as is or
							// deleted.
							if (f.exists())
							{
								if (deleteActFile == false)
								{
									// Rename target is the uid with renameExtTo appended, resolved
									// by usedFL.
									File orgFile = usedFL.toFile(listInstanceForDelete.get(i).getSopInstanceUID()+renameExtTo);
		
									if (log.shouldLog(Level.FINE))
										log.addFine("FLCacheInstanceWriter.reOrgInstances rename file : "+f.getName()+" TO :"+orgFile.getName());
									
									// Equal extensions skip the rename, but the entry is still
									// removed below.
									if (renameExtFrom.equals(renameExtTo))
									{
										log.addWarn("FLCacheInstanceWriter.reOrgInstances renameExtFrom equals renameExtTo ... do not rename ...  ");
									}
									else
									{
										boolean rename = f.renameTo(orgFile);
										
										// A failed rename aborts the batch before writeBufferFile,
										// so removals already done stay in memory while the file
										// keeps its old records.
										if (rename == false)
											throw new Exception("FLCacheInstanceWriter.reOrgInstances unable to rename file : "+f.getAbsolutePath()+" TO :"+orgFile.getAbsolutePath());
									}
								}
								else
								{
									// consistency check
									if (renameExtFrom.trim().length() == 0)
										throw new Exception("FLCacheInstanceWriter.reOrgInstances renameExtFrom = '' not allowed to remove orgFile .."+f.getAbsolutePath());
			
									if (f.getAbsolutePath().endsWith(".resend") == false)
										throw new Exception("FLCacheInstanceWriter.reOrgInstances renameExt( From ) is wrong ! not allowed to remove orgFile .."+f.getAbsolutePath());
									
									//now really delete the file 
									
									log.addWarn("FLCacheInstanceWriter.reOrgInstances file ext is : "+f.getAbsolutePath()+", allowed to deleted");
									boolean deleted = f.delete();
									log.addWarn("FLCacheInstanceWriter.reOrgInstances file deleted : "+f.getAbsolutePath()+", deleted :"+deleted);
								}
	
								Object obj = mapInstances.remove(listInstanceForDelete.get(i).getSopInstanceUID());
								if (log.shouldLog(Level.FINE))
									log.addFine("FLCacheInstanceWriter.reOrgInstances -> FL:"+usedFL.getFlName()+" found in instance : "+listInstanceForDelete.get(i).getSopInstanceUID()+" ... delete from cache -> found in cache :"+obj);
							}
							else
							{
								// A missing file is always an error when deleting, and otherwise
								// an error unless flusherRetry.
								if (deleteActFile)
									throw new Exception("FLCacheInstanceWriter.reOrgInstances deleteActFile == true .. but file not found :"+usedFL.toFile(listInstanceForDelete.get(i)).getAbsolutePath());
			
								if (flusherRetry == false)
								{
									throw new Exception("FLCacheInstanceWriter.reOrgInstances file not found ? "+f.getAbsolutePath());	
								}
								
								log.addWarn("FLCacheInstanceWriter.reOrgInstances file not found "+f.getName()+" flusherRetry == true ... ignore ...");
								
								// On retry, the file without an extension is tried; if it exists
								// the entry stays in the map and so stays in storeinfo, and if it
								// is also missing the call throws.
								f = usedFL.toFile(listInstanceForDelete.get(i));
								if (f.exists())
								{
									if (log.shouldLog(Level.FINE))
										log.addFine("FLCacheInstanceWriter.reOrgInstances -> FL:"+usedFL.getFlName()+" NOT found in instance : "+listInstanceForDelete.get(i).getSopInstanceUID()+" FLTypeInst: "+listInstanceForDelete.get(i).getFlList()+"  ... do NOT delte from cache ...");
								}
								else
								{
									throw new Exception("FLCacheInstanceWriter.reOrgInstances file not found ? "+f.getAbsolutePath());	
								}
							}
						}
					}
				}
			}

			// The storeinfo file is rewritten once per batch, still under syncObj.
			writeBufferFile(log, stop);
		}
	}

	private void writeBufferFile(ArchiveLogMessage log, long stop) throws Exception
	{
		if (log.shouldLog(Level.FINE))
			log.addFine("FLCacheInstanceWriter.reOrgInstances -> newInstanceSize:"+mapInstances.size()+" , DIR :"+dir.getAbsolutePath()+"... close old FileOutputStream & initNew OutPut...");

		// Closing and reopening without append truncates the file, so it ends up holding only what
		// the map still has.
		out.close();
		// rewrite the storeinfo file from the remaining entries of the map
		out = new FileOutputStream(file);

		Iterator<String> i = mapInstances.keySet().iterator();
		while (i.hasNext())
		{
			String sopUid = i.next().toString();
			FlCacheInstance instance = mapInstances.get(sopUid);
			// E.g. a map of {a=md5:x, b=start} writes just "a=md5:x,"; b stays in memory only, and
			// records follow HashMap order, not insertion order.
			if ((instance != null) && instance.getValue().startsWith(STATE_WRITTEN+":"))
				out.write((sopUid+"="+instance.getValue()+",").getBytes());
			else
			{
				if (log.shouldLog(Level.FINE))
					log.addFine("FLCacheInstanceWriter.reOrgInstances -> wrong state  '"+instance+"' ... ignore ... do not save to storeinfo file ... write not finished .. ");
			}
		}

		if (log.shouldLog(Level.FINE))
			log.addFine("FLCacheInstanceWriter.reOrgInstances >>> END <<< newInstanceSize:"+mapInstances.size()+" , DIR :"+dir.getAbsolutePath()+"... close old FileOutputStream ... done in :"+(System.currentTimeMillis()-stop));
	}
	
	public int instnaceSize()
	{
		return mapInstances.size();
	}

	public boolean remove(ArchiveLogMessage log) throws Exception
	{
		log.addFine("FLCacheInstanceWriter.remove : "+file.getAbsolutePath());
		// After this the stream is closed, so the writer cannot record further writes.
		out.close();
		mapInstances.clear();
		// Unregisters from the static registry by holder id, so syncForRead stops finding it.
		mapFLCacheInstanceWriter.remove(usedFL.getFileLocationTmpHolderID());
		
		if (FLCache.getClusterService().isClusterUsed())
		{
			// unlock
			this.fileLock.releaseFileLock(true);
			// The cluster lock is released before its lock file is deleted.
			this.fileLock.getFile().delete();
		}
		boolean removed = file.delete();
		
		// The return value is the delete result; a file still present is also logged as a warning.
		if (file.exists())
			log.addWarn("FLCacheInstanceWriter.remove - unalbe to remove :" + file.getAbsolutePath());
		
		return removed;
	}

	public Object getSyncObj()
	{
		return syncObj;
	}

	public void setSyncObj(Object syncObj)
	{
		this.syncObj = syncObj;
	}
	
	public static FLCacheInstanceWriter getFLCacheInstanceWriterFor(String id)
	{
		return mapFLCacheInstanceWriter.get(id);
	}

	public static HashMap<String, FLCacheInstanceWriter> getMapFLCacheInstanceWriter()
	{
		return mapFLCacheInstanceWriter;
	}

	/**
	 * Read without syncObj.
	 */
	public int getUseCnt()
	{
		return useCnt;
	}

	public HashMap<String, FlCacheInstance> getMapInstances()
	{
		// Returns the live map; syncForRead holds getSyncObj while reading it.
		return mapInstances;
	}

	public File getDir()
	{
		return dir;
	}
	
	/**
	 * log4j category used only by syncForRead.
	 */
	private static Category sysLog = Category.getInstance("FLCacheInstanceWriter.syncForRead");
	/**
	 * if there is a running write (md5*) then synchronize on the instance and read the flush file
	 * else read the file directly
	 * @param instReader
	 * @param serDir
	 * @param sopInstUid	
	 * @param flHolderID
	 * @return
	 * @throws Exception
	 */
	public static Object syncForRead(FLCacheInstanceReader instReader, File serDir, String sopInstUid, String flHolderID) throws Exception
	{
		long stop = System.currentTimeMillis();
		
		FLCacheInstanceWriter iw = getFLCacheInstanceWriterFor(flHolderID);

		FlCacheInstance instance = null;
		File f = null;
		Object ds = null;
		// With no writer registered for the holder id, the plain file is read.
		if (iw != null)
		{
			// The lookup runs under syncObj, which is released before the entry's monitor is
			// taken, so an entry removed in between can still be checked.
			synchronized (iw.getSyncObj())
			{
				instance = iw.getMapInstances().get(sopInstUid);
			}
			if (instance != null)
			{
				synchronized (instance)
				{
					// Matches "md5:" values but not "start"; a finished entry is read from
					// "<uid>.flush" while its monitor is held, so reOrgInstances cannot rename it
					// mid-read.
					if (instance.getValue().startsWith(STATE_WRITTEN))
					{
						f = new File(serDir, sopInstUid + ".flush");
						if (sysLog.isDebugEnabled())
							sysLog.debug("instance found with FLUSHExt -> C-Store NOT finished .... read file SYNC :" + f.getAbsolutePath());
						if (f.exists())
							ds = instReader.read(f);
						else
						{
							// Clearing f makes the code below fall back to the name without
							// ".flush".
							sysLog.warn("instance found with FLUSHExt -> C-Store NOT finished  file with '.flush' not found, try to read without '.flush'");
							f = null;
						}
					}
				}
			}
		}

		// f is null here with no writer, no entry, an entry in "start", or a missing ".flush"
		// file; then "<uid>" is read outside any lock.
		if (f == null)
		{
			f = new File(serDir, sopInstUid);
			if (sysLog.isDebugEnabled())
				sysLog.debug("instance NOT found with FLUSHExt -> read normal :" + f.getAbsolutePath());
			ds = instReader.read(f);
		}
		
		if (sysLog.isDebugEnabled())
			sysLog.debug(" readInstance :" + f.getAbsolutePath() + " in :" + (System.currentTimeMillis() - stop));
		
		return ds;
	}	
}
