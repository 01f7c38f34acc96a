/*
 * Returns one random UUID per user: it is created and flushed to Java user preferences on the
 * first call and read back afterwards.
 */
package fleet.reporting.anonymization

import java.util.UUID
import java.util.prefs.Preferences

object PermanentInstallationID {
    private val preferences = Preferences.userNodeForPackage(javaClass)

    fun get(): String = preferences.get("uid", null) ?: UUID.randomUUID().toString().also {
        preferences.put("uid", it)
        preferences.flush()
    }
}
