/*
 * Wraps SharedPreferences. The constructor opens one private preferences file, and Get and the two
 * Set overloads read and write string values in it. getPrinterInPreference instead reads the
 * separate "MACAddress" and "PrinterType" files.
 */
package com.quanetec.prestamistapp2.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanetec.prestamistapp2.models.PrinterDevice;

import java.util.Map;

public class PreferenceManipulator {
    private SharedPreferences sharedPref;
    public static String NAME_PREFERENCES = "PRESTAMISTAPP_PREFERENCES";
    private Context mContext;

    public PrinterDevice getPrinterInPreference(Context context) {
        SharedPreferences spMAC = context.getSharedPreferences("MACAddress", Context.MODE_PRIVATE);
        SharedPreferences spPRINTERTYPE = context.getSharedPreferences("PrinterType", Context.MODE_PRIVATE);
        PrinterDevice printerDevice = null;
        if (spMAC != null && spPRINTERTYPE != null) {
            printerDevice = new PrinterDevice();
            // Missing keys give a null MAC address and a width of 0.
            printerDevice.setMacAddress(spMAC.getString("MACAddress", null));
            printerDevice.setWidth(spPRINTERTYPE.getInt("PrinterWidth", 0));
        }
        return printerDevice;
    }

    public PreferenceManipulator(Context mContext) {
        this.mContext = mContext;
        sharedPref = this.mContext.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE);
    }

    public Object Get(String name) {
        Object result = null;
        if (sharedPref != null) {
            // Returns the stored string, or null when the key is absent.
            result = sharedPref.getString(name, null);
        }
        return result;
    }

    public void Set(Map<String, String> elements) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        for (Map.Entry<String, String> map : elements.entrySet()) {
            editor.putString(map.getKey(), map.getValue());
        }
        // apply queues an asynchronous write, and commit then writes the same edits synchronously
        // before returning.
        editor.apply();
        editor.commit();
    }

    public void Set(String NameElementKey, String Value) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putString(NameElementKey, Value);
        editor.apply();
        editor.commit();
    }

}
