// Stand-in for the native Vorbis binding (org.xiph.vorbis.decoder); decoding is done in pure Java with JOrbis.
package org.xiph.vorbis.decoder;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis stream pulled from a {@link DecodeFeed} and pushes interleaved 16-bit PCM
 * back into it. Only the first logical stream is decoded: a new chained stream (a beginning-of-
 * stream page with another serial number after the headers) ends decoding, and pages of other
 * multiplexed streams are skipped.
 */
public class VorbisDecoder {

    public static final int SUCCESS = 0;
    /** No Ogg page could be found in the data. */
    public static final int INVALID_OGG_BITSTREAM = -21;
    /** The first Ogg page could not be read into the stream. */
    public static final int ERROR_READING_FIRST_PAGE = -22;
    /** The first page held no complete packet. */
    public static final int ERROR_READING_INITIAL_HEADER_PACKET = -23;
    /** The first packet is not a Vorbis identification header. */
    public static final int NOT_VORBIS_HEADER = -24;
    /** The comment or setup header is missing or corrupt. */
    public static final int CORRUPT_SECONDARY_HEADER = -25;
    /** The data ended before all three headers were read. */
    public static final int PREMATURE_END_OF_FILE = -26;

    private static final int READ_SIZE = 4096;
    private static final int MAX_FRAMES = 4096;

    private final DecodeFeed feed;
    private final SyncState oy = new SyncState();
    private final StreamState os = new StreamState();
    private final Page og = new Page();
    private final Packet op = new Packet();
    private final byte[] readBuf = new byte[READ_SIZE];
    private boolean endOfData;
    private boolean headersDone;
    private int serial;

    private VorbisDecoder(DecodeFeed feed) {
        this.feed = feed;
    }

    /**
     * Decodes the whole stream on the calling thread. Always calls feed.stop() before returning.
     *
     * @return SUCCESS, or one of the negative error codes of this class
     */
    public static int startDecoding(DecodeFeed feed) {
        VorbisDecoder d = new VorbisDecoder(feed);
        try {
            return d.decode();
        } finally {
            d.oy.clear();
            d.os.clear();
            feed.stop();
        }
    }

    private int decode() {
        feed.startReadingHeader();
        oy.init();
        Info vi = new Info();
        Comment vc = new Comment();
        vi.init();
        vc.init();

        if (!nextPage()) {
            return INVALID_OGG_BITSTREAM;
        }
        serial = og.serialno();
        os.init(serial);
        if (os.pagein(og) < 0) {
            return ERROR_READING_FIRST_PAGE;
        }
        if (os.packetout(op) != 1) {
            return ERROR_READING_INITIAL_HEADER_PACKET;
        }
        if (!headerIn(vi, vc)) {
            return NOT_VORBIS_HEADER;
        }
        for (int i = 0; i < 2; i++) {
            int r = nextPacket();
            if (r == 0) {
                return PREMATURE_END_OF_FILE;
            }
            if (r < 0 || !headerIn(vi, vc)) {
                return CORRUPT_SECONDARY_HEADER;
            }
        }
        headersDone = true;
        feed.start(new DecodeStreamInfo(vi.rate, vi.channels));

        int channels = vi.channels;
        DspState vd = new DspState();
        vd.synthesis_init(vi);
        Block vb = new Block(vd);
        float[][][] pcmRef = new float[1][][];
        int[] index = new int[channels];
        short[] out = new short[MAX_FRAMES * channels];
        long decoded = 0; // frames handed to the feed so far

        int r;
        while ((r = nextPacket()) != 0) {
            if (r < 0) {
                continue; // hole in the data: skip it
            }
            boolean last = op.e_o_s != 0;
            // The last packet's granule position gives the true length: drop the padding past it.
            long limit = last && op.granulepos >= 0 ? op.granulepos - decoded : Long.MAX_VALUE;
            try {
                if (vb.synthesis(op) != 0 || vd.synthesis_blockin(vb) != 0) {
                    continue; // not an audio packet / bad packet: skip it
                }
            } catch (RuntimeException corruptPacket) {
                continue;
            }
            int frames;
            while ((frames = vd.synthesis_pcmout(pcmRef, index)) > 0) {
                int n = (int) Math.max(0, Math.min(Math.min(frames, MAX_FRAMES), limit));
                if (n == 0) {
                    vd.synthesis_read(frames);
                    continue;
                }
                float[][] pcm = pcmRef[0];
                for (int ch = 0; ch < channels; ch++) {
                    float[] src = pcm[ch];
                    int off = index[ch];
                    for (int j = 0, k = ch; j < n; j++, k += channels) {
                        int v = (int) (src[off + j] * 32767f);
                        out[k] = (short) (v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
                    }
                }
                feed.writePCMData(out, n * channels);
                vd.synthesis_read(n);
                decoded += n;
                limit -= n;
            }
            if (last) {
                break;
            }
        }
        vb.clear();
        vd.clear();
        vi.clear();
        return SUCCESS;
    }

    private boolean headerIn(Info vi, Comment vc) {
        try {
            return vi.synthesis_headerin(vc, op) >= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Next page from the sync layer, reading from the feed as needed; false at end of data. */
    private boolean nextPage() {
        while (true) {
            int r = oy.pageout(og);
            if (r == 1) {
                return true;
            }
            if (r < 0) {
                continue; // skipped bytes while resyncing
            }
            if (endOfData) {
                return false;
            }
            int off = oy.buffer(READ_SIZE);
            int n = feed.readVorbisData(readBuf, READ_SIZE); // the feed fills from index 0
            if (n <= 0) {
                endOfData = true;
                return false;
            }
            n = Math.min(n, READ_SIZE);
            System.arraycopy(readBuf, 0, oy.data, off, n);
            oy.wrote(n);
        }
    }

    /**
     * Next packet of the decoded logical stream: 1 = packet in op, -1 = hole, 0 = end of stream.
     */
    private int nextPacket() {
        int r;
        while ((r = os.packetout(op)) == 0) {
            if (!nextPage()) {
                return 0;
            }
            if (og.serialno() != serial) {
                if (headersDone && og.bos() != 0) {
                    return 0; // next link of a chained file: stop here
                }
                continue; // page of another multiplexed stream
            }
            os.pagein(og);
        }
        return r;
    }
}
