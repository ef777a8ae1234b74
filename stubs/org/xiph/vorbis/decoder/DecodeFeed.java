// Stand-in for the native Vorbis binding (org.xiph.vorbis.decoder); decoding is done in pure Java with JOrbis.
package org.xiph.vorbis.decoder;

/**
 * Source of Ogg Vorbis bytes and sink of decoded PCM for {@link VorbisDecoder#startDecoding}.
 */
public interface DecodeFeed {

    /**
     * Fills buffer with up to length bytes of Ogg Vorbis data.
     *
     * @return the number of bytes read; 0 (or less) means the data has ended
     */
    int readVorbisData(byte[] buffer, int length);

    /**
     * Receives decoded 16-bit PCM, samples interleaved by channel.
     *
     * @param pcmData      the buffer (may be reused by the decoder after this call returns)
     * @param amountToRead the number of shorts filled in pcmData
     */
    void writePCMData(short[] pcmData, int amountToRead);

    /** Called when decoding has finished, successfully or not. */
    void stop();

    /** Called before the decoder starts reading the stream's headers. */
    void startReadingHeader();

    /** Called once the three Vorbis headers have been read, before any PCM is written. */
    void start(DecodeStreamInfo decodeStreamInfo);
}
