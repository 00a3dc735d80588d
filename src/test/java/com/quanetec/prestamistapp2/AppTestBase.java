/*
 * Base for the app's Robolectric tests. Every BluetoothSocket gets the RecordingSocket shadow, so
 * printing runs against in-memory sockets whose output tests read with printed(). The shadow state
 * is static and outlives a single test, so resetHost clears it before each one. waitFor runs the
 * main looper while background work finishes, receipt gives a sample payment and dialogTitle reads
 * the newest alert.
 */
package com.quanetec.prestamistapp2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingSocket.class)
public abstract class AppTestBase {

    /**
     * Each Bluetooth socket the app creates; connectFailure, when set, makes connecting fail, and
     * linkLost makes writing fail.
     */
    @Implements(BluetoothSocket.class)
    public static class RecordingSocket extends ShadowBluetoothSocket {
        /**
         * Each new socket joins this queue in creation order, and printed() takes them out one at
         * a time.
         */
        static final BlockingQueue<RecordingSocket> created = new LinkedBlockingQueue<>();
        /**
         * When set, connect() throws this exception, so a test can model a printer that cannot be
         * reached.
         */
        static IOException connectFailure;
        static boolean linkLost;

        public RecordingSocket() {
            created.add(this);
        }

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (connectFailure != null) throw connectFailure;
            super.connect();
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            // Every write on this stream throws, as if the link dropped during printing. Otherwise
            // the shadow's normal stream is returned.
            return linkLost ? new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    throw new IOException("link lost");
                }
            } : super.getOutputStream();
        }
    }

    @Before
    public void resetHost() {
        CONSTANTS.URL_BASE_API = "http://127.0.0.1:9"; // nothing listens: the update check fails quietly
        // Without this reset, leftover state from an earlier test, such as unread sockets or a set
        // failure, would carry over into this one.
        RecordingSocket.created.clear();
        RecordingSocket.connectFailure = null;
        RecordingSocket.linkLost = false;
    }

    /** What the app sends to the next Bluetooth socket, until it closes the stream. */
    protected static String printed() throws Exception {
        // Waits up to 10 s for a socket because the app prints on another thread. The read below
        // blocks until the app closes the stream, and the bytes are decoded as UTF-8, ESC/POS
        // codes included.
        RecordingSocket socket = RecordingSocket.created.poll(10, TimeUnit.SECONDS);
        assertTrue("no socket opened", socket != null);
        InputStream sink = socket.getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = sink.read()) != -1; ) out.write(b);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds or the time is up; answers the condition. */
    protected static boolean waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        // The condition is checked once before any sleep. After that, every 25 ms the main looper
        // runs its due tasks, so work posted back from other threads takes effect. A wait of 3000
        // ms gives at most 120 rounds.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < millis / 25 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        return met;
    }

    /** A payment as the portal hands it to printAPP and DELETE_DialogPrint. */
    protected static JSONObject receipt(String formato) throws JSONException {
        // Holds every key that ImprimirFormato3 reads except the logo, so only the formato
        // argument decides which amount lines appear.
        return new JSONObject().put("genEmpresaNombre", "Prestamos Demo").put("genEmpresaDireccion", "Calle 1")
                .put("genEmpresaTelefono", "809-555-0100").put("genEmpresaTelefono2", "809-555-0101")
                .put("preId", "12").put("pagId", "34").put("pagFecha", "01/12/2026").put("cliente", "Juan Perez")
                .put("pagTotal", "1,500.00").put("pagConcepto", "Cuota 3/12").put("pagFormaPagoString", "Efectivo")
                .put("genFormatoRecibo", formato).put("pagCapital", "1,200.00").put("pagInteres", "250.00")
                .put("pagDescuento", "0.00").put("pagMora", "50.00").put("pagNuevoCapital", "8,800.00")
                .put("pagBalance", "9,900.00").put("pagFechaProximoPago", "01/01/2027");
    }

    protected static CharSequence dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle();
    }
}
