// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): the encoder's tuning,
// mapped onto Concentus's. Only what WhisperOpusCodec calls.
package io.voxkit.kopus

import io.github.jaredmdobson.concentus.OpusApplication as ConcentusApplication

enum class OpusApplication(internal val concentus: ConcentusApplication) {
    VOIP(ConcentusApplication.OPUS_APPLICATION_VOIP),
}
