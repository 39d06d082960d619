/*
 * Converts a DICOM Dataset into a tree of DTO objects, following a configuration cached per name
 * whose dcmTree holds DcmToDtoSq nodes. Each node's converterIndex picks a converter. The
 * converter asks the node's creator for a new DTO, has the reader chosen by usedReaderIndex fill
 * it and match it against the DtoHolder, attaches it, then recurses into the node's children. The
 * creators keep the last DTO per dict index, and child nodes use that as their parent. Every DTO
 * made during a call is recorded, so that a failure can detach them all again before the exception
 * is rethrown.
 */
package com.melvitro.convert.dcmtodto;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldtoarchive.shared.PhysicianBaseSetter;
import com.melvitro.convert.base.converter.BaseDcmToDtoConverter;
import com.melvitro.convert.base.reader.BaseDcmToDtoReader;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.base.holder.DtoHolderInfo;
import com.melvitro.dto.base.holder.ExtDtoObj;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.reader.dicom.convert.DatasetToDefFieldReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;

public class DcmToDto {

    public static final String CStore = "C-Store";

    /**
     * Static cache of converted configs keyed by config name, shared by all instances and threads;
     * entries are only added inside the synchronized init.
     */
    private static final ConcurrentHashMap mapConvertCfgHolder = new ConcurrentHashMap();

    /**
     * Indexed by DcmToDtoSq.converterIndex: 0 reads one DTO from the current dataset, 1 one DTO
     * per sequence item, 2 physician DTOs. Inner classes, so each reaches this instance's
     * creators, readers and holder.
     */
    private BaseDcmToDtoConverter[] converters = {
        new NormalDcmToDtoConverter(), new NormalSqDcmToDtoConverter(), new PhysicianDcmToDtoConverter()
    };
    /**
     * Indexed by usedReaderIndex; the order must match the NormalReader, CachedTreeReader and
     * NormalTreeReader constants below.
     */
    private BaseDcmToDtoReader[] readers = {
        new NormalDcmToDtoReader(), new CachedTreeDcmToDtoReader(), new NormalTreeDcmToDtoReader()
    };
    private DtoCreatorFacArchive dtoCreatorArchive = null;
    /**
     * One creator per DTO dict index. Each keeps the DTO last created or set for its type, which
     * child nodes read through dtoDictParentIndex as their current parent.
     */
    private BaseDtoCreator[] creators = null;
    private DcmToDtoConvertCfg usedDtoConvertCfg = null;
    private DatasetToDefFieldReader dsDtoReader = new DatasetToDefFieldReader();
    private DtoHolder usedDtoHolder = null;
    /**
     * First index is the DTO group, second the dict index; the readers only use group
     * dtoGroupIndex.
     */
    private DtoHolderInfo[][] usedDtoHolderInfos = null;

    /**
     * When true, id errors append the field def, the DTO and a dump of the whole dataset to the
     * message text.
     */
    private boolean dumpAllInfoByReadException = false;

    public static final int NormalReader = 0, CachedTreeReader = 1, NormalTreeReader = 2;
    /**
     * Readers default to the cached tree reader, which reuses DTOs already held instead of
     * rereading them.
     */
    private int usedReaderIndex = CachedTreeReader;
    private int dtoGroupIndex = 1;

    /**
     * remembers the newly created DtoBase objects, so they can be cleared on error.
     */
    private ArrayList<DtoBase> usedNewCreatedDtos = new ArrayList<DtoBase>();

    /**
     * will get a DtoHolder which has DtoIndex infos for tranfer these DTOs.
     *
     * @param usedCfg
     * @param dtoHolder
     * @throws java.lang.Exception
     */
    public DcmToDto(String usedCfg, DtoHolder dtoHolder) throws Exception {
        // Must exist before checkInit, which passes it to a new config when the name is not cached
        // yet.
        dtoCreatorArchive = new DtoCreatorFacArchive();
        this.usedDtoHolder = dtoHolder;
        // The holder infos are taken once here; later changes to the holder's array object are not
        // picked up.
        this.usedDtoHolderInfos = dtoHolder.getUsedHolderInfos();

        this.creators = dtoCreatorArchive.getDtoCreators();
        // Reuses the static config for this name or builds it once.
        this.usedDtoConvertCfg = checkInit(usedCfg);
    }

