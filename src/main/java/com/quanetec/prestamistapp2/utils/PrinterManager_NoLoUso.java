/*
 * Prints ticket text through an SDK Bluetooth connection to the printer stored in preferences. The
 * constructor reads that printer and sizes a PrintRenderUtility_NoLoUso to its width. PrintTicket1
 * and PrintTest fill the renderer's buffer with sample lines and then call Print, which opens the
 * connection, writes the whole buffer as bytes and closes it. The renderer is never cleared here,
 * so each print also resends everything added by earlier calls. Connect only checks that Bluetooth
 * exists and is on.
 */
package com.quanetec.prestamistapp2.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.quanetec.prestamistapp2.impl.PreferenceManipulator;
import com.quanetec.prestamistapp2.models.PrinterDevice;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class PrinterManager_NoLoUso {

    private Activity _context;
    private PrinterDevice printer;
    private int PageWidthBase = 192;
    private int PageWidth;
    PrintRenderUtility_NoLoUso render;

    public PrinterManager_NoLoUso(Activity context){
        _context = context;
        PageWidth = PageWidthBase * 3;
        printer = new PreferenceManipulator(context).getPrinterInPreference(context);
        render = new PrintRenderUtility_NoLoUso(printer.getWidth());
    }

    /**
     * Throws when there is no adapter; when Bluetooth is off it launches the enable request, shows
     * a toast and returns false; otherwise true.
     */
    public boolean Connect() throws Exception {
        if(BluetoothAdapter.getDefaultAdapter() == null) {
            throw new Exception("¡Este dispositivo al parecer no soporta Bluetooth!");
        } else {
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                _context.startActivity(intent);
                Toast.makeText(_context, "Debes encender el Bluetooth!.", Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }
    }

    public void FindPrinter(){
        Toast.makeText(_context,"Buscando dispositivos bluetooth...", Toast.LENGTH_LONG).show();

    }

    public void PrintTicket1() throws Exception, ConnectionException {

        render.center("Titulo");
        render.lineDivider();
        render.center("Hola Mundo");
        render.twoColumns("Total:", "$ 4,545.55");

        // Only logs the buffer here; Print reads it again.
        render.getPrintText();

        Print();
    }

    public void PrintTest() throws Exception, ConnectionException {

        render.center("¡IMPRESORA CONFIGURADA CORRECTAMENTE!");
        render.center("www.ticketdemo.example");

        render.twoColumns("SubTotal", "$ 15,001.57");
        render.twoColumns("Impuestos", "$ 0.00");
        render.twoColumns("Total", "$ 15,001.57");
        render.lineDivider();
        render.line();
        render.line();

        render.getPrintText();

        Print();
    }

    private void Print() throws Exception, ConnectionException {

        if(render == null) return;

        Connection connection = null;
        ConnectionException ex = null;

        try {
            connection = new BluetoothConnectionInsecure(printer.getMacAddress());

            // Looper.prepare() throws if the calling thread already has a Looper, so Print must
            // run on a thread without one.
            Looper.prepare();

            connection.open();

            byte[] configLabel = render.getPrintText().getBytes();
            connection.write(configLabel);

            // Keeps the connection open 1.5 s after the write before finally closes it.
            Thread.sleep(1500);
        } catch (ConnectionException e) {
            // A ConnectionException is held until the connection is closed and then rethrown;
            // other exceptions propagate directly.
            ex = e;
        } finally {
            // The Looper is quit only when a connection object was created.
            if (connection != null) {
                connection.close();
                Looper.myLooper().quit();
            }

            if (ex != null)
                throw ex;
        }
    }

}
