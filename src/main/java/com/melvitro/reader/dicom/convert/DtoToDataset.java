/*
 * Builds a dcm4che Dataset from patient, study, series and instance DTOs. convert fills it level
 * by level through convertPatient, convertStudy, convertSeries and convertInstance. Each level
 * copies DTO fields through _setValues, which reads a field-to-tag mapping from the handles
 * supplied by DtoCreatorFacArchive and writes each value with _setValue. List fields become
 * sequence items, some with a nested sequence inside each item. When findDataset is given, only
 * attributes present in it, or listed in TYPE1_DCM_Tags, are written, so the result follows its
 * set of keys; with null, every mapped field is written.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.instance.ConceptNameCodeSeqDto;
import com.melvitro.dto.instance.ContentTemplateSeqDto;
import com.melvitro.dto.instance.InstReferencedImageSeqDto;
import com.melvitro.dto.instance.InstReferencedSeriesSeqDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.RefRequestSeqDto;
import com.melvitro.dto.instance.RequestProcCodeSeqDto;
import com.melvitro.dto.instance.VerifyObserverSeqDto;
import com.melvitro.dto.instance.VerifyingObserverIdentCodeSeqDto;
import com.melvitro.dto.patient.InsurancePlanDto;
import com.melvitro.dto.patient.LanguageDto;
import com.melvitro.dto.patient.PatientDmgDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.PerformedProcedureStepSeqDto;
import com.melvitro.dto.series.RequestAttributeSpsDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesPerformedProtDto;
import com.melvitro.dto.series.SeriesPhysicianDto;
import com.melvitro.dto.series.SeriesRequestAttributeDto;
import com.melvitro.dto.study.ReferencedStudySeqDto;
import com.melvitro.dto.study.StudyAdmittingDiagDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyPhysicianDto;
import com.melvitro.dto.study.StudyProcDto;
import com.melvitro.dto.study.StudyReqProcDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.PersonName;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRMap;
import org.dcm4che.dict.VRs;

public class DtoToDataset {
    
    /**
     * Both _existDcmElement overloads fall back to this list for tags missing from findDataset. It
     * is empty as initialised, so whenever a filter is present only tags found in findDataset get
     * written.
     */
    private int[] TYPE1_DCM_Tags = {};
    /**
     * Supplies, by numeric index, the DTO handles whose field definitions drive every _setValues
     * call in this class.
     */
    private DtoCreatorFacArchive archCreaFac = new DtoCreatorFacArchive();
    /**
     * Used on every convert call: always for the patient PersonName, and for the new Dataset when
     * isMove is false.
     */
    private  DcmObjectFactory dcmOfact = null;
    
    public DtoToDataset(DcmObjectFactory dcmOfact)
    {
      this.dcmOfact = dcmOfact;
    }    
    
    /**
     * Returns a fresh Dataset when isMove is false. Otherwise it writes into findDataset itself
     * and returns it, so filter and target are one object and each write is seen by later
     * existence checks. patdto must be non-null, because convertPatient and the charset step read
     * it. Study, series and instance are added only in that nested order: a series is ignored
     * without a study, and an instance without a series. Exceptions from study or series
     * conversion, such as a non-numeric physician relation type, propagate to the caller.
     */
    public Dataset convert(PatientDto patdto, StudyDto stydto, SeriesDto serdto, InstanceDto instdto,  Dataset findDataset, boolean isMove)
        throws Exception   {
        
        Dataset ds = null ;                
        if (isMove == false) {
            ds = dcmOfact.newDataset();
        } else {
            ds = findDataset;
        }
        
        // The character set is set only on a fresh dataset, so in move mode findDataset keeps
        // whatever value it already has. A null or empty patient charset falls back to ISO_IR 100.
        if (isMove == false){
            // Insert CharSet specific tag, if present
            if(patdto.getCharset() != null && patdto.getCharset().length()>0)
                ds.putCS(Tags.SpecificCharacterSet ,  patdto.getCharset());
            else
               ds.putCS(Tags.SpecificCharacterSet, "ISO_IR 100");  
        }
                        
        convertPatient(ds, patdto, findDataset);

        if(stydto!=null)  {
            convertStudy(ds, stydto, findDataset);

            if( serdto!=null)
            {
                convertSeries(ds, serdto, findDataset);

                if(instdto!=null)
                    convertInstance(ds, instdto, findDataset);
            }
        }

        return ds;
    }

   /**
    * Writes patient-level attributes. The patient name is built from its parts and written
    * unconditionally, even when findDataset lacks it. The generic field mapping then runs with
    * field indices 1 to 5 and 16 (the character set) excluded.
    */
   public void convertPatient(Dataset ds, PatientDto patdto, Dataset findDataset)
    {
        int[] notMappedDtoTags ={ 1,2,3,4,5,16};
        PersonName pn = _createPatientName(patdto);
        ds.putPN(Tags.PatientName, pn);

        _setValues(ds, patdto, archCreaFac.getDtoCreator(0).getDtoHandle(), notMappedDtoTags, findDataset);

        notMappedDtoTags =new int[] {};
        PatientDmgDto patdmg = patdto.getPatientDmgDto();
        // getPatientDmgDto may return null; _setValues then writes nothing, and the null check
        // below skips both sequences too.
        _setValues(ds, patdmg, archCreaFac.getDtoCreator(1).getDtoHandle(), notMappedDtoTags, findDataset);

        notMappedDtoTags =new int[] {};
        if(patdmg!=null)
        {
            DcmElement dcmel =null;
            Dataset dataset =null;

            // Patient's Primary Language Code Sequence
            ArrayList list = patdmg.getLanguage();
            // getLanguage must return a non-null list. The sequence is created only when the list
            // has entries and the filter allows the tag. Each entry becomes one item, filled with
            // a null filter so every mapped field of the item is written.
            if(list.size()>0 &&_existDcmElement(findDataset, 1048833))
            {
                dcmel = ds.putXX(1048833);
                for(int i=0; i < list.size(); i++)
                {
                    dataset = dcmel.addNewItem();
                    LanguageDto dto = (LanguageDto)list.get(i);
                    _setValues(dataset, dto, archCreaFac.getDtoCreator(3).getDtoHandle(), notMappedDtoTags, null);
                }
            }

            // Patient's Insurance Plan Code Sequence
            list = patdmg.getInsurancePlans();
            // Same pattern as the language sequence, with item fields taken from creator 2's
            // handle.
            if(list.size()>0 &&_existDcmElement(findDataset, 1048656))
            {
                dcmel = ds.putXX(1048656);
                for(int i=0; i < list.size(); i++)
                {
                    dataset = dcmel.addNewItem();
                    InsurancePlanDto dto = (InsurancePlanDto)list.get(i);
                     _setValues(dataset, dto, archCreaFac.getDtoCreator(2).getDtoHandle(), notMappedDtoTags, null);
                }
            }
        }
    }

    public void convertStudy(Dataset ds,StudyDto stdto, Dataset findDataset)
        throws Exception
    {
        int[] notMappedDtoTags =new int[] {};
        // Study fields go straight into the top-level dataset under the same filter as the patient
        // fields.
        _setValues(ds, stdto, archCreaFac.getDtoCreator(4).getDtoHandle(), notMappedDtoTags, findDataset);

        notMappedDtoTags =new int[] {};
        // Requested Procedure Code Sequence
        ArrayList list = stdto.getStudyReqProc();
        // Each code sequence below is written only when its DTO list has entries and findDataset
        // is null or contains the sequence tag. Items are filled without a filter. Every list
        // getter here must return a non-null list, since size() is called directly.
        if(list.size()>0 && _existDcmElement(findDataset, 3280996))
        {
            DcmElement dcmel = ds.putXX(3280996);
            for(int i=0; i<list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                StudyReqProcDto dto = (StudyReqProcDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(10).getDtoHandle(), notMappedDtoTags, null);
            }
        }

       // Referenced Study Sequence
       list = stdto.getReferencedStudySeq();
       if(list.size()>0 && _existDcmElement(findDataset, 528656))
       {
           DcmElement dcmel = ds.putXX(528656);
           for(int i=0; i<list.size();i++)
           {
                Dataset dataset = dcmel.addNewItem();
                ReferencedStudySeqDto dto = (ReferencedStudySeqDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(6).getDtoHandle(), notMappedDtoTags, null);
           }
        }

        // Procedure Code Sequence
        list = stdto.getStudyProc();
        if(list.size()>0 && _existDcmElement(findDataset, 528434))
        {
            DcmElement dcmel = ds.putXX(528434);
            for(int i=0; i<list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                StudyProcDto dto = (StudyProcDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(9).getDtoHandle(), notMappedDtoTags, null);
            }
        }

        // Admitting Diagnoses Code Sequence
        list = stdto.getStudyAdmittingDiag();
        if(list.size()>0 && _existDcmElement(findDataset, 528516))
        {
            DcmElement dcmel = ds.putXX(528516);
            for(int i=0; i<list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                StudyAdmittingDiagDto dto = (StudyAdmittingDiagDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(7).getDtoHandle(), notMappedDtoTags, null);
            }
        }

        // Each physician entry carries its sequence tag as a decimal string in the relation type.
        // For example, "528482" parses to tag 528482, whose paired name tag from
        // _getNameTagForSequence is 528480. A non-numeric string makes Integer.parseInt throw,
        // which leaves the study only partly written.
        list = stdto.getStudyPhysicians();
        if(list.size()>0)
        {
              for(int i=0; i< list.size();i++)
              {
                    StudyPhysicianDto phydto = (StudyPhysicianDto)list.get(i);
                    String relType = phydto.getRelationType();
                    
                    int tag = Integer.parseInt(relType);
                    
                    // The name is appended to the paired multi-valued name attribute whether or
                    // not the sequence itself passes the filter below; the two checks are
                    // independent.
                    if(findDataset==null ||(   findDataset.get(_getNameTagForSequence(tag))!=null))                
                    {
                        String name = phydto.getPersName();
                        _handleNameTagForSequence(ds, tag, name);
                    }
                    
                    if(findDataset==null ||(findDataset.get(tag)!=null))
                    {
                        // Reusing an existing element lets several physicians with the same
                        // relation type share one sequence, each adding its own item in list
                        // order.
                        DcmElement dcmel = ds.get(tag);
                        if(dcmel == null){ dcmel = ds.putXX(tag);}
                    
                        // Each item always gets exactly one person code item and one institution
                        // code item, even when all their code values are null.
                        Dataset dataset = dcmel.addNewItem();                    

                        //First fill the Person Identification Code Sequence => Dataset=>putxx
                        _createCodeSeqMacro(dataset.putXX(4198657).addNewItem(),phydto.getPersCodeValue(),
                        phydto.getPersCodingSchemeDesignator(),phydto.getPersCodingSchemeVersion(),phydto.getPersCodeMeaning());

                        //Next fill the Institution Code Sequence => Dataset => putxx
                        _createCodeSeqMacro(dataset.putXX(524418).addNewItem(),phydto.getInstCodeValue(),
                        phydto.getInstCodingSchemeDesignator(),phydto.getInstCodingSchemeVersion(),phydto.getInstCodeMeaning());  
                        
                        notMappedDtoTags = new int[]{ 11,12,13,14,5,6,7,8};  //these tags w.r.t dto should not be handled here as
                        //they represent another level of sequence . or already added up)
                        
                        _setValues(dataset, phydto, archCreaFac.getDtoCreator(8).getDtoHandle(), notMappedDtoTags, null);                          
                    }                      

              }
        }
    }

    private void convertSeries(Dataset ds, SeriesDto serdto, Dataset findDataset)
        throws Exception
    {
        int[] notMappedDtoTags = new int[] {};
        // Series fields and then equipment fields both land in the top-level dataset; a null
        // equipment DTO is ignored by _setValues.
        _setValues(ds, serdto, archCreaFac.getDtoCreator(11).getDtoHandle(), notMappedDtoTags, findDataset);
        
        _setValues(ds, serdto.getEquipment(), archCreaFac.getDtoCreator(17).getDtoHandle(), notMappedDtoTags, findDataset);

        // Referenced Performed Procedure Step Sequence
        ArrayList list = serdto.getPerformedProcedureStepSeq();
        if(list.size()>0 && _existDcmElement(findDataset, 528657))
        {
            DcmElement dcmel = ds.putXX(528657);

            for(int i=0; i<list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                PerformedProcedureStepSeqDto dto = (PerformedProcedureStepSeqDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(12).getDtoHandle(), notMappedDtoTags, null);
            }
        }

        // Request Attributes Sequence with nested Scheduled Protocol Code Sequence
        list = (ArrayList) serdto.getDto(15);
        if(list.size()>0 && _existDcmElement(findDataset, 4194933))
        {
            DcmElement dcmel = ds.putXX(4194933);
            for(int i=0; i<list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                SeriesRequestAttributeDto dto = (SeriesRequestAttributeDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(15).getDtoHandle(), notMappedDtoTags, null);

                ArrayList listinner = dto.getRequestAttributeSps();
                // The nested sequence is written only if findDataset holds it inside the first
                // outer item or at top level. Otherwise the outer item keeps just its own fields
                // and the loop moves on. When the check passes, an empty inner list still leaves
                // an empty nested sequence.
                if(!_existDcmElement(findDataset, 4194933, 4194312) )
                    continue;

                DcmElement dcmelinner = dataset.putXX(4194312);
                for (int lw =0;lw<listinner.size();lw++) {

                    Dataset datasetinner = dcmelinner.addNewItem();
                    RequestAttributeSpsDto dtoinner = (RequestAttributeSpsDto)listinner.get(lw);
                    _setValues(datasetinner, dtoinner, archCreaFac.getDtoCreator(13).getDtoHandle(), notMappedDtoTags, null);
                }
            }

        }
        // Performed Protocol Code Sequence
        list = serdto.getSeriesPerformedProt();
        if(list.size()>0 && _existDcmElement(findDataset, 4194912))
        {
            DcmElement dcmel = ds.putXX(4194912);
            for(int i=0; i<list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                SeriesPerformedProtDto dto = (SeriesPerformedProtDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(14).getDtoHandle(), notMappedDtoTags, null);
            }
        }

        // Handled like the study physicians, with creator 16's handle. The excluded indices are
        // compared with the field indices of that handle, which is why they differ from the study
        // set.
        list = serdto.getSeriesPhysicians();
        if(list.size()>0)
        {
            for(int i=0;i<list.size();i++)
            {
                SeriesPhysicianDto phydto  = (SeriesPhysicianDto)list.get(i);
                String relType = phydto.getRelationType();
                int tag = Integer.parseInt(relType);
                if(findDataset==null ||(   findDataset.get(_getNameTagForSequence(tag))!=null))                                        
                {
                    String name = phydto.getPersName();
                    _handleNameTagForSequence(ds, tag, name);
                }
                    
                if(findDataset==null ||(findDataset.get(tag)!=null))
                {
                    DcmElement dcmel = ds.get(tag);
                    if(dcmel == null){ dcmel = ds.putXX(tag);}
                    
                    Dataset dataset = dcmel.addNewItem();                    
                    
                    //First fill the Person Identification Code Sequence => Dataset=>putxx
                    _createCodeSeqMacro(dataset.putXX(4198657).addNewItem(),phydto.getPersCodeValue(),
                    phydto.getPersCodingSchemeDesignator(),phydto.getPersCodingSchemeVersion(),phydto.getPersCodeMeaning());

                    //Next fill the Institution Code Sequence => Dataset => putxx
                    _createCodeSeqMacro(dataset.putXX(524418).addNewItem(),phydto.getInstCodeValue(),
                    phydto.getInstCodingSchemeDesignator(),phydto.getInstCodingSchemeVersion(),phydto.getInstCodeMeaning());                      
                    notMappedDtoTags = new int[]{ 10,11,12,13,4,5,6,7};  
                    
                    _setValues(dataset, phydto, archCreaFac.getDtoCreator(16).getDtoHandle(), notMappedDtoTags, null);                       
                }
            }
        }
    }

    private void convertInstance (Dataset ds, InstanceDto instdto, Dataset findDataset)
    {
        int[] notMappedDtoTags = new int[] {};
        // Instance fields use the same top-level filter. The sequence blocks below repeat the
        // outer and inner pattern of convertSeries, with a different creator handle for each
        // level.
        _setValues(ds, instdto, archCreaFac.getDtoCreator(19).getDtoHandle(), notMappedDtoTags, findDataset);
        
        // Verifying Observer Sequence with nested Verifying Observer Identification Code Sequence
        ArrayList list = instdto.getVerifyingObserverSeq();

        if(list.size()>0 && _existDcmElement(findDataset, 4235379))
        {
            DcmElement dcmel = ds.putXX(4235379);
            for(int i=0; i <list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                VerifyObserverSeqDto dto = (VerifyObserverSeqDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(25).getDtoHandle(), notMappedDtoTags, null);

                ArrayList listinner = dto.getVerifyingObserverIdentCodeSeq();

                // Without the inner sequence in the filter, the observer item keeps only its own
                // fields.
                if(!_existDcmElement(findDataset, 4235379, 4235400))
                    continue;
                
                DcmElement dcmelinner = dataset.putXX(4235400);
                for (int lw =0;lw<listinner.size();lw++) {

                    Dataset datasetinner = dcmelinner.addNewItem();
                    VerifyingObserverIdentCodeSeqDto dtoinner = (VerifyingObserverIdentCodeSeqDto)listinner.get(lw);
                    _setValues(datasetinner, dtoinner, archCreaFac.getDtoCreator(24).getDtoHandle(), notMappedDtoTags, null);
                }
            }
        }

        // Referenced Request Sequence with nested Requested Procedure Code Sequence
        list = instdto.getRefRequestSeq();
        if(list.size()>0 && _existDcmElement(findDataset, 4236144))
        {
            DcmElement dcmel=ds.putXX(4236144);
            for(int i=0; i <list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                RefRequestSeqDto dto = (RefRequestSeqDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(26).getDtoHandle(), notMappedDtoTags, null);

                ArrayList listinner = dto.getRequestProcCodeSeq();

                if(_existDcmElement(findDataset, 4236144, 3280996)  ==false ) continue;
                
                DcmElement dcmelinner = dataset.putXX(3280996);
                for (int lw =0;lw<listinner.size();lw++) {

                    Dataset datasetinner = dcmelinner.addNewItem();
                    RequestProcCodeSeqDto dtoinner = (RequestProcCodeSeqDto)listinner.get(lw);
                    _setValues(datasetinner, dtoinner, archCreaFac.getDtoCreator(23).getDtoHandle(), notMappedDtoTags, null);
                }
            }
        }

        // Content Template Sequence
        list = instdto.getContentTemplateSeqDto();
        // Content template items are flat: only creator 48's fields are written into each item.
        if(list.size()>0 && _existDcmElement(findDataset, 4236548))
        {
            DcmElement dcmel=ds.putXX(4236548);
            for(int i=0; i <list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                ContentTemplateSeqDto dto = (ContentTemplateSeqDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(48).getDtoHandle(), notMappedDtoTags, null);
            }
        }


        // Referenced Series Sequence with nested Referenced Image Sequence
        list = instdto.getRefSeriesSeq();
        // Each referenced series item may receive its own nested image sequence, checked against
        // the first item of the filter's outer sequence.
        if(list.size()>0 && _existDcmElement(findDataset, 528661 ))
        {
            DcmElement dcmel=ds.putXX(528661);
            for(int i=0; i <list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();
                InstReferencedSeriesSeqDto dto = (InstReferencedSeriesSeqDto)list.get(i);
                _setValues(dataset, dto, archCreaFac.getDtoCreator(21).getDtoHandle(), notMappedDtoTags, null);

                
                ArrayList listinner = dto.getReferencedImageSeq();

                if(_existDcmElement(findDataset, 528661 , 528704)==false ) continue;
                DcmElement dcmelinner = dataset.putXX(528704);
                for (int lw =0;lw<listinner.size();lw++) {

                    Dataset datasetinner = dcmelinner.addNewItem();
                    InstReferencedImageSeqDto dtoinner = (InstReferencedImageSeqDto)listinner.get(lw);
                    _setValues(datasetinner, dtoinner, archCreaFac.getDtoCreator(22).getDtoHandle(), notMappedDtoTags, null);
                }
            }
        }

        // Concept Name Code Sequence
        list =  instdto.getConceptNameCodeSeq();

        if(list.size()>0 && _existDcmElement(findDataset, 4235331) )
        {
            DcmElement dcmel=ds.putXX(4235331);
            for(int i=0; i <list.size();i++)
            {
                Dataset dataset = dcmel.addNewItem();     
                ConceptNameCodeSeqDto dto = (ConceptNameCodeSeqDto)list.get(i);

                 _setValues(dataset, dto, archCreaFac.getDtoCreator(20).getDtoHandle(), notMappedDtoTags, null);
            }

        }
    }

    /**
     * Fills one code item with value, scheme designator, scheme version and meaning through putXX,
     * without any filter check.
     */
    private void _createCodeSeqMacro(Dataset ds ,String codeValue ,String designator,String version, String meaning){        
        ds.putXX(Tags.CodeValue,codeValue);
        ds.putXX(Tags.CodingSchemeDesignator,designator);
        ds.putXX(Tags.CodingSchemeVersion,version);
        ds.putXX(Tags.CodeMeaning,meaning);
    }

    /**
     * True with no filter, when the first item of the outer sequence holds seqtag, or when seqtag
     * sits at the top level of findDataset; otherwise TYPE1_DCM_Tags decides. Only item 0 is
     * inspected. The top-level test is nested inside the outer-tag test, so for (4236144,
     * 3280996), a filter holding 3280996 only at top level but lacking 4236144 yields false.
     */
    private boolean _existDcmElement(Dataset findDataset, int tag, int seqtag)
    {
        if (findDataset == null) return true;
        if(findDataset.get(tag)!=null)
        {
            DcmElement el= findDataset.get(tag);
            Dataset dstmp=el.getItem(0);
            if(dstmp!=null && dstmp.get(seqtag)!=null)   
                return true;

           if(findDataset.get(seqtag)!=null)
                return true;
        }
        return _containsInt(seqtag, TYPE1_DCM_Tags); 
    }

    /**
     * A null filter means write everything; otherwise the tag must be present in findDataset or
     * listed in TYPE1_DCM_Tags.
     */
    private boolean _existDcmElement(Dataset findDataset, int tag)
    {
        if (findDataset == null) return true;
        if (findDataset.get(tag)!=null)
            return true;
        return _containsInt(tag, TYPE1_DCM_Tags);        
    }

    
    /**
     * These TM formatters are instance state. SimpleDateFormat keeps mutable state, so one
     * converter must not be used from several threads at once.
     */
    private SimpleDateFormat timeFormatterS = new SimpleDateFormat("HHmmss");
    private SimpleDateFormat timeFormatterM = new SimpleDateFormat("HHmm");
    /**
     * Writes one value under one tag, choosing the encoding from the value's class and the tag's
     * default VR. The filter check comes first, so a tag absent from findDataset is skipped even
     * when the value is non-null.
     */
    private  void _setValue(Dataset ds, Object o, int tag, Dataset findDataset)
    {
      try{
        if (_existDcmElement(findDataset, tag) == false) return;
        // A null value still creates the attribute with no value, so a filtered key stays present
        // in the result.
        if(o == null)
        {
               ds.putXX(tag);
        }
        else 
        {
            int vr = VRMap.DEFAULT.lookup(tag);
            if(o instanceof java.lang.Integer)
            {
                // Integers go through their decimal string, so 42 is written as "42" and putXX
                // encodes it for the tag's VR.
                ds.putXX(tag,  "" + ((Integer)o).intValue());
                return;
            }
            else if(o instanceof java.util.Date)
            { 
                // The time form comes from the value's string form. With java.sql.Timestamp, a
                // value printing as 10:30:00.0 matches ":00.0" and is written as 1030 (HHmm). One
                // printing as 10:30:15.0 matches only ".0" and becomes 103015 (HHmmss). Any other
                // form, including a plain java.util.Date, goes to putTM unchanged.
                if( vr == VRs.TM)
                {
                    if(o.toString().endsWith(":00.0"))
                        ds.putTM(tag, timeFormatterM.format((Date)o)); 
                    else if(o.toString().endsWith(".0"))
                        ds.putTM(tag, timeFormatterS.format((Date)o));
                    else
                        ds.putTM(tag, (Date)o);
                }
                else if( vr == VRs.DA)
                    ds.putDA(tag, (Date)o);
                else
                    ds.putDT(tag, (Date)o);
                return;                
            }
            // Any other class is written through its toString form.
            String ss = o.toString();
            // text VRs keep backslashes; all others treat them as value separators
            if( vr == VRs.ST ||  vr == VRs.UT  ||  vr == VRs.LT )
                ds.putXX(tag, ss);   
            else 
            {        
                // A backslash separates DICOM values, so "A\B" is split into the two values A and
                // B, while a string without a backslash is written as one value.
                if(ss.indexOf("\\") ==-1)
                    ds.putXX(tag,ss);
                else
                    ds.putXX(tag, ss.split("\\\\"));                 
            }
        }
      }
      catch(Exception ex)
      {
          // Errors on one tag are printed and swallowed, so the remaining fields of the same DTO
          // are still written.
          ex.printStackTrace();   
      }
    }
    /**
     * All five name parts are copied, null ones included, into a PersonName created by dcmOfact.
     */
    private PersonName _createPatientName(PatientDto patdto)
    {
        String last = patdto.getFamilyName();
        String given = patdto.getGivenName();
        String suffix = patdto.getNameSuffix();
        String prefix = patdto.getNamePrefix();
        String middle = patdto.getMiddleName();

        PersonName pn = dcmOfact.newPersonName("");
        pn.set(PersonName.FAMILY,last);
        pn.set(PersonName.GIVEN,given);
        pn.set(PersonName.MIDDLE,middle);
        pn.set(PersonName.PREFIX,prefix);
        pn.set(PersonName.SUFFIX,suffix);

        return pn;
    }

    /**
     * Linear membership test; an empty array always yields false.
     */
    private boolean _containsInt(int dttag, int[] dtotag)
    {
        for(int i=0; i< dtotag.length; i++)
        {
            if(dtotag[i]== dttag)
                return true;
        }
        return false;
    }

    /**
     * Walks every field definition of the handle and writes the DTO value at that field's index to
     * each DICOM tag the field maps to. One field can therefore fill several tags with the same
     * value. A null DTO writes nothing. Fields whose index is in notMappedDtoTags, or that have no
     * tag list, are skipped. findDataset is passed down unchanged; callers filling sequence items
     * pass null, so none of an item's fields is filtered.
     */
    private void _setValues(Dataset ds, DtoBase dto,DTOBaseHandle handle, int[] notMappedDtoTags, Dataset findDataset)
    {
        
        if(dto == null) return;

        Object[] fields = handle.getFields(); 
        
        for(int i=0;i<fields.length;i++)
        {
            DTOFieldDef fieldDef = (DTOFieldDef) fields[i];
            if(_containsInt(fieldDef.getIndex(), notMappedDtoTags))
                continue;
            
            if(fieldDef.getDcmTags()==null)
                continue;
            
            Object o =  dto.getValue(fieldDef.getIndex());
            Vector dtodcm = fieldDef.getDcmTags();
            Enumeration en = dtodcm.elements();
            int cnt = 0;
            while(en.hasMoreElements())
            {
                cnt++;
                DtoDcmTag dtodcmtag = (DtoDcmTag)en.nextElement();                
                int tag = dtodcmtag.getDcmTag();
                dtodcmtag.getVmIndex();
                _setValue(ds,o,tag, findDataset);
            }
        }
    }
    
    /**
     * Adds value to the multi-valued name attribute paired with seqtag. A name already present,
     * or none, leaves the attribute unchanged. For example, "A\B" plus "C" becomes "A\B\C".
     */
    private void _handleNameTagForSequence(Dataset ds, int seqtag, String value){
      
      // The attribute is created empty before the null check, so a null name still leaves an empty
      // name attribute in the dataset.
      int tag = this._getNameTagForSequence(seqtag);
      DcmElement dcmel = ds.get(tag);
      if(dcmel == null)
        dcmel = ds.putXX(tag);
      if(value == null) return;
      String[] s = ds.getStrings(tag);      
      StringBuffer sb = new StringBuffer();
      for(int i=0; i < s.length; i++)
      {   if(value.equals(s[i])) return;        
          if(i>0)  sb = sb.append( "\\" +s[i]);
          else
          sb = sb.append(s[i]);
      }      
      try{
      
          if (s.length>0) 
                ds.putXX(tag,sb.toString()+"\\"+value);
          else
                ds.putXX(tag,value);  
      }catch(Exception e)
      {e.printStackTrace();}
    }
    
    // maps a physician/operator identification sequence tag to its name attribute tag
    private  int _getNameTagForSequence(int tag)
    {
       // Any tag not listed yields -1, which the callers use unchanged as the name tag.
       if(tag == 3280945) return 3280946;
       if(tag == 528482) return 528480;
       if(tag == 528466) return 528464;
       if(tag == 524438) return 524432;
       if(tag == 528457) return 528456;
       if(tag == 528466) return 528464;
       if(tag == 528498) return 528496;
       return -1;
      }
       
    
}
