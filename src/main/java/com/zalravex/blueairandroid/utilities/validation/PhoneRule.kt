/*
 * Checks strings for fields marked with Phone: isValid logs the input and defers to the static
 * isValidPhone, which other callers can also use directly.
 */
package com.zalravex.blueairandroid.utilities.validation

import android.util.Patterns
import com.zalravex.blueairandroid.utilities.Log
import com.mobsandgeeks.saripaar.AnnotationRule

class PhoneRule protected constructor(phone: Phone) :
    AnnotationRule<Phone, String>(phone) {

    companion object {
        /** An empty value is accepted; a null value is rejected. */
        @JvmStatic
        fun isValidPhone(data: String?): Boolean {
            return when {
                data == null -> false
                // Checked before the pattern, so "" returns true rather than being tested against
                // Patterns.PHONE.
                data.isEmpty() -> true
                else -> Patterns.PHONE.matcher(data).matches()
            }
        }
    }

    override fun isValid(data: String): Boolean {
        Log.d("PhoneRule", "isValid $data")
        return isValidPhone(data)
    }
}
