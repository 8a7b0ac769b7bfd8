import dec.Info;
import pdf.Pdf;
import pdf.PdfRoot;

import java.io.File;

/**
 * The caller's part of the README's example: Example TYPE PDF XML loads TYPE's generator from lib
 * and writes PDF from XML, with XML embedded.
 */
public class Example
{
  public static void main(String[] args) {
    // Exit code 2 marks a usage error and 1 a failed load or write, so callers can tell them
    // apart.
    if(args.length != 3) {
      System.err.println("folosire: Example TYPE PDF XML");
      System.exit(2);
    }
    // A null result means no generator was loaded; the reason is kept in getErrorMessage.
    Pdf pdf = PdfRoot.pdfFactory(args[0]);
    if(pdf == null) {
      System.err.println(PdfRoot.getErrorMessage());
      System.exit(1);
    }
    // The attachment is embedded under the XML's bare file name, without its directories.
    pdf.setParams(args[1], args[2], new File(args[2]).getName());
    String err = pdf.createPdf(new Info());
    // An empty string means success; any other text is the error to print.
    if(!err.equals("")) {
      System.err.println(err);
      System.exit(1);
    }
    System.out.println("scris " + args[1]);
  }
}
