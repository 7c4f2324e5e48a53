package com.zalravex.blueairandroid.utilities

object StringUtils {
    @JvmStatic
    fun isNullOrEmpty(s: String?): Boolean = s == null || s.isEmpty()

    @JvmStatic
    fun isNonEmpty(s: String?): Boolean = !isNullOrEmpty(s)

    /**
     * "a, b,,c" gives [a, b, c]: items are trimmed and empty ones dropped. Null gives an empty array.
     */
    @JvmStatic
    fun commaSplit(s: String?): Array<String> =
        s?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toTypedArray() ?: arrayOf()

    /**
     * Event-name form: lower case, each run of other characters than letters and digits becomes
     * one "_", at most 40 characters. For example "Screen Home" gives "screen_home".
     */
    @JvmStatic
    fun normalize(s: String?): String? =
        s?.trim()?.lowercase()?.replace(Regex("[^a-z0-9]+"), "_")?.take(40)
}
