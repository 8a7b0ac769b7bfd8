package d100;

import dec.Info;
import pdf.PdfRoot;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The README's example generator for the D100 declaration: a labelled read-only field for each
 * attribute of the XML's root element.
 */
public class D100Pdf extends PdfRoot
{
  // ===============================================================================================
  public String createPdf(Info declaratie) {
    NamedNodeMap attrs = null;
    try {
      // The XML is the one that setParams named as the attachment.
      attrs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                    .parse(new File(_attachementPath)).getDocumentElement().getAttributes();
    }
    catch(Throwable ex) {
      // This returns before createDoc, so a bad XML never opens the output PDF.
      return "eroare citire XML: " + ex.toString();
    }

    // Passing true asks for the logo, so this generator's jar must hold images/sigla_anaf.jpg
    // beside its class, as T1Pdf's jar does.
    String err = createDoc(true);
    if(!err.equals("")) {
      return err;
    }
    try {
      drawParag("Declaratia D100", null, null, 300.0, 20.0, O_BOLD, 14.0);
      for(int i = 0; i < attrs.getLength(); i++) {
        // Once the cursor is below 60, the next row starts a new page.
        newPage(60.0f);
        Node attr = attrs.item(i);
        // drawParag returns the y it started from, so the field drawn at that y shares the label's
        // row.
        float top = drawParag(attr.getNodeName(), null, null, 150.0, null, O_BORDER);
        // At x 280 the field sits to the right of the 150-wide label.
        drawField(attr.getNodeName(), attr.getNodeValue(), 280.0, (double) top, 200.0, null, O_BORDER | O_LEFT);
      }
    }
    catch(Throwable ex) {
      return "eroare scriere PDF: " + ex.toString();
    }
    return finalizeDoc();
  }
  // ===============================================================================================
  public String getLastVersion() {
    return "1.0";
  }
}
