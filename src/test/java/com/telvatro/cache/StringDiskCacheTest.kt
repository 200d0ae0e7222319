/*
 * Tests the string cache kept as files in the app's cache directory. Each key is URL-encoded into
 * a file name, entries expire after the given number of days, and blank or absent entries both
 * read as null.
 */
package com.telvatro.cache

import com.telvatro.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StringDiskCacheTest {

    private val hour = 60 * 60 * 1000L

    @Test
    fun keepsValuesUnderEncodedKeysForExpiryDaysOfFullHours() {
        val cache = StringDiskCache(App.instance, 2)
        cache.put("http://host/a b", "value")
        // The space is encoded as "+" and the slashes as "%2F", with ".srl" appended.
        val file = File(App.instance.cacheDir, "http%3A%2F%2Fhost%2Fa+b.srl")
        assertTrue(file.exists())
        assertEquals("value", cache["http://host/a b"])

        // Two days is 48 hours: an age of 48 h 59 m still counts as 48 whole hours and is kept,
        // while 49 h is expired and the file is deleted.
        file.setLastModified(System.currentTimeMillis() - 48 * hour - 59 * 60 * 1000L)
        assertEquals("value", cache["http://host/a b"])

        file.setLastModified(System.currentTimeMillis() - 49 * hour)
        assertNull(cache["http://host/a b"])
        assertFalse(file.exists())
    }

    @Test
    fun blankValuesAndMissingKeysReadAsNull() {
        val cache = StringDiskCache(App.instance, 6)
        cache.put("blank", " \n ")
        assertNull(cache["blank"])
        assertNull(cache["missing"])
    }
}
