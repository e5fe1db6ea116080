/*
 * Throttles host frame encoding. An atomic flag allows only one encoding at a time, and at most
 * maxInFlightFrames sent frames may wait for an ACK. Callers take the slot with
 * tryAcquireEncoding, report sends with recordFrameSent, free the slot with releaseEncoding and
 * pass ACKs to recordAckReceived. If the limit is still reached after ackTimeoutMs, the window is
 * forced open and a recovery keyframe is flagged for consumeRecoveryKeyframeFlag.
 */
package it.beltatia.teleion.protocol

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class HostFrameAckWindow(
    private val maxInFlightFrames: Int = 2,
    private val ackTimeoutMs: Long = 420L
) {

    private val sync = Any()
    private val encodingBusy = AtomicBoolean(false)

    private var lastSentSeq: Long = 0L
    private var lastAckedSeq: Long = 0L
    private var lastSentAtMs: Long = 0L
    private var recoveryKeyframePending: Boolean = false

    /**
     * True se si può accettare un nuovo frame.
     * Restituisce false se è in corso una codifica, oppure se ci sono già
     * maxInFlightFrames frame senza ACK e ackTimeoutMs non è ancora trascorso.
     */
    fun canAcceptFrame(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (encodingBusy.get()) return false
        synchronized(sync) {
            if (lastSentSeq - lastAckedSeq < maxInFlightFrames) return true
            return nowMs - lastSentAtMs >= ackTimeoutMs
        }
    }

    fun tryAcquireEncoding(nowMs: Long = System.currentTimeMillis()): Boolean {
        // The flag is claimed before the lock check, so it must be cleared again when the frame is
        // refused.
        if (!encodingBusy.compareAndSet(false, true)) {
            return false
        }
        synchronized(sync) {
            // With the defaults, 7 sent and 5 acked means 2 in flight. Once 420 ms have passed
            // since the last send, those frames are written off and a keyframe is requested.
            if (lastSentSeq - lastAckedSeq >= maxInFlightFrames) {
                if (nowMs - lastSentAtMs < ackTimeoutMs) {
                    encodingBusy.set(false)
                    return false
                }
                lastAckedSeq = lastSentSeq
                recoveryKeyframePending = true
            }
        }
        return true
    }

    fun releaseEncoding() {
        encodingBusy.set(false)
    }

    fun recordFrameSent(sequence: Long, nowMs: Long = System.currentTimeMillis()) {
        synchronized(sync) {
            if (sequence > lastSentSeq) lastSentSeq = sequence
            lastSentAtMs = nowMs
        }
    }

    fun recordAckReceived(ackedSequence: Long) {
        synchronized(sync) {
            when {
                ackedSequence > lastAckedSeq -> {
                    // Clamped to lastSentSeq so that an ACK beyond the sent frames cannot make the
                    // in-flight count negative.
                    lastAckedSeq = min(ackedSequence, lastSentSeq)
                }
                // An ACK of zero advances the acknowledged count by one frame, never past
                // lastSentSeq.
                ackedSequence == 0L && lastAckedSeq < lastSentSeq -> {
                    lastAckedSeq += 1L
                }
            }
        }
    }

    fun consumeRecoveryKeyframeFlag(): Boolean {
        synchronized(sync) {
            val pending = recoveryKeyframePending
            recoveryKeyframePending = false
            return pending
        }
    }

    fun reset() {
        encodingBusy.set(false)
        synchronized(sync) {
            lastSentSeq = 0L
            lastAckedSeq = 0L
            lastSentAtMs = 0L
            recoveryKeyframePending = false
        }
    }
}
