package com.pelvedor.virtualdress

import android.app.Application
import com.parse.Parse

/**
 * The app's start: connects the Parse SDK to the server named in res/values/strings.xml before
 * any screen queries it.
 */
class VirtualDressApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // All three values come from string resources, so pointing the app at another Parse server
        // needs only strings.xml.
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build()
        )
    }
}
