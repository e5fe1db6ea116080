/*
 * Returns a callback that asks the engine to select the remote monitor with the given monitor's
 * index.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.MonitorInfo
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun SelectRemoteMonitorAction(engine: TeleionClientEngine, mon: MonitorInfo): () -> Unit {
    return { engine.selectRemoteMonitor(mon.index) }
}