    public DtoHolderInfo getDtoHolderInfoFor(int dtoGr, int dtoIndex) {
        // No bounds check; an unknown group or index throws ArrayIndexOutOfBoundsException.
        return usedDtoHolderInfos[dtoGr][dtoIndex];
    }

    public DtoBase getLastUsedDto(int dtoDictIndex) {
        // After a convert this is the DTO of that type last handled, which may be a reused cached
        // DTO or null if its node was skipped.
        return creators[dtoDictIndex].getCachedDto();
    }

    public DTOBaseHandle getLastUsedHandle(int dtoDictIndex) {
        return creators[dtoDictIndex].getCachedDtoHandle();
    }

    public void convert(Dataset ds) throws Exception {
        try {
            // Cleared first so a rollback only touches DTOs created by this call.
            usedNewCreatedDtos.clear();
            convertDs(ds, usedDtoConvertCfg.dcmTree);
        } catch (Exception exc) {
            // new Dtos created on error will be deleted, so no changed are in the DtoTree.
            clearUsedDtosOnError();
            // The original exception is rethrown after the rollback, so callers see the real
            // cause.
            throw exc;
        }
    }

    public DtoBase convertSReturn(Dataset ds) throws Exception {
        try {
            usedNewCreatedDtos.clear();
            convertDs(ds, usedDtoConvertCfg.dcmTree);
        } catch (Exception exc) {
            // new Dtos created on error will be deleted, so no changed are in the DtoTree.
            clearUsedDtosOnError();
            throw exc;
        }
        // The result comes from the creator of the first return index, so it is the last DTO of
        // that type handled; it is null when a NotAdd skip cleared that creator and nothing later
        // set it.
        return creators[usedDtoConvertCfg.returnDtosIndex[0]].getCachedDto();
    }

    /**
     * will remove all new used DTO Objects, because error occured
     *
     * @throws java.lang.Exception
     */
    private void clearUsedDtosOnError() throws Exception {
        // For every DTO recorded in this call that has a childs-parents array, clears its creator
        // and detaches it from each parent from getChildEndIndex on; every recorded DTO is then
        // removed from the holder with a null parent. Only DTOs from setNewDto are recorded, so a
        // cached DTO that replaced one stays in the tree, while the discarded new one is removed.
        System.err.println("DcmToDto clearUsedDtosOnError, usedNewCreatedDtos.size :" + usedNewCreatedDtos.size());
        for (int i = 0; i < usedNewCreatedDtos.size(); i++) {
            DtoBase usedDto = usedNewCreatedDtos.get(i);
            Object[] dtoChildParents = usedDto.getChildsParents();
            if (dtoChildParents != null) {
                System.err.println("DcmToDto ---- clearUsedDtosOnError, setCachedDto of DtoCreator '"+creators[usedDto.getDtoDictIndex()].getClass()+"' to NULL");
                creators[usedDto.getDtoDictIndex()].setDto(null);
                // Entries before getChildEndIndex are not treated as parents here.
                for (int j = usedDto.getChildEndIndex(); j < dtoChildParents.length; j++) {
                    DtoBase parentDto = (DtoBase) dtoChildParents[j];
                    if (parentDto != null) {
                        Object childOnParent = parentDto.getDto(usedDto.getDtoDictIndex());
                        System.err.println("DcmToDto ---- clearUsedDtosOnError, remove DTO from DtoHolder '"+creators[usedDto.getDtoDictIndex()].getClass()+"'");
                        usedDtoHolder.removeDto(usedDto, parentDto);

                        // A parent holds either a list of children of this type, from which the
                        // DTO is removed, or a single slot, which is set to null.
                        if (childOnParent != null && childOnParent instanceof ArrayList) {
                            boolean removed = ((ArrayList) childOnParent).remove(usedDto);
                            System.err.println("DcmToDto clearUsedDtosOnError, remove '"+usedDto.getClass()+"' from ArrayList of '"+parentDto.getClass()+"', removed = "+removed);
                        } else {
                            System.err.println("DcmToDto clearUsedDtosOnError, set '"+usedDto.getClass()+"' to NULL in '"+parentDto.getClass());
                            parentDto.setDto(usedDto.getDtoDictIndex(), null);
                        }
                    }
                }
            }
            usedDtoHolder.removeDto(usedDto, null);
            usedDto = null;
        }
        // Emptied so a second call cannot roll back the same DTOs again.
        usedNewCreatedDtos.clear();
    }

    public void setUsedReaderIndex(int usedReaderIndex) {
        // Only read when a converter runs, so it takes effect for the next convert; the value is
        // not range checked against readers.
        this.usedReaderIndex = usedReaderIndex;
    }

