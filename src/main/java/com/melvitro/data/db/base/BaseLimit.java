/*
 * Abstract strategy that produces a result list from a select session through a connection.
 */
package com.melvitro.data.db.base;

import com.melvitro.dto.base.connect.DtoConnect;

import java.util.ArrayList;

public abstract class BaseLimit {

	public abstract ArrayList getRsultList(DtoSelectSession selectSession, DtoConnect connect) throws Exception;

}
