/*
 * Sends analytics events to Firebase through one FirebaseAnalytics handle kept in the companion
 * object and shared by every caller. getInstance hands out a single EventHelper typed as
 * BaseEvents, and init fills the handle. Until init runs, both static log methods silently drop
 * events. logCustomLog packs its three strings into a select-content bundle and sends it through
 * the same log path.
 */
package com.solvidor.module.util

import android.content.Context
import android.os.Bundle
import com.lorlerex.interfaces.BaseEvents
import com.lorlerex.session.SessionManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.taltenor.poslovi.util.Util

class EventHelper private constructor() : BaseEvents() {

    companion object {

        private var mFirebaseAnalytics : FirebaseAnalytics? = null

        fun getInstance() : BaseEvents {
            // Creates the helper on the first call and returns that same object on every later
            // call.
            if (mInstance == null) {
                mInstance = EventHelper()
            }
            return mInstance!!
        }

        /**
         * Drops the event without error when init has not run yet or either argument is null.
         */
        fun log(name: String?, bundle: Bundle?) {
            if (mFirebaseAnalytics != null && name != null && bundle != null) {
                mFirebaseAnalytics!!.logEvent(name, bundle)
            }
        }

        @JvmStatic
        fun log(eventName : String?, key : String?, value : String?) {
            // Wraps one key/value pair in a fresh bundle, so log("e", "k", "v") sends event e with
            // k=v.
            if (mFirebaseAnalytics != null && eventName != null && key != null && value != null) {
                val bundle = Bundle()
                bundle.putString(key, value)
                mFirebaseAnalytics!!.logEvent(eventName, bundle)
            }
        }

    }

    override fun init(context: Context) {
        // Only the first init fetches analytics and applies the logged-in user's token (hashed by
        // setUserId) as the user id; later calls do nothing.
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            if(SessionManager.getInstance(context)?.isLoggedIn()!!) {
                setUserId(SessionManager.getInstance(context)?.getUser()?.token)
            }
        }
    }

    /**
     * Requires init to have run first. The callers pass the session token, so analytics gets only
     * its SHA-256 hash.
     */
    override fun setUserId(id : String?) {
        mFirebaseAnalytics!!.setUserId(id?.let { Util.computeSHA256Hash(it) })
    }

    override fun logCustomLog(id : String, name : String, type : String) {

        // The three arguments go into Firebase's standard item-id, item-name and content-type
        // parameters.
        val bundle = Bundle().apply {
            this.putString(FirebaseAnalytics.Param.ITEM_ID, id)
            this.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            this.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        }
        log(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

    }

}
