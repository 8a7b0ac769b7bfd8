/*
 * Builds a plug-in generator jar and a small XML in a temporary folder, then checks PdfRoot end to
 * end. The class setup compiles T1Pdf into lib/T1Pdf.jar, so the factory tests can load it through
 * PdfRoot.pdfFactory and read back the PDF that T1Pdf writes. The other tests drive the drawing
 * steps through the local Gen subclass, which starts a document without a logo. They then check
 * the layout cursor defY, field flags and raw content-stream operators.
 */
package pdf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.*;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import dec.Info;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tests run in target, so PdfRoot takes target/lib, which the build makes before them, as its lib.
 */
public class PdfRootTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File _xml;

  /**
   * A generator with no images/sigla_anaf.jpg in its package.
   */
  static class Gen extends PdfRoot
  {
    /**
     * A no-op, so tests can call createDoc, the draw methods and finalizeDoc directly in their own
     * order.
     */
    public String createPdf(Info declaratie) { return ""; }
    public String getLastVersion() { return "0"; }
  }

  @BeforeClass
  public static void buildGeneratorJar() throws Exception {
    // T1Pdf is compiled here, off the test class path, so that only lib/T1Pdf.jar holds it.
    File classes = tmp.newFolder();
    // The compiler's class path is the jar or directory that PdfRoot came from, plus the one
    // holding iText's Document.
    String cp = codeSource(PdfRoot.class) + File.pathSeparator + codeSource(Document.class);
    String src = new File(PdfRootTest.class.getResource("/t1/T1Pdf.java").toURI()).getPath();
    // The compiler returns 0 on success, and null streams send its messages to the standard
    // console streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", classes.getPath(), src));
    // The relative path resolves against the working directory target, which is the lib that the
    // factory searches.
    try(JarOutputStream jar = new JarOutputStream(new FileOutputStream("lib/T1Pdf.jar"))) {
      jar.putNextEntry(new JarEntry("t1/T1Pdf.class"));
      jar.write(Files.readAllBytes(new File(classes, "t1/T1Pdf.class").toPath()));
      jar.putNextEntry(new JarEntry("t1/images/sigla_anaf.jpg"));
      // An 8×8 black JPEG stands in as the logo, so that T1Pdf's createDoc(true) finds one in its
      // package.
      ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jar);
    }
    _xml = tmp.newFile("decl.xml");
    // T1Pdf writes cif itself, so this XML is only the embedded attachment.
    Files.writeString(_xml.toPath(), "<declaratie cif=\"12345678\"/>");
  }

  private static String codeSource(Class<?> cls) throws Exception {
    // Gives the jar file or class directory that the class was loaded from.
    return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  private static Gen startDoc(File out) {
    Gen gen = new Gen();
    gen.setParams(out.getPath(), _xml.getPath(), "decl.xml");
    // Passing false skips the logo, which Gen could not find.
    assertEquals("", gen.createDoc(false));
    return gen;
  }

  private static String pageContent(File out) throws Exception {
    // ISO-8859-1 maps each content-stream byte to one char, so operators such as "re" can be
    // matched as text.
    return new String(new PdfReader(out.getPath()).getPageContent(1), ISO_8859_1);
  }

  @Test
  public void factoryLoadsGeneratorFromItsJarInLib() {
    Pdf pdf = PdfRoot.pdfFactory("T1");
    assertNotNull(PdfRoot.getErrorMessage(), pdf);
    // A class loader other than the test's shows the class came from the jar in lib, not the test
    // class path.
    assertNotSame(PdfRootTest.class.getClassLoader(), pdf.getClass().getClassLoader());
    assertEquals("1", pdf.getLastVersion());

    assertNull(PdfRoot.pdfFactory("X9"));
    // For a missing jar the factory returns null and names the jar it expected, TYPE plus
    // "Pdf.jar".
    assertEquals("nu am gasit X9Pdf.jar", PdfRoot.getErrorMessage());
  }

  @Test
  public void generatorWritesPagesFieldsLogoAndEmbeddedXml() throws Exception {
    File out = tmp.newFile();
    Pdf pdf = PdfRoot.pdfFactory("T1");
    pdf.setParams(out.getPath(), _xml.getPath(), "decl.xml");
    assertEquals("", pdf.createPdf(new Info()));

    PdfReader reader = new PdfReader(out.getPath());
    // T1Pdf calls newPage() once, which gives two pages.
    assertEquals(2, reader.getNumberOfPages());
    assertThat(PdfTextExtractor.getTextFromPage(reader, 1), containsString("Declaratie T1"));
    assertThat(PdfTextExtractor.getTextFromPage(reader, 2), containsString("Pagina 2"));
    // The logo drawn by createDoc(true) shows up as an XObject in page 1's resources.
    assertNotNull(reader.getPageResources(1).getAsDict(PdfName.XOBJECT));
    AcroFields fields = reader.getAcroFields();
    assertEquals("12345678", fields.getField("cif"));
    assertEquals("1500", fields.getField("suma"));
    // Field item pages are 1-based; suma was drawn after newPage.
    assertEquals(2, fields.getFieldItem("suma").getPage(0).intValue());
    for(String name : new String[] {"cif", "suma"}) {
      int flags = fields.getFieldItem(name).getMerged(0).getAsNumber(PdfName.FF).intValue();
      assertEquals(PdfFormField.FF_READ_ONLY, flags & PdfFormField.FF_READ_ONLY);
    }
    // The EmbeddedFiles name tree alternates names and file specs, so index 1 is the first spec.
    PdfArray files = reader.getCatalog().getAsDict(PdfName.NAMES).getAsDict(PdfName.EMBEDDEDFILES).getAsArray(PdfName.NAMES);
    PdfDictionary spec = files.getAsDict(1);
    assertEquals("decl.xml", spec.getAsString(PdfName.F).toUnicodeString());
    PRStream embedded = (PRStream) spec.getAsDict(PdfName.EF).getAsStream(PdfName.F);
    assertArrayEquals(Files.readAllBytes(_xml.toPath()), PdfReader.getStreamBytes(embedded));
  }

  @Test
  public void stepsReturnTheirErrorTexts() throws Exception {
    Gen gen = new Gen();
    // The folder lipsa does not exist, so opening the output file fails.
    gen.setParams(new File(tmp.getRoot(), "lipsa/out.pdf").getPath(), _xml.getPath(), "decl.xml");
    assertThat(gen.createDoc(false), startsWith("eroare acces fisier: "));

    gen.setParams(tmp.newFile().getPath(), new File(tmp.getRoot(), "lipsa.xml").getPath(), "lipsa.xml");
    // Gen has no logo, so createDoc(true) fails at the logo, before anything else.
    assertThat(gen.createDoc(true), startsWith("eroare creare sigla ANAF: "));
    // The attachment lipsa.xml does not exist, so reading it at finalize fails.
    assertThat(gen.finalizeDoc(), startsWith("eroare fisier XML de atasat: "));
  }

  @Test
  public void cursorMovesDownRowByRowAndNewPageBreaksOnlyBelowMin() throws Exception {
    File out = tmp.newFile();
    Gen gen = startDoc(out);
    // Default rows start at 825 and each one moves the cursor down 13: 825, 812, 799, leaving defY
    // at 786.
    assertEquals(825f, gen.drawParag("a"), 0f);
    assertEquals(812f, gen.drawParag("b"), 0f);
    assertEquals(799f, gen.drawField("f", "v"), 0f);
    // 786 is not below 780, so there is no break; 786 is below 790, so newPage(790) starts page 2
    // and resets defY to 825.
    gen.newPage(780f);
    assertEquals(786f, gen.defY, 0f);
    gen.newPage(790f);
    assertEquals(825f, gen.defY, 0f);
    gen.drawParag("c");
    assertEquals("", gen.finalizeDoc());
    assertEquals(2, new PdfReader(out.getPath()).getNumberOfPages());
  }

  @Test
  public void overridesPlaceRowsAndFieldsAndHideAField() throws Exception {
    File out = tmp.newFile();
    Gen gen = startDoc(out);
    // drawParag returns the cursor that it started from, drawField the y that it used.
    assertEquals(825f, gen.drawParag("x", 50.0, 600.0, 80.0, 20.0, PdfRoot.O_BORDER, 10.0), 0f);
    // y 600 is the row's top, and the cursor drops by the height of 20 to 580.
    assertEquals(580f, gen.defY, 0f);
    assertEquals(500f, gen.drawField("g", "w", 50.0, 500.0, 80.0, 20.0, PdfRoot.O_RIGHT | PdfRoot.O_INVISIBLE, 8.0), 0f);
    assertEquals(480f, gen.defY, 0f);
    assertEquals("", gen.finalizeDoc());

    // The border's "re" is x y w h with y at the bottom: 50 580 80 20.
    assertThat(pageContent(out), containsString("50 580 80 20 re"));
    AcroFields fields = new PdfReader(out.getPath()).getAcroFields();
    Rectangle pos = fields.getFieldPositions("g").get(0).position;
    // The field spans 50 to 130 across and 481 to 501 up, one point above the 480 to 500 band that
    // the cursor implies.
    assertArrayEquals(new float[] {50, 481, 130, 501}, new float[] {pos.getLeft(), pos.getBottom(), pos.getRight(), pos.getTop()}, 0f);
    PdfDictionary field = fields.getFieldItem("g").getMerged(0);
    assertEquals(PdfFormField.Q_RIGHT, field.getAsNumber(PdfName.Q).intValue());
    assertThat(field.getAsString(PdfName.DA).toString(), containsString(" 8 Tf"));
    assertEquals(PdfAnnotation.FLAGS_HIDDEN, field.getAsNumber(PdfName.F).intValue() & PdfAnnotation.FLAGS_HIDDEN);
  }

  @Test
  public void underlineOptionUnderlinesTheRow() throws Exception {
    File out = tmp.newFile();
    Gen gen = startDoc(out);
    gen.drawParag("a", 50.0, 700.0, null, null, PdfRoot.O_UNDERLINE);
    assertEquals("", gen.finalizeDoc());
    // With no border, the only stroked line is the underline.
    assertThat(pageContent(out), containsString(" l\nS"));
  }

  @Test
  public void fieldBorderBitsStrokeTheEdgesTheyName() throws Exception {
    File out = tmp.newFile();
    Gen gen = startDoc(out);
    gen.drawField("f", "v", 100.0, 700.0, 50.0, 13.0, PdfRoot.B_BOTTOM);
    assertEquals("", gen.finalizeDoc());
    // The box hangs from 700 down to 687, and B_BOTTOM strokes its lower edge.
    assertThat(pageContent(out), containsString("100 687 m\n150 687 l\nS"));
  }
}
