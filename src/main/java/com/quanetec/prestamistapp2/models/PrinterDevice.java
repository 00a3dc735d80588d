/*
 * Holds one printer's settings and stores them in two private SharedPreferences files.
 * "MACAddress" keeps the address and the name, and "PrinterType" keeps the width and the logo
 * flag. SavePreference and LoadPreference both use the context given to the constructor. An object
 * made with the empty constructor can therefore hold values but cannot save or load them. Whether
 * a printer counts as saved depends only on the stored MAC address.
 */
package com.quanetec.prestamistapp2.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A Bluetooth receipt printer: its name, MAC address, line width in characters and whether the
 * logo is printed (1) or not (0). It is saved where PreferenceManipulator.getPrinterInPreference
 * reads it.
 */
public class PrinterDevice {
    private Context mContext;
    private String name;
    private String macAddress;
    private int width;
    private int printLogo;

    public PrinterDevice() {
    }

    public PrinterDevice(Context context) {
        this.mContext = context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getPrintLogo() {
        return printLogo;
    }

    public void setPrintLogo(int printLogo) {
        this.printLogo = printLogo;
    }

    /**
     * commit() writes each file before it returns.
     */
    public void SavePreference() {
        mContext.getSharedPreferences("MACAddress", Context.MODE_PRIVATE).edit()
                .putString("MACAddress", macAddress)
                .putString("PrinterName", name)
                .commit();
        mContext.getSharedPreferences("PrinterType", Context.MODE_PRIVATE).edit()
                .putInt("PrinterWidth", width)
                .putInt("PrintLogo", printLogo)
                .commit();
    }

    /**
     * Returns false when no printer has been saved.
     */
    public boolean LoadPreference() {
        SharedPreferences spMAC = mContext.getSharedPreferences("MACAddress", Context.MODE_PRIVATE);
        SharedPreferences spPRINTERTYPE = mContext.getSharedPreferences("PrinterType", Context.MODE_PRIVATE);
        // Only the address decides whether a printer is saved. When an address is found, a missing
        // name stays null, and a missing width or logo flag reads as 0.
        macAddress = spMAC.getString("MACAddress", null);
        if (macAddress == null) {
            return false;
        }
        name = spMAC.getString("PrinterName", null);
        width = spPRINTERTYPE.getInt("PrinterWidth", 0);
        printLogo = spPRINTERTYPE.getInt("PrintLogo", 0);
        return true;
    }

    @Override
    public String toString() {
        // Gives the name and the MAC address on two lines. An unset field shows as "null".
        return name + "\n" + macAddress;
    }
}
