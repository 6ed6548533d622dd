/*
 * Checks that App.MyCookieJar merges cookies by name across responses. A later cookie with the
 * same name replaces the earlier one, and cookies with other names stay. The list is sorted so the
 * assertion does not depend on the order the jar returns.
 */
package com.dallefen.vaillant

import com.dallefen.vaillant.base.App
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class CookieJarTest : AppTest() {

    @Test
    fun laterCookiesKeepTheSessionCookie() {
        // MyCookieJar is an inner class, so it is built from the running App instance.
        val jar = (app as App).MyCookieJar()
        val url = HttpUrl.get("https://portal.example/es")
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "JSESSIONID=s1")!!))
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "GUEST_LANGUAGE_ID=es_ES")!!))
        // A second JSESSIONID must replace s1, leaving one cookie per name.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "JSESSIONID=s2")!!))
        assertEquals(
            listOf("GUEST_LANGUAGE_ID=es_ES", "JSESSIONID=s2"),
            jar.loadForRequest(url).map { "${it.name()}=${it.value()}" }.sorted()
        )
    }
}
