package t1;

import dec.Info;
import pdf.PdfRoot;

/**
 * A generator plug-in for the tests: PdfRootTest compiles it into lib/T1Pdf.jar, with a logo.
 */
public class T1Pdf extends PdfRoot
{
  public String createPdf(Info declaratie) {
    // Passing true needs t1/images/sigla_anaf.jpg, which PdfRootTest writes into the jar.
    String err = createDoc(true);
    if(!err.equals("")) {
      return err;
    }
    try {
      drawParag("Declaratie T1", null, null, null, null, O_BOLD | O_BORDER);
      drawField("cif", "12345678");
      // The test expects Pagina 2 and suma on a second page.
      newPage();
      drawParag("Pagina 2");
      drawField("suma", "1500");
    }
    catch(Throwable ex) {
      return "eroare scriere PDF: " + ex.toString();
    }
    return finalizeDoc();
  }
  public String getLastVersion() {
    return "1";
  }
}
