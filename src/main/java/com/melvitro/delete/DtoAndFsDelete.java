/*
 * Deletes a stored record together with everything below it, both from the database and from the
 * file system, and then lowers the instance, series and study counters of the ancestors that
 * remain. deleteTree builds one Filter that joins the root's handle to the handle of each
 * descendant type (through fillUpHandles) and fetches the matching trees over the shared connect
 * connection. For each fetched tree, buildDeleteInfo collects file locations and counter
 * reductions, deleteDBTree removes the rows, updateDBCounts rewrites the counters and deleteFs
 * removes directories and files, locally or through a remote bean. connect is opened in deleteTree
 * and closed in its finally block, so the private helpers work only during a deleteTree call.
 */
package com.melvitro.delete;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.ejb.EjbContextJndiHolder;
import com.melvitro.log.base.Action;
import com.melvitro.session.interfaces.TMedUtilSbLocal;
import com.melvitro.util.DeleteInfo;
import com.melvitro.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.xml.DOMConfigurator;

@SuppressWarnings("unchecked")
public class DtoAndFsDelete
{

    /**
     * Collects every message of a run; it is written out by log.log() only when deleteTree runs
     * with logOnExit or when main finishes.
     */
    private ArchiveLogMessage log = null;

    /**
     * Replaced at the start of each deleteTree call with the factory for the root dto's group;
     * every private helper that resolves a handle reads it, so deleteTree must run first.
     */
    private DtoCreatorFac dtoCreatorFac = null;
    /**
     * Shared by deleteTree and everything it calls (updateDBCounts, getFlForInstances,
     * deleteDBTree, checkForFileLocationInstanceUpdate); it is created inside deleteTree and
     * removed in its finally block.
     */
    private DtoConnect connect = new DtoConnect();
    /**
     * Set to the local host name in deleteTree; deleteFs compares each file location's url with
     * it, ignoring case, to choose between a local delete and a remote bean call.
     */
    private String hostName = "";
    /**
     * Index of the root dto value used as the single match condition in deleteTree; the
     * one-argument constructor leaves it at 0, the index main pairs with setPk.
     */
    private int dtoField = 0;

    public DtoAndFsDelete(ArchiveLogMessage log, int dtoField)
    {
        this.log = log;
        this.dtoField = dtoField;
    }

    /**
     * Leaves dtoField at 0, so deleteTree matches the root on the value at index 0.
     */
    public DtoAndFsDelete(ArchiveLogMessage log)
    {
        this.log = log;
    }

    /**
     * Same as deleteTree(dto, true), so the collected log is written when the call ends.
     */
    public void deleteTree(DtoBase dto) throws Exception
    {
        deleteTree(dto, true);
    }

