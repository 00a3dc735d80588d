/*
 * Lists horizontal text alignments, each storing a string identical to its constant name.
 */
package com.quanetec.prestamistapp2.enums;

public enum TextAlign {
    LEFT("LEFT"),
    CENTER("CENTER"),
    RIGHT("RIGHT");

    private String name;

    TextAlign(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
