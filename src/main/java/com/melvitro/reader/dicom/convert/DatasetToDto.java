/*
 * Turns one dcm4che Dataset into a tree of DTOs: a patient, its study, that study's series and the
 * series' instance. Each level is first filled from the top-level dataset by dtoConvert, using a
 * fresh DTO and handle from a creator picked by index from creaFacArch. Items of selected sequence
 * elements are then converted the same way and attached, some with a nested inner sequence. The
 * levels are built in a fixed order: patient, study, series, instance. The single idFactory
 * assigns IDs to the four level DTOs and to physician DTOs built from names alone.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.dto.base.DtoIDFactory;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.equipment.EquipmentDto;
import com.melvitro.dto.instance.ConceptNameCodeSeqDto;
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
import com.melvitro.reader.dicom.DtoConvert;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;

public class DatasetToDto {
	
	/**
	 * Creators are looked up by integer index. The DTO returned by setNewDto() is the object
	 * convertFromDataset fills, and it is cast to the type that index produces here.
	 */
	private DtoCreatorFacArchive creaFacArch = new DtoCreatorFacArchive();
	private DtoConvert dtoConvert = new DtoConvert();
	/**
	 * One instance serves every conversion made by this object. Each registered DTO gets its info
	 * from addDtoInfoFor together with the matching getIDsFor... set.
	 */
	private DtoIDFactory idFactory = new DtoIDFactory(1);
	
	/**
	 * Builds each level and hangs it under the level above. A DTO is registered with idFactory
	 * only after it has been attached. The return value is the root, so callers reach study,
	 * series and instance through it.
	 */
	public PatientDto __convert(Dataset ds) throws Exception {
		
		PatientDto patDto = convertPatient(ds);
			
		idFactory.addDtoInfoFor(patDto, idFactory
				.getIDsForPatientDto());
		
		StudyDto styDto = convertStudy(ds);
		if (styDto != null) {
			patDto.addStudie(styDto);
			idFactory.addDtoInfoFor(styDto,idFactory
					.getIDsForStudyDto());
		}	
		
		SeriesDto seriesDto = convertSeries(ds);
		if (seriesDto != null) {
			styDto.addSerie(seriesDto);
			// Only the modality of the one series built from this dataset is passed to the study.
			styDto.setModalitiesInStudy(seriesDto.getModality());
			idFactory.addDtoInfoFor(seriesDto, idFactory
					.getIDsForSeriesDto());
		}
		
		InstanceDto instDto = convertInstance(ds);
		if (instDto != null) {
			seriesDto.addInstance(instDto);
			idFactory.addDtoInfoFor(instDto, idFactory
					.getIDsForInstanceDto());
		}
		
		return patDto;
		
	}
	
	/**
	 * Patient and demographics DTOs are both filled from the top-level dataset, and the
	 * demographics DTO is linked to the patient. The two optional sequences below then add their
	 * items to the demographics DTO, not to the patient.
	 */
	private PatientDto convertPatient(Dataset ds) throws Exception{
		
		BaseDtoCreator patCrea = creaFacArch
				.getDtoCreator(0);
		
		PatientDto patientDto = (PatientDto) dtoConvert.convertFromDataset(ds,
				patCrea.setNewDto(), patCrea.getDtoHandle());

		BaseDtoCreator patDmgCrea = creaFacArch
				.getDtoCreator(1);
		PatientDmgDto patientDmgDto = (PatientDmgDto) dtoConvert
				.convertFromDataset(ds, patDmgCrea.setNewDto(), patDmgCrea
						.getDtoHandle());

		patientDto.setPatientDmgDto(patientDmgDto);

		// read insurance plan (+ cond. Plan)
		DcmElement el = ds.get(1048656);
		if (el != null) {
			
			BaseDtoCreator insPlanCrea = creaFacArch
					.getDtoCreator(2);
			
			// For a sequence element, vm() is the item count, so getItem(i) walks every item once.
			int cnt = el.vm();
			
			for (int i = 0; i < cnt; i++) {
				
				InsurancePlanDto insurancePlanDto = (InsurancePlanDto) dtoConvert
						.convertFromDataset(el.getItem(i), insPlanCrea
								.setNewDto(), insPlanCrea.getDtoHandle());
				
				if (insurancePlanDto != null) {
					patientDmgDto.addInsurancePlan(insurancePlanDto);
				}
			}

		}
		
		// read language
		el = ds.get(1048833);
		if (el != null) {
			
			BaseDtoCreator langCrea = creaFacArch
					.getDtoCreator(3);
			
			int cnt = el.vm();
			
			for (int i=0; i<cnt; i++) {
				
				LanguageDto languageDto = (LanguageDto) dtoConvert
						.convertFromDataset(el.getItem(i), 
								langCrea.setNewDto(), 
								langCrea.getDtoHandle());
				
				if (languageDto != null) {
					patientDmgDto.addLanguage(languageDto);
				}
			}

		}
		
		return patientDto;
	}
	
	/**
	 * Adds physician DTOs for one pairing of a sequence element (tag) with a name element
	 * (nametag). There are three outcomes: nothing when both are absent or empty, one DTO per
	 * non-empty name when the sequence has no content, and otherwise one merged DTO per sequence
	 * item.
	 */
	private void _readStudyPhysican(StudyDto stdto, 
									Dataset ds, 
									int tag, 
									int nametag)throws Exception{
		
		BaseDtoCreator styPhyCrea = creaFacArch
		.getDtoCreator(8);
		
		String phyName;
		DcmElement elName = ds.get(nametag);
		DcmElement elSeq = ds.get(tag);
		
		// Returning here means the branch below is reached only when elName is non-null and
		// non-empty, so elName.vm() cannot be called on null.
		if ((elName == null ||elName.isEmpty()) && (elSeq == null || elSeq.isEmpty())  ) {
			return;
		}
		
		
		// Reached when only names exist, also beside a sequence that is present but empty.
		if (elSeq == null || elSeq.isEmpty()) {
			// nur physicanname element wurde gefunden.
			StudyPhysicianDto styPhysDto = null;
			int cnt = elName.vm();
			
			// Example: a name element holding "A" and then an empty value yields a single DTO for
			// "A". The empty value is skipped by the check below.
			for (int i=0; i<cnt; i++) {
			
				phyName = ds.getString(nametag, i);

				// dicom tag was empty.
				if (phyName == null || phyName.length() == 0) {
					continue;
				}

				styPhysDto = (StudyPhysicianDto) styPhyCrea.setNewDto();
				// The relation type is the decimal text of the sequence tag: tag 3280945 becomes
				// "3280945". That is how physicians from different tag pairs are told apart in the
				// one list.
				styPhysDto.setRelationType(""+tag);
				styPhysDto.setPersName(phyName);
				// einziger Wert, deshalb auch als Code Value
				styPhysDto.setPersCodeValue(phyName);
				// Only DTOs in this name-only branch are registered with idFactory inside this
				// method.
				idFactory.addDtoInfoFor(styPhysDto,
						idFactory.getIDsForStudyPhysicanDto());
					
				stdto.addStudyPhysician(styPhysDto);
					
			}	
			return;
		}
		
		// Sequence items and name values are paired by position: item i takes the i-th value of
		// the name element.
		int cnt = elSeq.vm();
		
		for (int i=0;i<cnt;i++) {
			phyName = ds.getString(nametag, i);
			
			Dataset dsPiMacro = elSeq.getItem(i);
			// Each item yields two nested datasets, one under each of the two tags. Together with
			// the item itself, they give three partial DTOs from the same creator.
			Dataset dsPerson = dsPiMacro.getItem(4198657);
			Dataset dsInst = dsPiMacro.getItem(524418);
			
			StudyPhysicianDto styPersInstDto = (StudyPhysicianDto) dtoConvert
				.convertFromDataset(dsPiMacro, styPhyCrea.setNewDto(),
						styPhyCrea.getDtoHandle());
			
			// person field in dto
			StudyPhysicianDto styPersDto = (StudyPhysicianDto) dtoConvert
				.convertFromDataset(dsPerson, styPhyCrea.setNewDto(),
						styPhyCrea.getDtoHandle());
			// The person-side DTO takes the name from the name element, not from the sequence
			// item.
			styPersDto.setPersName(phyName);
			// insitution fields in dto
			styPersDto.setInstCodeMeaning(null);
			styPersDto.setInstCodeValue(null);
			styPersDto.setInstCodingSchemeDesignator(null);
			styPersDto.setInstCodingSchemeVersion(null);
			
			StudyPhysicianDto styInstDto = (StudyPhysicianDto) dtoConvert
			.convertFromDataset(dsInst, styPhyCrea.setNewDto(),
					styPhyCrea.getDtoHandle());
			
			// person values
			styInstDto.setPersCodeMeaning(null);
			styInstDto.setPersCodeValue(null);
			styInstDto.setPersCodingSchemeDesignator(null);
			styInstDto.setPersCodingSchemeVersion(null);
			
			// Institution values are merged into the person DTO first, then the item-level values.
			// The order and the false flag are passed to mergeValues, which decides how existing
			// values are kept.
			styPersDto.mergeValues(styInstDto, false);
			
			styPersDto.mergeValues(styPersInstDto, false);
			
			// Set after both merges, so the value stored is this tag's text.
			styPersDto.setRelationType(""+tag);
			
			stdto.addStudyPhysician(styPersDto);
			
		}
		
		return;
	}
	
	
	/**
	 * Fills the study from the top-level dataset. It then interleaves five physician reads with
	 * three sequences, all added to the same study DTO in the order written.
	 */
	private StudyDto convertStudy(Dataset ds) throws Exception{
		
		BaseDtoCreator styCrea = creaFacArch
		.getDtoCreator(4);
		
		StudyDto styDto = (StudyDto) dtoConvert.convertFromDataset(ds,
				styCrea.setNewDto(), styCrea.getDtoHandle());
		
		_readStudyPhysican(styDto,ds,3280945,3280946);
		
		// studyReqproc
		BaseDtoCreator styReqProcCrea = creaFacArch
		.getDtoCreator(10);
		
		// Each item of this sequence becomes a StudyReqProcDto from creator 10 and is added as
		// returned.
		DcmElement el = ds.get(3280996);
		if (el != null) {
			
			for (int i=0; i<el.vm();i++) {
				Dataset dstmp = el.getItem(i);
				StudyReqProcDto reqprocDto = (StudyReqProcDto) dtoConvert
					.convertFromDataset(dstmp, styReqProcCrea
							.setNewDto(), styReqProcCrea
							.getDtoHandle() );
				styDto.addStudyReqProc(reqprocDto);
			}
			
		} 
		
		// Each call uses its own tag pair. Every resulting physician shares the study's physician
		// list and differs only in relation type.
		_readStudyPhysican(styDto,ds,528482,528480);

		// refstudy seq
		BaseDtoCreator refStySeqCrea = creaFacArch
		.getDtoCreator(6);	
		
		el = ds.get(528656);
		if (el != null) {

			for (int i=0; i<el.vm();i++ ) {
				Dataset dstmp = el.getItem(i);
				ReferencedStudySeqDto dto = (ReferencedStudySeqDto) dtoConvert
					.convertFromDataset(dstmp, refStySeqCrea
							.setNewDto(),refStySeqCrea
							.getDtoHandle() );
				
				styDto.addReferencedStudySeq(dto);
			}
			
		}	
		
		// Study Procedure
		BaseDtoCreator styProcCrea = creaFacArch
		.getDtoCreator(9);
		
		el = ds.get(528434);
		if (el != null) {

			for (int i=0; i<el.vm(); i++) {
				Dataset dstmp = el.getItem(i);
				StudyProcDto dto = (StudyProcDto) dtoConvert
					.convertFromDataset(dstmp, styProcCrea
							.setNewDto(), styProcCrea
							.getDtoHandle() );
				
				styDto.addStudyProc(dto);
			
			}	
			
		}		
		
		// The same tag pair is read again in convertSeries, so these physicians are attached to
		// both the study and the series DTO.
		_readStudyPhysican(styDto, ds,528466, 528464);
		
		_readStudyPhysican(styDto, ds,524438, 524432);
		
		
		_readStudyPhysican(styDto, ds,528457, 528456);
		
		// admitting diagnosis
		BaseDtoCreator styAdDiag = creaFacArch
		.getDtoCreator(7);		
		
		// Admitting diagnosis items are converted one to one, with no nested sequence.
		el = ds.get(528516);
		
		if (el != null) {

			for (int i=0; i<el.vm(); i++) {
				Dataset dstmp = el.getItem(i);
				StudyAdmittingDiagDto dto = (StudyAdmittingDiagDto) dtoConvert
					.convertFromDataset(dstmp, styAdDiag
							.setNewDto(), styAdDiag
							.getDtoHandle() );
				
				styDto.addStudyAdmittingDiag(dto);				
			
			}
			
		}		
		
		return styDto;
	}
	
	
	/**
	 * Mirrors _readStudyPhysican for the series level. It uses creator 16 and SeriesPhysicianDto,
	 * keeps the same three outcomes and pairs items with names by position.
	 */
	private void _readSeriesPhysican(SeriesDto seriesdto, 
									Dataset ds, 
									int tag, 
									int nametag)throws Exception{
		
		BaseDtoCreator serPhyCrea = creaFacArch
		.getDtoCreator(16);
		
		String phyName;
		DcmElement elName = ds.get(nametag);
		DcmElement elSeq = ds.get(tag);
		
		if ((elName == null ||elName.isEmpty()) && (elSeq == null || elSeq.isEmpty())  ) {
			return;
		}
		
		
		// If this test passes, elName is non-null and non-empty, because of the early return
		// above.
		if (elSeq == null || elSeq.isEmpty()) {
			// nur physicanname element wurde gefunden.
			SeriesPhysicianDto PhysDto = null;
			int cnt = elName.vm();
			
			for (int i=0; i<cnt; i++) {
			
				phyName = ds.getString(nametag, i);

				// dicom tag was empty.
				if (phyName == null || phyName.length() == 0) {
					continue;
				}

				PhysDto = (SeriesPhysicianDto) serPhyCrea.setNewDto();
				// As at study level, the tag's decimal text is the relation type.
				PhysDto.setRelationType(""+tag);
				PhysDto.setPersName(phyName);
				// einziger Wert, deshalb auch als Code Value
				PhysDto.setPersCodeValue(phyName);
				idFactory.addDtoInfoFor(PhysDto,
						idFactory.getIDsForSeriesPhysicanDto());
					
				seriesdto.addSeriesPhysician(PhysDto);
					
			}	
			return;
		}
		
		int cnt = elSeq.vm();
		
		for (int i=0;i<cnt;i++) {
			// Item i is paired with the i-th value of the name element.
			phyName = ds.getString(nametag, i);
			
			Dataset dsPiMacro = elSeq.getItem(i);
			Dataset dsPerson = dsPiMacro.getItem(4198657);
			Dataset dsInst = dsPiMacro.getItem(524418);
			
			SeriesPhysicianDto PersInstDto = (SeriesPhysicianDto) dtoConvert
				.convertFromDataset(dsPiMacro, serPhyCrea.setNewDto(),
						serPhyCrea.getDtoHandle());
			
			// person field in dto
			SeriesPhysicianDto PersDto = (SeriesPhysicianDto) dtoConvert
				.convertFromDataset(dsPerson, serPhyCrea.setNewDto(),
						serPhyCrea.getDtoHandle());
			PersDto.setPersName(phyName);
			// insitution fields in dto
			PersDto.setInstCodeMeaning(null);
			PersDto.setInstCodeValue(null);
			PersDto.setInstCodingSchemeDesignator(null);
			PersDto.setInstCodingSchemeVersion(null);
			
			SeriesPhysicianDto InstDto = (SeriesPhysicianDto) dtoConvert
			.convertFromDataset(dsInst, serPhyCrea.setNewDto(),
					serPhyCrea.getDtoHandle());
			
			// person values
			InstDto.setPersCodeMeaning(null);
			InstDto.setPersCodeValue(null);
			InstDto.setPersCodingSchemeDesignator(null);
			InstDto.setPersCodingSchemeVersion(null);
			
			// Institution values are merged in first, then the item-level values, in the same
			// order as at study level.
			PersDto.mergeValues(InstDto, false);
			
			PersDto.mergeValues(PersInstDto, false);
			
			PersDto.setRelationType(""+tag);
			
			seriesdto.addSeriesPhysician(PersDto);
		}
		
		return;
	}
	
	/**
	 * Series and equipment DTOs are both filled from the top-level dataset. Two physician pairs
	 * and three sequences follow, one of them with an inner sequence.
	 */
	private SeriesDto convertSeries(Dataset ds) throws Exception{
		
		BaseDtoCreator serCrea = creaFacArch
		.getDtoCreator(11);
		
		SeriesDto seriesDto = (SeriesDto) dtoConvert.convertFromDataset(ds,
				serCrea.setNewDto(), serCrea.getDtoHandle());
		
		
		// equipment
		BaseDtoCreator eqCrea = creaFacArch
				.getDtoCreator(17);
		EquipmentDto eqDto = (EquipmentDto) dtoConvert.convertFromDataset(ds, eqCrea
				.setNewDto(),eqCrea.getDtoHandle());
		seriesDto.setEquipment(eqDto);

		
		_readSeriesPhysican(seriesDto,ds,528466,528464);
		
		_readSeriesPhysican(seriesDto,ds,528498,528496);	
		

		// performed proc step seq
		BaseDtoCreator perfProcSteSeqCrea = creaFacArch
		.getDtoCreator(12);
		
		// Each performed procedure step item is converted one to one and appended to the series.
		DcmElement el = ds.get(528657);
		
		if (el != null) {

			for (int i=0; i<el.vm();i++) {
				Dataset dstmp = el.getItem(i);
				
				PerformedProcedureStepSeqDto dto = (PerformedProcedureStepSeqDto) dtoConvert			
					.convertFromDataset(dstmp, perfProcSteSeqCrea.setNewDto(),perfProcSteSeqCrea.getDtoHandle() );
				
				seriesDto.addPerformedProcedureStepSeq(dto);
			
			}			
		
		}
		
		// s request att seq
		
		BaseDtoCreator serReqAttCrea = creaFacArch
		.getDtoCreator(15);	
		// Creator 13 is fetched up front because it is used only for the inner items of each
		// request attribute.
		BaseDtoCreator reqAttSpsCrea = creaFacArch
		.getDtoCreator(13);
		
		el = ds.get(4194933);
		
		if (el != null) {
			
			for (int i=0; i<el.vm(); i++) {
				Dataset dstmp = el.getItem(i);
				SeriesRequestAttributeDto dto = (SeriesRequestAttributeDto) dtoConvert
					.convertFromDataset(dstmp, serReqAttCrea
							.setNewDto(), serReqAttCrea
							.getDtoHandle() );
				seriesDto.addSeriesRequestAttribute(dto);	
				
				// The inner element is looked up in the item dataset, not the top-level one. Its
				// items therefore go to this outer DTO only.
				DcmElement elinner = dstmp.get(4194312);
				if (elinner != null) {
					
					for (int lw=0; lw<elinner.vm();lw++) {
						Dataset dstmpinner = elinner.getItem(lw);
						RequestAttributeSpsDto rqspsdto = (RequestAttributeSpsDto) dtoConvert
						.convertFromDataset(dstmpinner,
						reqAttSpsCrea.setNewDto(),
						reqAttSpsCrea.getDtoHandle());
						dto.addRequestAttributeSp(rqspsdto);
					}
					
				}
			
			}	
			
		}
		
		// series performed protocol code seq
		
		BaseDtoCreator serPerfProtCrea = creaFacArch
		.getDtoCreator(14);	
		
		// Performed protocol items are converted one to one, with no nested sequence.
		el = ds.get(4194912);
		if (el != null) {

			for (int i=0; i<el.vm();i++) {
				Dataset dstmp = el.getItem(i);
				SeriesPerformedProtDto dto = (SeriesPerformedProtDto) dtoConvert
					.convertFromDataset(dstmp, serPerfProtCrea
							.setNewDto(), serPerfProtCrea
							.getDtoHandle() );
				seriesDto.addSeriesPerformedProt(dto);
			}
			
		}		
		
		return seriesDto;
	}

	
	/**
	 * Fills the instance from the top-level dataset, then reads four sequences, three of which
	 * carry an inner sequence attached to its own outer item.
	 */
	private InstanceDto convertInstance(Dataset ds) throws Exception{
		
		BaseDtoCreator instCrea = creaFacArch
		.getDtoCreator(19);
		
		InstanceDto instanceDto = (InstanceDto) dtoConvert.convertFromDataset(ds,
				instCrea.setNewDto(), instCrea.getDtoHandle());
		
		BaseDtoCreator verObsCrea = creaFacArch
		.getDtoCreator(25);
		
		BaseDtoCreator verObsIdenCodeCrea = creaFacArch
		.getDtoCreator(24);
		
		// verifying observer seq
		DcmElement el = ds.get(4235379);
		if (el != null) {
			  
			for (int i=0; i<el.vm(); i++) {
				Dataset dstmp = el.getItem(i);
				VerifyObserverSeqDto dto = (VerifyObserverSeqDto) dtoConvert
					.convertFromDataset(dstmp, verObsCrea.setNewDto(),verObsCrea.getDtoHandle() );
				instanceDto.addVerifyingObserverSeq(dto);
				
				// The inner lookup is on the item, so an item without this element simply adds no
				// code DTOs.
				DcmElement elinner = dstmp.get(4235400);
				if (elinner != null) {
					
					for (int lw=0; lw<elinner.vm();lw++) {
						Dataset dstmpinner = elinner.getItem(lw);
						VerifyingObserverIdentCodeSeqDto rqspsdto = (VerifyingObserverIdentCodeSeqDto) dtoConvert
						.convertFromDataset(dstmpinner,
						verObsIdenCodeCrea.setNewDto(),
						verObsIdenCodeCrea.getDtoHandle());
						dto.addVerifyingObserverIdentCodeSeq(rqspsdto);
					}
					
				}					
					
			}	
			
		}
		
		BaseDtoCreator refReqCrea = creaFacArch
		.getDtoCreator(26);
		BaseDtoCreator reqProcCrea = creaFacArch
		.getDtoCreator(23);
		
		// requRequestes Seq
		el = ds.get(4236144);
		if (el != null) {
			
			for (int i=0; i<el.vm();i++) {
				Dataset dstmp = el.getItem(i);
				RefRequestSeqDto dto = (RefRequestSeqDto) dtoConvert
					.convertFromDataset(dstmp,refReqCrea
							.setNewDto(), refReqCrea.getDtoHandle() );
				instanceDto.addRefRequestSeq(dto);
				
				DcmElement elinner = dstmp.get(3280996);
				if (elinner != null) {
					
					for (int lw=0; lw<elinner.vm();lw++) {
						Dataset dstmpinner = elinner.getItem(lw);
						RequestProcCodeSeqDto rqspsdto = (RequestProcCodeSeqDto) dtoConvert
						.convertFromDataset(dstmpinner,
						reqProcCrea.setNewDto(),
						reqProcCrea.getDtoHandle());
						dto.addRequestProcCodeSeq(rqspsdto);
					}
					
				}				
				
			}
			
		}
		BaseDtoCreator concNameCrea = creaFacArch
		.getDtoCreator(20);

		// conceptnamecodeseq
		el = ds.get(4235331);
		if (el != null) {

			for (int i=0; i<el.vm(); i++) {
				Dataset dstmp = el.getItem(i);

				ConceptNameCodeSeqDto dto = (ConceptNameCodeSeqDto) dtoConvert
					.convertFromDataset(dstmp,	concNameCrea
							.setNewDto(), concNameCrea
							.getDtoHandle() );
				instanceDto.addConceptNameCodeSeq(dto);
				
			}
			
		}		
		
		BaseDtoCreator instRefSerCrea = creaFacArch
		.getDtoCreator(21);
		
		BaseDtoCreator instRefImgCrea = creaFacArch
		.getDtoCreator(22);

		// referenced series seq with referenced images
		el = ds.get(528661);
		if (el != null) {

			for (int i=0; i<el.vm(); i++) {
				Dataset dstmp = el.getItem(i);
				InstReferencedSeriesSeqDto dto = (InstReferencedSeriesSeqDto) dtoConvert
					.convertFromDataset(dstmp, instRefSerCrea
							.setNewDto(),instRefSerCrea
							.getDtoHandle() );
				instanceDto.addRefSeriesSeq(dto);
				
				// Looked up per series item, so image DTOs are never shared between series DTOs.
				DcmElement elinner = dstmp.get(528704);
				if (elinner != null) {
					
					for (int lw=0; lw<elinner.vm();lw++) {
						Dataset dstmpinner = elinner.getItem(lw);
						InstReferencedImageSeqDto rqspsdto = (InstReferencedImageSeqDto) dtoConvert
						.convertFromDataset(dstmpinner,
						instRefImgCrea.setNewDto(),
						instRefImgCrea.getDtoHandle());
						dto.addReferencedImageSeq(rqspsdto);
						
					}
					
				}
				
			}
			
		}
		
		return instanceDto;
	}
}
