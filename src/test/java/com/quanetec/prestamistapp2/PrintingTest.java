package com.quanetec.prestamistapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.CheckBox;

import com.quanetec.prestamistapp2.impl.DELETE_DialogPrint;
import com.quanetec.prestamistapp2.impl.DialogSelectPrint;
import com.quanetec.prestamistapp2.models.PrinterDevice;
import com.quanetec.prestamistapp2.utils.PrinterManager_NoLoUso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class PrintingTest extends AppTestBase {
    static final String MAC = "00:11:22:33:44:55";
    MainActivity activity;
    MainActivity.WebAppInterface bridge;

    @Before
    public void pairedPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("RPP02N");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    void savePrinter(int width, int logo) {
        PrinterDevice printer = new PrinterDevice(activity);
        printer.setName("RPP02N");
        printer.setMacAddress(MAC);
        printer.setWidth(width);
        printer.setPrintLogo(logo);
        printer.SavePreference();
    }

    @Test
    public void printAppPrintsTheReceiptInColumns() throws Exception {
        savePrinter(31, 0);
        bridge.printAPP(receipt("capital,interes").put("genEmpresaLogo", "file:///no/logo.png").toString());
        String out = printed();
        assertTrue(out.startsWith("\u001b@"));
        assertTrue(out.contains("R E C I B O   D E   P A G O\r\n"));
        assertTrue(out.contains("RECIBO NO.: 12-34\r\n"));
        assertTrue(out.contains("RECIBIMOS DE: JUAN PEREZ\r\n"));
        assertTrue(out.contains("LA SUMA DE:            1,500.00\r\n"));
        assertTrue(out.contains("\r\n" + "-".repeat(31) + "\r\n"));
        assertTrue(out.contains("CAPITAL PAGADO:        1,200.00\r\n"));
        assertTrue(out.contains("INTERÉS PAGADO:"));
        assertFalse(out.contains("MORA"));
        assertFalse(out.contains("BALANCE PENDIENTE"));
        assertFalse("logo sent with printLogo 0", out.contains("\u001dv0"));
    }

    @Test
    public void logoIsPrintedWhenChosen() throws Exception {
        savePrinter(47, 1);
        String logo = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();
        bridge.printAPP(receipt("").put("genEmpresaLogo", logo).toString());
        // GS v 0, 6 bytes by 48 rows, every bit set: the placeholder logo is dark all over
        assertTrue(printed().contains("\u001dv0\u0000\u0006\u0000\u0030\u0000" + "\ufffd".repeat(6 * 48) + "\u001bE"));
    }

    @Test
    public void printTextAppPrintsTheText() throws Exception {
        savePrinter(47, 0);
        bridge.printTextAPP("Hola\u00a0mundo");
        assertTrue(printed().contains("\u001ba\u0000Hola mundo\r\n"));
    }

    @Test
    public void connectionErrorOffersPrintAgainAndConfigure() throws Exception {
        bridge.printTextAPP("Hola");
        assertTrue(waitFor(() -> "Error Conexión".equals(String.valueOf(dialogTitle())), 10000));
        assertEquals(0, RecordingSocket.created.size());
        savePrinter(47, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printed().contains("Hola\r\n"));

        RecordingSocket.connectFailure = new IOException("printer off");
        bridge.printAPP(receipt("").toString());
        assertTrue(waitFor(() -> RecordingSocket.created.size() == 1 && "Error Conexión".equals(String.valueOf(dialogTitle())), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPrint);

        bridge.printAPP("{sin cerrar");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Interno: "));

        RecordingSocket.connectFailure = null;
        RecordingSocket.linkLost = true;
        ShadowAlertDialog.reset();
        bridge.printTextAPP("Hola");
        assertTrue("a lost link is a connection error", waitFor(() -> "Error Conexión".equals(String.valueOf(dialogTitle())), 10000));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        savePrinter(47, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bridge.printTextAPP("Hola");
        assertTrue(waitFor(() -> {
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction());
        }, 10000));
        assertEquals(0, RecordingSocket.created.size());
    }

    DialogSelectPrint openSelectPrint() {
        DialogSelectPrint dialog = new DialogSelectPrint(activity);
        dialog.show();
        return dialog;
    }

    @Test
    public void selectPrintSavesTheCheckedPrinterAndPrintsATestPage() throws Exception {
        openSelectPrint().findViewById(R.id.btnAceptar).performClick();
        assertEquals("Debes seleccionar una impresora de la lista!.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        DialogSelectPrint dialog = openSelectPrint();
        ((ListView) dialog.findViewById(R.id.listView)).setItemChecked(0, true);
        dialog.findViewById(R.id.btnAceptar).performClick();
        assertTrue(printed().contains("CONFIGURADA CORRECTAMENTE"));
        SharedPreferences type = activity.getSharedPreferences("PrinterType", Context.MODE_PRIVATE);
        assertEquals(MAC, activity.getSharedPreferences("MACAddress", Context.MODE_PRIVATE).getString("MACAddress", null));
        assertEquals(47, type.getInt("PrinterWidth", 0));
        assertEquals(0, type.getInt("PrintLogo", -1));

        dialog = openSelectPrint();
        ((ListView) dialog.findViewById(R.id.listView)).setItemChecked(0, true);
        ((RadioButton) dialog.findViewById(R.id.opt58)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cbLogo)).setChecked(true);
        dialog.findViewById(R.id.btnAceptar).performClick();
        assertTrue(printed().contains("-".repeat(31) + "\r\n"));
        assertEquals(31, type.getInt("PrinterWidth", 0));
        assertEquals(1, type.getInt("PrintLogo", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vincularOpensBluetoothSettings() {
        DialogSelectPrint dialog = openSelectPrint();
        dialog.findViewById(R.id.btnVincular).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void paymentDialogImprimirPrintsTheReceipt() throws Exception {
        savePrinter(31, 0);
        DELETE_DialogPrint dialog = new DELETE_DialogPrint(activity, receipt("proximoPago"));
        dialog.show();
        dialog.findViewById(R.id.btnImprimir).performClick();
        String out = printed();
        assertTrue(out.contains("RECIBIMOS DE: JUAN PEREZ\r\n"));
        assertTrue(out.contains("PRÓXIMO PAGO: 01/01/2027"));
    }

    @Test
    public void oldPrinterManagerSendsItsTestPage() throws Exception {
        savePrinter(32, 0);
        PrinterManager_NoLoUso manager = new PrinterManager_NoLoUso(activity);
        new Thread(() -> {
            try {
                manager.PrintTest();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        String out = printed();
        assertTrue(out.contains("¡IMPRESORA CONFIGURADA CORRECTAMENTE!\r\n"));
        assertTrue(out.contains("Total" + " ".repeat(16) + "$ 15,001.57\r\n"));

        PrinterManager_NoLoUso ticket = new PrinterManager_NoLoUso(activity);
        new Thread(() -> {
            try {
                ticket.PrintTicket1();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(printed().contains("Total:" + " ".repeat(16) + "$ 4,545.55\r\n"));
    }
}