    /**
     * Resolves the creator factory from the dto's group, fetches every tree that matches the root
     * value and removes each one in four ordered steps; any exception is logged and rethrown, and
     * the shared connection is removed in every case.
     */
    public void deleteTree(DtoBase dto, boolean logOnExit) throws Exception
    {
        dtoCreatorFac = DtoGroupCreatorFac.getCreatorFac(dto.getDtoGroupIndex()).getNewDtoCreatorFac();
        log.addInfo("try to delte tree .. start from >" + dto.toString());
        try
        {
            // Stored for deleteFs; a failure to resolve the local host aborts the run before
            // anything is fetched.
            hostName = InetAddress.getLocalHost().getHostName();

            // first step fetch all deletable objects 
            Filter f = new Filter();
            f.setOutPutListener(log);
            HashMap filterElem = new HashMap();
            DTOBaseHandle baseHandle = dtoCreatorFac.getDtoCreator(dto.getDtoDictIndex()).getDtoHandle();
            baseHandle.setOutPutListener(log);
            // Restricts the root's selected columns to keys and foreign keys, which are enough to
            // link the fetched rows into a tree.
            baseHandle.addPksAndForeignsToTmpReturnFields();
            FilterElement fE = f.createFetchResultAndRelation(baseHandle);

            // A root type whose key does not consist of exactly one index is rejected before any
            // query runs.
            if (baseHandle.getpKIndexes().length != 1)
            {
                throw new Exception("baseHandle.getpKIndexes().length!=1 !!!! ");
            }

            // A null value would leave the query without a match condition, so the call stops here
            // instead of fetching everything.
            Object val = dto.getDtoValue(dtoField);
            if (val == null)
            {
                throw new Exception("Dto value with index :" + dtoField + ", is NULL");
            }

            // For example, main with "PAT <id> PK" builds a PatientDto, sets its pk and uses
            // dtoField 0, giving the condition value[0] = id.
            fE.createANDFilterGroup(new FilterValue(dtoField, "=", val));
            // Keys are dict indices as strings (index 4 becomes "4"); fillUpHandles passes the
            // same string form as the parent key when it joins a child to this element.
            filterElem.put(dto.getDtoDictIndex() + "", fE);

            // The root is listed in excludeFilter so fillUpHandles does not add a second element
            // for it, which would trip its duplicate check; noJoins is empty, so every descendant
            // type is joined to its parent's element, and onlyFistChilds is false, so the whole
            // type tree is walked.
            fillUpHandles(dto, dtoCreatorFac, f, new short[0], new short[]
                    {
                        dto.getDtoDictIndex()
                    }, new short[]
                    {
                        dto.getDtoDictIndex()
                    }, new short[0], filterElem, "", false);

            //FileLocation
            FilterElement fLFe = (FilterElement) filterElem.get("18");
            // Each lookup uses the string key fillUpHandles stored; a type the tree never reached
            // yields null and is skipped.
            if (fLFe != null)
            {
                fLFe.getDTOBaseUtil().clearTmpReturnFields();
            }

            //Patient
            fLFe = (FilterElement) filterElem.get("0");
            // Besides keys and foreign keys, one more field is requested for each of these levels,
            // so the fetched rows carry it into buildDeleteInfo and deleteFs.
            if (fLFe != null)
            {
                fLFe.getDTOBaseUtil().addToTmpReturnFields(6);
            }

            //Study
            fLFe = (FilterElement) filterElem.get("4");
            if (fLFe != null)
            {
                fLFe.getDTOBaseUtil().addToTmpReturnFields(2);
            }

            //Series
            fLFe = (FilterElement) filterElem.get("11");
            if (fLFe != null)
            {
                fLFe.getDTOBaseUtil().addToTmpReturnFields(4);
            }

            //Instance
            fLFe = (FilterElement) filterElem.get("19");
            if (fLFe != null)
            {
                fLFe.getDTOBaseUtil().addToTmpReturnFields(6);
            }

            // Opens the shared connection that the fetch and every later step of this call use.
            connect.create(2);
            // Returns one DtoBase per matching root, with its fetched descendants attached as
            // child entries.
            ArrayList<DtoBase> list = new DtoSqlFetcher(connect, f).all();

            // When nothing matches, the call aborts, so no row, counter or file is touched.
            if (list.size() < 1)
            {
                throw new Exception("dto for delete not found dto >" + dto + " \n list >" + list);
            }

            // The steps run in a fixed order: delete info is gathered from the fetched objects
            // first, rows are deleted next, counters are adjusted after that, and files go last,
            // so an exception from the database steps leaves the files in place.
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                DtoBase dtoSelect = (DtoBase) it.next();

                // A fresh accumulator per fetched tree keeps the counts of one root from leaking
                // into the next.
                DtoDeleteInfo delInfo = new DtoDeleteInfo();
                log.addInfo("buildDeleteInfo ...");
                buildDeleteInfo(dtoSelect, delInfo);

                log.addInfo("deleteDBTree ...");
                deleteDBTree(dtoSelect);

                log.addInfo("updateDBCounts ...");
                updateDBCounts(delInfo);

                log.addInfo("deleteFs ...");
                deleteFs(delInfo);

                // Receives the original root rather than the fetched one; it acts only when the
                // root is a FileLocationDto.
                checkForFileLocationInstanceUpdate(dto);
            }

        }
        catch (Exception e)
        {
            log.addError("deleteTree Error " + e.getMessage(), e);
            throw e;
        }
        finally
        {
            if (logOnExit)
            {
                log.log();
            }
            // Runs after success or failure, so the connection opened above is always released.
            connect.remove();
        }

    }

    /**
     * Deletes a series only when it has no instances left; a null uid returns at once.
     */
    public void deleteSeriesIfEmpty(String seriesUid) throws Exception
    {
        log.addInfo("deleteSeriesIfEmpty (" + seriesUid + ") ....");
        if (seriesUid == null)
        {
            return;
        }

        SeriesDtoHandle serH = new SeriesDtoHandle();
        InstanceDtoHandle insH = new InstanceDtoHandle();

        Filter f = new Filter();
        f.setOutPutListener(log);
        FilterElement fe = f.createFetchResultAndRelation(serH);
        // Matches the series on field 4 and adds an instance relation without fetching it, so the
        // count covers series rows that are related to instances.
        fe.createANDFilterGroup(new FilterValue(4, "=", seriesUid));
        f.createOnlyRelationWithoutFetchResult(insH);

        // Uses a separate connection because deleteTree creates and removes the shared one on its
        // own.
        DtoConnect c = new DtoConnect();

        // The start value -1 can never equal 0, so the series is kept when counting fails; the
        // exception still propagates after the finally block.
        int count = -1;
        try
        {
            c.create();
            count = c.count(f, serH);
        }
        finally
        {
            c.remove();
        }

        if (count == 0)
        {

            // The new dto carries only the uid; deleteTree matches it on this object's dtoField.
            SeriesDto dto = new SeriesDto();
            dto.setSeriesUID(seriesUid);
            deleteTree(dto);
        }
    }

    /**
     * Deletes a study only when no series or instance is related to it; a null uid returns at
     * once.
     */
    public void deleteStudyIfEmpty(String studyUid) throws Exception
    {
        log.addInfo("deleteStudyIfEmpty (" + studyUid + ") ....");
        if (studyUid == null)
        {
            return;
        }

        StudyDtoHandle styH = new StudyDtoHandle();
        SeriesDtoHandle serH = new SeriesDtoHandle();
        InstanceDtoHandle insH = new InstanceDtoHandle();

        Filter f = new Filter();
        f.setOutPutListener(log);
        FilterElement fe = f.createFetchResultAndRelation(styH);
        // Matches the study on field 2 and adds series and instance relations without fetching
        // them, so a count of 0 means no related rows were found.
        fe.createANDFilterGroup(new FilterValue(2, "=", studyUid));
        f.createOnlyRelationWithoutFetchResult(serH);
        f.createOnlyRelationWithoutFetchResult(insH);

        DtoConnect c = new DtoConnect();

        // As in deleteSeriesIfEmpty, -1 keeps the study when the count throws.
        int count = -1;
        try
        {
            c.create();
            count = c.count(f, styH);
        }
        finally
        {
            c.remove();
        }

        if (count == 0)
        {

            StudyDto dto = new StudyDto();
            dto.setStudyUID(studyUid);
            deleteTree(dto);
        }
    }

    /**
     * Runs three passes in the order series, study, patient. Each pass subtracts its reductions
     * and also folds them into the map of the next level up before that map is read, so the order
     * matters. Example: two instances of series S in study T are deleted without their series, so
     * mapSer[S].intsRed is 2. The series pass lowers S by 2 and adds 2 to mapSty[T]; the study
     * pass lowers T by 2 and adds 2 to the patient's entry; the patient pass lowers the patient by
     * 2.
     */
    private void updateDBCounts(DtoDeleteInfo delInfo) throws Exception
    {
        log.addInfo("updateDBCounts ....");
        // Keys are the series pks that addInstance recorded for instances deleted without their
        // series.
        Iterator it = delInfo.mapSerCounterUpade.keySet().iterator();
        Filter f = new Filter();

        f.setOutPutListener(log);
        while (it.hasNext())
        {
            String serPk = it.next().toString();
            CounterUpdateInfo counterUpdate = (CounterUpdateInfo) delInfo.mapSerCounterUpade.get(serPk);

            DTOBaseHandle baseHandle = dtoCreatorFac.getDtoCreator(11).getDtoHandle();
            baseHandle.setOutPutListener(log);
            //select only needed fields
            baseHandle.addToTmpReturnFields(5);
            baseHandle.addToTmpReturnFields(4);

            FilterElement fE = f.createFetchResultAndRelation(baseHandle);

            // Field 0 is compared with the pk, the same index main uses when a pk is given.
            fE.createANDFilterGroup(new FilterValue(0, "=", serPk));

            ArrayList list = new DtoSqlFetcher(connect, f).all();
            // Anything other than exactly one series row aborts the remaining updates with an
            // exception.
            if (list.size() != 1)
            {
                throw new Exception("updateDBCounts series dto not found pk >" + serPk + " \n list >" + list);
            }

            SeriesDto ser = (SeriesDto) list.get(0);

            // The study key comes from getStudyPk, the same kind of key addSeries and addInstance
            // use, so the entries merge with those already in the map.
            CounterUpdateInfo red = (CounterUpdateInfo) delInfo.mapStyCounterUpade.get(ser.getStudyPk());
            if (red == null)
            {
                red = new CounterUpdateInfo();
                delInfo.mapStyCounterUpade.put(ser.getStudyPk(), red);
            }

            // Adds to what was already recorded for this study, so reductions collected directly
            // and those folded up from series are summed.
            red.styRed = red.styRed + counterUpdate.styRed;
            red.serRed = red.serRed + counterUpdate.serRed;
            red.intsRed = red.intsRed + counterUpdate.intsRed;

            Vector vec = new Vector();
            vec.addElement(baseHandle);

            int oldCnt = ser.getNumberOfSeriesRelatedInstancesIntValue();
            // The new value is the stored count minus the reduction, for example 10 - 2 = 8.
            ser.setNumberOfSeriesRelatedInstances(oldCnt - counterUpdate.intsRed);
            log.addInfo("updateDBCounts SeriesUID = " + ser.getSeriesUID() + " pk = " + ser.getPk());
            log.addInfo("NumberOfSeriesRelatedInstances old = " + oldCnt + " new = " + ser.getNumberOfSeriesRelatedInstancesIntValue());

            // The single-handle vector is passed along with the dto to updateWithPk.
            connect.updateWithPk(ser, vec);
        }

        // Includes entries added by the series pass above as well as those from addSeries and
        // addInstance.
        it = delInfo.mapStyCounterUpade.keySet().iterator();
        f = new Filter();

        f.setOutPutListener(log);
        while (it.hasNext())
        {
            String styPk = it.next().toString();
            CounterUpdateInfo counterUpdate = (CounterUpdateInfo) delInfo.mapStyCounterUpade.get(styPk);

            DTOBaseHandle baseHandle = dtoCreatorFac.getDtoCreator(4).getDtoHandle();
            baseHandle.setOutPutListener(log);
            //select only needed fields
            baseHandle.addToTmpReturnFields(33);
            baseHandle.addToTmpReturnFields(34);
            baseHandle.addToTmpReturnFields(32);
            baseHandle.addToTmpReturnFields(2);

            FilterElement fE = f.createFetchResultAndRelation(baseHandle);

            fE.createANDFilterGroup(new FilterValue(0, "=", styPk));

            ArrayList list = new DtoSqlFetcher(connect, f).all();
            if (list.size() != 1)
            {
                throw new Exception("updateDBCounts study dto not found pk >" + styPk + " \n list >" + list);
            }

            StudyDto sty = (StudyDto) list.get(0);

            CounterUpdateInfo red = (CounterUpdateInfo) delInfo.mapPatCounterUpade.get(sty.getPatientPk());
            if (red == null)
            {
                red = new CounterUpdateInfo();
                delInfo.mapPatCounterUpade.put(sty.getPatientPk(), red);
            }

            red.styRed = red.styRed + counterUpdate.styRed;
            red.serRed = red.serRed + counterUpdate.serRed;
            red.intsRed = red.intsRed + counterUpdate.intsRed;

            Vector vec = new Vector();
            vec.addElement(baseHandle);

            int oldCnt = sty.getNumberOfStudyRelatedInstancesIntValue();
            log.addInfo("updateDBCounts StudyUID = " + sty.getStudyUID() + " pk = " + sty.getPk());
            // The instance count drops by intsRed, while both series counters drop by serRed.
            sty.setNumberOfStudyRelatedInstances(oldCnt - counterUpdate.intsRed);
            log.addInfo("NumberOfStudyRelatedInstances old = " + oldCnt + " new = " + sty.getNumberOfStudyRelatedInstancesIntValue());

            oldCnt = sty.getNumberOfStudyRelatedSeriesIntValue();
            sty.setNumberOfStudyRelatedSeries(oldCnt - counterUpdate.serRed);
            log.addInfo("NumberOfStudyRelatedSeries old = " + oldCnt + " new = " + sty.getNumberOfStudyRelatedSeriesIntValue());

            oldCnt = sty.getSeriesInStudyIntValue();
            sty.setSeriesInStudy(oldCnt - counterUpdate.serRed);
            log.addInfo("SeriesInStudy old = " + oldCnt + " new = " + sty.getSeriesInStudyIntValue());

            // The study is also stamped with the current time, which the series and patient
            // updates are not.
            sty.setTouchedDateTime(Utilities.CreateActDateTime());

            connect.updateWithPk(sty, vec);
        }

        // Includes entries from addStudy, addSeries, addInstance and the fold-up of the study
        // pass.
        it = delInfo.mapPatCounterUpade.keySet().iterator();
        f = new Filter();

        f.setOutPutListener(log);
        while (it.hasNext())
        {
            String patPk = it.next().toString();
            CounterUpdateInfo counterUpdate = (CounterUpdateInfo) delInfo.mapPatCounterUpade.get(patPk);

            DTOBaseHandle baseHandle = dtoCreatorFac.getDtoCreator(0).getDtoHandle();
            baseHandle.setOutPutListener(log);
            //select only needed fields

            baseHandle.addToTmpReturnFields(15);
            baseHandle.addToTmpReturnFields(14);
            baseHandle.addToTmpReturnFields(13);
            baseHandle.addToTmpReturnFields(6);

            FilterElement fE = f.createFetchResultAndRelation(baseHandle);

            fE.createANDFilterGroup(new FilterValue(0, "=", patPk));

            ArrayList list = new DtoSqlFetcher(connect, f).all();
            if (list.size() != 1)
            {
                throw new Exception("updateDBCounts patient dto not found pk >" + patPk + " \n list >" + list);
            }

            PatientDto pat = (PatientDto) list.get(0);

            Vector vec = new Vector();
            vec.addElement(baseHandle);

            int oldCnt = pat.getNumberOfPatientRelatedInstancesIntValue();
            log.addInfo("updateDBCounts PatId = " + pat.getPatID() + " pk = " + pat.getPk());
            pat.setNumberOfPatientRelatedInstances(oldCnt - counterUpdate.intsRed);
            log.addInfo("NumberOfPatientRelatedInstances old = " + oldCnt + " new = " + pat.getNumberOfPatientRelatedInstancesIntValue());

            oldCnt = pat.getNumberOfPatientRelatedSeriesIntValue();
            pat.setNumberOfPatientRelatedSeries(oldCnt - counterUpdate.serRed);
            log.addInfo("NumberOfPatientRelatedSeries old = " + oldCnt + " new = " + pat.getNumberOfPatientRelatedSeriesIntValue());

            oldCnt = pat.getNumberOfRelatedStudiesIntValue();
            // Only the patient level has a study counter, which is lowered by styRed.
            pat.setNumberOfRelatedStudies(oldCnt - counterUpdate.styRed);
            log.addInfo("NumberOfRelatedStudies old = " + oldCnt + " new = " + pat.getNumberOfRelatedStudiesIntValue());

            connect.updateWithPk(pat, vec);
        }
    }

    /**
     * Works in two parts: it removes whole directories for the collected file locations, then
     * removes single instance files for instances that were deleted without their series. Files
     * that cannot be deleted only produce warnings, not exceptions.
     */
    private void deleteFs(DtoDeleteInfo delInfo) throws Exception
    {
        log.addInfo("deleteFs FL (dirs) size = " + delInfo.listFl.size());
        if (log.shouldLog(Level.FINE))
        {
            log.addFine(delInfo.listFl.toString());
        }

        Util util = new Util();
        // Set once before the loop, so each logged time is measured from the start of the
        // directory loop, not from the start of each directory.
        long stop = System.currentTimeMillis();
        for (int i = 0; i < delInfo.listFl.size(); i++)
        {
            DeleteInfo deleteInfo = null;
            File dir = ((FileLocationDto) delInfo.listFl.get(i)).toDir();
            // A url that differs from the local host name, ignoring case, sends the directory
            // delete to the bean on that host; a matching url deletes locally and removes parent
            // directories that become empty.
            if (!((FileLocationDto) delInfo.listFl.get(i)).getUrl().equalsIgnoreCase(hostName))
            {
                FileLocationDto fl = ((FileLocationDto) delInfo.listFl.get(i));
                deleteInfo = deleteRemoteDir(fl.getDtoGroupIndex(), dir, fl.getUrl());
                log.addInfo("deleteFs  (deleteRemoteDir) url = " + fl.getUrl() + "  dir " + dir.getAbsolutePath() + " in >" + (System.currentTimeMillis() - stop));
            }
            else
            {
                log.addInfo("delete Dir : " + dir.getAbsolutePath());
                log.addFine("deleteAllFilesAndParentsIfEmpty ... ");
                deleteInfo = util.deleteAllFilesAndParentsIfEmpty(dir);
            }

            // Both paths return a DeleteInfo; each undeletable entry is logged and skipped.
            ArrayList listUndel = deleteInfo.getUndeletableFiles();
            for (int j = 0; j < listUndel.size(); j++)
            {
                log.addWarn("can not delete ... " + listUndel.get(j) + " add to undeletable ..");
            }

            log.addInfo("deleteFs >" + dir.getAbsolutePath() + " in >" + (System.currentTimeMillis() - stop));
        }

        log.addInfo("deleteFs (Instances) size = " + delInfo.instDel.size());

        // first create map series->list of all file locations
        HashMap mapFl = getFlForInstances(delInfo.instDel);
        if (mapFl == null)
        {
            return;
        }
        for (int i = 0; i < delInfo.instDel.size(); i++)
        {
            InstanceDto inst = (InstanceDto) delInfo.instDel.get(i);

            // The map is keyed by the location's series pk, so each instance finds every location
            // of its series; a missing list aborts with an exception.
            ArrayList listFL = (ArrayList) mapFl.get(inst.getSeriesPk());
            if (listFL == null)
            {
                throw new Exception("FileLocationDto List for instance not found " + inst);
            }

            for (int j = 0; j < listFL.size(); j++)
            {
                FileLocationDto fl = (FileLocationDto) listFL.get(j);
                if (fl == null)
                {
                    throw new Exception("FileLocationDto for instance not found " + inst);
                }

                // The file name is the instance's SOP instance uid inside the location directory.
                File f = new File(fl.toDir(), inst.getSopInstanceUID());

                // Only locations on this host are handled; files at other hosts are not touched in
                // this loop.
                if (fl.getUrl().equalsIgnoreCase(hostName))
                {
                    log.addInfo("delete Instance " + f.getAbsolutePath());
                    if (!f.delete())
                    {
                        log.addWarn("unable to delete Instance " + f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Asks the bean on the given host to delete one file and returns its result.
     */
    private boolean deleteRemoteFile(int dtoGr, File file, String host) throws Exception
    {
        return getEjb(dtoGr, host).deleteFile(file);
    }

    /**
     * Asks the bean on the given host to delete a directory and returns the DeleteInfo that lists
     * what could not be deleted.
     */
    private DeleteInfo deleteRemoteDir(int dtoGr, File file, String host) throws Exception
    {
        return getEjb(dtoGr, host).deleteDir(file);
    }

    /**
     * Replaces the host part of the configured ejb host and port with the given host, keeping
     * everything from the first ':' on, for example "a:1234" with host "b" gives "b:1234". The
     * configured value must contain ':', otherwise substring throws. A null reference aborts with
     * an exception.
     */
    private TMedUtilSbLocal getEjb(int dtoGr, String host) throws Exception
    {
        log.addInfo("try to connect ejb on host >" + host);
        String oldHost = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGr).getEjbHostPort();
        String newHost = host + oldHost.substring(oldHost.indexOf(":"), oldHost.length());

        TMedUtilSbLocal tMedUtilSb = (TMedUtilSbLocal) EjbContextJndiHolder.getReference(TMedUtilSbLocal.class, "java:app/tmed/utilsb", newHost);
        if (tMedUtilSb == null)
        {
            throw new Exception("unable to create TMedUtilSbLocal !!!!!");
        }

        return tMedUtilSb;
    }

    //map key == Series pk
    private HashMap getFlForInstances(ArrayList listInstances) throws Exception
    {
        // Null or empty input returns null instead of an empty map; deleteFs treats that as
        // nothing to delete.
        if (listInstances == null || listInstances.size() == 0)
        {
            return null;
        }
        HashMap map = new HashMap();

        Filter f = new Filter();
        f.setOutPutListener(log);
        // Looks up the handle for dict index 18 and compares field 1 with each instance's series
        // pk.
        DTOBaseHandle baseHandle = dtoCreatorFac.getDtoCreator(18).getDtoHandle();
        baseHandle.setOutPutListener(log);
        FilterElement fE = f.createFetchResultAndRelation(baseHandle);
        FilterGroup fg = null;
        for (int i = 0; i < listInstances.size(); i++)
        {
            // The first series pk opens an AND group and every later one is added as an OR value
            // to that same group, so a single query returns the locations of all listed series;
            // repeated pks only repeat the OR value.
            if (fg == null)
            {
                fg = fE.createANDFilterGroup(new FilterValue(1, "=", (((InstanceDto) listInstances.get(i)).getSeriesPk())));
            }
            else
            {
                fg.setORValue(new FilterValue(1, "=", (((InstanceDto) listInstances.get(i)).getSeriesPk())));
            }
        }

        ArrayList list = new DtoSqlFetcher(connect, f).all();

        // Groups the rows by series pk, for example L1(A), L2(A), L3(B) gives {A: [L1, L2], B:
        // [L3]}.
        for (int i = 0; i < list.size(); i++)
        {
            FileLocationDto fl = (FileLocationDto) list.get(i);
            ArrayList l = (ArrayList) map.get(fl.getSeriesPk());
            if (l == null)
            {
                l = new ArrayList();
                map.put(fl.getSeriesPk(), l);
            }

            l.add(fl);
        }

        return map;

    }

    /**
     * Deletes the rows of one fetched tree. When the data source's ejb connect value for the dto's
     * group is 2, the whole tree goes to connect.deleteTree. Otherwise a vector holding the root
     * handle and one handle per descendant type found in the tree is passed to deleteWithPk.
     */
    private void deleteDBTree(DtoBase dto) throws Exception
    {
        log.addInfo("deleteDBTree " + dto.getClass().getName() + " pk = " + dto.getDtoValue(0));
        DeleteHandle delHandle = new DeleteHandle();
        delHandle.setOutputListener(log);

        if (DataSourceCfgs.instance().getDsCfgForDtoGroup(dto.getDtoGroupIndex()).getEjbConnectValue() == 2)
        {
            connect.deleteTree(dto, delHandle);
        }
        else
        {
            Vector vec = new Vector();
            vec.addElement(dtoCreatorFac.getDtoCreator(dto.getDtoDictIndex()).getDtoHandle());
            getAllChildsVec(dto, vec, dtoCreatorFac);
            connect.deleteWithPk(dto, vec);
        }
    }

    /**
     * Walks the fetched tree depth first and sorts each node into the accumulator by type. Types
     * other than the four checked add nothing but are still descended. Child slots below
     * getChildEndIndex hold either one DtoBase or an ArrayList of them, and null slots are
     * skipped.
     */
    private void buildDeleteInfo(DtoBase myDto, DtoDeleteInfo delInfo)
    {

        if (myDto instanceof FileLocationDto)
        {
            delInfo.addFL((FileLocationDto) myDto);
        }
        else
        {
            if (myDto instanceof InstanceDto)
            {
                delInfo.addInstance((InstanceDto) myDto);
            }
            else
            {
                if (myDto instanceof SeriesDto)
                {
                    delInfo.addSeries((SeriesDto) myDto);
                }
                else
                {
                    if (myDto instanceof StudyDto)
                    {
                        delInfo.addStudy((StudyDto) myDto);
                    }
                }
            }
        }

        // Only the slots before getChildEndIndex are visited, so parent references stored in the
        // same array are not followed.
        Object[] childsParents = myDto.getChildsParents();
        for (int i = 0; i < myDto.getChildEndIndex(); i++)
        {
            Object o = childsParents[i];
            if (o == null)
            {
                continue;
            }
            if (o instanceof DtoBase)
            {
                buildDeleteInfo((DtoBase) o, delInfo);
            }
            else
            {
                ArrayList list = (ArrayList) o;
                for (int j = 0; j < list.size(); j++)
                {
                    DtoBase oo = (DtoBase) list.get(j);
                    buildDeleteInfo(oo, delInfo);
                }
            }
        }
    }

    /**
     * Linear scan; an empty array never matches.
     */
    private boolean contains(short[] exclude, short index)
    {
        for (int i = 0; i < exclude.length; i++)
        {
            if (exclude[i] == index)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the recursion as the first run, so onlyFistChilds limits the walk to the direct
     * children of dto.
     */
    private void fillUpHandles(DtoBase dto, DtoCreatorFac dtoCreatorFac, Filter f, short[] excludeTree, short[] excludeFilter, short[] noJoins, short[] fullSelect, HashMap filterElem, String parent, boolean onlyFistChilds) throws Exception
    {
        _fillUpHandles(dto, dtoCreatorFac, f, excludeTree, excludeFilter, noJoins, fullSelect, filterElem, parent, onlyFistChilds, true);
    }

    /**
     * Walks the type tree rather than the data. For each child dict index it asks the creator for
     * a fresh dto and recurses with the current index as the parent key. excludeTree cuts off a
     * whole branch, while excludeFilter only skips adding an element for that type and still
     * descends into its children.
     */
    private void _fillUpHandles(DtoBase dto, DtoCreatorFac dtoCreatorFac, Filter f, short[] excludeTree, short[] excludeFilter, short[] noJoins, short[] fullSelect, HashMap filterElem, String parent, boolean onlyFistChilds, boolean isFirstRun) throws Exception
    {
        DTOBaseHandle baseHandle = null;
        if (contains(excludeTree, dto.getDtoDictIndex()))
        {
            return;
        }

        if (!contains(excludeFilter, dto.getDtoDictIndex()))
        {
            baseHandle = dtoCreatorFac.getDtoCreator(dto.getDtoDictIndex()).getDtoHandle();
            baseHandle.setOutPutListener(log);

            // A dict index reached twice is rejected, because a second element for it would
            // overwrite the first in filterElem.
            if (filterElem.containsKey(dto.getDtoDictIndex() + ""))
            {
                throw new Exception("filterElem exists !!!!!!!! " + baseHandle.getName());
            }

            // Types listed in fullSelect keep their full selection; the others are limited to keys
            // and foreign keys.
            if (!contains(fullSelect, dto.getDtoDictIndex()))
            {
                baseHandle.addPksAndForeignsToTmpReturnFields();
            }
            if (!contains(noJoins, dto.getDtoDictIndex()))
            {
                // Joins to the element stored under the parent key, which must have been added
                // earlier in this walk or by the caller.
                filterElem.put(dto.getDtoDictIndex() + "", f.createFetchResultAndRelationJoin((FilterElement) filterElem.get(parent), baseHandle));
            }
            else
            {
                filterElem.put(dto.getDtoDictIndex() + "", f.createFetchResultAndRelation(baseHandle));
            }
        }
        short[] childs = dto.getChildsParentsDictMap();
        if (childs == null)
        {
            return;
        }

        // With onlyFistChilds, descendants below the first level are neither added nor visited.
        if (onlyFistChilds && !isFirstRun)
        {
            return;
        }

        for (int i = 0; i < dto.getChildEndIndex(); i++)
        {
            _fillUpHandles(dtoCreatorFac.getDtoCreator(childs[i]).getDto(), dtoCreatorFac, f, excludeTree, excludeFilter, noJoins, fullSelect, filterElem, dto.getDtoDictIndex() + "", onlyFistChilds, false);
        }
    }

    /**
     * Collects one handle per child dict type found in the data tree, depth first; vec.contains
     * keeps a type from being added twice when several nodes share it.
     */
    private void getAllChildsVec(DtoBase myDto, Vector vec, DtoCreatorFac dtoCreatorFac)
    {
        Object[] childsParents = myDto.getChildsParents();
        for (int i = 0; i < myDto.getChildEndIndex(); i++)
        {
            Object o = childsParents[i];
            if (o == null)
            {
                continue;
            }
            if (o instanceof DtoBase)
            {
                DTOBaseHandle handle = dtoCreatorFac.getDtoCreator(((DtoBase) o).getDtoDictIndex()).getDtoHandle();
                if (!vec.contains(handle))
                {
                    vec.addElement(handle);
                }
                getAllChildsVec((DtoBase) o, vec, dtoCreatorFac);
            }
            else
            {
                ArrayList list = (ArrayList) o;
                for (int j = 0; j < list.size(); j++)
                {
                    DtoBase oo = (DtoBase) list.get(j);
                    DTOBaseHandle handle = dtoCreatorFac.getDtoCreator(oo.getDtoDictIndex()).getDtoHandle();
                    if (!vec.contains(handle))
                    {
                        vec.addElement(handle);
                    }
                    getAllChildsVec(oo, vec, dtoCreatorFac);
                }
            }
        }
    }

    /**
     * Runs only when the root is a FileLocationDto; it removes that location's name from each
     * affected instance and writes the instances back.
     */
    public void checkForFileLocationInstanceUpdate(DtoBase dto) throws Exception
    {
        if (!(dto instanceof FileLocationDto))
        {
            return;
        }

        log.addInfo("FileLocationDto is ROOT Dto ");
        FileLocationDto flDto = (FileLocationDto) dto;
        Object extObj = flDto.getExtObj();
        ArrayList listIntances = null;
        // An ext object list whose first element is an InstanceDto is used as is, without a
        // database query.
        if (extObj instanceof ArrayList && (((ArrayList) extObj)).size() > 0 && (((ArrayList) extObj)).get(0) instanceof InstanceDto)
        {
            listIntances = (ArrayList) extObj;
            log.addInfo("ExtObj (InstanceList) found in FileLocationDto.... SpaceKeeper delete .... ");
        }
        InstanceDtoHandle instHandle = null;
        if (listIntances == null)
        {
            log.addInfo("no ExtObj (InstanceList) found in FileLocationDto.... search in DB .... ");
            // Without that list, the instances of the location's series are fetched by comparing
            // field 1 with the series pk, selecting fields 12, 27 and 26.
            Filter f = new Filter();
            instHandle = new InstanceDtoHandle();
            instHandle.addToTmpReturnFields(12);
            instHandle.addToTmpReturnFields(27);
            instHandle.addToTmpReturnFields(26);
            FilterElement fe = f.createFetchResultAndRelation(instHandle);
            fe.createANDFilterGroup(new FilterValue(1, "=", flDto.getSeriesPk()));

            listIntances = new DtoSqlFetcher(connect, f).all();

        }

        // An empty instance list aborts with an exception, even though rows and files were already
        // removed by the steps before.
        if (listIntances == null || listIntances.size() == 0)
        {
            throw new Exception("DtoAndFsDelete checkForFileLocationInstanceUpdate listIntances == null");
        }

        for (int i = 0; i < listIntances.size(); i++)
        {
            InstanceDto inst = (InstanceDto) listIntances.get(i);
            inst.removeFL(flDto.getFlName());
        }

        // When the list came from the ext object, no handle exists yet, so a default instance
        // handle is created for the update vector.
        if (instHandle == null)
        {
            instHandle = new InstanceDtoHandle();
        }
        Vector v = new Vector();
        v.addElement(instHandle);
        connect.updateWithPks(listIntances, v);


    }

    /**
     * Accumulator for one fetched tree. Each add method follows the parent links up to the first
     * one that is missing and credits the counter of the pk that missing parent would have. For a
     * series root with three linked instances, the study gets serRed 1 and intsRed 3. Being an
     * inner class, it writes to the enclosing object's log.
     */
    class DtoDeleteInfo
    {

        private ArrayList listFl = new ArrayList();
        /**
         * Holds only instances whose series link is null; deleteFs deletes their files one by one.
         */
        private ArrayList instDel = new ArrayList();
        private HashMap mapPatCounterUpade = new HashMap();
        private HashMap mapStyCounterUpade = new HashMap();
        private HashMap mapSerCounterUpade = new HashMap();

        public String toString()
        {
            return "listFl = \n" + listFl + "\n\n instDel = \n" + instDel + " \n\n\n\n mapPatCounterUpade = \n" + mapPatCounterUpade + " \n\n mapStyCounterUpade = \n" + mapStyCounterUpade + " \n\nmapSerCounterUpade = \n " + mapSerCounterUpade;
        }

        private void addFL(FileLocationDto fl)
        {
            log.addInfo("add FileLocationDto for delete" + "\nurl = " + fl.getUrl() + "  mnt = " + fl.getMnt() + "\npath = " + fl.getPath() + "  pk = " + fl.getPk());
            if (log.shouldLog(Level.FINE))
            {
                log.addFine(fl.toString());
            }

            listFl.add(fl);
        }

        private void addStudy(StudyDto sty)
        {
            log.addInfo("add StudyDto for delete pk = " + sty.getPk() + " uid = " + sty.getStudyUID());
            // The patient counter is lowered only when the patient itself is not part of the
            // fetched tree.
            if (sty.getPatient() == null)
            {
                CounterUpdateInfo red = (CounterUpdateInfo) mapPatCounterUpade.get(sty.getPatientPk());
                if (red == null)
                {
                    red = new CounterUpdateInfo();
                    mapPatCounterUpade.put(sty.getPatientPk(), red);
                }
                red.styRed++;
            }
        }

        private void addSeries(SeriesDto ser)
        {
            log.addInfo("add SeriesDto for delete pk = " + ser.getPk() + " uid = " + ser.getSeriesUID());
            // With its study present the series counts against the patient, but only when the
            // patient is absent; with its study absent it counts against the study by pk.
            if (ser.getStudy() != null)
            {
                if (ser.getStudy().getPatient() == null)
                {
                    CounterUpdateInfo red = (CounterUpdateInfo) mapPatCounterUpade.get(ser.getStudy().getPatientPk());
                    if (red == null)
                    {
                        red = new CounterUpdateInfo();
                        mapPatCounterUpade.put(ser.getStudy().getPatientPk(), red);
                    }
                    red.serRed++;
                }
            }
            else
            {
                CounterUpdateInfo red = (CounterUpdateInfo) mapStyCounterUpade.get(ser.getStudyPk());
                if (red == null)
                {
                    red = new CounterUpdateInfo();
                    mapStyCounterUpade.put(ser.getStudyPk(), red);
                }
                red.serRed++;
            }
        }

        private void addInstance(InstanceDto in)
        {
            log.addInfo("add InstanceDto for delete pk = " + in.getPk() + " uid = " + in.getSopInstanceUID());
            // Instances linked to their series count against the patient or study in the same way
            // as addSeries. An instance without a series link counts against its series by pk, and
            // it is also queued for single-file deletion.
            if (in.getSeries() != null)
            {

                if (in.getSeries().getStudy() != null)
                {
                    if (in.getSeries().getStudy().getPatient() == null)
                    {
                        CounterUpdateInfo red = (CounterUpdateInfo) mapPatCounterUpade.get(in.getSeries().getStudy().getPatientPk());
                        if (red == null)
                        {
                            red = new CounterUpdateInfo();
                            mapPatCounterUpade.put(in.getSeries().getStudy().getPatientPk(), red);
                        }
                        red.intsRed++;
                    }
                }
                else
                {
                    CounterUpdateInfo red = (CounterUpdateInfo) mapStyCounterUpade.get(in.getSeries().getStudyPk());
                    if (red == null)
                    {
                        red = new CounterUpdateInfo();
                        mapStyCounterUpade.put(in.getSeries().getStudyPk(), red);
                    }
                    red.intsRed++;
                }
            }
            else
            {
                CounterUpdateInfo red = (CounterUpdateInfo) mapSerCounterUpade.get(in.getSeriesPk());
                if (red == null)
                {
                    red = new CounterUpdateInfo();
                    mapSerCounterUpade.put(in.getSeriesPk(), red);
                }
                red.intsRed++;

                instDel.add(in);
            }
        }
    }

    /**
     * Reductions for one ancestor, each starting at 0 and raised by one per deleted record.
     */
    class CounterUpdateInfo
    {

        private int intsRed = 0;
        private int styRed = 0;
        private int serRed = 0;

        public String toString()
        {
            return "intsRed = " + intsRed + " styRed = " + styRed + " serRed = " + serRed;
        }
    }

    /**
     * Command-line entry with the arguments level, id and an optional tag that defaults to "UID";
     * with no arguments a built-in triple is used. A single argument fails at args[1] with an
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception
    {
        DOMConfigurator.configureAndWatch("log4j.xml", 10);

        if (args == null || args.length == 0)
        {
            args = new String[]
            {
                "PAT", "7066c5897f0000012173ea3cf4ff210f", "PK"
            };
        }
        // Registers the archive creator factory so that DtoGroupCreatorFac.getCreatorFac can
        // resolve it in deleteTree.
        DtoGroupCreatorFac.registerDtoGroupCreatorFac(new DtoCreatorFacArchive());
        String level = args[0];
        String id = args[1];
        String tag = "UID";
        if (args.length > 2)
        {
            tag = args[2];
        }

        // Turns on SQL dumping for the statements this run issues.
        ConfigProps.setDumpSql(true);

        ArchiveLogMessage log = new ArchiveLogMessage(new Action("DtoDeleteScript"), "start to handle dto delete script for level '" + level + "' and UUID '" + id + "'");
        log.info("DtoAndFsDelete handle for level '" + level + "' and UUID '" + id + "'");

        DtoBase dto = null;
        DtoAndFsDelete delete = null;
        // Each level picks its dto type; the tag "PK" sets the pk and uses field 0, and any other
        // tag sets the type's uid or id and uses that type's field index (6, 2, 4 or 6).
        if (level.equals("PAT"))
        {
            dto = new PatientDto();
            if (tag.equals("PK"))
            {
                dto.setPk(id);
                delete = new DtoAndFsDelete(log, 0);
            }
            else
            {
                ((PatientDto) dto).setPatID(id);
                delete = new DtoAndFsDelete(log, 6);
            }
        }
        else if (level.equals("STY"))
        {
            dto = new StudyDto();
            if (tag.equals("PK"))
            {
                dto.setPk(id);
                delete = new DtoAndFsDelete(log, 0);
            }
            else
            {
                ((StudyDto) dto).setStudyUID(id);
                delete = new DtoAndFsDelete(log, 2);
            }
        }
        else if (level.equals("SER"))
        {
            dto = new SeriesDto();
            if (tag.equals("PK"))
            {
                dto.setPk(id);
                delete = new DtoAndFsDelete(log, 0);
            }
            else
            {
                ((SeriesDto) dto).setSeriesUID(id);
                delete = new DtoAndFsDelete(log, 4);
            }
        }
        else if (level.equals("OBJ"))
        {
            dto = new InstanceDto();
            if (tag.equals("PK"))
            {
                dto.setPk(id);
                delete = new DtoAndFsDelete(log, 0);
            }
            else
            {
                ((InstanceDto) dto).setSopInstanceUID(id);
                delete = new DtoAndFsDelete(log, 6);
            }
        }
        else
        {
            // Any level other than PAT, STY, SER or OBJ aborts before a delete object exists.
            throw new Exception("unknown level :" + level + ", - valid levels are :PAT,STY,SER,OBJ");
        }

        log.info("DtoAndFsDelete - handle DTO :" + dto);

        // deleteTree writes the log on exit, and the END message is then written by the final
        // log.log().
        delete.deleteTree(dto);

        log.info("DtoAndFsDelete - END");
        log.log();
    }
}
