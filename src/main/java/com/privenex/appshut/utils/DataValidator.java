/*
 * Checks user-entered strings. isSet rejects null and whitespace-only text, and the phone and
 * email checks run it first, then require the whole string to match the Android Patterns regex.
 */
package com.privenex.appshut.utils;

import android.util.Patterns;

public class DataValidator {

    public static boolean isSet(String value) {
        // trim() makes a string of only spaces count as unset.
        return  (value != null && !value.trim().isEmpty()) ? true : false;
    }

    public static boolean isValidMobile(String phone) {
        if(!isSet(phone))
            return false;

        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidMail(String email) {
        if(!isSet(email))
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
