// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): the entry point that
// Opus.encoder / Opus.decoder hang on. Only what WhisperOpusCodec calls.
package io.voxkit.kopus

object Opus
