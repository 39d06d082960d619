-- Schema of the archive database (DTO group 1): one table per DTO type, one column per field.

create table Patient (
	pk varchar(40) primary key,
	familyName varchar(64),
	givenName varchar(64),
	middleName varchar(64),
	namePrefix varchar(64),
	nameSuffix varchar(64),
	patID varchar(64),
	issuerOfPatientID varchar(64),
	patBirthDate datetime(3),
	patSex varchar(16),
	otherPatientIDs varchar(256),
	otherPatientNames varchar(256),
	patientComments varchar(1024),
	numberOfRelatedStudies int,
	numberOfPatientRelatedSeries int,
	numberOfPatientRelatedInstances int,
	charset varchar(64),
	relatedPatientPK varchar(40),
	storeDateTime datetime(3),
	key (patID)
);

create table PatientDmg (
	pk varchar(40) primary key,
	patientPk varchar(40),
	patientAge varchar(16),
	patientSize varchar(16),
	patientWeight varchar(16),
	patientAddress varchar(64),
	patientMotherBirthName varchar(64),
	militaryRank varchar(64),
	medicalAlerts varchar(64),
	allergies varchar(64),
	patientTelephoneNumbers varchar(64),
	ethnicGroup varchar(16),
	occupation varchar(16),
	pregnancyStatus int,
	key (patientPk)
);

create table InsurancePlan (
	pk varchar(40) primary key,
	patientDmgPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (patientDmgPk)
);

create table Language (
	pk varchar(40) primary key,
	patientDmgPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (patientDmgPk)
);

create table Study (
	pk varchar(40) primary key,
	patientPk varchar(40),
	studyUID varchar(64),
	studyID varchar(16),
	studyDateTime datetime(3),
	accessionNumber varchar(64),
	studyDescription varchar(64),
	admittingDiagnosesDescription varchar(64),
	studyStatusID varchar(16),
	studyPriorityID varchar(16),
	studyIDIssuer varchar(64),
	studyVerifiedDateTime datetime(3),
	studyReadDateTime datetime(3),
	scheduledStudyStartDateTime datetime(3),
	scheduledStudyStopDateTime datetime(3),
	scheduledStudyLocation varchar(64),
	scheduledStudyLocationAETitle varchar(64),
	reasonForStudy varchar(64),
	requestingService varchar(64),
	studyArrivalDateTime datetime(3),
	studyCompletionDateTime datetime(3),
	studyComponentStatusID varchar(16),
	requestedProcedureDescription varchar(64),
	requestedContrastAgent varchar(64),
	studyComments varchar(1024),
	admissionID varchar(64),
	issuerOfAdmissionID varchar(64),
	routeOfAdmissions varchar(64),
	specialNeeds varchar(64),
	currentPatientLocation varchar(64),
	patientInstitutionResidence varchar(64),
	visitComments varchar(256),
	seriesInStudy int,
	numberOfStudyRelatedSeries int,
	numberOfStudyRelatedInstances int,
	modalitiesInStudy varchar(64),
	storeDateTime datetime(3),
	touchedDateTime datetime(3),
	key (patientPk),
	key (studyUID)
);

create table DcmHeader (
	pk varchar(40) primary key,
	instancePK varchar(40),
	seriesPK varchar(40),
	sopInstanceUID varchar(64),
	header longblob,
	key (instancePK),
	key (seriesPK),
	key (sopInstanceUID)
);

create table ReferencedStudySeq (
	pk varchar(40) primary key,
	studyPk varchar(40),
	referencedSOPClassUID varchar(64),
	referencedSOPInstanceUID varchar(64),
	key (studyPk)
);

create table StudyAdmittingDiag (
	pk varchar(40) primary key,
	studyPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (studyPk)
);

create table StudyPhysician (
	pk varchar(40) primary key,
	studyPk varchar(40),
	relationType varchar(16),
	personAddress varchar(256),
	personTelephoneNumbers varchar(64),
	persCodeValue varchar(64),
	persCodingSchemeDesignator varchar(16),
	persCodingSchemeVersion varchar(16),
	persCodeMeaning varchar(64),
	institutionName varchar(64),
	institutionAddress varchar(256),
	instCodeValue varchar(64),
	instCodingSchemeDesignator varchar(16),
	instCodingSchemeVersion varchar(16),
	instCodeMeaning varchar(64),
	institutionalDepartmentName varchar(64),
	personTelecomInformation varchar(256),
	mappingResource varchar(16),
	contextIdentifier varchar(16),
	contextUID varchar(64),
	persName varchar(64),
	key (studyPk)
);

create table StudyProc (
	pk varchar(40) primary key,
	studyPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (studyPk)
);

create table StudyReqProc (
	pk varchar(40) primary key,
	studyPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (studyPk)
);

create table Series (
	pk varchar(40) primary key,
	studyPk varchar(40),
	seriesNumber int,
	seriesDateTime datetime(3),
	seriesUID varchar(64),
	numberOfSeriesRelatedInstances int,
	modality varchar(16),
	storeDateTime datetime(3),
	seriesDescription varchar(64),
	bodyPartExamined varchar(16),
	laterality varchar(16),
	protocolName varchar(64),
	key (studyPk),
	key (seriesUID)
);

