/*
 * Builds a PDF in two phases. The Draw* methods append tagged segments, each ended by "xcutx", to
 * the static TextoPDF buffer, and image bytes go to the static imagenes list. Crear then splits
 * the buffer, turns each segment into an image or a styled paragraph on a B6 page, and writes the
 * file under the app's external files directory; SendEmail shares that same file. bold,
 * Justification and FontSize are read at each DrawText call, so they must be set before the line
 * they affect. The buffer and image list are static, so every instance writes into the same
 * storage.
 */
package com.quanetec.prestamistapp2.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PDF {
    Context _context;
    /**
     * Shared segment buffer; the constructor clears it, and the tags placed before each text are
     * read back by Crear and setLineAlignment.
     */
    public static String TextoPDF = "";
    public static Bitmap imagenEmpresa;
    public static ArrayList<byte[]> imagenes;
    public static byte[] IMGBytes;
    /**
     * Per-instance flag, so the first DrawImg on each instance starts a fresh image list while
     * later calls append to it.
     */
    boolean inicializarImagenes = true;

    public boolean bold = false;
    /**
     * 0 left, 1 centre, 2 right, 3 justified; any other value adds no tag, and Crear then aligns
     * that line left.
     */
    public int Justification = 0;
    private int TextAlign = 0;
    /**
     * -1 means no size tag; any other value is written into the segment and applied by Crear.
     */
    public int FontSize = -1;
    private String NombreArchivo = "";
    public boolean cambiarSize = false;

    public PDF(String NombreArchivo, Activity context) {
        _context = context;
        this.NombreArchivo = NombreArchivo;
        TextoPDF = "";
    }

    public void DrawLine() {
        // No alignment tag is added here, so setLineAlignment lays the dashes out left-aligned.
        if (bold) {
            TextoPDF += "xboldx--------------------------------------------------------------------------------------------------------------------------xcutx";
        } else {
            TextoPDF += "--------------------------------------------------------------------------------------------------------------------------xcutx";
        }
    }

    public void DrawText(String texto) {
        // An empty string becomes a single space, so a blank call still yields a paragraph that
        // adds vertical space.
        if (texto.equals(""))
            texto = " ";

        switch (Justification) {
            case 0:
                texto = "xLEFTx" + texto;
                break;
            case 1:
                texto = "xCENTERx" + texto;
                break;
            case 2:
                texto = "xRIGHTx" + texto;
                break;
            case 3:
                texto = "xJUSTIFIEDx" + texto;
                break;
        }

        // Worked example: bold, Justification 1, FontSize 12 and "Hola" append
        // "xFontSizexnum12numxboldxxCENTERxHolaxcutx"; the size tag comes before the bold tag, and
        // the alignment tag sits directly before the text.
        if (this.bold && this.FontSize == -1) {
            TextoPDF += "xboldx" + texto + "xcutx";
        } else if (this.bold && this.FontSize != -1) {
            TextoPDF += "xFontSizexnum" + this.FontSize + "numxboldx" + texto + "xcutx";
        } else if (!this.bold && this.FontSize != -1) {
            TextoPDF += "xFontSizexnum" + this.FontSize + "num" + texto + "xcutx";
        } else {
            TextoPDF += texto + "xcutx";
        }
    }

    public void DrawText() {
        DrawText("");
    }

    public void DrawImg(byte[] bytesImg) {
        // IMGBytes is overwritten even when the array is null or empty, but only a non-empty array
        // adds an image and its placeholder.
        IMGBytes = bytesImg;
        if (inicializarImagenes) {
            imagenes = new ArrayList<>();
            inicializarImagenes = false;
        }
        if (IMGBytes != null && IMGBytes.length > 0) {
            imagenes.add(IMGBytes);
            TextoPDF += "xImagexxcutx";
        }
    }

    public void DrawImg(String param) throws IOException {
        if (inicializarImagenes) {
            imagenes = new ArrayList<>();
            inicializarImagenes = false;
        }
        try {

            // Reads a file below the external storage root one byte at a time; an IOException is
            // swallowed, so a missing file adds neither an image nor a placeholder.
            String ruta_fichero = Environment.getExternalStorageDirectory() + File.separator + param;
            File archivo = new File(ruta_fichero);
            FileInputStream fis = new FileInputStream(archivo);
            int largo = (int) archivo.length();
            byte[] array = new byte[largo];
            for (int i = 0; i < largo; i++) {
                array[i] = (byte) fis.read();
            }
            fis.close();

            IMGBytes = array;
            imagenes.add(array);
            TextoPDF += "xImagexxcutx";

        } catch (IOException ex) {
        }

    }

    public void DrawImg(Bitmap imageBM) {
        if (inicializarImagenes) {
            imagenes = new ArrayList<>();
            inicializarImagenes = false;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        imageBM.compress(Bitmap.CompressFormat.PNG, 100, stream);
        IMGBytes = stream.toByteArray();
        imagenes.add(IMGBytes);
        TextoPDF += "xImagexxcutx";
    }

    public Boolean Crear() throws IOException, DocumentException {
        try {
            // Colons and slashes would break the file path, so they are replaced; for example
            // "Recibo 10:30 1/2" becomes "Recibo 10.30 1-2.pdf". Any existing file with that name
            // is deleted first.
            this.NombreArchivo = this.NombreArchivo.replace(":", ".");
            this.NombreArchivo = this.NombreArchivo.replace("/", "-");
            File RutaPDF = new File(_context.getExternalFilesDir(null), NombreArchivo + ".pdf");
            if (RutaPDF.exists()) {
                RutaPDF.delete();
            }
            RutaPDF.createNewFile();

            // B6 page with 10-point left and right margins and no top or bottom margin.
            Document documento = new Document(PageSize.B6, 10, 10, 0, 0);
            PdfWriter writer = PdfWriter.getInstance(documento, new FileOutputStream(RutaPDF.getAbsolutePath()));
            documento.open();

            // A single Font is reused for every line, so each branch resets the style or size it
            // changed, keeping the next line from inheriting it.
            Font myFonts = new Font();
            int contadorImg = 0;
            // String.split drops trailing empty strings, so the final "xcutx" does not produce an
            // extra empty paragraph.
            String[] textoPDF = TextoPDF.split("xcutx");
            for (int i = 0; i < textoPDF.length; i++) {

                if (textoPDF[i].contains("xImagex")) {
                    try {
                        Image img = null;
                        if (!imagenes.isEmpty()) {
                            // Images are matched to placeholders in order through contadorImg, and
                            // each one is scaled to fit within 120 by 120 points.
                            img = Image.getInstance(imagenes.get(contadorImg++));
                            img.setAlignment(Image.MIDDLE);
                            img.scaleToFit(120, 120);
                        }
                        documento.add(img);
                        continue;
                    } catch (Exception err) {

                        err.printStackTrace();

                    }
                }
                // A failed image line falls through and is written as plain text
                if (textoPDF[i].contains("xboldx") && !textoPDF[i].contains("xFontSizex")) {
                    // Bold without a size tag: the marker is stripped, then setLineAlignment
                    // strips the alignment tag and sets TextAlign, which is used on the next
                    // lines.
                    textoPDF[i] = textoPDF[i].replace("xboldx", "");
                    myFonts.setStyle("bold");
                    textoPDF[i] = setLineAlignment(textoPDF[i]);
                    Paragraph infPrueba1 = new Paragraph(textoPDF[i], myFonts);
                    infPrueba1.setAlignment(this.TextAlign);
                    documento.add(infPrueba1);
                    myFonts.setStyle(Font.NORMAL);

                } else if (textoPDF[i].contains("xboldx") && textoPDF[i].contains("xFontSizex")) {
                    String parteDePDF = textoPDF[i].replace("xboldx", "");
                    parteDePDF = parteDePDF.replace("xFontSizex", "");
                    parteDePDF = setLineAlignment(parteDePDF);
                    // Continuing the example, "xFontSizexnum12numxboldxxCENTERxHola" is reduced to
                    // "num12numHola", and splitting on "num" gives "", "12" and "Hola", so index 1
                    // is the size and index 2 is the text.
                    String[] editandoTexto = parteDePDF.split("num");
                    this.FontSize = Integer.parseInt(editandoTexto[1]);
                    myFonts.setStyle("bold");
                    myFonts.setSize(this.FontSize);
                    Paragraph infPrueba1 = new Paragraph(editandoTexto[2], myFonts);
                    infPrueba1.setAlignment(TextAlign);
                    documento.add(infPrueba1);
                    myFonts.setStyle(Font.UNDEFINED);
                    myFonts.setSize(Font.UNDEFINED);

                } else if (!textoPDF[i].contains("xboldx") && textoPDF[i].contains("xFontSizex")) {
                    String parteDelPDF = textoPDF[i].replace("xFontSizex", "");
                    parteDelPDF = setLineAlignment(parteDelPDF);
                    String[] editandoTexto = parteDelPDF.split("num");
                    this.FontSize = Integer.parseInt(editandoTexto[1]);
                    myFonts.setSize(this.FontSize);
                    Paragraph infPrueba1 = new Paragraph(editandoTexto[2], myFonts);
                    infPrueba1.setAlignment(TextAlign);
                    documento.add(infPrueba1);
                    myFonts.setSize(Font.UNDEFINED);

                } else {
                    textoPDF[i] = setLineAlignment(textoPDF[i]);
                    Paragraph linea = new Paragraph(textoPDF[i]);
                    linea.setAlignment(TextAlign);
                    documento.add(linea);
                }
            }

            documento.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } catch (DocumentException e) {
            e.printStackTrace();

            return false;
        }
    }

    public void SendEmail(Context context, String titulo) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");

            Uri contentUri = FileProvider.getUriForFile(context, "com.quanetec.prestamistapp2.provider", new File(_context.getExternalFilesDir(null), this.NombreArchivo + ".pdf"));

            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            context.startActivity(Intent.createChooser(share, titulo));

        } else {

            final Intent correoElec = new Intent(Intent.ACTION_SEND);
            correoElec.setType("application/pdf");
            correoElec.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(_context.getExternalFilesDir(null), this.NombreArchivo + ".pdf")));
            context.startActivity(Intent.createChooser(correoElec, titulo));

        }
    }

    /**
     * Strips the first alignment tag found, in the order left, centre, right, justified, and
     * stores the matching Element constant in TextAlign as a side effect that the caller reads
     * right after; a line with no tag is aligned left.
     */
    private String setLineAlignment(String line1) {
        if (line1.contains("xLEFTx")) {
            line1 = line1.replace("xLEFTx", "");
            this.TextAlign = Element.ALIGN_LEFT;
        } else if (line1.contains("xCENTERx")) {
            line1 = line1.replace("xCENTERx", "");
            this.TextAlign = Element.ALIGN_CENTER;
        } else if (line1.contains("xRIGHTx")) {
            line1 = line1.replace("xRIGHTx", "");
            this.TextAlign = Element.ALIGN_RIGHT;
        } else if (line1.contains("xJUSTIFIEDx")) {
            line1 = line1.replace("xJUSTIFIEDx", "");
            this.TextAlign = Element.ALIGN_JUSTIFIED;
        } else {
            this.TextAlign = Element.ALIGN_LEFT;
        }
        return line1;
    }
}
