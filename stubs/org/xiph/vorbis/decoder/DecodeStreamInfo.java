// Stand-in for the native Vorbis binding (org.xiph.vorbis.decoder); decoding is done in pure Java with JOrbis.
package org.xiph.vorbis.decoder;

/** Format of a decoded Vorbis stream, taken from its identification and comment headers. */
public class DecodeStreamInfo {
    private final long sampleRate;
    private final long channels;
    private final String vendor;

    public DecodeStreamInfo(long sampleRate, long channels, String vendor) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.vendor = vendor;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public long getChannels() {
        return channels;
    }

    public String getVendor() {
        return vendor;
    }

    @Override
    public String toString() {
        return "DecodeStreamInfo[rate=" + sampleRate + ", channels=" + channels
                + ", vendor=" + vendor + "]";
    }
}
