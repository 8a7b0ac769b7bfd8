package dec;

/**
 * The declaration that a caller hands to Pdf.createPdf.
 */
public class Info
{
}
