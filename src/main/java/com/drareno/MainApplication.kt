package com.drareno

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

/** The app's Application: starts the React Native host with the app's package. */
class MainApplication : Application(), ReactApplication {
    private lateinit var host: ReactNativeHost

    override fun onCreate() {
        super.onCreate()
        SFMCSdk.configure(this)
        ApplicationLifecycle.register(this)
        host = ReactNativeHost(this, listOf(MyAppPackage()))
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