create table PerformedProcedureStepSeq (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	referencedSOPClassUID varchar(64),
	referencedSOPInstanceUID varchar(64),
	key (seriesPk)
);

create table RequestAttributeSps (
	pk varchar(40) primary key,
	seriesRequestAttributePk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (seriesRequestAttributePk)
);

create table SeriesPerformedProt (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (seriesPk)
);

create table SeriesRequestAttribute (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	requestedProcedureID varchar(64),
	scheduledProcedureStepID varchar(64),
	scheduledProcedureStepDescription varchar(64),
	requestedProcedureDescription varchar(64),
	accessionNumber varchar(64),
	key (seriesPk)
);

create table SeriesPhysician (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	relationType varchar(16),
	personAddress varchar(256),
	persCodeValue varchar(64),
	persCodingSchemeDesignator varchar(16),
	persCodingSchemeVersion varchar(16),
	persCodeMeaning varchar(64),
	institutionName varchar(64),
	institutionAddress varchar(256),
	instCodeValue varchar(64),
	instCodingSchemeDesignator varchar(16),
	instCodingSchemeVersion varchar(16),
	instCodeMeaning varchar(64),
	personTelephoneNumbers varchar(64),
	institutionalDepartmentName varchar(64),
	personTelecomInformation varchar(256),
	mappingResource varchar(16),
	contextIdentifier varchar(16),
	persName varchar(64),
	key (seriesPk)
);

create table Equipment (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	manufacturer varchar(64),
	institutionName varchar(64),
	institutionAddress varchar(256),
	stationName varchar(64),
	institutionalDepartmentName varchar(64),
	manufacturerModelName varchar(64),
	deviceSerialNumber varchar(64),
	softwareVersions varchar(64),
	key (seriesPk)
);

create table FileLocation (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	flName varchar(64),
	url varchar(128),
	mnt varchar(255),
	path varchar(255),
	key (seriesPk)
);

create table Instance (
	pk varchar(40) primary key,
	seriesPk varchar(40),
	sopClassUID varchar(64),
	instanceNumber int,
	contentDateTime datetime(3),
	acquisitionDateTime datetime(3),
	sopInstanceUID varchar(64),
	imageType varchar(64),
	imageRows int,
	imageColumns int,
	bitsAllocated int,
	numberOfFrames int,
	md5List varchar(512),
	photometricInterpretation varchar(16),
	samplesPerPixel int,
	completionFlag varchar(16),
	verificationFlag varchar(16),
	contentLabel varchar(64),
	contentDescription varchar(64),
	presentationCreationDateTime datetime(3),
	contentCreatorName varchar(64),
	observationDateTime datetime(3),
	acquisitionNumber int,
	imageComments varchar(256),
	burnedInAnnotation varchar(16),
	lossyImageCompression varchar(16),
	flList varchar(512),
	tsxList varchar(512),
	storeDateTime datetime(3),
	key (seriesPk),
	key (sopInstanceUID)
);

create table ConceptNameCodeSeq (
	pk varchar(40) primary key,
	instancePk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (instancePk)
);

create table InstReferencedSeriesSeq (
	pk varchar(40) primary key,
	instancePk varchar(40),
	seriesUID varchar(64),
	retrieveAETitle varchar(64),
	key (instancePk)
);

create table InstReferencedImageSeq (
	pk varchar(40) primary key,
	instReferencedSeriesSeqPk varchar(40),
	referencedSOPClassUID varchar(64),
	referencedSOPInstanceUID varchar(64),
	key (instReferencedSeriesSeqPk)
);

create table RequestProcCodeSeq (
	pk varchar(40) primary key,
	refRequestSeqPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (refRequestSeqPk)
);

create table VerifyingObserverIdentCodeSeq (
	pk varchar(40) primary key,
	verifyObserverSeqPk varchar(40),
	codeValue varchar(64),
	codingSchemeDesignator varchar(16),
	codingSchemeVersion varchar(16),
	codeMeaning varchar(64),
	key (verifyObserverSeqPk)
);

create table VerifyObserverSeq (
	pk varchar(40) primary key,
	instancePk varchar(40),
	verifyingObserverName varchar(64),
	verifyingOrganization varchar(64),
	verificationDateTime datetime(3),
	key (instancePk)
);

create table RefRequestSeq (
	pk varchar(40) primary key,
	instancePk varchar(40),
	studyUID varchar(64),
	accessionNumber varchar(64),
	requestedProcedureID varchar(64),
	requestedProcedureDescription varchar(64),
	placerOrderNumber varchar(64),
	fillerOrderNumber varchar(64),
	key (instancePk)
);

create table StudyMandant (
	pk varchar(40) primary key,
	studyPk varchar(40),
	mandant varchar(64),
	key (studyPk)
);

create table ContentTemplateSeq (
	pk varchar(40) primary key,
	instancePk varchar(40),
	mappingResource varchar(16),
	templateIdentifier varchar(64),
	key (instancePk)
);
