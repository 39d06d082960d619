/*
 * Adds one DTO handle per archive type to the creator set of group 1, then registers the instance
 * as the group's shared fac when none is registered yet. After that,
 * DtoGroupCreatorFac.getCreatorFac(1) returns that first instance, which DtoHolderCfg,
 * DtoHolder.parentFks and DtoGroupCreatorHolder read. getNewDtoCreatorFac hands out separate
 * instances with their own handles.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.equipment.EquipmentDtoHandle;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.instance.ConceptNameCodeSeqDtoHandle;
import com.melvitro.dto.instance.ContentTemplateSeqDtoHandle;
import com.melvitro.dto.instance.DcmHeaderDtoHandle;
import com.melvitro.dto.instance.InstReferencedImageSeqDtoHandle;
import com.melvitro.dto.instance.InstReferencedSeriesSeqDtoHandle;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.instance.RefRequestSeqDtoHandle;
import com.melvitro.dto.instance.RequestProcCodeSeqDtoHandle;
import com.melvitro.dto.instance.VerifyObserverSeqDtoHandle;
import com.melvitro.dto.instance.VerifyingObserverIdentCodeSeqDtoHandle;
import com.melvitro.dto.patient.InsurancePlanDtoHandle;
import com.melvitro.dto.patient.LanguageDtoHandle;
import com.melvitro.dto.patient.PatientDmgDtoHandle;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.PerformedProcedureStepSeqDtoHandle;
import com.melvitro.dto.series.RequestAttributeSpsDtoHandle;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.series.SeriesPerformedProtDtoHandle;
import com.melvitro.dto.series.SeriesPhysicianDtoHandle;
import com.melvitro.dto.series.SeriesRequestAttributeDtoHandle;
import com.melvitro.dto.study.ReferencedStudySeqDtoHandle;
import com.melvitro.dto.study.StudyAdmittingDiagDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.dto.study.StudyMandantDtoHandle;
import com.melvitro.dto.study.StudyPhysicianDtoHandle;
import com.melvitro.dto.study.StudyProcDtoHandle;
import com.melvitro.dto.study.StudyReqProcDtoHandle;

/**
 * The creators of group 1 ("archive"), one per archive DTO type. The first one built registers
 * itself for the group.
 */
public class DtoCreatorFacArchive extends DtoGroupCreatorFac {

	private static final long serialVersionUID = 1L;

	public DtoCreatorFacArchive() {
		super(1, "archive");
		// List position matches dict for the handles shown: SeriesDtoHandle, the 12th, sits at
		// dict 11, the dict named by the FKs of EquipmentDtoHandle (the 18th, dict 17) and
		// FileLocationDtoHandle (the 19th, dict 18). Moving a line breaks that match.
		addDtoCreator(new PatientDtoHandle());
		addDtoCreator(new PatientDmgDtoHandle());
		addDtoCreator(new InsurancePlanDtoHandle());
		addDtoCreator(new LanguageDtoHandle());
		addDtoCreator(new StudyDtoHandle());
		addDtoCreator(new DcmHeaderDtoHandle());
		addDtoCreator(new ReferencedStudySeqDtoHandle());
		addDtoCreator(new StudyAdmittingDiagDtoHandle());
		addDtoCreator(new StudyPhysicianDtoHandle());
		addDtoCreator(new StudyProcDtoHandle());
		addDtoCreator(new StudyReqProcDtoHandle());
		addDtoCreator(new SeriesDtoHandle());
		addDtoCreator(new PerformedProcedureStepSeqDtoHandle());
		addDtoCreator(new RequestAttributeSpsDtoHandle());
		addDtoCreator(new SeriesPerformedProtDtoHandle());
		addDtoCreator(new SeriesRequestAttributeDtoHandle());
		addDtoCreator(new SeriesPhysicianDtoHandle());
		addDtoCreator(new EquipmentDtoHandle());
		addDtoCreator(new FileLocationDtoHandle());
		addDtoCreator(new InstanceDtoHandle());
		addDtoCreator(new ConceptNameCodeSeqDtoHandle());
		addDtoCreator(new InstReferencedSeriesSeqDtoHandle());
		addDtoCreator(new InstReferencedImageSeqDtoHandle());
		addDtoCreator(new RequestProcCodeSeqDtoHandle());
		addDtoCreator(new VerifyingObserverIdentCodeSeqDtoHandle());
		addDtoCreator(new VerifyObserverSeqDtoHandle());
		addDtoCreator(new RefRequestSeqDtoHandle());
		addDtoCreator(new StudyMandantDtoHandle());
		addDtoCreator(new ContentTemplateSeqDtoHandle());
		// Every instance builds a full handle set, but only the first becomes the group's
		// registered fac; later ones, including those from getNewDtoCreatorFac, stay with their
		// caller.
		if (getCreatorFac(1) == null)
			registerDtoGroupCreatorFac(this);
	}

	public DtoCreatorFac getNewDtoCreatorFac() {
		// Each call builds a whole new set of handles; DtoGroupCreatorHolder keeps the result per
		// group.
		return new DtoCreatorFacArchive();
	}
}
