/*
 * Carries the log listener that deleteTree writes its SQL to; the field is transient, so a
 * serialized and restored handle arrives with no listener set.
 */
package com.melvitro.dto.base.delete;

import java.io.Serializable;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Options of DtoConnect.deleteTree: where its SQL is logged.
 */
public class DeleteHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient ArchiveLogMessage outputListener;

	public DeleteHandle() {
	}

	public void setOutputListener(ArchiveLogMessage log) {
		outputListener = log;
	}

	public ArchiveLogMessage getOutputListener() {
		return outputListener;
	}
}
