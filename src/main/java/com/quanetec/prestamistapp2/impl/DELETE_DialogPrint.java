/*
 * Shows one payment's client, concept, total and date from a JSON object, and offers four actions:
 * share a PDF receipt, print, open printer setup, or close. The constructor only stores the JSON,
 * and the overridden show() refuses to display the dialog when it is null, so onCreate and Init
 * run only with data present. Sharing checks the storage permission, then builds the receipt
 * through PDF's DrawText calls, Crear and SendEmail. Printing adjusts Bluetooth discovery and
 * passes the same JSON to PrinterManager on a background thread. Exceptions raised inside onClick
 * are reported in an alert dialog.
 */
package com.quanetec.prestamistapp2.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quanetec.prestamistapp2.R;
import com.quanetec.prestamistapp2.utils.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class DELETE_DialogPrint extends Dialog implements View.OnClickListener {
    TextView tvCliente;
    TextView tvCuota;
    TextView tvMonto;
    TextView tvFecha;
    /**
     * Payment record read by Init, shared and the print thread; Init needs cliente, pagConcepto,
     * pagTotal and pagFecha, while the PDF also reads the gen* company and receipt-format keys.
     */
    JSONObject data;
    Activity context;

    /**
     * Data is kept as given. A null payload shows a toast, and the dialog is then never shown.
     */
    public DELETE_DialogPrint(Activity context, JSONObject Data) throws JSONException {
        super(context);
        this.context = context;
        setOwnerActivity(context);
        data = Data;
        if (data == null) {
            Toast.makeText(getContext(), "No se encontraron datos para cargar.", Toast.LENGTH_SHORT).show();
            this.dismiss();
        }
    }

    @Override
    public void show() {
        // Only this check keeps a null-data dialog off screen, because the dismiss in the
        // constructor happens before the dialog was ever shown.
        if (data != null) super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before content is added, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_print);
        // The layout is set after the content view so that the dialog spans the full screen width
        // while its height wraps its content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Init();
    }

    void Init() {
        setCancelable(true);
        // A missing key throws JSONException, which is logged and stops filling the remaining text
        // views; the click listeners are attached first, so the buttons still work.
        try {
            findViewById(R.id.btnShared).setOnClickListener(this);
            findViewById(R.id.btnImprimir).setOnClickListener(this);
            findViewById(R.id.btnConfig).setOnClickListener(this);
            findViewById(R.id.imgViewClose).setOnClickListener(this);

            tvCliente = findViewById(R.id.tvCliente);
            tvCliente.setText(data.getString("cliente"));
            tvCuota = findViewById(R.id.tvCuota);
            tvCuota.setText(data.getString("pagConcepto"));
            tvMonto = findViewById(R.id.tvMonto);
            tvMonto.setText(data.getString("pagTotal"));

            tvFecha = findViewById(R.id.tvFecha);
            tvFecha.setText(data.getString("pagFecha"));

            TextView vers = findViewById(R.id.tvVersion);
            vers.setText("VERSIÓN " + "3.6");

        } catch (JSONException e) {
            Log.e("Dialog", e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnShared:
                    // Sharing runs only once WRITE_EXTERNAL_STORAGE is granted; otherwise both
                    // storage permissions are requested with request code 0 and this tap does not
                    // start the share.
                    if (context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        shared(data);
                    } else {
                        ActivityCompat.requestPermissions(getOwnerActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    }
                    break;
                case R.id.imgViewClose:
                    dismiss();
                    break;
                case R.id.btnConfig:
                    showDialogConfigPrinter();
                    break;
                case R.id.btnImprimir:
                    // Any running discovery is cancelled first; if the adapter is off the helper
                    // is asked to enable it, otherwise discovery starts again. The print thread
                    // below is started in both cases.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                    if (!bluetoothAdapter.isEnabled()) {
                        Functions.encenderBluetooth(getOwnerActivity());
                    } else {
                        bluetoothAdapter.startDiscovery();
                    }

                    // Printing runs off the UI thread, and any exception it throws is swallowed,
                    // so a failed print shows no message.
                    Thread fth = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new PrinterManager(context).ImprimirFormato3(data);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    fth.start();
                    break;
            }
        } catch (Exception ex) {
            // Reached by any exception from the switch, such as a missing JSON key in shared; the
            // message is shown with a single OK button that closes the alert.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setMessage("Error " + ex.getMessage());
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Writes the receipt line by line into a new PDF, then shares it. genFormatoRecibo decides
     * which amount lines appear; for example "capital,interes,capitalRestante" prints CAPITAL
     * PAGADO, INTERÉS PAGADO and CAPITAL PENDIENTE, and skips the discount, mora, balance and
     * next-payment lines.
     */
    private void shared(JSONObject json) throws Exception {
        String formato = json.getString("genFormatoRecibo");

        PDF myPDF = new PDF("Voucher Pago PrestamistAPP", context);
        myPDF.DrawText();
        myPDF.bold = true;
        myPDF.DrawText(json.getString("genEmpresaNombre"));
        myPDF.bold = false;
        myPDF.DrawText(json.getString("genEmpresaDireccion"));
        myPDF.DrawText("Tel: " + json.getString("genEmpresaTelefono") + " / " + json.getString("genEmpresaTelefono2"));
        myPDF.DrawText();
        myPDF.bold = true;
        // Justification 1 centres the title through PDF's alignment tag; it is reset to 0 so the
        // lines after it go back to left alignment.
        myPDF.Justification = 1;
        myPDF.DrawText("R E C I B O   D E   P A G O");
        myPDF.Justification = 0;
        myPDF.bold = false;
        myPDF.DrawText();
        myPDF.DrawText("RECIBO NO.: " + json.getString("preId") + "-" + json.getString("pagId"));
        myPDF.DrawText("FECHA: " + json.getString("pagFecha"));
        myPDF.DrawText();
        myPDF.DrawText("RECIBIMOS DE: " + json.getString("cliente").toUpperCase());
        myPDF.DrawText("LA SUMA DE: " + json.getString("pagTotal"));
        myPDF.DrawText();
        myPDF.DrawText("POR CONCEPTO DE: " + json.getString("pagConcepto"));
        myPDF.DrawText("-----------------------------------------------------------------------------------");
        myPDF.DrawText("FORMA DE PAGO: " + json.getString("pagFormaPagoString").toUpperCase());

        // These are substring checks; "capitalRestante" is taken out first so that it does not
        // also select the CAPITAL PAGADO line.
        if (formato.replace("capitalRestante", "").contains("capital"))
            myPDF.DrawText("CAPITAL PAGADO: " + json.getString("pagCapital"));

        if (formato.contains("interes"))
            myPDF.DrawText("INTERÉS PAGADO: " + json.getString("pagInteres"));

        if (formato.contains("descuento"))
            myPDF.DrawText("DESCUENTO: " + json.getString("pagDescuento"));

        if (formato.contains("mora"))
            myPDF.DrawText("MORA / CARGOS: " + json.getString("pagMora"));

        if (formato.contains("capitalRestante"))
            myPDF.DrawText("CAPITAL PENDIENTE: " + json.getString("pagNuevoCapital"));

        if (formato.contains("balancePendiente"))
            myPDF.DrawText("BALANCE PENDIENTE: " + json.getString("pagBalance"));

        if (formato.contains("proximoPago")) {
            // Bold is switched on for this single line and off again, so the signature block stays
            // in normal weight.
            myPDF.bold = true;
            myPDF.DrawText("PRÓXIMO PAGO: " + json.getString("pagFechaProximoPago"));
            myPDF.bold = false;
        }

        myPDF.DrawText();
        myPDF.Justification = 1;
        myPDF.DrawText("___________________________________");
        myPDF.DrawText("FIRMA RESPONSABLE");
        myPDF.Justification = 0;

        // Crear returns false when the file or document cannot be written, and then nothing is
        // shared.
        if (myPDF.Crear()) {
            myPDF.SendEmail(context, "Recibo Pago " + json.getString("pagConcepto"));
        }
    }

    private void showDialogConfigPrinter() {
        // Opens the printer selection over the same owner activity.
        new DialogSelectPrint(getOwnerActivity()).show();
    }

}
