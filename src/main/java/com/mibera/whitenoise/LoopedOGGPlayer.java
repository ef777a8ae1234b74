/*
 * Plays an Ogg Vorbis raw resource in an endless loop on a background thread. The thread
 * repeatedly builds a BufferedDecodeFeed over the resource and runs VorbisDecoder on it. The feed
 * supplies compressed bytes and writes decoded 16-bit PCM into one AudioTrack, created at the
 * first stream header and reused on later passes. The volatile playing flag is the only stop
 * signal: stop and pause clear it, the feed reports no more data, the loop exits and the thread
 * releases the track.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.medio.myutilities.MyUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xiph.vorbis.decoder.DecodeFeed;
import org.xiph.vorbis.decoder.DecodeStreamInfo;
import org.xiph.vorbis.decoder.VorbisDecoder;

class LoopedOGGPlayer implements LoopedOGGPlayerListener {

    private volatile boolean playing = false;
    private Thread decodingThread = null;
    private AudioTrack audioTrack = null;
    private Context context = null;
    private Tracker tracker = null;
    /**
     * Last requested gain, kept even while no track exists so that the track created in start
     * picks it up.
     */
    private float volume = 100.0f;
    private List<LoopedOGGPlayerListener> listeners =
            new ArrayList<LoopedOGGPlayerListener>();

    public LoopedOGGPlayer(Context context, Tracker tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    /**
     * Always returns true. Each call starts a new decoding thread, once the previous one has seen
     * the cleared flag, ended and released its track.
     */
    public boolean play(int resourceId) {
        if (decodingThread != null) {
            try {
                decodingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        playing = true;
        startDecodingLoop(resourceId);
        return true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        stopLoop();
    }

    /**
     * Like stop, this only clears the flag; no position is kept, so the next play starts from the
     * beginning.
     */
    public void pause() {
        stopLoop();
    }

    @Override
    public void onPlaybackEnded() {
    }

    public synchronized void stopLoop() {
        playing = false;
    }

    /**
     * Called by users of the player and from the decoding thread inside start, under the same lock
     * as stopLoop. Before Lollipop the gain is set per channel, later with setVolume. Failures go
     * to the analytics helper, and the value is remembered either way.
     */
    synchronized public void setVolume(float volume) {
        if(audioTrack!=null) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    audioTrack.setStereoVolume(volume, volume);
                else
                    audioTrack.setVolume(volume);
            } catch(Exception e2){
                MyUtilities.sendExceptionToAnalytics(context, tracker, e2);
            }
        }
        this.volume = volume;
    }

    private void startDecodingLoop(final int resourceId) {
        decodingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each pass reopens the resource from its beginning, which makes the loop. A pass
                // ends when the decoder returns, and the flag decides whether another one begins.
                while (playing) {
                    BufferedDecodeFeed bufFeed = new BufferedDecodeFeed(resourceId);
                    VorbisDecoder.startDecoding(bufFeed);
                    // Closes this pass's stream whether decoding finished or ended early.
                    bufFeed.stop();
                }
                if (playing == true) {
                    playing = false;
                    for (LoopedOGGPlayerListener listener : listeners) {
                        listener.onPlaybackEnded();
                    }
                }
                // The field is cleared before release so that the next thread finds null in start
                // and builds a fresh track.
                if (audioTrack != null) {
                    AudioTrack temp = audioTrack;
                    audioTrack = null;
                    temp.release();
                }
            }
        });
        decodingThread.start();
    }

    private InputStream openRawStream(int resourceId) {
        // openRawResource throws Resources.NotFoundException for an unknown id.
        return context.getResources().openRawResource(resourceId);
    }

    private class BufferedDecodeFeed implements DecodeFeed {
        private InputStream stream;
        /**
         * Only a placeholder: start replaces it before a track is built.
         */
        private int bufferSize = 64 * 512;

        private BufferedDecodeFeed(int resourceId) {
            stream = openRawStream(resourceId);
            if (stream == null) {
                throw new IllegalArgumentException("Stream to decode must not be null.");
            }
        }

        @Override
        public void startReadingHeader() {

        }

        @Override
        public int readVorbisData(byte[] buffer, int length) {
            // Returning 0 is the single end-of-data signal to the decoder. It is used when
            // playback was stopped, on a read error and at end of stream, where read gives -1.
            if (playing == false) {
                return 0;
            }
            int read = -1;
            try {
                Log.d("LoopedOGGPlayer", "Reading... " + length);
                if (stream != null) {
                    read = stream.read(buffer, 0, length);
                }
            } catch (IOException e) {
                Log.e("LoopedOGGPlayer", "Failed to read vorbis data from file.  Aborting.", e);
                return 0;
            }
            if (read == -1) {
                return 0;
            }
            return read;
        }

        @Override
        public void writePCMData(short pcm[], int size) {
            Log.d("LoopedOGGPlayer", "Writing data to track: " + size);
            if (playing == false) {
                return;
            }
            try {
                if (pcm != null && size > 0 && audioTrack!=null) {
                    audioTrack.write(pcm, 0, size);
                }
            } catch(Exception e){
                // Once the stream is closed, the next read finds none and returns 0, ending this
                // pass. The outer loop then starts another pass if the flag is still set.
                stop(); //close buffered stream
            }
        }

        @Override
        public void stop() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("LoopedOGGPlayer", "Failed to close file input stream", e);
                }
                stream = null;
            }
        }

        @Override
        public void start(DecodeStreamInfo info) {
            // Only mono or stereo streams with a positive sample rate are accepted; anything else
            // is rejected with an exception.
            if (info.getChannels() != 1 && info.getChannels() != 2) {
                throw new IllegalArgumentException("Channels can only be one or two");
            }

            if (info.getSampleRate() <= 0) {
                throw new IllegalArgumentException("Invalid sample rate, must be above 0");
            }
            // The track is built only on the first pass of a decoding thread, so later passes
            // write to the track that is already playing.
            if(audioTrack==null) {
                int channelConfiguration = info.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO;
                bufferSize = AudioTrack.getMinBufferSize((int)info.getSampleRate(),
                        channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize == AudioTrack.ERROR ||
                        bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                    // The track buffer is four times the platform minimum, for example 14112 bytes
                    // for a 3528-byte minimum. If the minimum cannot be determined, a fixed 16384
                    // bytes is used.
                    bufferSize = 4 * 4096;
                } else {
                    bufferSize *= 4;
                }

                audioTrack = createTrack(info, channelConfiguration, bufferSize);
                setVolume(LoopedOGGPlayer.this.volume);
                // If play fails with IllegalStateException, the track is released and rebuilt once
                // with the same settings. A second failure is only printed.
                try {
                    audioTrack.play();
                } catch (IllegalStateException e) {

                    if (audioTrack != null) {
                        audioTrack.release();
                    }

                    audioTrack = createTrack(info, channelConfiguration, bufferSize);
                    setVolume(LoopedOGGPlayer.this.volume);
                    try {
                        audioTrack.play();
                    } catch (IllegalStateException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            return;
        }

        private AudioTrack createTrack(DecodeStreamInfo info, int channelConfiguration,
                int bufferSize) {
            return new AudioTrack(AudioManager.STREAM_MUSIC, (int) info.getSampleRate(),
                    channelConfiguration, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);
        }
    }
}
