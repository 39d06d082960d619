/*
 * Bundles stateless helpers used across the archive: recursive directory listing, filtering,
 * mapping and deletion; zipping and file copying; encoding and decoding DICOM datasets with
 * dcm4che; classifying transfer syntax UIDs; and remote JBoss server control over JMX. The
 * directory helpers share one recursion pattern: a public entry point prepares a filter or base
 * path and a private or overloaded method walks subdirectories, appending into a caller-supplied
 * collection. The deletion helpers chain together, since deleteAllFromDir and deleteFileOrDir
 * recurse into each other and record files that would not go in one DeleteInfo. Static lookup maps
 * and dump parameters are filled once in static initializers and only read afterwards.
 */
package com.melvitro.util;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoIDFactory;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.holder.DtoHolderCfg;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.log.base.Action;
import com.melvitro.reader.DataSetReader;
import com.melvitro.session.UtilConnect;
import com.melvitro.util.sync.RemoteFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;

public class Util implements Serializable
{
    /**
     * Options handed to Dataset.dumpDataset by both getDsDump overloads; it is filled in the
     * static block below and shared by all callers.
     */
    private static final Map dumpParam = new HashMap();
    private static final String WIN_ID = "Windows";

    static
    {
        dumpParam.put("maxlen", "600");
        dumpParam.put("vallen", "512");
        dumpParam.put("prefix", "");
    }

    public static boolean isWindowsPlatform()
    {
        // Matches on the os.name prefix, so a missing property counts as non-Windows.
        String os = System.getProperty("os.name");

        if (os != null && os.startsWith(WIN_ID))
        {
            return true;
        }
        return false;

    }

    public ArrayList<File> convertDirToList(File startDir, final String[] includesExcludes, final boolean isInclude)
    {
        // Directories are always accepted so the recursion can descend into them; only plain files
        // are judged against the patterns.
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory())
                {
                    //needed to search the directory
                    return true;
                }

                String pathNameStr = pathname.toString();

                // String.matches needs the whole path to match, so a pattern like .*\.dcm keeps
                // /x/a.dcm in include mode. The first matching pattern decides, and a file
                // matching none gets the opposite of isInclude.
                for (int i = 0; i < includesExcludes.length; i++)
                {
                    if (pathNameStr.matches(includesExcludes[i]))
                    {
                        return isInclude;
                    }
                }

