/*
 * Connects to the saved printer over an insecure Bluetooth RFCOMM socket and queues a ticket as a
 * list of byte chunks, mixing text lines with command chunks from PrinterCommands and a scaled
 * logo. LoadPrinter must succeed first: it loads the PrinterDevice, opens btSocket and sets
 * CHAR_LEN, which WriteLine, TwoColumns and Print rely on. Print sends an initialisation sequence,
 * then every queued chunk in order with a 60 ms pause after each, a line spacing command and four
 * blank lines, and closes the socket. Chunks stay queued after Print.
 */
package com.quanetec.prestamistapp2.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.util.Log;

import com.quanetec.prestamistapp2.enums.TextAlign;
import com.quanetec.prestamistapp2.models.PrinterDevice;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class PrintRenderUtils {

    private int CHAR_LEN;
    private Activity mContext;
    private BluetoothDevice btDevice;
    private BluetoothSocket btSocket;
    private ArrayList<byte[]> document = new ArrayList<byte[]>();
    public PrinterDevice mPrinter = null;
    private String TAG = "PrintRenderUtils";

    public PrintRenderUtils(Activity mContext) {
        this.mContext = mContext;
    }

    /**
     * When Bluetooth is off it asks Functions.encenderBluetooth to turn it on and returns false
     * without connecting, so the caller must call again; a missing adapter throws instead.
     */
    public boolean LoadPrinter() throws ConnectionException {
        if(BluetoothAdapter.getDefaultAdapter() == null)
            throw new ConnectionException("Hardware bluetooth not fond!.");

        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            Functions.encenderBluetooth(mContext);
            return false;
        }

        try {
            // Leer impresora
            mPrinter = new PrinterDevice(mContext);
            if(!mPrinter.LoadPreference())
            {
                throw new ConnectionException("");
            }
            // Crear conexión
            btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mPrinter.getMacAddress());
            // The socket uses a fixed service UUID, and connect() blocks until the link is up or
            // fails.
            btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            this.btSocket.connect();
        } catch (Exception e) {
            // Every failure, including a missing saved printer, comes out as the same
            // ConnectionException with an empty message, after a created socket is closed.
            if (btSocket != null) {
                try { btSocket.close(); } catch (IOException ignored) { }
            }
            throw new ConnectionException("");
        }

        // Set only after a successful connection; before that it stays 0.
        CHAR_LEN = mPrinter.getWidth();

        return true;
    }

    public void WriteText(String msg) throws IOException {
        document.add((msg + "\r\n").getBytes());
    }

    public void WriteText(String msg, TextAlign alineacionTexto) throws IOException{
        // CENTER and RIGHT queue their alignment command and every other value gets left
        // alignment, always queued ahead of the text chunk.
        switch (alineacionTexto){
            case CENTER:
                document.add(PrinterCommands.TXT_ALIGN_CT);
                break;
            case RIGHT:
                document.add(PrinterCommands.TXT_ALIGN_RT);
                break;
            default:
                document.add(PrinterCommands.TXT_ALIGN_LT);
                break;
        }
        document.add((msg + "\r\n").getBytes());
    }

    public void WriteLine() throws IOException{
        String line = "--------------------------------------------------------------------";
        // Cuts a 68-dash string to the printer width, so the width must lie between 0 and 68 or
        // substring throws; needs mPrinter from LoadPrinter.
        line = line.substring(0, mPrinter.getWidth());
        document.add((line + "\r\n").getBytes());
    }

    public void NewLine() throws IOException{
        document.add("\r\n".getBytes());
    }

    public void SetImg(String ruta) throws IOException{

        // A logo flag of 0 or an empty path queues nothing.
        if(mPrinter.getPrintLogo() == 0)
            return;

        if(ruta.length() == 0)
            return;

        Bitmap image = Functions.loadBitmap(ruta);

        int maxWidth = 100;
        int maxHeight = 100;
        // Both sides shrink by the same factor to fit in 100 by 100, so a 300 wide by 150 high
        // image gives 100 by 50.
        float escala = Math.min(1f, Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight()));
        // The cap at 1 keeps small images unenlarged, and the floor of 1 keeps thin ones
        // printable: 2000 by 3 scales by 0.05 to 100 by 0.15, which rounds to 0 and is raised to
        // 1.
        int alto = Math.max(1, Math.round(image.getHeight() * escala));
        int ancho = Math.max(1, Math.round(image.getWidth() * escala));

        image = ImageUtils.resizeBitmap(image, alto, ancho);

        byte[] command = ImageUtils.decodeBitmap(image);

        document.add(command);
    }

    public void SetBold(boolean activo) throws IOException {
        document.add(activo? PrinterCommands.TXT_BOLD_ON: PrinterCommands.TXT_BOLD_OFF);
    }

    public void SetStyleTitle() throws IOException {
        document.add(PrinterCommands.TXT_2HEIGHT);
    }

    public void AlignCenter() throws IOException {
        document.add(PrinterCommands.TXT_ALIGN_CT);
    }

    public void SetStyleNormal() throws IOException {
        document.add(PrinterCommands.TXT_NORMAL);
    }

    public void TwoColumns(String text1, String text2) {
        // text1 is measured raw while text2 is cleaned; with CHAR_LEN 32 and "Total" (5
        // characters), text2 is right-aligned in 27.
        int right_chars_len = CHAR_LEN - text1.length();
        String txt = text1 + TextRight(TextClean(text2), right_chars_len) + "\r\n";
        document.add(txt.getBytes());
    }

    public String TextRight(String text, int spc){
        return String.format("%" + spc + "s", text);
    }

    public String TextClean(String text){
        text = text.replace("%%","");
        if (text != null) {
            text = text.replace("{b}", "").replace("{b1}", "").trim();
        }
        return text;
    }

    public void Print() throws Exception {

        // Without a loaded printer nothing is sent and no error is raised.
        if (mPrinter == null) {
            return;
        }

        OutputStream opstream = null;
        try {
            // Reconnects when the socket opened by LoadPrinter has dropped.
            if (!btSocket.isConnected()) {
                btSocket.connect();
            }

            opstream = btSocket.getOutputStream();

            // Sent ahead of the queued chunks as the initialisation sequence its name gives.
            byte[] inicializar = { 27 , 64 };
            opstream.write(inicializar, 0, inicializar.length);

            for(byte[] item : document) {
                opstream.write(item, 0, item.length);
                // A ticket of n chunks therefore takes at least n times 60 ms to send.
                Thread.sleep(60);
            }

            opstream.write(PrinterCommands.LINE_SPACE_30, 0,
                    PrinterCommands.LINE_SPACE_30.length);

            // Four CRLFs after the line spacing command add blank lines after the ticket.
            byte[] linea = "\r\n".getBytes();
            opstream.write(linea, 0, linea.length);
            opstream.write(linea, 0, linea.length);
            opstream.write(linea, 0, linea.length);
            opstream.write(linea, 0, linea.length);

        } catch (Exception e) {
            // Failures are logged and reach the caller as a ConnectionException.
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw new ConnectionException(String.valueOf(e.getMessage()));
        } finally {
            // The stream is flushed and closed only while the socket still reports connected; the
            // socket itself is closed in every case.
            if (btSocket.isConnected()) {
                opstream.flush();
                opstream.close();
            }
            btSocket.close();
        }

    }
}
