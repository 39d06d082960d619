// Stand-in for the DICOM toolkit's org.dcm4che.dict.Tags (not served by any registry), written from its callers:
// the tag constants the code names, and a compact dictionary (tag, VR, standard keyword) shared with VRMap.
package org.dcm4che.dict;

import java.util.HashMap;

public class Tags {

	/**
	 * Only the tags below are constants in this stub; the library's Tags has a constant for every
	 * attribute in the dictionary.
	 */
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int CodeValue = 0x00080100;
	public static final int CodingSchemeDesignator = 0x00080102;
	public static final int CodingSchemeVersion = 0x00080103;
	public static final int CodeMeaning = 0x00080104;
	public static final int PatientName = 0x00100010;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SeqDelimitationItem = 0xFFFEE0DD;

	/** One attribute per line: tag, VR (-- for none), standard keyword, optional |alias. */
	private static final String DICT = """
		00020000 UL FileMetaInformationGroupLength
		00020001 OB FileMetaInformationVersion
		00020002 UI MediaStorageSOPClassUID
		00020003 UI MediaStorageSOPInstanceUID
		00020010 UI TransferSyntaxUID
		00020012 UI ImplementationClassUID
		00020013 SH ImplementationVersionName
		00020016 AE SourceApplicationEntityTitle
		00080005 CS SpecificCharacterSet
		00080008 CS ImageType
		00080012 DA InstanceCreationDate
		00080013 TM InstanceCreationTime
		00080014 UI InstanceCreatorUID
		00080016 UI SOPClassUID
		00080018 UI SOPInstanceUID
		00080020 DA StudyDate
		00080021 DA SeriesDate
		00080022 DA AcquisitionDate
		00080023 DA ContentDate
		0008002A DT AcquisitionDateTime
		00080030 TM StudyTime
		00080031 TM SeriesTime
		00080032 TM AcquisitionTime
		00080033 TM ContentTime
		00080050 SH AccessionNumber
		00080051 SQ IssuerOfAccessionNumberSequence
		00080052 CS QueryRetrieveLevel
		00080054 AE RetrieveAETitle
		00080056 CS InstanceAvailability
		00080060 CS Modality
		00080061 CS ModalitiesInStudy
		00080062 UI SOPClassesInStudy
		00080064 CS ConversionType
		00080068 CS PresentationIntentType
		00080070 LO Manufacturer
		00080080 LO InstitutionName
		00080081 ST InstitutionAddress
		00080082 SQ InstitutionCodeSequence
		00080090 PN ReferringPhysicianName
		00080092 ST ReferringPhysicianAddress
		00080094 SH ReferringPhysicianTelephoneNumbers
		00080096 SQ ReferringPhysicianIdentificationSequence
		00080100 SH CodeValue
		00080102 SH CodingSchemeDesignator
		00080103 SH CodingSchemeVersion
		00080104 LO CodeMeaning
		00080105 CS MappingResource
		00080106 DT ContextGroupVersion
		00080107 DT ContextGroupLocalVersion
		0008010B CS ContextGroupExtensionFlag
		0008010C UI CodingSchemeUID
		0008010D UI ContextGroupExtensionCreatorUID
		0008010F CS ContextIdentifier
		00080117 UI ContextUID
		00080118 UI MappingResourceUID
		00080119 UC LongCodeValue
		00080120 UR URNCodeValue
		00080121 SQ EquivalentCodeSequence
		00080122 LO MappingResourceName
		00080201 SH TimezoneOffsetFromUTC
		00081010 SH StationName
		00081030 LO StudyDescription
		00081032 SQ ProcedureCodeSequence
		0008103E LO SeriesDescription
		0008103F SQ SeriesDescriptionCodeSequence
		00081040 LO InstitutionalDepartmentName
		00081048 PN PhysiciansOfRecord
		00081049 SQ PhysiciansOfRecordIdentificationSequence
		00081050 PN PerformingPhysicianName
		00081052 SQ PerformingPhysicianIdentificationSequence
		00081060 PN NameOfPhysiciansReadingStudy
		00081062 SQ PhysiciansReadingStudyIdentificationSequence
		00081070 PN OperatorsName
		00081072 SQ OperatorIdentificationSequence
		00081080 LO AdmittingDiagnosesDescription
		00081084 SQ AdmittingDiagnosesCodeSequence
		00081090 LO ManufacturerModelName
		00081110 SQ ReferencedStudySequence
		00081111 SQ ReferencedPerformedProcedureStepSequence
		00081115 SQ ReferencedSeriesSequence
		00081120 SQ ReferencedPatientSequence
		00081125 SQ ReferencedVisitSequence
		00081140 SQ ReferencedImageSequence
		00081150 UI ReferencedSOPClassUID
		00081155 UI ReferencedSOPInstanceUID
		00081160 IS ReferencedFrameNumber
		00081190 UR RetrieveURL
		00081199 SQ ReferencedSOPSequence
		00081250 SQ RelatedSeriesSequence
		00082111 ST DerivationDescription
		00082112 SQ SourceImageSequence
		00082218 SQ AnatomicRegionSequence
		00089215 SQ DerivationCodeSequence
		00100010 PN PatientName
		00100020 LO PatientID
		00100021 LO IssuerOfPatientID
		00100022 CS TypeOfPatientID
		00100024 SQ IssuerOfPatientIDQualifiersSequence
		00100030 DA PatientBirthDate
		00100032 TM PatientBirthTime
		00100040 CS PatientSex
		00100050 SQ PatientInsurancePlanCodeSequence|InsurancePlanCodeSequence
		00100101 SQ PatientPrimaryLanguageCodeSequence
		00100102 SQ PatientPrimaryLanguageModifierCodeSequence
		00100200 CS QualityControlSubject
		00101000 LO OtherPatientIDs
		00101001 PN OtherPatientNames
		00101002 SQ OtherPatientIDsSequence
		00101005 PN PatientBirthName
		00101010 AS PatientAge
		00101020 DS PatientSize
		00101030 DS PatientWeight
		00101040 LO PatientAddress
		00101060 PN PatientMotherBirthName
		00101080 LO MilitaryRank
		00101081 LO BranchOfService
		00102000 LO MedicalAlerts
		00102110 LO Allergies
		00102150 LO CountryOfResidence
		00102152 LO RegionOfResidence
		00102154 SH PatientTelephoneNumbers
		00102160 SH EthnicGroup
		00102180 SH Occupation
		001021A0 CS SmokingStatus
		001021B0 LT AdditionalPatientHistory
		001021C0 US PregnancyStatus
		001021D0 DA LastMenstrualDate
		001021F0 LO PatientReligiousPreference
		00102201 LO PatientSpeciesDescription
		00102203 CS PatientSexNeutered
		00102297 PN ResponsiblePerson
		00102298 CS ResponsiblePersonRole
		00102299 LO ResponsibleOrganization
		00104000 LT PatientComments
		00180010 LO ContrastBolusAgent
		00180015 CS BodyPartExamined
		00180020 CS ScanningSequence
		00180021 CS SequenceVariant
		00180022 CS ScanOptions
		00180023 CS MRAcquisitionType
		00180024 SH SequenceName
		00180050 DS SliceThickness
		00180060 DS KVP
		00180080 DS RepetitionTime
		00180081 DS EchoTime
		00180087 DS MagneticFieldStrength
		00180088 DS SpacingBetweenSlices
		00181000 LO DeviceSerialNumber
		00181002 UI DeviceUID
		00181004 LO PlateID
		00181008 LO GantryID
		00181012 DA DateOfSecondaryCapture
		00181014 TM TimeOfSecondaryCapture
		00181016 LO SecondaryCaptureDeviceManufacturer
		00181018 LO SecondaryCaptureDeviceManufacturerModelName
		00181019 LO SecondaryCaptureDeviceSoftwareVersions
		00181020 LO SoftwareVersions
		00181030 LO ProtocolName
		00181050 DS SpatialResolution
		00181150 IS ExposureTime
		00181151 IS XRayTubeCurrent
		00181152 IS Exposure
		00181164 DS ImagerPixelSpacing
		00181200 DA DateOfLastCalibration
		00181201 TM TimeOfLastCalibration
		00185100 CS PatientPosition
		00185101 CS ViewPosition
		0018700A SH DetectorID
		0020000D UI StudyInstanceUID
		0020000E UI SeriesInstanceUID
		00200010 SH StudyID
		00200011 IS SeriesNumber
		00200012 IS AcquisitionNumber
		00200013 IS InstanceNumber
		00200020 CS PatientOrientation
		00200032 DS ImagePositionPatient
		00200037 DS ImageOrientationPatient
		00200052 UI FrameOfReferenceUID
		00200060 CS Laterality
		00200062 CS ImageLaterality
		00200200 UI SynchronizationFrameOfReferenceUID
		00201000 IS SeriesInStudy
		00201002 IS ImagesInAcquisition
		00201004 IS AcquisitionsInStudy
		00201040 LO PositionReferenceIndicator
		00201041 DS SliceLocation
		00201200 IS NumberOfPatientRelatedStudies
		00201202 IS NumberOfPatientRelatedSeries
		00201204 IS NumberOfPatientRelatedInstances
		00201206 IS NumberOfStudyRelatedSeries
		00201208 IS NumberOfStudyRelatedInstances
		00201209 IS NumberOfSeriesRelatedInstances
		00204000 LT ImageComments
		00209161 UI ConcatenationUID
		00280002 US SamplesPerPixel
		00280004 CS PhotometricInterpretation
		00280006 US PlanarConfiguration
		00280008 IS NumberOfFrames
		00280009 AT FrameIncrementPointer
		00280010 US Rows
		00280011 US Columns
		00280030 DS PixelSpacing
		00280034 IS PixelAspectRatio
		00280100 US BitsAllocated
		00280101 US BitsStored
		00280102 US HighBit
		00280103 US PixelRepresentation
		00280106 US SmallestImagePixelValue
		00280107 US LargestImagePixelValue
		00280301 CS BurnedInAnnotation
		00281050 DS WindowCenter
		00281051 DS WindowWidth
		00281052 DS RescaleIntercept
		00281053 DS RescaleSlope
		00281054 LO RescaleType
		00281055 LO WindowCenterWidthExplanation
		00281101 US RedPaletteColorLookupTableDescriptor
		00281102 US GreenPaletteColorLookupTableDescriptor
		00281103 US BluePaletteColorLookupTableDescriptor
		00281201 OW RedPaletteColorLookupTableData
		00281202 OW GreenPaletteColorLookupTableData
		00281203 OW BluePaletteColorLookupTableData
		00282000 OB ICCProfile
		00282110 CS LossyImageCompression
		00282112 DS LossyImageCompressionRatio
		00282114 CS LossyImageCompressionMethod
		00283000 SQ ModalityLUTSequence
		00283010 SQ VOILUTSequence
		0032000A CS StudyStatusID
		00321030 LO ReasonForStudy
		00321031 SQ RequestingPhysicianIdentificationSequence
		00321032 PN RequestingPhysician
		00321033 LO RequestingService
		00321060 LO RequestedProcedureDescription
		00321064 SQ RequestedProcedureCodeSequence
		00321070 LO RequestedContrastAgent
		00324000 LT StudyComments
		00380008 CS VisitStatusID
		00380010 LO AdmissionID
		00380300 LO CurrentPatientLocation
		00380500 LO PatientState
		00400001 AE ScheduledStationAETitle
		00400002 DA ScheduledProcedureStepStartDate
		00400003 TM ScheduledProcedureStepStartTime
		00400006 PN ScheduledPerformingPhysicianName
		00400007 LO ScheduledProcedureStepDescription
		00400008 SQ ScheduledProtocolCodeSequence
		00400009 SH ScheduledProcedureStepID
		00400010 SH ScheduledStationName
		00400011 SH ScheduledProcedureStepLocation
		00400012 LO PreMedication
		00400020 CS ScheduledProcedureStepStatus
		00400100 SQ ScheduledProcedureStepSequence
		00400241 AE PerformedStationAETitle
		00400242 SH PerformedStationName
		00400243 SH PerformedLocation
		00400244 DA PerformedProcedureStepStartDate
		00400245 TM PerformedProcedureStepStartTime
		00400250 DA PerformedProcedureStepEndDate
		00400251 TM PerformedProcedureStepEndTime
		00400252 CS PerformedProcedureStepStatus
		00400253 SH PerformedProcedureStepID
		00400254 LO PerformedProcedureStepDescription
		00400255 LO PerformedProcedureTypeDescription
		00400260 SQ PerformedProtocolCodeSequence
		00400275 SQ RequestAttributesSequence
		00400280 ST CommentsOnThePerformedProcedureStep
		00400555 SQ AcquisitionContextSequence
		00401001 SH RequestedProcedureID
		00401002 LO ReasonForTheRequestedProcedure
		00401003 SH RequestedProcedurePriority
		00401101 SQ PersonIdentificationCodeSequence
		00401102 ST PersonAddress
		00401103 LO PersonTelephoneNumbers
		00401400 LT RequestedProcedureComments
		00402016 LO PlacerOrderNumberImagingServiceRequest
		00402017 LO FillerOrderNumberImagingServiceRequest
		00402400 LT ImagingServiceRequestComments
		0040A010 CS RelationshipType
		0040A027 LO VerifyingOrganization
		0040A030 DT VerificationDateTime
		0040A032 DT ObservationDateTime
		0040A040 CS ValueType
		0040A043 SQ ConceptNameCodeSequence
		0040A073 SQ VerifyingObserverSequence
		0040A075 PN VerifyingObserverName
		0040A088 SQ VerifyingObserverIdentificationCodeSequence
		0040A120 DT DateTime
		0040A121 DA Date
		0040A122 TM Time
		0040A123 PN PersonName
		0040A124 UI UID
		0040A160 UT TextValue
		0040A168 SQ ConceptCodeSequence
		0040A370 SQ ReferencedRequestSequence
		0040A372 SQ PerformedProcedureCodeSequence
		0040A375 SQ CurrentRequestedProcedureEvidenceSequence
		0040A491 CS CompletionFlag
		0040A492 LO CompletionFlagDescription
		0040A493 CS VerificationFlag
		0040A504 SQ ContentTemplateSequence
		0040A525 SQ IdenticalDocumentsSequence
		0040A730 SQ ContentSequence
		0040DB00 CS TemplateIdentifier
		0040DB06 DT TemplateVersion
		0040DB07 DT TemplateLocalVersion
		0040DB0B CS TemplateExtensionFlag
		0040DB0C UI TemplateExtensionOrganizationUID
		0040DB0D UI TemplateExtensionCreatorUID
		00880140 UI StorageMediaFileSetUID
		00880200 SQ IconImageSequence
		04000500 SQ EncryptedAttributesSequence
		04000510 UI EncryptedContentTransferSyntaxUID
		04000520 OB EncryptedContent
		20500020 CS PresentationLUTShape
		7FE00010 OW PixelData
		FFFEE000 -- Item
		FFFEE00D -- ItemDelimitationItem
		FFFEE0DD -- SequenceDelimitationItem
		""";

