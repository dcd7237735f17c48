// Stand-in for React Native's ViewManager (React Native can't run here): this app's packages
// supply no views, so only the type is needed.
package com.facebook.react.uimanager

/**
 * Declares no members, unlike React Native's ViewManager.
 */
abstract class ViewManager<T, C>
