package com.quanetec.prestamistapp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.quanetec.prestamistapp2.impl.DELETE_DialogPrint;
import com.quanetec.prestamistapp2.impl.DialogSelectPrint;
import com.quanetec.prestamistapp2.impl.PDF;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharingTest extends AppTestBase {
    MainActivity activity;
    MainActivity.WebAppInterface bridge;

    @Before
    public void start() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's folders
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the start-up permission prompt
        bridge = (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    File sharedFile(Intent send, String name) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.quanetec.prestamistapp2.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + name));
        return new File(activity.getExternalFilesDir(null), name);
    }

    @Test
    public void shareLinkSharesText() {
        bridge.shareLink("https://app.portal.example/prestamo/7");
        Intent send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("https://app.portal.example/prestamo/7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void base64FilesAreWrittenAndShared() throws Exception {
        byte[] data = "%PDF-1.4 estado de cuenta".getBytes(StandardCharsets.UTF_8);
        bridge.shareFromBase64(Base64.encodeToString(data, Base64.DEFAULT), "estado.pdf");
        Intent send = sharedIntent();
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(data, Files.readAllBytes(sharedFile(send, "estado.pdf").toPath()));

        bridge.downloadFromBase64(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT), "otro.pdf");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(sharedFile(sharedIntent(), "otro.pdf").toPath()));
    }

    @Test
    public void paymentDialogShowsThePaymentAndItsButtonsWork() throws Exception {
        DELETE_DialogPrint dialog = new DELETE_DialogPrint(activity, receipt("capital"));
        dialog.show();
        assertEquals("Juan Perez", ((TextView) dialog.findViewById(R.id.tvCliente)).getText().toString());
        assertEquals("Cuota 3/12", ((TextView) dialog.findViewById(R.id.tvCuota)).getText().toString());
        assertEquals("1,500.00", ((TextView) dialog.findViewById(R.id.tvMonto)).getText().toString());
        assertEquals("01/12/2026", ((TextView) dialog.findViewById(R.id.tvFecha)).getText().toString());
        assertEquals("VERSIÓN 3.6", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        dialog.findViewById(R.id.btnShared).performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        dialog.findViewById(R.id.btnConfig).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPrint);
        dialog.findViewById(R.id.imgViewClose).performClick();
        assertFalse(dialog.isShowing());

        DELETE_DialogPrint empty = new DELETE_DialogPrint(activity, null);
        empty.show();
        assertFalse(empty.isShowing());
        assertEquals("No se encontraron datos para cargar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compartirSharesTheReceiptPdf() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DELETE_DialogPrint dialog = new DELETE_DialogPrint(activity, receipt("mora,balancePendiente,proximoPago"));
        dialog.show();
        dialog.findViewById(R.id.btnShared).performClick();
        Intent send = sharedIntent();
        assertEquals("application/pdf", send.getType());
        String text = new PdfTextExtractor(new PdfReader(sharedFile(send, "Voucher Pago PrestamistAPP.pdf").getPath())).getTextFromPage(1);
        assertTrue(text.contains("R E C I B O   D E   P A G O"));
        assertTrue(text.contains("RECIBIMOS DE: JUAN PEREZ"));
        assertTrue(text.contains("MORA / CARGOS: 50.00"));
        assertTrue(text.contains("BALANCE PENDIENTE: 9,900.00"));
        assertTrue(text.contains("PRÓXIMO PAGO: 01/01/2027"));
        assertFalse(text.contains("CAPITAL"));
        assertFalse(text.contains("INTERÉS"));
    }

    @Test
    public void pdfRendersTheDrawTextTags() throws Exception {
        PDF pdf = new PDF("prueba", activity);
        pdf.bold = true;
        pdf.DrawText("Negrita");
        pdf.bold = false;
        pdf.FontSize = 20;
        pdf.Justification = 1;
        pdf.DrawText("Hola");
        pdf.FontSize = -1;
        pdf.Justification = 0;
        pdf.DrawImg(Files.readAllBytes(new File("src/main/res/mipmap/ic_launcher.png").toPath()));
        pdf.DrawText("Fin");
        assertTrue(pdf.Crear());

        PdfReader reader = new PdfReader(new File(activity.getExternalFilesDir(null), "prueba.pdf").getPath());
        String content = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        PdfDictionary fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        Matcher negrita = Pattern.compile("/(F\\d+) 12 Tf\\s*\\(Negrita\\)Tj").matcher(content);
        Matcher hola = Pattern.compile("([-\\d.]+) [-\\d.]+ Td\\s*/(F\\d+) 20 Tf\\s*\\(Hola\\)Tj").matcher(content);
        assertTrue(content, negrita.find() && hola.find());
        assertEquals("/Helvetica-Bold", fonts.getAsDict(new PdfName(negrita.group(1))).get(PdfName.BASEFONT).toString());
        assertEquals("sized line not bold", "/Helvetica", fonts.getAsDict(new PdfName(hola.group(2))).get(PdfName.BASEFONT).toString());
        assertTrue("sized line centred", Double.parseDouble(hola.group(1)) > 100);
        assertTrue("image drawn", content.contains("/img0 Do"));
        assertEquals("Negrita\n Hola\n Fin", new PdfTextExtractor(reader).getTextFromPage(1).trim());
    }
}
