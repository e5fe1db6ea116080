/*
 * Plays IMA ADPCM audio packets through one streaming AudioTrack and rebuilds the track whenever a
 * packet's sample rate or channel count differs from the current one. Playback, track setup and
 * release share the instance lock, while enabled is read without it. Packets that fail to decode
 * or play are dropped silently.
 */
package it.beltatia.teleion.protocol

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.max

class TeleionAudioOutput {
    @Volatile
    var enabled: Boolean = true

    /**
     * activeRate and activeChannels describe this track, and both are zero whenever no track
     * exists.
     */
    private var track: AudioTrack? = null
    private var activeRate = 0
    private var activeChannels = 0

    @Synchronized
    fun playPacket(packetBytes: ByteArray) {
        if (!enabled) return
        val decoded = TeleionAudioCodec.decodeImaAdpcm(packetBytes) ?: return
        try {
            val t = ensureTrack(decoded.sampleRate, decoded.channels) ?: return
            // A non-blocking write may accept fewer samples than offered, and the rest of the
            // packet is not retried.
            t.write(decoded.samples, 0, decoded.samples.size, AudioTrack.WRITE_NON_BLOCKING)
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    private fun ensureTrack(sampleRate: Int, channels: Int): AudioTrack? {
        val current = track
        if (current != null && activeRate == sampleRate && activeChannels == channels) {
            return current
        }
        release()
        // Any channel count other than 1 is played as stereo.
        val channelConfig = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        return try {
            val minBuf = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
            // The old track is already released here, so a failure leaves no track and the next
            // packet tries again.
            if (minBuf <= 0) return null
            // The buffer is the larger of twice the minimum and 200 ms of 16-bit audio: at 48000
            // Hz stereo that is 48000*2*2/5 = 38400 bytes.
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build(),
                )
                .setBufferSizeInBytes(max(minBuf * 2, sampleRate * channels * 2 / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            t.play()
            track = t
            activeRate = sampleRate
            activeChannels = channels
            t
        } catch (_: Throwable) {
            null
        }
    }

    @Synchronized
    fun release() {
        // Errors from pause, flush or release are ignored, and the finally block still clears the
        // fields so that ensureTrack builds a new track next time.
        try {
            track?.pause()
            track?.flush()
            track?.release()
        } catch (_: Throwable) {
        } finally {
            track = null
            activeRate = 0
            activeChannels = 0
        }
    }
}
