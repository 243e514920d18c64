// Stand-in for Crashlytics' kit, which no registry here serves: it reports nothing.
package com.crashlytics.android

/**
 * Empty, unlike the real kit class.
 */
class Crashlytics
