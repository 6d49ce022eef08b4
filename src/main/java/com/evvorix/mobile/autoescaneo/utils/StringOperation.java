/*
 * Replaces characters whose code falls between 192 and 255 with strings from a fixed lookup table,
 * leaving all other characters as they are. The table is a Vector built once by initMap when the
 * class loads, and replaceAccent reads it at index code minus 192. Some entries are two characters
 * long, so replaceAccent tracks how far its output has drifted from the input.
 */
package com.evvorix.mobile.autoescaneo.utils;

import java.util.Vector;

/**
 * Classe permetant d'effectuer des op√©rations de remplacements avec des chaines
 */

public abstract class StringOperation
{

    /**
     * Inclusive bounds of the codes that are replaced. MIN is also the table offset, so code 192
     * reads index 0 and code 255 reads index 63.
     */
    private static final int MIN = 192;
    private static final int MAX = 255;

    private final static Vector map = initMap();

    private static Vector initMap() {
        // An entry's position is its code minus 192, so inserting or removing an entry shifts
        // every later code onto a different replacement.
        Vector Result = new Vector();
        final String car = new String("A");
        Result.add(car);
        Result.add(car);
        Result.add(car);
        Result.add(car);
        Result.add(car);
        Result.add(car);
        // A two-character entry: code 198 reads index 6 and grows the output by one character.
        final String car1 = new String("AE");
        Result.add(car1);
        final String car2 = new String("C");
        Result.add(car2);
        final String car3 = new String("E");
        Result.add(car3);
        Result.add(car3);
        Result.add(car3);
        Result.add(car3);
        final String car4 = new String("I");
        Result.add(car4);
        Result.add(car4);
        Result.add(car4);
        Result.add(car4);
        final String car5 = new String("D");
        Result.add(car5);
        final String car6 = new String("N");
        Result.add(car6);
        final String car7 = new String("O");
        Result.add(car7);
        Result.add(car7);
        Result.add(car7);
        Result.add(car7);
        Result.add(car7);
        final String car8 = new String("*");
        Result.add(car8);
        final String car9 = new String("0");
        Result.add(car9);
        final String car10 = new String("U");
        Result.add(car10);
        Result.add(car10);
        Result.add(car10);
        Result.add(car10);
        final String car11 = new String("Y");
        Result.add(car11);
        final String car12 = new String("\u00de");
        Result.add(car12);
        final String car13 = new String("B");
        Result.add(car13);
        final String car14 = new String("a");
        Result.add(car14);
        Result.add(car14);
        Result.add(car14);
        Result.add(car14);
        Result.add(car14);
        Result.add(car14);
        final String car15 = new String("ae");
        Result.add(car15);
        final String car16 = new String("c");
        Result.add(car16);
        final String car17 = new String("e");
        Result.add(car17);
        Result.add(car17);
        Result.add(car17);
        Result.add(car17);
        final String car18 = new String("i");
        Result.add(car18);
        Result.add(car18);
        Result.add(car18);
        Result.add(car18);
        final String car19 = new String("d");
        Result.add(car19);
        final String car20 = new String("n");
        Result.add(car20);
        final String car21 = new String("o");
        Result.add(car21);
        Result.add(car21);
        Result.add(car21);
        Result.add(car21);
        Result.add(car21);
        final String car22 = new String("/");
        Result.add(car22);
        final String car23 = new String("0");
        Result.add(car23);
        final String car24 = new String("u");
        Result.add(car24);
        Result.add(car24);
        Result.add(car24);
        Result.add(car24);
        final String car25 = new String("y");
        Result.add(car25);
        final String car26 = new String("\u00fe");
        Result.add(car26);
        final String car27 = new String("y");
        Result.add(car27);
        Result.add(car27);
        //[192;255]
        return Result;
    }

    public static String replaceAccent(String chaine) {
        // A copy of the input that is edited in place; a null input throws NullPointerException
        // here.
        final StringBuffer Result = new StringBuffer(chaine);
        // shift between positions in chaine and Result when a character is replaced by two
        int offset = 0;
        for (int bcl = 0; bcl < chaine.length(); bcl++) {
            final int carVal = (int) chaine.charAt(bcl);
            // Codes outside 192..255 are copied unchanged, including every character above 255.
            if (carVal >= MIN && carVal <= MAX) {
                final String newVal = (String) map.get(carVal - MIN);
                // Example: for the input "x" followed by code 198 and code 200, bcl 1 replaces
                // output position 1 with "AE" and offset becomes 1. Then bcl 2 edits output
                // position 3, which gets "E" from index 8.
                Result.replace(bcl + offset, bcl + offset + 1, newVal);
                offset += newVal.length() - 1;
            }
        }
        return Result.toString();
    }
}
