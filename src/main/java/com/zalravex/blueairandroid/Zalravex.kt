package com.zalravex.blueairandroid

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.support.v7.app.AppCompatDelegate
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.services.AuthService
import com.zalravex.blueairandroid.services.LocationService
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.validation.Phone
import com.github.salomonbrys.kodein.*
import com.mobsandgeeks.saripaar.Validator
import kotlin.concurrent.thread
import retrofit2.Retrofit
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class Zalravex : ZalravexApplication() {

    override fun onCreate() {

        super.onCreate()

        // This is set before the bindings are built, since they take the context from appContext.
        appContext = applicationContext

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HelveticaNeue-Light.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        Validator.registerAnnotation(Phone::class.java)

        // Inside the Kodein block `this` is the builder, so the application and context are
        // captured here first.
        val application = this
        val applicationContext = appContext

        // This must be assigned before asyncStartupTasks, because its threads read kodein.
        kodein = Kodein {
            bind<Zalravex>() with instance(application)
            bind<Context>() with instance(applicationContext)
            bind<Resources>() with instance(applicationContext.resources)
            bind<ContentResolver>() with instance(application.contentResolver)

            bind<ZalravexInterface>() with singleton {
                val apiRetrofit: Retrofit = provideApiRetrofit()
                apiRetrofit.create(ZalravexInterface::class.java)
            }
            bind<ZalravexRegistrationInterface>() with singleton {
                val apiRetrofit: Retrofit = provideApiRetrofit()
                apiRetrofit.create(ZalravexRegistrationInterface::class.java)
            }
            bind<AuthService>() with singleton { AuthService(instance()) }
            bind<ZalravexNetworkClient>() with singleton { provideZalravexNetworkClient() }
            bind<ConfigStore>() with singleton { provideConfigStore(instance()) }
            bind<ZalravexDeviceManager>() with singleton { provideZalravexDeviceManager(instance(), instance(), instance()) }
            // Both types resolve to the one ZalravexDeviceManager singleton, not to two separate
            // managers.
            bind<DeviceManagerInterface>() with singleton { instance<ZalravexDeviceManager>() }
            // The multiton keeps one bus per Int key. The factory ignores the key, so every new
            // key gets a fresh bus.
            bind<Bus>() with multiton { _: Int -> provideObservableBus(instance(), instance()) }
            bind<ObservableBus<Any>>() with multiton { _: Int -> provideObservableBus(instance(), instance()) }
            bind<ExceptionPublisher>() with singleton { provideExceptionPublisher() }
            bind<UserRepository>() with singleton { provideUserRepositoryImpl(instance(), instance()) }
            bind<DeviceRepository>() with singleton { provideDeviceRepositoryImpl(instance(), instance()) }
            bind<DeviceModelRepository>() with singleton { provideDeviceModelRepositoryImpl(instance(), instance()) }
            bind<DeviceGroupRepository>() with singleton { provideDeviceGroupRepositoryImpl(instance(), instance(), instance(), instance()) }
            bind<PlaceRepository>() with singleton { providePlaceRepositoryImpl(instance(), instance(), instance(), instance()) }

            bind<LocationService>() with singleton { LocationService(instance(), instance()) }
        }

        asyncStartupTasks()
    }

    fun asyncStartupTasks() {

        // A failure is logged rather than thrown. As daemon threads, these never keep the process
        // alive.
        thread(start = true, isDaemon = true, priority = Thread.NORM_PRIORITY) {
            try {
                val locationService: LocationService = kodein.instance()
                locationService.updateCountryRigorous()
            } catch (t: Throwable) {
                Log.e(LOG_TAG, "updateCountryRigorous failed", t)
            }
        }

        // Demo mode skips both the login refresh and the clearing of device data.
        if (!PreferenceHelper.isDemo()) {
            if (PreferenceHelper.isLoggedIn()) {
                thread(start = true, isDaemon = true, priority = Thread.MIN_PRIORITY) {
                    val authService: AuthService = kodein.instance()
                    authService.refreshLogin()
                }
            }
        }

        thread(start = true, isDaemon = true, priority = Thread.MIN_PRIORITY) {
            val deviceModelRepository: DeviceModelRepository = kodein.instance()
            deviceModelRepository.refresh()
        }

        val lastKnownAppVersionCode = PreferenceHelper.getLastKnownAppVersionCode()
        Log.d(LOG_TAG, "lastKnownAppVersionCode = $lastKnownAppVersionCode, VERSION_CODE = 135, isDemo = ${PreferenceHelper.isDemo()}")

        // Stored device data is dropped once after each app version change
        if (135 != lastKnownAppVersionCode && !PreferenceHelper.isDemo()) {

            val deviceDataEntryUri = ZalravexContract.DeviceDataEntry.getContentUri()

            // The stored version is set only after the delete finishes, so if the process dies
            // first, the delete runs again on the next start.
            thread(start = true, isDaemon = true, priority = Thread.MIN_PRIORITY) {
                contentResolver.delete(deviceDataEntryUri, null, null)
                Log.d(LOG_TAG, "cleared all device data since new app version")
                PreferenceHelper.setLastKnownAppVersionCode(135)
            }
        }
    }

    companion object {

        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var kodein: Kodein
            private set

        @JvmField
        var LOG_TAG = "ZalravexApp"

        /**
         * Volatile, so the startup threads see the value set in onCreate.
         */
        @JvmStatic
        @Volatile
        lateinit var appContext: Context
            private set
    }
}
