/*
 * Field annotation whose values are checked by PhoneRule; it carries the error message, message
 * resource id and sequence.
 */
package com.zalravex.blueairandroid.utilities.validation

import com.mobsandgeeks.saripaar.annotation.ValidateUsing
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FIELD)
@ValidateUsing(PhoneRule::class)
annotation class Phone(
    val message: String = "Invalid phone",
    val messageResId: Int = -1,
    val sequence: Int = -1
)