    /**
     * Walks the nodes in list order, and each converter recurses into its own children, giving a
     * depth first pass. A parent is created and held by its creator before its children run, which
     * is how the children find it.
     */
    private void convertDs(Dataset ds, ArrayList dcmsq) throws Exception {
        for (int i = 0; i < dcmsq.size(); i++) {
            DcmToDtoSq dcmToDtoSq = (DcmToDtoSq) dcmsq.get(i);
            converters[dcmToDtoSq.converterIndex].convert(ds, dcmToDtoSq);
        }
    }

    /**
     * Sets the creator of the node and of every descendant to null, so later nodes whose parent
     * index points into this branch do not attach to a DTO that was dropped.
     */
    private void clearDtoCreatorsForIdNotFoundExc(DcmToDtoSq dcmToDtoSq) throws Exception {
        creators[dcmToDtoSq.dtoDictIndex].setDto(null);

        ArrayList dcmsq = dcmToDtoSq.listChilds;
        for (int i = 0; i < dcmsq.size(); i++) {
            clearDtoCreatorsForIdNotFoundExc((DcmToDtoSq) dcmsq.get(i));
        }
    }

    /**
     * Read without a lock; only a miss goes through the synchronized init.
     */
    private DcmToDtoConvertCfg checkInit(String convertName) throws Exception {
        DcmToDtoConvertCfg dcmToDtoConvertCfg = (DcmToDtoConvertCfg) mapConvertCfgHolder.get(convertName);
        if (dcmToDtoConvertCfg == null) {
            dcmToDtoConvertCfg = init(convertName, dtoCreatorArchive);
        }
        return dcmToDtoConvertCfg;
    }

    /**
     * Synchronized on the class and rechecked so threads racing on the same name share one config.
     * The unlocked lookup in checkInit skips the lock once a name is cached.
     */
    private static synchronized DcmToDtoConvertCfg init(String convertName, DtoCreatorFacArchive dtoCreatorArchive) throws Exception {
        // Checked again under the class lock, because another thread may have built this name
        // between the unlocked read and here.
        DcmToDtoConvertCfg dcmToDtoConvertCfg = (DcmToDtoConvertCfg) mapConvertCfgHolder.get(convertName);
        if (dcmToDtoConvertCfg != null) {
            return dcmToDtoConvertCfg;
        }

        // Built while holding the class lock, so a build for any name blocks other builds until it
        // is done.
        dcmToDtoConvertCfg = new DcmToDtoConvertCfg(convertName, dtoCreatorArchive);

        mapConvertCfgHolder.put(convertName, dcmToDtoConvertCfg);
        return dcmToDtoConvertCfg;
    }

    /**
     * Reads every tag of the node into the DTO with no id checks or cache lookup; the physician
     * sequence path uses it for the item and institution values.
     */
    private DtoBase readFromDataset(Dataset ds, DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
        for (int i = 0; i < dcmToDtoSq.listDcmTags.length; i++) {
            dsDtoReader.readTag(ds, dcmToDtoSq.listDcmTags[i], dto, true);
        }
        return dto;
    }

    /**
     * Returns a signal object rather than throwing: the DTO when the alternative tag gives a
     * non-empty value, null to skip the DTO, an Exception object for the caller to throw, or a
     * plain Object to go on to the next alternative. The tag is read into the field index that the
     * caller set on the def.
     */
    private Object handleOtherTagException(Dataset ds, DtoBase dto,
            DcmToDtoSq.UseOtherTag useOtherTag) throws Exception {
        DTOFieldDef fieldDef = useOtherTag.getDtoFieldDef();
        System.err.println("DcmToDto.handleOtherTagException with.... "+fieldDef.getName());
        dsDtoReader.readTag(ds, fieldDef, dto, true);

        Object obj = dto.getDtoValue(fieldDef.getIndex());
        // A Date becomes its millisecond count as a string, so the emptiness test below works on
        // it like on a string value.
        if (obj instanceof Date) {
            obj = ((Date) obj).getTime() + "";
        }
        if (obj != null && ((String) obj).length() != 0) {
            return dto;
        }
        String errorText = "DcmToDto.handleOtherTagException ... one of the id tags is null or empty ...." + fieldDef.getName();
        if (dumpAllInfoByReadException) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ds.dumpDataset(out, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            errorText += " DTOFieldDef :" + fieldDef + dto + "Dataset :\r\n" + new String(out.toByteArray());
        }
        // The mode here is the alternative's own one, not the node's.
        if (useOtherTag.getExceptionHandling() == DcmToDtoSq.ExceptionHandlingThrow) {
            return new Exception("DcmToDto.handleOtherTagException.ExceptionHandlingThrow is used.. error >"
                    + errorText);
        } else if (useOtherTag.getExceptionHandling() == DcmToDtoSq.ExceptionHandlingNotAdd) {
            System.err.println("DcmToDto.handleOtherTagException.ExceptionHandlingNotAdd is used.. error >"
                    + errorText);
            return null;
        } else if (useOtherTag.getExceptionHandling() == DcmToDtoSq.ExceptionHandlingUseOtherTag) {
            // neither a DTO, null nor an Exception: the caller tries the next tag
            return new Object();
        }
        // Any other mode value comes back as an Exception object, which the caller throws.
        return new Exception("DcmToDto.handleOtherTagException.handleException .... wrong ExceptionHandling ..."
                + useOtherTag.getUsedExceptionHandling());
    }

