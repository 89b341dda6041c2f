// Stand-in for Android's PDF writer, which Robolectric (the Android host here) does not offer: each
// page is drawn on a white bitmap canvas and the document is written as a real PDF with one image a
// page. Registered for the tests and the start in src/test/resources/robolectric.properties.
package pdfstandin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<Bitmap> pages = new ArrayList<>();
  private Bitmap open;

  @Implementation protected void __constructor__() { }

  @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
    if (open != null) throw new IllegalStateException("current page not finished");
    open = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    open.eraseColor(Color.WHITE);
    Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
    page.setAccessible(true);
    return page.newInstance(new Canvas(open), info);
  }

  /**
   * The page argument is never checked, while Android's PdfDocument rejects a page that is not the
   * current one or is already finished.
   */
  @Implementation protected void finishPage(PdfDocument.Page page) {
    if (open == null) throw new IllegalStateException("no page started");
    pages.add(open); open = null;
  }

  /**
   * After close this stub can still be written or reused as an empty document, whereas Android's
   * PdfDocument throws IllegalStateException for any call after close.
   */
  @Implementation protected void close() { pages.clear(); open = null; }

  /** Objects: 1 catalog, 2 page tree, then page, contents and image for each page. */
  @Implementation protected void writeTo(OutputStream out) throws IOException {
    // A page that is still open is left out without error, whereas Android's writeTo throws when
    // the current page is not finished.
    ByteArrayOutputStream pdf = new ByteArrayOutputStream(); List<Integer> offsets = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
    write(pdf, "%PDF-1.4\n");
    object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
    object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
    for (int i = 0; i < pages.size(); i++) {
      Bitmap b = pages.get(i); int w = b.getWidth(), h = b.getHeight(), n = 3 + 3 * i;
      object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
          + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
      byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
      object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
      int[] argb = new int[w * h]; b.getPixels(argb, 0, w, 0, 0, w, h);
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
        for (int p : argb) { z.write(p >> 16); z.write(p >> 8); z.write(p); }
      }
      object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
          + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + packed.size() + " >>", packed.toByteArray());
    }
    int xref = pdf.size();
    StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
    table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    write(pdf, table.toString());
    pdf.writeTo(out);
  }

  private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
    offsets.add(pdf.size());
    write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
    if (stream != null) { write(pdf, "stream\n"); pdf.write(stream); write(pdf, "\nendstream\n"); }
    write(pdf, "endobj\n");
  }

  private static void write(ByteArrayOutputStream pdf, String text) throws IOException { pdf.write(text.getBytes(StandardCharsets.US_ASCII)); }
}
