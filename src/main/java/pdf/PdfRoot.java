/*
 * Loads a PDF generator for a declaration type from a separate jar at run time, and gives
 * generators shared helpers that draw text and read-only form fields onto A4 pages. A static
 * initializer finds the install and lib folders once. pdfFactory then builds a class loader over
 * that type's jar and creates the generator, keeping any failure text in a static message. The
 * instance methods must run in this order: setParams, createDoc, then drawing calls, then
 * finalizeDoc. createDoc opens the file named by setParams and builds the writer that the later
 * calls use. The drawing helpers share a cursor, and each call moves it down by one row height.
 */
package pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfFileSpecification;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public abstract class PdfRoot implements Pdf
{
  /**
   * Holds the text of the last pdfFactory failure. It is static, so all callers share it, and it
   * is only written on failure, never cleared on success.
   */
  private static String _errMessage = null;

  protected Document _document;
  protected String   _pdfFullFileName;
  protected String   _attachementPath;
  protected String   _attachementName;

  protected PdfWriter _writer = null;
  
  /**
   * Layout cursor in PDF points, with the origin at the bottom left. defY is the current top edge
   * and each draw call lowers it. The other fields are defaults used when a draw call passes no
   * override; createDoc sets all of them.
   */
  protected float  defX;
  protected float  defY;
  protected float  defH;
  protected float  defW;
  protected float  defFontS;

  /**
   * Bit flags that are OR-ed into one options int. The B_ bits go straight to iText's
   * Rectangle.setBorder, and their values equal iText's TOP, BOTTOM, LEFT and RIGHT.
   */
  public static final int B_UP         = 0x00000001;
  public static final int B_BOTTOM     = 0x00000002;
  public static final int B_LEFT       = 0x00000004;
  public static final int B_RIGHT      = 0x00000008;

  /**
   * drawField tests O_LEFT before O_RIGHT and centers the text when neither is set. drawParag
   * always left-aligns and reads only the style bits. Only drawField reads O_INVISIBLE.
   */
  public static final int O_LEFT       = 0x00000010;
  public static final int O_CENTER     = 0x00000020;
  public static final int O_RIGHT      = 0x00000040;
  public static final int O_BOLD       = 0x00000080;
  public static final int O_ITALIC     = 0x00000100;
  public static final int O_UNDERLINE  = 0x00000200;
  public static final int O_INVISIBLE  = 0x00000400;

  /**
   * If both background flags are set, the light one wins because it is tested first.
   */
  public static final int O_BACKGROUND_LIGHT = 0x00000800;
  public static final int O_BACKGROUND_DARK  = 0x00001000;
  
  public static final int O_BORDER = B_UP | B_BOTTOM | B_LEFT | B_RIGHT;

  protected int defOptions;

  /**
   * Both paths stay null when neither search succeeds, and every pdfFactory call then fails.
   */
  private static String _rootPath = null;
  private static String _libPath  = null;

  static
  {
    // se determina directorul radacina, si al lib-ului
    findPaths();
  }
  // ===============================================================================================
  public void setParams(String PdfPath, String AttachementPath, String AttachementName) {
    // Only stores the values. The output path is used when createDoc opens the file, and the
    // attachment is read in finalizeDoc.
    _pdfFullFileName = PdfPath;
    _attachementPath = AttachementPath;
    _attachementName = AttachementName;
  }
  // ===============================================================================================
  private static void findPaths() {
    int len = 0;
    try {
      // Gets the jar or class folder this class came from. toURI decodes escapes such as %20, and
      // the raw URL path is used if that fails.
      URL url = PdfRoot.class.getProtectionDomain().getCodeSource().getLocation();
      String par;
      try   { par = url.toURI().getPath(); }
      catch(Throwable ex) { par = url.getPath(); }
      // Everything before DecPdf.jar is taken as the root. For example, /opt/app/DecPdf.jar gives
      // root /opt/app/ and lib /opt/app/lib/. If that lib folder is missing, lib falls back to
      // root.
      len = par.indexOf("DecPdf.jar");
      if(len >= 0) {
        _rootPath = padPath(par.substring(0, len));
        _libPath  = padPath(_rootPath + "lib");
        if((new File(_libPath)).isDirectory()) {
          return;
        }
        else {
          _libPath = _rootPath;
          return;
        }
      }
      else {
        // incerc alta metoda: directul curent
        File lib = new File("lib");
        if(lib.isDirectory()) {
          _libPath = padPath(lib.getCanonicalPath());
          _rootPath = _libPath;
          return;
        }
      }
    }
    catch(Throwable ex) {
    }
    // Reached after any exception, or when no lib folder is found.
    _rootPath = null;
    _libPath  = null;
  }
  // ===============================================================================================
  private static String padPath(String path) {
    // Adds a separator unless one of either style is already there, so file names can be appended
    // directly.
    if(!path.endsWith("/") && !path.endsWith("\\")) {
      return path + File.separator;
    }
    return path;
  }
  // ===============================================================================================
  public static Pdf pdfFactory(String declType)
  {
    Pdf        pdf     = null;
    String     jarName = null;
    String     clsName = null; 

    try {
      if(_libPath == null || _rootPath == null) {
        pdf = null;
        _errMessage = "nu am gasit calea catre lib";
        return null;
      }

      // caut <declType>Pdf.jar in lib
      jarName = _libPath + declType + "Pdf.jar";
      File jar = new File(jarName);
      if(!jar.exists()) {
        // cautam in directorul radacina
        jarName = _rootPath + declType + "Pdf.jar";
        jar = new File(jarName);
        if(!jar.exists()) {
          pdf = null;
          _errMessage = "nu am gasit " + declType + "Pdf.jar";
          return null;
        }
      }

      // A new loader is made on each call, with the system loader as parent, so the Pdf interface
      // resolves to the same type the caller uses.
      URLClassLoader clsLoader = new URLClassLoader(new URL [] { jar.toURI().toURL() } );

      // Abc maps to class abc.AbcPdf. That class needs an accessible no-arg constructor and must
      // implement Pdf; otherwise the error, including a ClassCastException, ends up in the catch
      // below.
      clsName = declType.toLowerCase() + "." + declType + "Pdf";
      pdf = (Pdf) Class.forName(clsName, true, clsLoader).newInstance();

    }
    catch(Throwable e) {
      // Any failure, including linkage errors, returns null and keeps the text for
      // getErrorMessage.
      pdf = null;
      _errMessage = e.toString();
    }
    return pdf;
  }
  // ===============================================================================================
  public static String getErrorMessage() {
    return _errMessage;
  }
  // ===============================================================================================
  protected String createDoc(boolean withImage) {
    // Errors come back as text and an empty string means success, because nothing is thrown to the
    // caller. Creating the stream creates or truncates the output file right away.
    try {
      _document = new Document(PageSize.A4);
      _writer   = PdfWriter.getInstance(_document, new FileOutputStream(_pdfFullFileName));
    }
    catch (FileNotFoundException ex) {
      return "eroare acces fisier: " + ex.toString();
    }
    catch (DocumentException ex) {
      return "eroare acces document: " + ex.toString();
    }
    catch (Throwable ex) {
      return "eroare document: " + ex.toString();
    }

    try {
      _document.open();
      // Gives the first page content before the document is closed; direct-content drawing alone
      // does not count.
      _document.add(new Paragraph(" "));

      // coordonate de start
      defX = 130.0f;
      defY = 825.0f;
      defH = 13.0f;
      defW = 100.0f;
      defFontS = 12.0f;
      defOptions = O_LEFT;
    }
    catch(Throwable e) {
      return "eroare scriere PDF: " + e.toString();
    }

    if(withImage) {
      try {
        // The path is resolved against the package of the runtime subclass, so each generator jar
        // must carry this image itself.
        URL imageURL = this.getClass().getResource("images/sigla_anaf.jpg");
        Image img = Image.getInstance(imageURL);
        // Fixed page coordinates near the top-left corner; the cursor is not used.
        img.setAbsolutePosition(35, 785);
        _document.add(img);
      }
      catch (Throwable ex) {
        // The first page holds content, so close can write the file and release it.
        _document.close();
        return "eroare creare sigla ANAF: " + ex.toString();
      }
    }

    return "";
  }
  // ===============================================================================================
  protected String finalizeDoc() {
    PdfFileSpecification fs = null;
    try {
      // Reads the file at _attachementPath and embeds it under the display name _attachementName.
      // This must happen before close, while the writer is still open.
      fs = PdfFileSpecification.fileEmbedded(_writer, _attachementPath, _attachementName, null);
    }
    catch(Throwable ex) {
      // The PDF is still written, but without the attachment.
      _document.close();
      return "eroare fisier XML de atasat: " + ex.toString();
    }

    try {
      // close writes the whole file, so the attachment must be added before it.
      _writer.addFileAttachment("XML", fs);
      _document.close();
      return "";
    }
    catch (Throwable ex) {
      return "eroare atasare fisier XML: " + ex.toString();
    }
  }
  // ===============================================================================================
  protected void newPage(float minRequired) {
    // For example, with defY 90 and minRequired 100 a new page starts at 825; with defY 120
    // nothing happens.
    if(defY < minRequired) {
      _document.newPage();
      defY = 825.0f;
    }
  }
  // ===============================================================================================
  protected void newPage() {
    _document.newPage();
    // Unlike the conditional variant, this one restarts 25 points lower, at 800.
    defY = 800.0f;
  }
  // ===============================================================================================
  protected float drawParag(String value, Object  ... list) throws DocumentException 
  {
    // The optional overrides are read by position: x, y, width and height as Double, options as
    // Integer, and font size as Double. A null entry keeps the default. Passing 10 instead of 10.0
    // throws ClassCastException.
    float x = defX;
    float y = defY;
    float h = defH;
    float w = defW;
    float fSize = defFontS;
    int   options = defOptions;
    if(list != null) {
      int count = list.length;
      if(count > 0 && list[0] != null) x = (float)((Double)list[0]).doubleValue();
      if(count > 1 && list[1] != null) y = (float)((Double)list[1]).doubleValue();
      if(count > 2 && list[2] != null) w = (float)((Double)list[2]).doubleValue();
      if(count > 3 && list[3] != null) h = (float)((Double)list[3]).doubleValue();
      if(count > 4 && list[4] != null) options = (Integer) list[4];
      if(count > 5 && list[5] != null) fSize = (float)((Double)list[5]).doubleValue();
    }
    // The return value is the cursor before the call, not the y override.
    float yInit = defY;

    // The row spans y-h to y, and the baseline sits a quarter of the font size above the bottom.
    // For example, y 825, h 13 and size 12 give a bottom of 812 and a baseline of 815.
    y -= h;

    int style = Font.NORMAL;
    if((options & O_ITALIC)    != 0) style |= Font.ITALIC;
    if((options & O_BOLD)      != 0) style |= Font.BOLD; 
    if((options & O_UNDERLINE) != 0) style |= Font.UNDERLINE;
    // showTextAligned draws a single line that does not wrap and is not clipped to w.
    ColumnText.showTextAligned(_writer.getDirectContent(),
                               Element.ALIGN_LEFT, 
                               new Phrase(value, 
                                          new Font(Font.FontFamily.TIMES_ROMAN, fSize, style)), 
                               x + 1, y + (fSize/4), 0);
    if((options & O_BORDER) != 0 || (options & (O_BACKGROUND_LIGHT | O_BACKGROUND_DARK)) != 0) {
      Rectangle rect = new Rectangle(x, y, x+w, y+h);
      rect.setBorderWidth(0.50f);
      rect.setBorderColor(BaseColor.BLACK);
      rect.setBorder(options & O_BORDER);
      if((options & O_BACKGROUND_LIGHT) != 0) {
        rect.setBackgroundColor(BaseColor.LIGHT_GRAY);
      }
      else if((options & O_BACKGROUND_DARK) != 0) {
        rect.setBackgroundColor(BaseColor.DARK_GRAY);
      }
      _document.add(rect);
    }
    // The cursor moves to this row's bottom even when y was overridden, so the next call without
    // overrides continues below it.
    defY = y;
    return yInit;
  }
  // ===============================================================================================
  protected float drawField(String name, String value, Object ... list) throws DocumentException, IOException 
  {
    // The overrides use the same positions and types as in drawParag.
    float x = defX;
    float y = defY;
    float h = defH;
    float w = defW;
    float fSize = defFontS;
    int   options = defOptions;
    if(list != null) {
      int count = list.length;
      if(count > 0 && list[0] != null) x = (float)((Double)list[0]).doubleValue();
      if(count > 1 && list[1] != null) y = (float)((Double)list[1]).doubleValue();
      if(count > 2 && list[2] != null) w = (float)((Double)list[2]).doubleValue();
      if(count > 3 && list[3] != null) h = (float)((Double)list[3]).doubleValue();
      if(count > 4 && list[4] != null) options = (Integer) list[4];
      if(count > 5 && list[5] != null) fSize = (float)((Double)list[5]).doubleValue();
    }
        
    // Unlike drawParag, y is the top and is not lowered first. The box spans y-h to y and uses a
    // 1-point line.
    if((options & O_BORDER) != 0 || (options & (O_BACKGROUND_LIGHT | O_BACKGROUND_DARK)) != 0) {
      Rectangle rect = new Rectangle(x, y-h, x+w, y);
      rect.setBorderWidth(1.0f);
      rect.setBorderColor(BaseColor.BLACK);
      rect.setBorder(options & O_BORDER);
      if((options & O_BACKGROUND_LIGHT) != 0) {
        rect.setBackgroundColor(BaseColor.LIGHT_GRAY);
      }
      else if((options & O_BACKGROUND_DARK) != 0) {
        rect.setBackgroundColor(BaseColor.DARK_GRAY);
      }
      _document.add(rect);
    }


    // The field is raised by an eighth of the font size, for example 1.5 points at size 12.
    TextField field = new TextField(_writer, new Rectangle(x, y + fSize/8, x+w, y-h + fSize/8), name);
    field.setText(value);
    field.setFontSize(fSize);
    field.setAlignment((options & O_LEFT) != 0? Element.ALIGN_LEFT : (options & O_RIGHT) != 0? Element.ALIGN_RIGHT: Element.ALIGN_CENTER);
    // The value shows as form text that can span lines but cannot be edited.
    field.setOptions(TextField.MULTILINE | TextField.READ_ONLY);
    if((options & O_INVISIBLE) != 0) {
      field.setVisibility(TextField.HIDDEN);
    }
    // The field is added as an annotation on the writer's current page.
    _writer.addAnnotation(field.getTextField());
    // Returns the top that was used (the override, if one was given), while the cursor moves to
    // the bottom.
    defY = y - h;
    return y;
 }

}
