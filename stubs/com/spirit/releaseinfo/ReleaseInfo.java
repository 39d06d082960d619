// Stand-in for the maker's release-info library com.spirit.releaseinfo (not served by any registry):
// the base of the generated build-details class branevel.AppReleaseInfo.
package com.spirit.releaseinfo;

import java.util.Date;

public abstract class ReleaseInfo {

	public abstract Date getBuildDate();

	public abstract String getProject();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getVersion();

	public abstract String getBuildRevision();

	public abstract String getCompany();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getHome();
}
