/*
 * Lets the user pick a paired Bluetooth device as the printer and saves the choice. Init copies
 * the bonded devices into dataSource and shows them in a single-choice list, so a checked list
 * position indexes dataSource directly. Accept stores the MAC address, name, paper width and logo
 * flag through PrinterDevice.SavePreference, starts a test print on a background thread and closes
 * the dialog. The link button opens the system Bluetooth settings instead.
 */
package com.quanetec.prestamistapp2.impl;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quanetec.prestamistapp2.R;
import com.quanetec.prestamistapp2.models.PrinterDevice;
import com.quanetec.prestamistapp2.utils.Functions;

import java.util.ArrayList;
import java.util.Set;

public class DialogSelectPrint extends Dialog implements View.OnClickListener {

    ListView listView;
    /**
     * Holds the same PrinterDevice objects that the list adapter shows, in the same order.
     */
    private ArrayList<PrinterDevice> dataSource;
    private Activity mContext;

    public DialogSelectPrint(Activity context) {
        super(context);
        setOwnerActivity(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_print);

        Init();
    }

    void Init() {
        setCancelable(true);

        // The list is built only here, from devices that are already paired; an empty set leaves
        // the list empty.
        Set<BluetoothDevice> arrayBluetooth = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        dataSource = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : arrayBluetooth) {
            PrinterDevice printerDevice = new PrinterDevice();
            printerDevice.setName(bluetoothDevice.getName());
            printerDevice.setMacAddress(bluetoothDevice.getAddress());
            dataSource.add(printerDevice);
        }

        listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<PrinterDevice>(getContext(), android.R.layout.simple_list_item_single_choice, dataSource));

        findViewById(R.id.btnAceptar).setOnClickListener(this);
        findViewById(R.id.btnVincular).setOnClickListener(this);
    }

    @Override
    public void onClick(View btn) {

        switch (btn.getId()) {
            case R.id.btnAceptar:

                // Without a checked row, an error alert is shown and the dialog stays open.
                if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
                    Functions.showErrorAlert("Debes seleccionar una impresora de la lista!.", getContext());
                    return;
                }

                PrinterDevice printerDevice = dataSource.get(listView.getCheckedItemPosition());
                PrinterDevice printerChoice = new PrinterDevice(getContext());
                printerChoice.setMacAddress(printerDevice.getMacAddress());
                printerChoice.setName(printerDevice.getName());
                // Width is 31 when the opt58 radio button is checked and 47 in every other case.
                if (((RadioButton) findViewById(R.id.opt58)).isChecked()) printerChoice.setWidth(31);
                else printerChoice.setWidth(47);

                printerChoice.setPrintLogo(((CheckBox) findViewById(R.id.cbLogo)).isChecked() ? 1 : 0);

                // The choice is saved before the test print thread starts; PrinterManager receives
                // only the activity, not this object.
                printerChoice.SavePreference();

                // Exceptions from the test print are swallowed, and the dialog dismisses without
                // waiting for the thread.
                Thread fth = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PrinterManager printerManager = new PrinterManager(mContext);
                            printerManager.testPrinter();
                        } catch (Exception ex) {
                        }
                    }
                });
                fth.start();

                dismiss();
                break;

            case R.id.btnVincular:

                // The dialog is closed after opening settings, so a newly paired device appears
                // only when this dialog is created again and Init rebuilds the list.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                getContext().startActivity(intent);
                dismiss();
                break;

        }


    }
}