	static final HashMap<Integer, Integer> VR = new HashMap<Integer, Integer>();
	private static final HashMap<Integer, String> NAME = new HashMap<Integer, String>();
	private static final HashMap<String, Integer> TAG = new HashMap<String, Integer>();

	static {
		for (String line : DICT.split("\n")) {
			String[] f = line.trim().split(" ");
			int tag = (int) Long.parseLong(f[0], 16);
			String[] names = f[2].split("\\|");
			VR.put(tag, f[1].equals("--") ? VRs.NONE : VRs.valueOf(f[1]));
			NAME.put(tag, names[0]);
			for (String n : names) TAG.put(n, tag);
		}
	}

	/**
	 * The tag of a standard keyword. The old abbreviations are accepted too: "Seq" for
	 * "Sequence", a leading "Ref" for "Referenced" and "PPS" for "PerformedProcedureStep"
	 * (RefPPSSeq, SeqDelimitationItem). Unknown names throw IllegalArgumentException.
	 */
	public static int forName(String name) {
		Integer tag = TAG.get(name);
		if (tag == null) {
			String n = name.replaceAll("Seq(?!uence)", "Sequence").replace("PPS", "PerformedProcedureStep")
					.replaceFirst("^Ref(?!erenc|erring)", "Referenced");
			tag = TAG.get(n);
		}
		if (tag == null) throw new IllegalArgumentException("unknown DICOM attribute name: " + name);
		return tag;
	}

	/** The keyword of a tag, or "?" when the dictionary lacks it. */
	public static String nameOf(int tag) {
		String n = NAME.get(tag);
		return n != null ? n : "?";
	}
}