    /**
     * Called by the readers when an id field reads empty, with the node's mode deciding. Throw
     * clears the branch's creators and throws, so convert rolls back the call's new DTOs. NotAdd
     * logs, clears and returns null, so the converter skips this DTO and its children. UseOtherTag
     * tries the alternatives in order, and the reader then goes on to the next id.
     */
    private DtoBase handleIdNotFoundException(Dataset ds, DtoBase dto,
            DcmToDtoSq dcmToDtoSq, DTOFieldDef dtoFieldDef) throws Exception {
        String errorText = "DcmToDto reader Exception: one of the id tags is null or empty ..." + dtoFieldDef.getName()+" DtoName >"+dto.getClass().getName();
        if (dumpAllInfoByReadException) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ds.dumpDataset(out, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            errorText += " DTOFieldDef :" + dtoFieldDef + dto + "Dataset :\r\n" + new String(out.toByteArray());
        }

        if (dcmToDtoSq.getUsedExceptionHandling() == DcmToDtoSq.ExceptionHandlingThrow) {
            clearDtoCreatorsForIdNotFoundExc(dcmToDtoSq);
            throw new Exception("DcmToDto.ExceptionHandlingThrow is used.. error >"
                    + errorText);
        } else if (dcmToDtoSq.getUsedExceptionHandling() == DcmToDtoSq.ExceptionHandlingNotAdd) {
            System.err.println("DcmToDto.ExceptionHandlingNotAdd is used.. error >"
                    + errorText);
            clearDtoCreatorsForIdNotFoundExc(dcmToDtoSq);
            return null;
        } else if (dcmToDtoSq.getUsedExceptionHandling() == DcmToDtoSq.ExceptionHandlingUseOtherTag) {
            System.err.println("DcmToDto.ExceptionHandlingUseOtherTag is used.. error >"
                    + errorText);
            ArrayList listOtherTags = dcmToDtoSq.getExceptionUseOtherTags();
            // Example with two alternatives: the first reads empty and its mode is UseOtherTag, so
            // a plain Object comes back and the loop moves on; the second reads a value, so the
            // DTO is returned. If every alternative gives a plain Object, the loop ends and the
            // code below throws.
            for (int i = 0; i < listOtherTags.size(); i++) {
                DcmToDtoSq.UseOtherTag useOtherTag = (DcmToDtoSq.UseOtherTag) listOtherTags.get(i);
                // The alternative field def is pointed at the missing id's value index, so the
                // value from the other tag is written into the id slot and checked there. This
                // changes the UseOtherTag held in the shared, cached config, so it is locked until
                // the value is read.
                Object obj;
                synchronized (useOtherTag) {
                    useOtherTag.getDtoFieldDef().setIndex(dtoFieldDef.getIndex() + "");
                    obj = handleOtherTagException(ds, dto, useOtherTag);
                }
                // null from an alternative with NotAdd skips the DTO just as the node's own NotAdd
                // mode does.
                if (obj == null) {
                    clearDtoCreatorsForIdNotFoundExc(dcmToDtoSq);
                    return null;
                } else if (obj instanceof DtoBase) {
                    return dto;
                } else if (obj instanceof Exception) {
                    clearDtoCreatorsForIdNotFoundExc(dcmToDtoSq);
                    throw (Exception) obj;
                }
            }
            // Reached only when every alternative asked for the next one.
            clearDtoCreatorsForIdNotFoundExc(dcmToDtoSq);
            throw new Exception("DcmToDto.handleException .... Error in ExceptionHandlingUseOtherTag no way found ...");
        } else {
            clearDtoCreatorsForIdNotFoundExc(dcmToDtoSq);
            throw new Exception("DcmToDto.handleException .... wrong ExceptionHandling ..."
                    + dcmToDtoSq.getUsedExceptionHandling());
        }
    }

