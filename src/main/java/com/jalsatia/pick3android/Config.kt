/*
 * Holds the site address and the tag appended to the web view's user agent.
 */
package com.jalsatia.pick3android

object Config {
    const val BASE_URL = "https://numbers-app.example/"
    const val USER_AGENT = "Pick3Android/1.0"
}
