package com.zalravex.blueairandroid.models

/**
 * All fields are non-nullable, including the nested properties object.
 */
data class MbLocationFeatures
(
    val place_type: List<String>,  //-- place type
    val text: String,   //-- address to display
    val place_name: String,  //-- the address and location all in one convenient string
    val properties: MbLocationProperties,   //-- extra content not specified above
    val address: String  // -- the address
)
