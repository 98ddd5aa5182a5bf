/*
 * Turns a null string into an empty one; others pass through.
 */
package io.belrero.faithmontessorischool.utils;

public class BasicFunctions {

    public static String getText(String text) {
        return text == null ? "" : text;
    }
}
