package com.zalravex.blueairandroid.utilities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Country codes are lower-case ISO 3166 alpha-2, e.g. "cn", "se", "us".
 */
object LocationUtils {
    /**
     * Preference key of the country saved by LocationService.
     */
    const val COUNTRY = "location_country"

    private const val CHINA = "cn"
    // Countries with the app's own web shop (purifier and filter pages).
    private val ECOMMERCE_COUNTRIES = setOf("se")

    fun checkPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun emptyCountryCheck(country: String?): Boolean = country.isNullOrEmpty()

    @JvmStatic
    fun isEcommerceCountry(country: String?): Boolean =
        country != null && ECOMMERCE_COUNTRIES.contains(country.lowercase())

    /**
     * Backend regions are named like "cn-north-1"; those starting with "cn" are in China.
     */
    fun isZalravexRegionChina(region: String?): Boolean =
        region != null && region.lowercase().startsWith(CHINA)

    fun isInChina(country: String?): Boolean = CHINA.equals(country, ignoreCase = true)

    /**
     * The SIM's country, else the mobile network's, else the default locale's; "" when none is
     * known.
     */
    fun getBackupCountryCascading(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }?.lowercase() ?: ""
    }

    /**
     * The Chinese text for a Chinese locale ("zh", "zh_CN", ...) when there is one, else the
     * English text.
     */
    fun getDynamicLocaleString(en: String?, cn: String?, locale: String?): String? =
        if (locale != null && locale.lowercase().startsWith("zh") && !cn.isNullOrEmpty()) cn else en

    fun getDynamicLocaleString(en: String?, cn: String?, context: Context): String? =
        getDynamicLocaleString(en, cn, context.resources.configuration.locale.toString())
}
