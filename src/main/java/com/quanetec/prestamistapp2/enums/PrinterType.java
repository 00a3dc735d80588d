/*
 * Names the two printer command languages, each storing a string equal to its constant name.
 */
package com.quanetec.prestamistapp2.enums;

public enum PrinterType {
    CPCL("CPCL"),
    ESCPOS("ESCPOS");

    private String name;

    PrinterType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
