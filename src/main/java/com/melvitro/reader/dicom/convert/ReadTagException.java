/*
 * Checked exception carrying a message and the cause it wraps.
 */
package com.melvitro.reader.dicom.convert;

public class ReadTagException  extends Exception {
  public ReadTagException(String msg, Throwable t)
  {
     super(msg, t);
  }
}
