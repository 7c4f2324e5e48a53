/*
 * Stores feature-flag settings from an AppManifest through PreferenceHelper and decides, per
 * country, whether each feature is enabled. A manifest reaches setConfigSettings either from a
 * caller or from the bundled JSON through setBackUpManifest. That method passes each non-null
 * section to a typed setter, or to ScreensaverService for the screensaver section. The read-side
 * properties go to PreferenceHelper on each access. Each is...Allowed check passes the stored
 * allow flag, its country list and a country code to AppConfigUtils.allow, and returns false when
 * no config is stored.
 */
package com.zalravex.blueairandroid.services

import android.content.Context

import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.AppManifest
import com.zalravex.blueairandroid.models.CalibrationUIDisableConfig
import com.zalravex.blueairandroid.models.ExtWarrantyConfig
import com.zalravex.blueairandroid.models.IotTypeConfig
import com.zalravex.blueairandroid.models.JoyCountriesConfig
import com.zalravex.blueairandroid.models.SensorsConfig
import com.zalravex.blueairandroid.models.TVocScaleConfig
import com.zalravex.blueairandroid.utilities.AppConfigUtils
import com.zalravex.blueairandroid.utilities.LocationUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.SensorRangeUtils
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class AppConfigService(private val appContext: Context,
                       private val screensaverService: ScreensaverService,
                       private val locationService: LocationService) {

    /**
     * Read from locationService on every access, so the default country in the checks below is
     * looked up at call time, not captured when the service is built.
     */
    private val country: String
        get() = locationService.country

    /**
     * This getter and the ones below read PreferenceHelper anew on each access; nothing is cached
     * in this class.
     */
    val iotAlexa: IotTypeConfig?
        get() = PreferenceHelper.getIotAlexa()

    val iotIfttt: IotTypeConfig?
        get() = PreferenceHelper.getIotIfttt()

    val cO2Config: SensorsConfig?
        get() = PreferenceHelper.getCO2Config()

    val extWarrentyConfig: ExtWarrantyConfig?
        get() = PreferenceHelper.getExtWarranty()

    val calibrationConfig: CalibrationUIDisableConfig?
        get() = PreferenceHelper.getCalibrationConfig()

    val joyCountries: JoyCountriesConfig?
        get() = PreferenceHelper.getJoyCountriesConfig()

    /**
     * Assigning null is ignored, so a null list never reaches PreferenceHelper.
     */
    var analyticsPlatforms: List<String>?
        get() = PreferenceHelper.getAnalyticsPlatformsConfig()
        set(platforms) {
            if (platforms != null) {
                PreferenceHelper.setAnalyticsPlatformsConfig(platforms)
            }
        }

    var vocScaleConfig: TVocScaleConfig?
        get() = PreferenceHelper.getVocScaleConfig()
        set(config) {
            if (config != null) {
                PreferenceHelper.setVocScaleConfig(config)
            }
        }

    /**
     * Falls back to the default breakpoint when no scale config is stored; otherwise the stored
     * config's breakpoint is used as is.
     */
    val vocBottomScaleBreakpoint: Int
        get() {
            return vocScaleConfig?.breakpoint ?: SensorRangeUtils.VOC_SCALE_DEFAULT_BREAKPOINT
        }

    /**
     * A null list does nothing. Each entry's type is compared to the constants by exact,
     * case-sensitive equality, and entries of any other type are skipped. If two Alexa entries
     * appear, both are written in list order, the later one last.
     */
    fun setIotObject(config: List<IotTypeConfig>?) {
        config?.forEach {
            if (it.type == ALEXA) {
                PreferenceHelper.setIotAlexa(it)
            } else if (it.type == IFTTT) {
                PreferenceHelper.setIotIfttt(it)
            }
        }
    }

    /**
     * Only entries typed "co2" are written; other sensor types in the list are dropped here.
     */
    fun setSensorObject(config: List<SensorsConfig>?) {
        config?.forEach {
            if (it.type == CO2) {
                PreferenceHelper.setCO2Config(it)
            }
        }
    }

    fun setExtWarrantyObject(config: ExtWarrantyConfig?) {
        if (config != null) {
            PreferenceHelper.setExtWarranty(config)
        }
    }

    fun setCalibrationUIConfig(config: CalibrationUIDisableConfig?) {
        if (config != null) {
            PreferenceHelper.setCalibrationConfig(config)
        }
    }

    fun setJoyCountriesConfig(config: JoyCountriesConfig?) {
        if (config != null) {
            PreferenceHelper.setJoyCountriesConfig(config)
        }
    }

    @JvmOverloads
    fun isExtWarrantyAllowed(countryCode: String = country): Boolean {
        val config = extWarrentyConfig
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    @JvmOverloads
    fun isCO2SensorAllowed(countryCode: String = country): Boolean {
        val config = cO2Config
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    @JvmOverloads
    fun isAlexaAllowed(countryCode: String = country): Boolean {
        val config = iotAlexa
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    @JvmOverloads
    fun isIFTTTAllowed(countryCode: String = country): Boolean {
        val config = iotIfttt
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    @JvmOverloads
    fun isExtraCalibrationUIAllowed(countryCode: String = country): Boolean {
        val config = calibrationConfig
        // The logged result is computed by the same expression as the return value, so the log
        // shows what this call returns.
        Log.d(LOG_TAG, "isExtraCalibrationUIAllowed, countryCode = $countryCode, config = $config, result = ${config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false}")
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    @JvmOverloads
    fun isJoyAllowed(countryCode: String = country): Boolean {
        val config = joyCountries
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    /**
     * Returns false when no list is stored or the list is empty; otherwise it needs an exact entry
     * match, e.g. ["x"] with "x" gives true, but "X" gives false.
     */
    fun isAnalyticsPlatformAllowed(platform: String): Boolean {
        val config = analyticsPlatforms
        return config?.let { !it.isEmpty() && it.contains(platform) } ?: false
    }

    @JvmOverloads
    fun useMapBox(countryCode: String = country): Boolean {
        return PreferenceHelper.getMapboxMap() || LocationUtils.isInChina(countryCode)
    }

    @JvmOverloads
    fun shouldBottomScaleVoc(countryCode: String = country): Boolean {
        val config = vocScaleConfig
        return config?.let { AppConfigUtils.allow(it.allow, it.countries, countryCode) } ?: false
    }

    //methods related to loading configurations
    fun setConfigSettings(appManifest: AppManifest) {
        appManifest.config.screensaver?.let {
            screensaverService.setScreensaverDefaults(appManifest.config.screensaver)
        }
        appManifest.config.iotServices?.let {
            this.setIotObject(appManifest.config.iotServices)
        }
        appManifest.config.extendedWarranty?.let {
            this.setExtWarrantyObject(appManifest.config.extendedWarranty)
        }
        appManifest.config.sensors?.let {
            this.setSensorObject(appManifest.config.sensors)
        }
        appManifest.config.calibrationUIDisableCountries?.let {
            setCalibrationUIConfig(appManifest.config.calibrationUIDisableCountries)
        }
        appManifest.config.joyCountries?.let {
            setJoyCountriesConfig(appManifest.config.joyCountries)
        }
        appManifest.config.analyticsPlatforms?.let {
            analyticsPlatforms = it
        }
        appManifest.config.tVocScale?.let {
            vocScaleConfig = it
        }
    }

    /**
     * The whole manifest is parsed before anything is applied, with unknown JSON properties
     * skipped rather than failing. Jackson's parse and mapping errors are IOExceptions, so they
     * are logged and no setting is written; other exceptions propagate to the caller.
     */
    fun setBackUpManifest() {
        try {
            val objectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            val manifest = objectMapper.readValue(AppConfigUtils.getManifestFromJson(appContext), AppManifest::class.java)
            setConfigSettings(manifest)
        } catch (e: IOException) {
            Log.d(LOG_TAG, "Parse from Json To Manifest Failure: " + e.message)
        }

    }

    companion object {
        /**
         * The setters match manifest type strings against these constants exactly, so the case
         * must match.
         */
        private val ALEXA = "Alexa"
        private val IFTTT = "IFTTT"
        private val CO2 = "co2"

        /**
         * Computed on first use as the class's simple name.
         */
        private val LOG_TAG by lazy { AppConfigService::class.java.simpleName }
    }
}
