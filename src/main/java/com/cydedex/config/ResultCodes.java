/*
 * Holds result code 1002 as text, for comparing against JSON results.
 */
package com.cydedex.config;

public final class ResultCodes {

    public static final String RESULT_CODE_1002 = String.valueOf(1002);
}