    /**
     * Non-root DTOs are searched under the DTO that the parent type's creator currently holds,
     * root DTOs among the holder's roots; null means no match yet. The holder info argument is not
     * used.
     */
    private DtoBase getDto(DcmToDtoSq dcmToDtoSq, DtoHolderInfo usedHolderInfo, DtoBase dto) throws Exception {
        if (!dcmToDtoSq.isRootDto) {
            return usedDtoHolder.findDto(creators[dcmToDtoSq.dtoDictParentIndex].getCachedDto(), dto);
        } else {
            return usedDtoHolder.getRootDto(dto);
        }
    }

    /**
     * Makes one DTO for the node from the current dataset and runs the node's children on the same
     * dataset.
     */
    class NormalDcmToDtoConverter extends BaseDcmToDtoConverter {

        @Override
        public void convert(Dataset ds, DcmToDtoSq dcmToDtoSq) throws Exception {
            DtoBase dto = creators[dcmToDtoSq.dtoDictIndex].setNewDto();
            // Recorded before reading, so a rollback covers it even if the reader throws.
            usedNewCreatedDtos.add(dto);
            BaseDcmToDtoReader reader = readers[usedReaderIndex];
            dto = reader.readFromDtaset(ds, dto, dcmToDtoSq);
            // null means an id was missing under NotAdd; the node's children are skipped too.
            if (dto != null) {
                reader.addDto(dto, dcmToDtoSq);
                convertDs(ds, dcmToDtoSq.listChilds);
            }
        }
    }

    /**
     * Makes one DTO per item of the sequence at dcmSqIndex and runs the node's children on that
     * item's dataset; if the sequence is absent, nothing happens.
     */
    class NormalSqDcmToDtoConverter extends BaseDcmToDtoConverter {

        @Override
        public void convert(Dataset ds, DcmToDtoSq dcmToDtoSq) throws Exception {
            DcmElement el = ds.get(dcmToDtoSq.dcmSqIndex);
            if (el != null) {
                int cnt = el.vm();
                // For a sequence with 3 items this makes 3 DTOs. Each item's children run before
                // the next item, so while they run the creator holds that item's DTO as their
                // parent.
                for (int x = 0; x < cnt; x++) {
                    Dataset dstmp = el.getItem(x);
                    DtoBase dto = creators[dcmToDtoSq.dtoDictIndex].setNewDto();
                    usedNewCreatedDtos.add(dto);
                    BaseDcmToDtoReader reader = readers[usedReaderIndex];
                    dto = reader.readFromDtaset(dstmp, dto, dcmToDtoSq);
                    if (dto != null) {
                        reader.addDto(dto, dcmToDtoSq);
                        convertDs(dstmp, dcmToDtoSq.listChilds);

                    }
                }
            }
        }
    }

    /**
     * Builds physician DTOs either from the values of the name tag alone or from the items of the
     * identification sequence; if both are absent or empty, nothing is made.
     */
    class PhysicianDcmToDtoConverter extends BaseDcmToDtoConverter {

