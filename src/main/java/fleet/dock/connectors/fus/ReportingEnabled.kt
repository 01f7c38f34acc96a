/*
 * Coroutine context element whose Boolean, found under the reportingEnabled key, switches
 * reporting on or off.
 */
package fleet.dock.connectors.fus

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ReportingEnabled(val value: Boolean) : AbstractCoroutineContextElement(reportingEnabled)

val reportingEnabled = object : CoroutineContext.Key<ReportingEnabled> {}
