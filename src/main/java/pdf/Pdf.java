/*
 * Generators take output and attachment paths, then render an Info into a PDF.
 */
package pdf;

import dec.Info;

public interface Pdf
{
  public void setParams(String PdfPath, String AttachementPath, String AttachementName);
  public String createPdf(Info declaratie);
  public String getLastVersion();
}
