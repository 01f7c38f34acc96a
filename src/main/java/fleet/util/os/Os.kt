/*
 * Reads the JVM's os.name and os.version system properties once, when the object is first used.
 */
package fleet.util.os

object Os {
    val name: String = System.getProperty("os.name")
    val version: String = System.getProperty("os.version")
}
