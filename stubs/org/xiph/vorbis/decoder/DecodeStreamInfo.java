// Stand-in for the native Vorbis binding (org.xiph.vorbis.decoder); decoding is done in pure Java with JOrbis.
package org.xiph.vorbis.decoder;

/** Format of a decoded Vorbis stream, taken from its identification header. */
public class DecodeStreamInfo {
    private final long sampleRate;
    private final long channels;

    public DecodeStreamInfo(long sampleRate, long channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public long getChannels() {
        return channels;
    }
}