                return !isInclude;
            }
        };

        ArrayList<File> listFiles = new ArrayList<File>();

        convertDirToList(startDir, listFiles, filter);

        return listFiles;

    }

    /**
     * Collects every file under dir, recursing into subdirectories; directories themselves are not
     * added.
     */
    public ArrayList convertDirToList(File dir, ArrayList list)
    {
        FileFilter f = new FileFilter()
        {
            public boolean accept(File pathname)
            {
                return true;
            }
        };

        return convertDirToList(dir, list, f);
    }

    /**
     * Appends matching files to the caller's list in place and returns that same list, so repeated
     * calls accumulate.
     */
    public ArrayList convertDirToList(File dir, ArrayList list, FileFilter filter)
    {
        File[] files = dir.listFiles(filter);
        // listFiles gives null when dir is not a directory or cannot be read, so such input leaves
        // the list unchanged.
        if (files == null)
        {
            return list;
        }
        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];

            if (f.isDirectory())
            {
                convertDirToList(f, list, filter);
            }
            else
            {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Looks only one level deep: a direct child directory is added when listing it works and
     * yields no entries. Empty grandchildren are not found.
     */
    public ArrayList getEmptyDirs(File dir, ArrayList list)
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            return list;
        }
        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];
            if (f.isDirectory())
            {
                if (f.listFiles() != null && f.listFiles().length == 0)
                {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * A missing dir yields a fresh empty map, not the map that was passed in.
     */
    public HashMap convertDirToMap(File dir, HashMap map, boolean addDirs)
    {
        if (!dir.exists())
        {
            return new HashMap();
        }

        return convertDirToMap(dir, dir, map, addDirs);
    }


    /**
     * Keys are paths relative to baseDir with the leading separator kept, so base /a and file
     * /a/b/c.txt give key /b/c.txt. Later entries with the same key overwrite earlier ones.
     */
    private HashMap convertDirToMap(File baseDir, File dir, HashMap map, boolean addDirs)
    {
        File[] files = dir.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];

            String path = baseDir.getAbsolutePath();

            String ff = f.getAbsolutePath();

            String key = ff.substring(ff.indexOf(path) + path.length(), ff.length());

            if (f.isDirectory())
            {
                if (addDirs)
                {
                    map.put(key, f);
                }
                convertDirToMap(baseDir, f, map, addDirs);
            }
            else
            {
                map.put(key, f);
            }

        }

        return map;
    }

    public HashMap convertDirToMap_RemoteFile(File dir, HashMap map, boolean addDirs)
    {
        if (!dir.exists())
        {
            return new HashMap();
        }

        return convertDirToMap_RemoteFile(dir, dir, map, addDirs);
    }

    /**
     * Like convertDirToMap, but values are RemoteFile wrappers flagged as directory or file, and
     * keys use a portable separator.
     */
    private HashMap convertDirToMap_RemoteFile(File baseDir, File dir, HashMap map, boolean addDirs)
    {
        File[] files = dir.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];

            String path = baseDir.getAbsolutePath();

            String ff = f.getAbsolutePath();

            // The extra 1 drops the leading separator, so base /a and file /a/b/c.txt give
            // b/c.txt.
            String key = ff.substring(ff.indexOf(path) + path.length() + 1, ff.length());

            if (key.indexOf("\\") > 0)
            {
                key = key.replaceAll("\\\\", "|-|");
            }
            else if (key.indexOf("/") > 0)
            {
                key = key.replaceAll("/", "|-|");
            }


            if (f.isDirectory())
            {
                if (addDirs)
                {
                    map.put(key, new RemoteFile(f, true));
                }
                convertDirToMap_RemoteFile(baseDir, f, map, addDirs);
            }
            else
            {
                map.put(key, new RemoteFile(f, false));
            }
        }

        return map;
    }

    /**
     * Empties dir and then removes it and every ancestor that becomes empty as a result.
     * Undeletable files are reported in the returned DeleteInfo.
     */
    public DeleteInfo deleteAllFilesAndParentsIfEmpty(File dir)
    {
        DeleteInfo deleteInfo = new DeleteInfo();

        deleteAllFromDir(dir, deleteInfo);

        deleteDirAndParentsDirsIfEmpty(dir, deleteInfo);

        return deleteInfo;
    }

    public DeleteInfo deleteAllFilesAndDirIfEmpty(File dir)
    {
        DeleteInfo deleteInfo = new DeleteInfo();

        deleteAllFromDir(dir, deleteInfo);

        // File.delete refuses a non-empty directory, so dir is removed only if every entry inside
        // was deleted.
        dir.delete();

        return deleteInfo;
    }

    /**
     * Climbs toward the root, deleting each directory only while it is empty; the first non-empty
     * or unlistable directory stops the climb.
     */
    public DeleteInfo deleteDirAndParentsDirsIfEmpty(File dir, DeleteInfo deleteInfo)
    {
        if (deleteInfo == null)
        {
            deleteInfo = new DeleteInfo();
        }

        if (dir.listFiles() == null)
        {
            return deleteInfo;
        }

        if (dir.listFiles().length == 0)
        {
            // The parent is taken before deletion so the climb can continue from it.
            File parentDir = dir.getParentFile();
            dir.delete();
            deleteDirAndParentsDirsIfEmpty(parentDir, deleteInfo);
        }
        return deleteInfo;
    }

    /**
     * Deletes the contents of dir but leaves dir itself; a null deleteInfo is replaced so results
     * can still be collected and returned.
     */
    public DeleteInfo deleteAllFromDir(File dir, DeleteInfo deleteInfo)
    {
        if (deleteInfo == null)
        {
            deleteInfo = new DeleteInfo();
        }

        File[] files = dir.listFiles();
        if (files == null)
        {
            return deleteInfo;
        }

        for (int i = 0; i < files.length; i++)
        {
            deleteFileOrDir(files[i], deleteInfo);
        }

        return deleteInfo;
    }

    /**
     * Writes every file under dir2Zip into zipFile, naming entries relative to dir2Zip; the stream
     * is closed even if a read fails.
     */
    public void zipDir(File dir2Zip, File zipFile) throws Exception
    {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));

        try
        {
            zipDir(dir2Zip, zos, dir2Zip.getAbsolutePath());
        }
        finally
        {
            if (zos != null)
            {
                zos.close();
            }
        }
    }

    /**
     * Entry names are absolute paths with startDir removed, so zipping /a yields /b/c.txt for
     * /a/b/c.txt. Directories get no entries of their own, so empty directories are absent from
     * the archive.
     */
    private void zipDir(File dir2Zip, ZipOutputStream zos, String startDir) throws Exception
    {

        String[] dirList = dir2Zip.list();
        // One buffer is reused for all files in this directory level; bytesIn holds how much of it
        // each read filled.
        byte[] readBuffer = new byte[2156];
        int bytesIn = 0;

        for (int i = 0; i < dirList.length; i++)
        {
            File f = new File(dir2Zip, dirList[i]);
            if (f.isDirectory())
            {
                zipDir(f, zos, startDir);
            }
            else
            {
                FileInputStream fis = new FileInputStream(f);

                try
                {
                    String path = f.getAbsolutePath().replace(startDir, "");

                    ZipEntry anEntry = new ZipEntry(path);

                    zos.putNextEntry(anEntry);

                    while ((bytesIn = fis.read(readBuffer)) != -1)
                    {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                }
                finally
                {
                    fis.close();
                }
            }
        }
    }

    /**
     * Directories are emptied recursively through deleteAllFromDir and then deleted; only plain
     * files that fail to delete and still exist are recorded as undeletable.
     */
    private void deleteFileOrDir(File f, DeleteInfo deleteInfo)
    {
        if (deleteInfo == null)
        {
            deleteInfo = new DeleteInfo();
        }

        if (f.isDirectory())
        {
            if (f.listFiles().length > 0)
            {
                deleteAllFromDir(f, deleteInfo);
            }
            f.delete();
        }
        else
        {
            // A failed delete of a file that has already vanished is not counted as undeletable.
            if (!f.delete() && f.exists())
            {
                deleteInfo.getUndeletableFiles().add(f);
            }
        }
    }

    /**
     * Encodes the dataset as a DICOM file in memory using the encoding parameters for the given
     * transfer syntax UID.
     */
    public byte[] datesetToByteA(Dataset ds, String transferSyntaxUID) throws Exception
    {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ds.writeFile(out, DcmEncodeParam.valueOf(transferSyntaxUID));

        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
        // encoding.
        out.close();

        return out.toByteArray();

    }

    /**
     * Parses bytes produced by datesetToByteA back into a Dataset through DataSetReader.
     */
    public Dataset byteAToDataset(byte[] b) throws Exception
    {
        DataSetReader dSReader = new DataSetReader();

        return dSReader.readDataSet(new ByteArrayInputStream(b), -1);
    }

    /**
     * Keys each DTO by the id the factory builds from the given tag ids. The first repeated id
     * aborts with an exception and the partly built map is discarded.
     */
    public HashMap listToMap(ArrayList list, int[] ids, DtoIDFactory idFactory) throws Exception
    {

        HashMap map = new HashMap();

        for (int i = 0; i < list.size(); i++)
        {

            DtoBase dto = (DtoBase) list.get(i);

            String id = idFactory.getIdFor(dto, ids);

            if (map.containsKey(id))
            {
                throw new Exception("Util.listToMap duplicate key >" + id);
            }

            map.put(id, dto);
        }

        return map;

    }

    /**
     * Keys each DTO by its value for idTag; a repeated value throws, so the result holds exactly
     * one entry per list element.
     */
    public HashMap listToMap(ArrayList list, int idTag) throws Exception
    {

        HashMap map = new HashMap();

        for (int i = 0; i < list.size(); i++)
        {
            DtoBase dto = (DtoBase) list.get(i);

            if (map.containsKey(dto.getDtoValue(idTag)))
            {
                throw new Exception("Util.listToMap duplicate key >" + dto.getDtoValue(idTag));
            }

            map.put(dto.getDtoValue(idTag), dto);
        }

        return map;

    }

    /**
     * Flattens all grouped lists into one; group order follows HashMap iteration and is not
     * defined.
     */
    public ArrayList<FileLocationDto> mapToList(HashMap<String, ArrayList<FileLocationDto>> map)
    {
        ArrayList<FileLocationDto> list = new ArrayList<FileLocationDto>();

        Iterator<String> it = map.keySet().iterator();

        while (it.hasNext())
        {
            list.addAll(map.get(it.next()));
        }

        return list;
    }

    public InputStream getResourceInputStream(String resource) throws Exception
    {

        System.out.println("try to load " + resource);

        // ClassLoader.getResourceAsStream gives null when the resource is not on the classpath.
        return getClass().getClassLoader().getResourceAsStream(resource);

    }

    /**
     * Reads the whole resource into memory and closes the stream afterwards.
     */
    public byte[] readResource(String resource) throws Exception
    {

        InputStream input = getResourceInputStream(resource);

        byte[] b = null;

        try
        {
            b = input.readAllBytes();
        }
        finally
        {
            input.close();
        }

        return b;
    }

    /**
     * Shared zero-length result for empty input, so callers can iterate without a null check.
     */
    final static String[] defStringArray = new String[0];

    /**
     * Splits on every delimiter and keeps empty fields. It counts the pieces first to size the
     * array exactly, then fills it in a second pass.
     */
    public String[] splitString(String s, char delim)
    {

        if (s == null) return null;

        if (s.length() == 0) return defStringArray;

        int r0 = s.indexOf(delim);

        if (r0 == -1) return new String[]{s};

        // Starts at 2 because the delimiter found above already makes two pieces, and each further
        // delimiter adds one.
        int i = 2;

        int r = r0;

        int l;

        while ((r = s.indexOf(delim, l = r + 1)) != -1)
        {
            i++;
        }

        String[] retval = new String[i];

        l = 0;

        i = 0;

        r = r0;

        // Trace for a,b,c: the count is 3; the loop stores a from 0 to 1 and b from 2 to 3, and
        // the tail after the loop adds c. For a, the tail is the empty string.
        do
        {

            retval[i++] = s.substring(l, r);

        }
        while ((r = s.indexOf(delim, l = r + 1)) != -1);

        retval[i] = s.substring(l);

        return retval;
    }

    /**
     * Copies each file to a path made by replacing orgPath with newPath in its absolute path, e.g.
     * /data/in/x.dcm to /backup/x.dcm for /data/in and /backup. It returns the summed source sizes
     * in bytes.
     */
    public long copyFiles(ArrayList<File> files, String orgPath, String newPath) throws Exception
    {
        long size = 0l;

        for (int i = 0; i < files.size(); i++)
        {
            File f = files.get(i);
            size += f.length();
            copyFile(f, new File(f.getAbsolutePath().replace(orgPath, newPath)), null);

        }
        return size;
    }

    /**
     * With no remote connection it streams the local file, creating parent directories of out
     * first; otherwise it fetches the bytes of in through the connection and writes them locally.
     */
    public void copyFile(File in, File out, UtilConnect inPutRemoteConnect) throws Exception
    {
        if (inPutRemoteConnect == null)
        {
            FileInputStream fis = new FileInputStream(in);
            FileOutputStream fos = null;

            try
            {
                out.getParentFile().mkdirs();

                fos = new FileOutputStream(out);

                byte[] buf = new byte[2048];
                int i = 0;
                while ((i = fis.read(buf)) != -1)
                {
                    fos.write(buf, 0, i);
                }
            }
            finally
            {
                fis.close();
                if (fos != null)
                {
                    fos.close();
                }
            }
        }
        else
        {
            writeFile(out, inPutRemoteConnect.getFile(in));
        }
    }

    public static void copyResourceToFile(String resource, File f) throws Exception
    {
        // Loads through the class loader of DtoHolderCfg, so the resource must be visible to that
        // loader.
        InputStream fis = DtoHolderCfg.class.getClassLoader().getResourceAsStream(resource);

        if (fis == null)
        {
            throw new Exception("Util copyResourceToFile ... Resource not found in classpath for file >" + f.getAbsolutePath());
        }

        // The target's parent directories are not created here and must already exist.
        FileOutputStream fos = new FileOutputStream(f);

        try
        {
            byte[] buf = new byte[2048];
            int i = 0;
            while ((i = fis.read(buf)) != -1)
            {
                fos.write(buf, 0, i);
            }
        }
        finally
        {
            fis.close();
            fos.close();
        }
    }

    /**
     * Reads the whole file into one array sized from File.length, truncated to an int, and throws
     * if the file does not exist.
     */
    public byte[] getFile(File file) throws Exception
    {
        if (!file.exists())
        {
            throw new Exception("TMedUtil getFile file not found >" + file.getAbsolutePath());
        }

        FileInputStream in = new FileInputStream(file);

        byte[] b = null;

        try
        {
            b = new byte[(int) file.length()];
            in.read(b);
        }
        finally
        {
            in.close();
        }

        return b;
    }

    /**
     * Creates any missing parent directories, then overwrites the file with b.
     */
    public void writeFile(File file, byte[] b) throws Exception
    {
        file.getParentFile().mkdirs();

        FileOutputStream out = new FileOutputStream(file);

        try
        {
            out.write(b);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Sets of transfer syntax UIDs used only as keys for membership tests; the values are unused
     * nulls.
     */
    private static final HashMap mapNativeLETsx = new HashMap();
    private static final HashMap mapLossLessTsx = new HashMap();
    private static final HashMap mapLossLessCompTsx = new HashMap();

    private static final HashMap mapLossy = new HashMap();

    static
    {
        mapNativeLETsx.put("1.2.840.10008.1.2.1", null);
        mapNativeLETsx.put("1.2.840.10008.1.2", null);

        mapLossLessCompTsx.put("1.2.840.10008.1.2.4.57", null);
        mapLossLessCompTsx.put("1.2.840.10008.1.2.4.70", null);
        mapLossLessCompTsx.put("1.2.840.10008.1.2.4.80", null);
        mapLossLessCompTsx.put("1.2.840.10008.1.2.4.90", null);
        mapLossLessCompTsx.put("1.2.840.10008.1.2.5", null);

        // The lossless set holds every UID of the lossless-compressed set plus both UIDs of the
        // native set.
        mapLossLessTsx.put("1.2.840.10008.1.2.4.57", null);
        mapLossLessTsx.put("1.2.840.10008.1.2.4.70", null);
        mapLossLessTsx.put("1.2.840.10008.1.2.4.80", null);
        mapLossLessTsx.put("1.2.840.10008.1.2.4.90", null);
        mapLossLessTsx.put("1.2.840.10008.1.2.5", null);
        mapLossLessTsx.put("1.2.840.10008.1.2.1", null);
        mapLossLessTsx.put("1.2.840.10008.1.2", null);

        mapLossy.put("1.2.840.10008.1.2.4.50", null);
        mapLossy.put("1.2.840.10008.1.2.4.81", null);
        mapLossy.put("1.2.840.10008.1.2.4.51", null);
        mapLossy.put("1.2.840.10008.1.2.4.91", null);
    }


    /**
     * Each classifier is a plain key lookup, so an unknown or null UID yields false.
     */
    public boolean isNativeLETsx(String tsx)
    {
        return mapNativeLETsx.containsKey(tsx);
    }

    public boolean isLossLessTsx(String tsx)
    {
        return mapLossLessTsx.containsKey(tsx);
    }

    public boolean isLossLessCompressTsx(String tsx)
    {
        return mapLossLessCompTsx.containsKey(tsx);
    }

    public boolean isLossyCompressTsx(String tsx)
    {
        return mapLossy.containsKey(tsx);
    }

    /**
     * Asks the remote server's system MBean to halt; the halt, shutdown, exit, garbage-collection
     * and finalization wrappers differ only in the operation name and the logging around it.
     */
    public static void jbossHalt(String providerUrl, ArchiveLogMessage log) throws Exception
    {
        System.out.println("SpiritUtil jbossCall 'halt' providerUrl = " + providerUrl);
        jbossCall(providerUrl, "halt", log, new Object[]{}, new String[]{});
    }

    public static void jbossShutDown(String providerUrl, ArchiveLogMessage log) throws Exception
    {
        System.out.println("SpiritUtil jbossCall 'shutdown' providerUrl = " + providerUrl);
        jbossCall(providerUrl, "shutdown", log, new Object[]{}, new String[]{});
    }

    public static void jbossExit(String providerUrl, ArchiveLogMessage log) throws Exception
    {
        System.out.println("SpiritUtil jbossCall 'exit' providerUrl = " + providerUrl);
        jbossCall(providerUrl, "exit", log, new Object[]{}, new String[]{});
    }

    public static void jbossRunGarbageCollector(String providerUrl, ArchiveLogMessage log) throws Exception
    {
        System.out.println("SpiritUtil jbossCall 'runGarbageCollector' providerUrl = " + providerUrl);

        // The memory figures are measured in this JVM, not on the remote server invoked below.
        System.out.println("SpiritUtil used mem before 'runGarbageCollector' :" + Utilities.usedMemoryToString());

        jbossCall(providerUrl, "runGarbageCollector", log, new Object[]{}, new String[]{});

        System.out.println("SpiritUtil used mem after 'runGarbageCollector' :" + Utilities.usedMemoryToString());
    }

    public static void jbossRunFinalization(String providerUrl, ArchiveLogMessage log) throws Exception
    {
        System.out.println("SpiritUtil jbossCall 'runFinalization' providerUrl = " + providerUrl);

        System.out.println("SpiritUtil used mem before 'runFinalization' :" + Utilities.usedMemoryToString());

        jbossCall(providerUrl, "runFinalization", log, new Object[]{}, new String[]{});

        System.out.println("SpiritUtil used mem after 'runFinalization' :" + Utilities.usedMemoryToString());
    }

    /**
     * Creates a JNDI context for the remote naming service, looks up the JMX RMI adaptor, and
     * invokes the named operation with the given parameters on the server MBean. The context is
     * closed whatever happens.
     */
    public static void jbossCall(String providerUrl, String call, ArchiveLogMessage log,
                                 Object[] params, String[] signature) throws Exception
    {
        InitialContext ctx = null;
        try
        {
            Hashtable hash = new Hashtable();
            hash.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
            hash.put(Context.PROVIDER_URL, providerUrl);
            hash.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

            System.out.println("SpiritUtil try to create InitialContext " + hash);

            ctx = new InitialContext(hash);

            System.out.println("SpiritUtil ctx lookup /jmx/invoker/RMIAdaptor");

            MBeanServerConnection mBeanServerConnection = (MBeanServerConnection) ctx.lookup("/jmx/invoker/RMIAdaptor");

            ObjectName objectName = new ObjectName("jboss.system:type=Server");

            System.out.println("SpiritUtil mBeanServerConnection.getMBeanInfo for jboss.system:type=Server");

            // The result is discarded; the call makes a missing MBean fail with an exception
            // before any operation is invoked.
            mBeanServerConnection.getMBeanInfo(objectName);

            System.out.println("SpiritUtil Util.jbossCall.invoke '" + call + "' on provider.url '" + providerUrl + "'");

            mBeanServerConnection.invoke(objectName, call, params, signature);

        }
        finally
        {
            if (ctx != null)
            {
                ctx.close();
            }
        }
    }

    /**
     * Returns the text dump of ds, or an empty buffer for null. A dump failure is logged as an
     * error and whatever was written so far is returned.
     */
    public static StringBuffer getDsDump(Dataset ds, ArchiveLogMessage log)
    {
        StringWriter writer = new java.io.StringWriter();

        try
        {
            if (ds != null)
            {
                ds.dumpDataset(new java.io.PrintWriter(writer), dumpParam);
            }
        }
        catch (Exception e)
        {
            log.addError("error by adding fine log Dataset :", e);
        }

        return writer.getBuffer();
    }

    public static StringBuffer getDsDump(Dataset ds, ArchiveLogMessage log, Level level)
    {
        // Skips the costly dump entirely when the log would not record this level, returning an
        // empty buffer.
        if (!log.shouldLog(level))
            return new StringBuffer();

        StringWriter writer = new java.io.StringWriter();

        try
        {
            if (ds != null)
            {
                ds.dumpDataset(new java.io.PrintWriter(writer), dumpParam);
            }
        }
        catch (Exception e)
        {
            log.addError("error by adding fine log Dataset :", e);
        }

        return writer.getBuffer();
    }

    /**
     * Converts an amount in the prefix unit to milliseconds: d, h, m or s, e.g. h with 2 gives
     * 7,200,000. Any other prefix is treated as hours, and a null prefix throws.
     */
    public static long getCheckMil(String checkHoursPrefix, long checkHours)
    {
        if (checkHoursPrefix.equals("d"))
        {
            return checkHours * 60l * 60l * 1000l * 24l;
        }
        else if (checkHoursPrefix.equals("h"))
        {
            return checkHours * 60l * 60l * 1000l;
        }
        else if (checkHoursPrefix.equals("m"))
        {
            return checkHours * 60l * 1000l;
        }
        else if (checkHoursPrefix.equals("s"))
        {
            return checkHours * 1000l;
        }

        return checkHours * 60l * 60l * 1000l;
    }

    /**
     * Inverse of getCheckMil with integer division, so remainders are dropped: h with 5,400,000
     * gives 1, and unknown prefixes again mean hours.
     */
    public static long getCheckTime(String checkHoursPrefix, long checkMil)
    {
        if (checkHoursPrefix.equals("d"))
        {
            return checkMil / 60l / 60l / 1000l / 24l;
        }
        else if (checkHoursPrefix.equals("h"))
        {
            return checkMil / 60l / 60l / 1000l;
        }
        else if (checkHoursPrefix.equals("m"))
        {
            return checkMil / 60l / 1000l;
        }
        else if (checkHoursPrefix.equals("s"))
        {
            return checkMil / 1000l;
        }

        return checkMil / 60l / 60l / 1000l;
    }

    public static void main(String[] args) throws Exception
    {
        // Reads a dataset from a fixed local file and prints its dump, exercising getDsDump
        // outside any server.
        Dataset ds = new DataSetReader().readDataSet(new File("/Users/sample/Downloads/SampleImage.dcm"), false);

        System.out.println(getDsDump(ds, new ArchiveLogMessage(new Action("test"), "subject")));
    }
}
