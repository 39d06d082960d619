/*
 * Supplies fixed release metadata (project, version, build stamp, number and revision, vendor and
 * contact details) through getter methods backed by static fields, plus a command-line entry point
 * that passes this class to JReleaseInfoViewer for display.
 */
package branevel;

import com.spirit.releaseinfo.ReleaseInfo;

public class AppReleaseInfo
    extends ReleaseInfo
{
  /**
   * The build date is a fixed millisecond count since the epoch, and every call to getBuildDate
   * returns this same Date instance, so a caller that changes it changes it for all later callers.
   */
  private static java.util.Date dateObject = new java.util.Date(1469397079679L);
  public java.util.Date getBuildDate() {return dateObject;}

  private static String project = "BraneVel";
  public String getProject() {return project;}

  private static String buildTimeStamp = "20160724-2351";
  public String getBuildTimeStamp() {return buildTimeStamp;}

  private static String copyright = "Example Vendor Ltd.";
  public String getCopyright() {return copyright;}

  private static String mail = "office@vendor.example";
  public String getMail() {return mail;}

  private static String version = "TS-3.2.0";
  public String getVersion() {return version;}

  private static String buildRevision = "0";
  public String getBuildRevision() {return buildRevision;}

  private static String company = "Example Vendor Ltd.";
  public String getCompany() {return company;}

  private static String buildHost = "jenkins 203.0.113.68";
  public String getBuildHost() {return buildHost;}

  private static String buildNumber = "99";
  public String getBuildNumber() {return buildNumber;}

  private static String home = "http://www.vendor.example";
  public String getHome() {return home;}

  public static void main(String[] args)
      throws Exception
  {
    // Only an exact "-t" as the first argument selects showText; no arguments or any other first
    // argument select showInfo, and further arguments are ignored.
    if ((args.length == 0) || !args[0].equals("-t"))
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