        @Override
        public void convert(Dataset ds, DcmToDtoSq dcmToDtoSq) throws Exception {
            DcmElement elName = ds.get(dcmToDtoSq.dcmRefNameTagIndex);
            DcmElement elSeq = ds.get(dcmToDtoSq.dcmSqIndex);
            if ((elName == null || elName.isEmpty()) && (elSeq == null || elSeq.isEmpty())) {
                return;
            }

            // When the sequence has items the name-only path is skipped, even if names are set.
            if (elSeq == null || elSeq.isEmpty()) {
                DtoBase physDto = null;
                String phyName;
                // One DTO per non-empty name value. The relation type is the sequence tag number
                // as a decimal string, and the name doubles as the code value. Names with values
                // "A" and "" give one DTO.
                int cnt = elName.vm();
                for (int i = 0; i < cnt; i++) {
                    phyName = ds.getString(dcmToDtoSq.dcmRefNameTagIndex, i);
                    if (phyName == null || phyName.length() == 0) {
                        continue;
                    }
                    //DTO
                    BaseDtoCreator dtoCreator = creators[dcmToDtoSq.dtoDictIndex];

                    physDto = dtoCreator.setNewDto();
                    usedNewCreatedDtos.add(physDto);
                    PhysicianBaseSetter physicianBaseSetter = (PhysicianBaseSetter) physDto;
                    physicianBaseSetter.setRelationType(dcmToDtoSq.dcmSqIndex + "");
                    physicianBaseSetter.setPersName(phyName);
                    physicianBaseSetter.setPersCodeValue(phyName);
                    BaseDcmToDtoReader reader = readers[usedReaderIndex];
                    // The tree readers look for an equal physician under the parent's held DTO; a
                    // match is reused and marked, and its creator points at it. The plain reader
                    // always attaches the new one. No id check is made on this path.
                    if (usedReaderIndex == CachedTreeReader || usedReaderIndex == NormalTreeReader) {
                        DtoBase cachedDto = usedDtoHolder.findDto(
                                creators[dcmToDtoSq.dtoDictParentIndex].getCachedDto(), physDto);
                        if (cachedDto != null) {
                            physDto = cachedDto;
                            ((ExtDtoObj) physDto.getExtObj()).reusedInCache = true;
                            dtoCreator.setDto(cachedDto);
                        } else {
                            reader.addDto(physDto, dcmToDtoSq);
                        }
                    } else {
                        reader.addDto(physDto, dcmToDtoSq);
                    }
                }
            } else {
                BaseDtoCreator dtoCreator = creators[dcmToDtoSq.dtoDictIndex];
                // Item i of the sequence is paired with value i of the name tag. Each item yields
                // three new DTOs (item values, institution values, person values), and all three
                // are recorded for rollback.
                int cnt = elSeq.vm();
                for (int i = 0; i < cnt; i++) {
                    String phyName = ds.getString(dcmToDtoSq.dcmRefNameTagIndex, i);
                    Dataset dsPiMacro = elSeq.getItem(i);
                    // (0040,1101) Person Identification Code Sequence
                    Dataset dsPerson = dsPiMacro.getItem(0x00401101);
                    // (0008,0082) Institution Code Sequence, beside the person code in the item
                    Dataset dsInst = dsPiMacro.getItem(0x00080082);

                    // values of the sequence item itself
                    DtoBase styPersInstDto = dtoCreator.setNewDto();
                    usedNewCreatedDtos.add(styPersInstDto);
                    // The item is read with the node's full tag list, so it fills whichever fields
                    // the item itself carries.
                    styPersInstDto = readFromDataset(dsPiMacro, styPersInstDto, dcmToDtoSq);

                    // values of the institution item
                    DtoBase styInstDto = dtoCreator.setNewDto();
                    usedNewCreatedDtos.add(styInstDto);
                    // Without an institution item this DTO stays empty, so merging it adds no
                    // values.
                    if (dsInst != null) {
                        styInstDto = readFromDataset(dsInst, styInstDto, dcmToDtoSq);
                    }

                    BaseDcmToDtoReader reader = readers[usedReaderIndex];
                    // Of the three DTOs, only this one goes through the reader's id check and
                    // cache lookup and gets attached.
                    DtoBase styPersDto = dtoCreator.setNewDto();
                    usedNewCreatedDtos.add(styPersDto);
                    PhysicianBaseSetter styPers = (PhysicianBaseSetter) styPersDto;
                    styPers.setRelationType(dcmToDtoSq.dcmSqIndex + "");
                    styPers.setPersName(phyName);

                    // Without a person code item the reader gets the item itself, which holds no code.
                    styPersDto = reader.readFromDtaset(dsPerson != null ? dsPerson : dsPiMacro, styPersDto, dcmToDtoSq);
                    // When the reader returns null under NotAdd, the item and institution DTOs are
                    // dropped as well.
                    if (styPersDto != null) {
                        // Both code items fill both code blocks: keep the person code on the
                        // person DTO and the institution code on the institution DTO.
                        PhysicianBaseSetter pers = (PhysicianBaseSetter) styPersDto, inst = (PhysicianBaseSetter) styInstDto;
                        pers.setInstCodeValue(null);
                        pers.setInstCodingSchemeDesignator(null);
                        pers.setInstCodingSchemeVersion(null);
                        pers.setInstCodeMeaning(null);
                        inst.setPersCodeValue(null);
                        inst.setPersCodingSchemeDesignator(null);
                        inst.setPersCodingSchemeVersion(null);
                        inst.setPersCodeMeaning(null);
                        // it might be that for an Object there could be more than one info...
                        styPersDto.mergeValues(styInstDto, false);
                        styPersDto.mergeValues(styPersInstDto, false);
                        reader.addDto(styPersDto, dcmToDtoSq);
                    }
                }
            }
        }
    }

