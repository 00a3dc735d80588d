/*
 * Holds the base address of the remote API as a mutable static string.
 */
package com.quanetec.prestamistapp2;

public class CONSTANTS {
    public static String URL_BASE_API = "https://api.lending-service.example";
}
