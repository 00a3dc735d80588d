/*
 * Builds receipts and test pages for the Bluetooth printer. Each public method calls connect()
 * first, which creates a new PrintRenderUtils and keeps it only when LoadPrinter answers true.
 * When connect() gives null, the method returns without printing. Otherwise the method writes
 * styled lines into that printer object in order and ends with Print(). ImprimirFormato3 reads the
 * payment JSON and uses the genFormatoRecibo text to choose which optional amount lines appear.
 */
package com.quanetec.prestamistapp2.impl;

import android.app.Activity;

import com.quanetec.prestamistapp2.enums.TextAlign;
import com.quanetec.prestamistapp2.utils.PrintRenderUtils;
import com.zebra.sdk.comm.ConnectionException;

import org.json.JSONObject;

/**
 * Prints on the saved Bluetooth printer through PrintRenderUtils. Without a saved printer, or when
 * it cannot be reached, a ConnectionException goes up to the caller. With Bluetooth off the user is
 * asked to turn it on and nothing is printed.
 */
public class PrinterManager {
    /**
     * The activity that connect() passes to each PrintRenderUtils it creates.
     */
    private Activity mContext;

    public PrinterManager(Activity context) {
        this.mContext = context;
    }

    /**
     * No printer object is kept between jobs. A null result tells the caller to print nothing, and
     * a ConnectionException from LoadPrinter passes straight up.
     */
    private PrintRenderUtils connect() throws ConnectionException {
        PrintRenderUtils printer = new PrintRenderUtils(mContext);
        return printer.LoadPrinter() ? printer : null;
    }

    public void ImprimirTexto(String texto) throws Exception {
        PrintRenderUtils printer = connect();
        if (printer == null) return;
        printer.WriteText(texto, TextAlign.LEFT);
        printer.Print();
    }

    /**
     * The page ends with the name and MAC address from the loaded printer's mPrinter, so the user
     * can see which device answered.
     */
    public void testPrinter() throws Exception {
        PrintRenderUtils printer = connect();
        if (printer == null) return;
        printer.SetBold(true);
        printer.WriteText("¡IMPRESORA CONFIGURADA CORRECTAMENTE!", TextAlign.CENTER);
        printer.SetBold(false);
        printer.WriteLine();
        printer.WriteText(printer.mPrinter.getName(), TextAlign.CENTER);
        printer.WriteText(printer.mPrinter.getMacAddress());
        printer.Print();
    }

    /**
     * The payment receipt, with the same JSON keys and lines as the receipt PDF of
     * DELETE_DialogPrint; the amounts in two columns and the logo ("genEmpresaLogo") when given.
     */
    public void ImprimirFormato3(JSONObject json) throws Exception {
        PrintRenderUtils printer = connect();
        if (printer == null) return;
        // This is read before any line is written, so a JSON without genFormatoRecibo throws
        // JSONException before a partial receipt is built. Each getString below also throws on a
        // missing key, while optString gives an empty string when there is no logo.
        String formato = json.getString("genFormatoRecibo");

        printer.AlignCenter();
        printer.SetImg(json.optString("genEmpresaLogo"));
        printer.SetBold(true);
        printer.WriteText(json.getString("genEmpresaNombre"), TextAlign.CENTER);
        printer.SetBold(false);
        printer.WriteText(json.getString("genEmpresaDireccion"));
        printer.WriteText("Tel: " + json.getString("genEmpresaTelefono") + " / " + json.getString("genEmpresaTelefono2"));
        printer.NewLine();
        printer.SetStyleTitle();
        printer.WriteText("R E C I B O   D E   P A G O");
        printer.SetStyleNormal();
        printer.NewLine();
        printer.WriteText("RECIBO NO.: " + json.getString("preId") + "-" + json.getString("pagId"), TextAlign.LEFT);
        printer.WriteText("FECHA: " + json.getString("pagFecha"));
        printer.NewLine();
        printer.WriteText("RECIBIMOS DE: " + json.getString("cliente").toUpperCase());
        printer.TwoColumns("LA SUMA DE:", json.getString("pagTotal"));
        printer.NewLine();
        printer.WriteText("POR CONCEPTO DE: " + json.getString("pagConcepto"));
        printer.WriteLine();
        printer.WriteText("FORMA DE PAGO: " + json.getString("pagFormaPagoString").toUpperCase());

        // The keys are matched as substrings, and "capitalRestante" also contains "capital", so it
        // is removed first. For example, "capitalRestante,mora" becomes ",mora", so among these
        // lines only MORA / CARGOS and CAPITAL PENDIENTE print. They print in the fixed order
        // below, whatever order the keys have in the text.
        if (formato.replace("capitalRestante", "").contains("capital"))
            printer.TwoColumns("CAPITAL PAGADO:", json.getString("pagCapital"));
        if (formato.contains("interes"))
            printer.TwoColumns("INTERÉS PAGADO:", json.getString("pagInteres"));
        if (formato.contains("descuento"))
            printer.TwoColumns("DESCUENTO:", json.getString("pagDescuento"));
        if (formato.contains("mora"))
            printer.TwoColumns("MORA / CARGOS:", json.getString("pagMora"));
        if (formato.contains("capitalRestante"))
            printer.TwoColumns("CAPITAL PENDIENTE:", json.getString("pagNuevoCapital"));
        if (formato.contains("balancePendiente"))
            printer.TwoColumns("BALANCE PENDIENTE:", json.getString("pagBalance"));
        // The next payment date prints in bold as a single line, not in two columns. Bold is then
        // turned off so the signature lines print normally.
        if (formato.contains("proximoPago")) {
            printer.SetBold(true);
            printer.WriteText("PRÓXIMO PAGO: " + json.getString("pagFechaProximoPago"));
            printer.SetBold(false);
        }

        // Two blank lines leave space to sign above the line.
        printer.NewLine();
        printer.NewLine();
        printer.WriteText("________________________", TextAlign.CENTER);
        printer.WriteText("FIRMA RESPONSABLE");
        printer.Print();
    }
}