    /**
     * Reads the ids first and looks for a held DTO with those ids. On a hit it reuses that DTO
     * without reading the rest, so values already held win over the dataset's values. A type
     * without ids is read in full before the lookup.
     */
    class CachedTreeDcmToDtoReader extends BaseDcmToDtoReader {

        @Override
        public DtoBase readFromDtaset(Dataset ds, DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
            DtoHolderInfo usedHolderInfo = usedDtoHolderInfos[dtoGroupIndex][dcmToDtoSq.dtoDictIndex];

            Object val;
            DTOFieldDef dtoFieldDef;
            // first look for ids in ds, if they not available in ds. the DTO is also not available in our cache
            for (int i = 0; i < usedHolderInfo.dcmIdsEndInex; i++) {
                dtoFieldDef = usedHolderInfo.listDcmTags[i];
                dsDtoReader.readTag(ds, dtoFieldDef, dto, true);
                val = dto.getDtoValue(dtoFieldDef.getIndex());
                // The Date becomes its millisecond count as a string so the emptiness test treats
                // it like a string value.
                if (val instanceof Date) {
                    val = ((Date) val).getTime() + "";
                }
                if (val == null || ((String) val).length() == 0) {
                    // The handler returns the same DTO when an alternative tag filled the id, null
                    // to skip, or throws.
                    dto = handleIdNotFoundException(ds, dto, dcmToDtoSq, dtoFieldDef);
                    if (dto == null) {
                        return null;
                    }
                }
            }

            // A type without ids is found by its values, so they are read before the lookup.
            boolean withoutIds = usedHolderInfo.dcmIdsEndInex == 0;
            for (int i = 0; withoutIds && i < usedHolderInfo.listDcmTags.length; i++) {
                dsDtoReader.readTag(ds, usedHolderInfo.listDcmTags[i], dto, true);
            }
            boolean dtoFoundInCache = false;
            // now look for previous stored  DTO in cache with ID's  which are also in ds.
            DtoBase cachedDto = getDto(dcmToDtoSq, usedHolderInfo, dto);

            if (cachedDto != null) {
                dtoFoundInCache = true;
                ((ExtDtoObj) cachedDto.getExtObj()).reusedInCache = true;
                dto = cachedDto;
                // The creator now holds the found DTO, so child nodes attach under the existing
                // node rather than the discarded new one.
                creators[dcmToDtoSq.dtoDictIndex].setDto(cachedDto);
            }
            // set all DTO Values which are still in DS, to Object ...
            // or at least fill complete DTO
            for (int i = usedHolderInfo.dcmIdsEndInex; !dtoFoundInCache && !withoutIds && i < usedHolderInfo.listDcmTags.length; i++) {
                dsDtoReader.readTag(ds, usedHolderInfo.listDcmTags[i], dto, true);
            }
            return dto;
        }

        @Override
        public void addDto(DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
            // Root DTOs and reused ones are not attached to a parent; a new root is added once to
            // the holder's roots and flagged, so a later pass sees it as reused. Other new DTOs go
            // under the parent type's held DTO.
            ExtDtoObj extDto = (ExtDtoObj) dto.getExtObj();
            if (dcmToDtoSq.isRootDto || (extDto != null && extDto.reusedInCache)) {
                if (!extDto.reusedInCache) {
                    usedDtoHolder.addExtRootDto(dto);
                    extDto.reusedInCache = true;
                }
            } else {
                usedDtoHolder.addExtDto(dto, creators[dcmToDtoSq.dtoDictParentIndex].getCachedDto());
            }

        }
    }

    /**
     * Reads all tags before the lookup. On a hit, the holder decides whether the new values are
     * merged into the held DTO and whether they overwrite; the held DTO is then used in place of
     * the new one.
     */
    class NormalTreeDcmToDtoReader extends BaseDcmToDtoReader {

