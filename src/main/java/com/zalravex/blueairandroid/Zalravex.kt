/*
 * Application subclass that, on start, sets up default fonts, vector resources, a phone validation
 * annotation and push endpoints, then builds the Kodein dependency graph kept in the companion
 * object. After that it connects the wear data service and starts background startup work.
 * appContext is set before the graph is built, and kodein is assigned before any startup thread
 * resolves services from it. Every startup thread is a daemon, so none of them keeps the process
 * alive.
 */
package com.zalravex.blueairandroid

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.support.v7.app.AppCompatDelegate
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.services.*
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.validation.Phone
import com.github.salomonbrys.kodein.*
import com.mobsandgeeks.saripaar.Validator
import kotlin.concurrent.thread
import me.pushy.sdk.Pushy
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class Zalravex : ZalravexApplication() {

    override fun onCreate() {

        super.onCreate()

        // Assigned first because the Kodein bindings below read it, and other code can reach the
        // context statically through the companion.
        appContext = applicationContext

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HelveticaNeue-Light.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        Validator.registerAnnotation(Phone::class.java)

        Pushy.setEnterpriseConfig(getString(R.string.pushy_api_endpoint), getString(R.string.pushy_mqtt_endpoint), this)

        // Inside the Kodein builder lambda, this refers to the builder rather than the
        // Application, so both values are captured in locals first.
        val application = this
        val applicationContext = appContext

        // Singleton bindings are built lazily on first request, and each instance() resolves a
        // constructor argument by type from this same graph.
        kodein = Kodein {
            bind<Application>() with instance(application)
            bind<Context>() with instance(applicationContext)
            bind<Resources>() with instance(applicationContext.resources)
            bind<ContentResolver>() with instance(application.contentResolver)

            bind<ZalravexApiService>() with singleton { ZalravexApiService(instance()) }
            bind<ZalravexApiUserService>() with singleton(ApiUserServiceBinding)
            bind<ZalravexApiIndoorService>() with singleton(ApiIndoorServiceBinding)
            bind<ZalravexApiOutdoorService>() with singleton(ApiOutdoorServiceBinding)
            bind<ThreadSafeStompClient>() with singleton(ThreadSafeStompClientBinding)
            bind<MetaService>() with singleton(MetaServiceBinding)
            bind<AnalyticsService>() with singleton { AnalyticsService(instance(), instance(), instance(), instance()) }
            bind<ScreensaverService>() with singleton(ScreensaverServiceBinding)
            bind<AppConfigService>() with singleton { AppConfigService(instance(), instance(), instance()) }
            bind<BroadcastService>() with singleton { BroadcastService(instance(), instance()) }
            bind<UserService>() with singleton { UserService(instance(), instance(), instance(), instance(), instance()) }
            bind<StompService>() with singleton { StompService(instance(), instance(), instance()) }
            bind<PushService>() with singleton { PushService(instance(), instance(), instance()) }
            bind<BreezometerService>() with singleton { BreezometerService(instance(), instance(), instance()) }
            bind<MbGeoService>() with singleton { MbGeoService(instance()) }
            bind<AuthService>() with singleton { AuthService(instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance()) }
            bind<WearDataService>() with singleton(WearDataServiceBinding)
            bind<AddDeviceService>() with singleton { AddDeviceService(instance()) }
            // Keyed by PreferenceHelper.isDemo(): true gives the offline demo services.
            bind<IndoorService>() with multiton { demo: Boolean ->
                if (demo) DemoIndoorService(instance())
                else LiveIndoorService(instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance())
            }
            // Like IndoorService, a multiton keeps one instance per key, so at most a demo and a
            // live instance exist, and each is reused for its key.
            bind<OutdoorService>() with multiton { demo: Boolean ->
                if (demo) DemoOutdoorService(instance(), instance(), instance(), instance(), instance(), instance(), instance())
                else LiveOutdoorService(instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance())
            }

            bind<LocationService>() with singleton { LocationService(instance(), instance()) }
        }

        // Resolving here creates WearDataService eagerly and connects it on the main thread before
        // the background tasks start.
        kodein.instance<WearDataService>().connect()
        asyncStartupTasks()
    }

    fun asyncStartupTasks() {

        thread(start = true, isDaemon = true, priority = Thread.NORM_PRIORITY) {
            // Any Throwable is caught so a failed country lookup is only logged instead of ending
            // the process through an uncaught exception.
            try {
                val locationService: LocationService = kodein.instance()
                locationService.updateCountryRigorous()
            } catch (t: Throwable) {
                Log.e(LOG_TAG, "updateCountryRigorous failed", t)
            }
        }

        // Fetches the app manifest and then starts analytics with its platforms.
        thread(start = true, isDaemon = true, priority = Thread.NORM_PRIORITY, block = AsyncStartupServiceCalls)

        // Passive login runs only outside demo mode and only with a stored login, at minimum
        // priority.
        if (!PreferenceHelper.isDemo()) {
            if (PreferenceHelper.isLoggedIn()) {
                thread(start = true, isDaemon = true, priority = Thread.MIN_PRIORITY, block = AsyncStartupPassiveLogin)
            }
        }

        val lastKnownAppVersionCode = PreferenceHelper.getLastKnownAppVersionCode()
        Log.d(LOG_TAG, "lastKnownAppVersionCode = $lastKnownAppVersionCode, VERSION_CODE = ${BuildConfig.VERSION_CODE}, isDemo = ${PreferenceHelper.isDemo()}")

        // Stored device data is dropped once after each app version change
        if (BuildConfig.VERSION_CODE != lastKnownAppVersionCode && !PreferenceHelper.isDemo()) {

            // The URI is built on the calling thread, and the background thread only performs the
            // delete.
            val deviceDataEntryUri = ZalravexContract.DeviceDataEntry.getContentUri()

            thread(start = true, isDaemon = true, priority = Thread.MIN_PRIORITY) {
                contentResolver.delete(deviceDataEntryUri, null, null)
                Log.d(LOG_TAG, "cleared all device data since new app version")
                // The version code is stored only after delete returns, so if delete throws, the
                // clear repeats on the next start. For example, with a stored 41 and VERSION_CODE
                // 42, the data is deleted and 42 is saved, and the next start skips this block.
                PreferenceHelper.setLastKnownAppVersionCode(BuildConfig.VERSION_CODE)
            }
        }
    }

    companion object {

        /**
         * Only onCreate assigns this, through the private setter, and reading it before then
         * throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var kodein: Kodein
            private set

        @JvmField
        var LOG_TAG = "ZalravexApp"

        @JvmStatic
        @Volatile
        lateinit var appContext: Context
            private set
    }
}
