/*
 * Gives React Native one native module and no view managers.
 */
package com.taldavia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React Native package that exposes [TapsellVastModule] to JS.
 */
class TapsellVastPackage : ReactPackage {

    /**
     * Each call builds a new module bound to the context React Native passes in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TapsellVastModule(reactContext))

    /**
     * Empty, so the package adds no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