        @Override
        public DtoBase readFromDtaset(Dataset ds, DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
            DtoHolderInfo usedHolderInfo = usedDtoHolderInfos[dtoGroupIndex][dcmToDtoSq.dtoDictIndex];

            Object val;
            DTOFieldDef dtoFieldDef;
            // first look for ids in ds, if they not available in ds. the DTO is also not available in our cache
            for (int i = 0; i < usedHolderInfo.dcmIdsEndInex; i++) {
                dtoFieldDef = usedHolderInfo.listDcmTags[i];
                dsDtoReader.readTag(ds, dtoFieldDef, dto, true);
                val = dto.getDtoValue(dtoFieldDef.getIndex());
                if (val instanceof Date) {
                    val = ((Date) val).getTime() + "";
                }
                if (val == null || ((String) val).length() == 0) {
                    dto = handleIdNotFoundException(ds, dto, dcmToDtoSq, dtoFieldDef);
                    if (dto == null) {
                        return null;
                    }
                }
            }

            // set all DTO Values which are still in DS, to Object ...
            // or at least fill complete DTO
            for (int i = usedHolderInfo.dcmIdsEndInex; i < usedHolderInfo.listDcmTags.length; i++) {
                dsDtoReader.readTag(ds, usedHolderInfo.listDcmTags[i], dto, true);
            }
            // now look for previous stored  DTO in cache with ID's  which are also in ds.
            DtoBase cachedDto = getDto(dcmToDtoSq, usedHolderInfo, dto);
            if (cachedDto != null) {
                // Without merging, the dataset's values read into the new DTO are dropped on a
                // hit.
                if (usedDtoHolder.isMergeDtoValues()) {
                    cachedDto.mergeValues(dto, usedDtoHolder.isOverwriteByMerge());
                }
                ((ExtDtoObj) cachedDto.getExtObj()).reusedInCache = true;
                dto = cachedDto;
                // The creator points at the held DTO so child nodes find it as their parent.
                creators[dcmToDtoSq.dtoDictIndex].setDto(cachedDto);
            }
            return dto;
        }

        @Override
        public void addDto(DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
            ExtDtoObj extDto = (ExtDtoObj) dto.getExtObj();
            if (dcmToDtoSq.isRootDto || (extDto != null && extDto.reusedInCache)) {
                if (!extDto.reusedInCache) {
                    usedDtoHolder.addExtRootDto(dto);
                    extDto.reusedInCache = true;
                }
            } else {
                usedDtoHolder.addExtDto(dto, creators[dcmToDtoSq.dtoDictParentIndex].getCachedDto());
            }
        }
    }

    /**
     * Reads ids with the same missing-id handling, then the remaining tags, with no lookup in the
     * holder, so every node gives a new DTO.
     */
    class NormalDcmToDtoReader extends BaseDcmToDtoReader {

        @Override
        public DtoBase readFromDtaset(Dataset ds, DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
            DtoHolderInfo usedHolderInfo = usedDtoHolderInfos[dtoGroupIndex][dcmToDtoSq.dtoDictIndex];
            Object val;
            DTOFieldDef dtoFieldDef;
            // first look for ids in ds, if they not available in ds. the DTO is also not available in our cache
            for (int i = 0; i < usedHolderInfo.dcmIdsEndInex; i++) {
                dtoFieldDef = usedHolderInfo.listDcmTags[i];
                dsDtoReader.readTag(ds, dtoFieldDef, dto, true);
                val = dto.getDtoValue(dtoFieldDef.getIndex());
                if (val instanceof java.util.Date) {
                    val = ((java.util.Date) val).getTime() + "";
                }
                if (val == null || ((String) val).length() == 0) {
                    dto = handleIdNotFoundException(ds, dto, dcmToDtoSq, dtoFieldDef);
                    if (dto == null) {
                        return null;
                    }
                }
            }
            // read the remaining, non id DTO values
            for (int i = usedHolderInfo.dcmIdsEndInex; i < usedHolderInfo.listDcmTags.length; i++) {
                dsDtoReader.readTag(ds, usedHolderInfo.listDcmTags[i], dto, true);

            }
            return dto;
        }

        @Override
        public void addDto(DtoBase dto, DcmToDtoSq dcmToDtoSq) throws Exception {
            // Root DTOs are attached nowhere; others are added directly to the parent type's held
            // DTO through addOrSetDto, without being registered in the holder.
            if (!dcmToDtoSq.isRootDto) {
                creators[dcmToDtoSq.dtoDictParentIndex].getCachedDto().addOrSetDto(dto);
            }
        }
    }
}
