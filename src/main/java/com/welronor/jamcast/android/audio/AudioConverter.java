package com.welronor.jamcast.android.audio;

import android.os.MemoryFile;
import android.os.SharedMemory;

import com.welronor.jamcast.android.HttpHelper;
import com.welronor.jamcast.android.JamcastApplication;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.meta.MediaResource;
import com.welronor.jamcast.android.transport.LocalTransport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Represents the core of the callback-based audio decoding interface
 */
public class AudioConverter {

    /**
     * Receives buffering and seek notifications from the converter.
     */
    public interface AudioConverterListener {
        /**
         * Called when a seek operation has completed.
         */
        public void OnSeekComplete();

        /**
         * Called when the buffering state of the decoder changes.
         *
         * @param stopped  true if the decoder is currently buffering, false otherwise
         * @param fillPct  the percent that the buffer is filled as a number between 0.0 and 100.0
         */
        public void OnBufferStatus(Boolean stopped, double fillPct);
    }

    //////////////////////////////////////////////////////////////////////
    // Constants                                                        //
    //////////////////////////////////////////////////////////////////////

    private static final String TAG = "AudioConverterJava";

    // Native log levels

    public static final int AV_LOG_QUIET = -8;

    public static final int AV_LOG_PANIC = 0;

    public static final int AV_LOG_FATAL = 8;

    public static final int AV_LOG_ERROR = 16;

    public static final int AV_LOG_WARNING = 24;

    public static final int AV_LOG_INFO = 32;

    public static final int AV_LOG_VERBOSE = 40;

    public static final int AV_LOG_DEBUG = 48;

    //////////////////////////////////////////////////////////////////////
    // Instance variables                                               //
    //////////////////////////////////////////////////////////////////////

    /** Shared memory that the native decoder writes raw audio into. */
    private MemoryFile decoded;

    /** Elapsed playback time in seconds */
    private double seconds = 0.0;

    /** The amount of raw audio data that is buffered and ready to play */
    private int buffered = 0;

    /** The current position in the ready-to-play buffer */
    private int pos = 0;

    /** True if a reader thread is currently blocked waiting for more raw audio, false otherwise */
    private boolean blocked = false;

    /** True if this instance has been disposed of, false otherwise */
    private boolean disposed = false;

    /** True once a shutdown of this instance was requested */
    private boolean shutdown = false;

    private Object readLock = new Object();

    private Object writeLock = new Object();

    private ArrayList<AudioConverterListener> listeners = new ArrayList<AudioConverterListener>();

    /** Size of the shared memory buffer */
    private int bufferSize = 0;

    /** Queue of started playback contexts */
    private LinkedList<LocalTransport.PlaybackContext> qpctx;

    static {
        // Every native method below depends on this library being loaded with the class.
        System.loadLibrary( "decoder" );
    }

    //////////////////////////////////////////////////////////////////////
    // Constructor / Finalizer / Destructor / Disposal                  //
    //////////////////////////////////////////////////////////////////////

    /**
     * Performs initialization stuff and commits to the task at hand.
     */
    public AudioConverter() {
        // The size must be known before the shared memory below is allocated with it.
        this.bufferSize = getMinimumBufferSize();
        this.qpctx = new LinkedList<LocalTransport.PlaybackContext>();

        try {
            this.decoded = new MemoryFile( null, bufferSize );

            // This is -1 if the reflective lookup fails, which the decoder takes as no descriptor.
            int outfd = getFileDescriptor( decoded );

            // Needs the shared memory to exist already, because the native decoder writes decoded
            // audio into its descriptor.
            this.initializeDecoder( HttpHelper.getUserAgent(), JamcastApplication.getDeviceUsn(), true, outfd );

            // Sets the native diagnostics to debug verbosity.
            this.setLogLevels( 3, AudioConverter.AV_LOG_DEBUG );

            Lager.i(TAG, String.format( "Decoder v%s initialization complete", this.getVersion() ) );

        } catch ( IOException e ) {
            // On failure the decoder is never initialized and decoded stays null.
            Lager.e(TAG, "Could not create a shared memory buffer!  Expect horrible results from here on out.", e );
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // dispose() is guarded by the disposed flag, so an earlier explicit call makes this a
            // no-op.
            this.dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Request that this object be shutdown once the playback queue is emptied.
     */
    public void shutdown() {
        // Only sets a flag. startFile() then refuses new files, and readDecodedAudio() returns 0
        // instead of waiting when nothing is decoded. interrupt() clears it.
        this.shutdown = true;
    }

    /**
     * Shuts down the audio decoder and readies it for destruction.  This is the opposite of the {@link AudioConverter#AudioConverter} constructor.
     */
    public void dispose() {
        if ( !this.disposed ) {
            Lager.d(TAG, "Disposing of AudioContext instance." );

            // Set before the native teardown so that the read and decode methods, which check this
            // flag, stop issuing native calls.
            this.disposed = true;

            // Teardown runs in reverse order of setup: stream contexts, then the decoder, then the
            // shared memory it writes into.
            this.releaseAllContexts();
            this.releaseDecoder();
            this.decoded.close();
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Simple getters                                                   //
    //////////////////////////////////////////////////////////////////////

    public int getBufferSize() {
        return this.bufferSize;
    }

    public int getElapsedSeconds() {
        // Whole seconds, rounded down: 12.9 becomes 12.
        return (int) Math.floor( this.seconds );
    }

    public LocalTransport.PlaybackContext getPlaybackContext() {
        // Removes and returns the oldest started context, or null when the queue is empty.
        return this.qpctx.poll();
    }

    /**
     * Obtains the system-specific file descriptor of a {@link MemoryFile} using reflection.
     *
     * @param shm the shared memory space to use
     * @return a file descriptor that can be used by the audio decoding library, or -1
     */
    public int getFileDescriptor( MemoryFile shm ) {
        // -1 (no descriptor, not standard input's 0) is returned whenever any reflection step fails.
        int fd = -1;

        try {
            Field fdfld = MemoryFile.class.getDeclaredField( "mSharedMemory" );
            fdfld.setAccessible( true );

            // The type of the field differs between platform versions
            if ( fdfld.getType() == SharedMemory.class ) {
                // Newer layout (API 27+): the MemoryFile's SharedMemory hands out the int.
                SharedMemory ffd = (SharedMemory) fdfld.get( shm );

                Lager.d(TAG, String.format( "Shared memory file descriptor (new style):  %d",  ffd.getFd() ) );

                fd = ffd.getFd();

            } else {
                Lager.d(TAG, String.format( "Shared memory file descriptor (old style):  %d", fdfld.getInt( shm )) );

                // Older layout: the field itself is the int descriptor.
                fd = fdfld.getInt( shm );
            }

        } catch ( SecurityException e ) {
            Lager.e(TAG, "Reflection access denied.", e );

        } catch ( NoSuchFieldException e ) {
            Lager.e(TAG, "Reflection field lookup failed.", e );

        } catch ( IllegalArgumentException e ) {
            Lager.e(TAG, "Reflection field read failed.", e );

        } catch ( IllegalAccessException e ) {
            Lager.e(TAG, "Reflection access denied.", e );
        }

        return fd;
    }

    //////////////////////////////////////////////////////////////////////
    // Public interface methods                                         //
    //////////////////////////////////////////////////////////////////////

    /**
     * Returns the format of the stream being decoded by the library.
     *
     * @return the audio parameters of the stream
     */
    public AudioParameters getFormat() {
        return this.getAudioParameters();
    }

    /**
     * Wakes a reader waiting in readDecodedAudio(), which then asks the native side for raw audio
     * again.
     */
    public void wakeup() {
        synchronized ( this ) {
            this.notifyAll();
        }
    }

    /**
     *  Interrupts all currently-blocked reads using the native callback, removes all queued playback contexts, and resets
     *  the shutdown state.
     */
    public void interrupt() {
        // Native reads are interrupted first, then the queue is emptied. The shutdown request is
        // cancelled, so new files can be started again.
        this.interruptCallback();
        this.qpctx.clear();
        this.shutdown = false;
    }

    /**
     * Sets up the native contexts for the resource of a playback context and queues it.
     *
     * @param  pctx  the playback context to start
     * @return true if the addition of stream contexts was successful
     */
    public boolean startFile( LocalTransport.PlaybackContext pctx ) {
        boolean result = false;

        // Every rejection below logs and returns false without queuing anything.
        if ( !this.disposed ) {
            if ( this.shutdown ) {
                Lager.w(TAG, "This instance of AudioConverter was already shut down." );

            } else if ( pctx == null ) {
                Lager.w(TAG, "Playback context was null." );

            } else {
                MediaResource res = pctx.getResource();

                if ( res == null ) {
                    Lager.w(TAG, "No resource available for playback." );

                } else {
                    String url = res.getUrl();

                    if ( url == null ) {
                        Lager.w(TAG, "No URL for the given resource was available." );

                    } else {
                        String mime = res.getMimeType();

                        if ( mime == null ) {
                            Lager.w(TAG, "The format was unknown." );

                        } else {
                          int rate = res.getSampleRate();

                          if ( rate == 0 ) {
                              Lager.w(TAG, "Resource doesn't specify sample rate; setting to 44.1kHz." );

                              // A missing rate (0) defaults to 44100 Hz before the native setup.
                              rate = 44100;
                          }

                          int channels = res.getNumChannels();

                          if ( channels == 0 ) {
                              Lager.w(TAG, "Resource doesn't specify number of audio channels; setting to 2." );

                                // A missing channel count (0) defaults to stereo.
                                channels = 2;
                          }

                          AudioParameters p = initializeContexts( url, mime, rate, channels );

                          if ( p == null ) {
                              Lager.w(TAG, "Playback initialization failed for this resource." );

                              // The current stream's buffering is aborted whenever initialization
                              // or validation fails.
                              this.abortBuffering();

                          } else {
                              Lager.i(TAG, "Playback initialization was successful!" );
                              Lager.i(TAG, p.dumpInfo() );

                              if ( this.isValidAudio( p ) ) {
                                  // Only contexts whose parameters pass isValidAudio() are queued.
                                  this.qpctx.offer( pctx );
                                  result = true;
                              } else {
                                  Lager.w(TAG, "Audio stream properties are invalid, aborting..." );
                                  this.abortBuffering();
                              }
                          }
                      }
                  }
                }
            }
        }

        return result;
    }

    /**
     * Checks for valid stream data before we commit to playback..
     *
     * @param p  the parameters to be checked
     * @return true if the audio stream is valid, false otherwise
     */
    private boolean isValidAudio( AudioParameters p ) {
        boolean result = false;

        // Accepts 8- or 16-bit samples at 8000 to 48000 Hz inclusive. For example, 24-bit or 96000
        // Hz is rejected. The channel count is not checked.
        if ( p != null && (p.getWidth() == 16 || p.getWidth() == 8) && p.getRate() >= 8000 && p.getRate() <= 48000 ) {
            result = true;
        }

        return result;
    }

    /**
     * Reads a raw compressed packet of audio data into a buffer.
     *
     * @return true if there is more data to be read, false if we've reached EOS
     * @throws IOException if a fatal error occurs when calling function in the native C library
     */
    public boolean readEncodedAudio() throws IOException {
        boolean result = false;

        if ( !this.disposed ) {
            int ret = this.readFrame();

            // EOF, interruption and unknown codes return false. IO and out-of-memory errors throw.
            // Any non-negative result returns true.
            if ( ret < 0 ) {
                switch ( ret ) {
                    case AudioConverter.AVERROR_EOF:
                        Lager.i(TAG, "readEncodedAudio(): got end of file response -- bailing out." );
                        break;

                    case AudioConverter.AVERROR_IO:
                        Lager.e(TAG, "readEncodedAudio(): trying to download form a NULL state?!" );
                        throw new IOException();

                    case AudioConverter.AVERROR_EINTR:
                        Lager.i(TAG, "readEncodedAudio(): download interrupted via callback -- bailing out." );
                        break;

                    case AudioConverter.AVERROR_NOMEM:
                        Lager.e(TAG, "readEncodedAudio(): fatal catastrophic cataclysmic failure in JNI." );
                        throw new IOException();

                    default:
                        Lager.e(TAG, String.format( "readEncodedAudio(): unexpected error reading from media resource: %d", ret ) );
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Digests a compressed audio packet and provides more raw audio data for this class to consume.  This method
     * makes blocking calls to the native library, so be careful where you use this.
     *
     * @return true if a frame was successfully decoded, false if there was an error or the decoder was disposed of
     */
    public boolean decodeAudioFrame() throws IOException, InterruptedException {
        boolean result = false;

        if ( !this.disposed ) {
            // Loops only on AVERROR_AGAIN, pausing 100 ms each time. Checking disposed on every
            // pass lets disposal end the retry loop.
            while ( !this.disposed ) {
                int ret = this.decodeFrame();

                if ( ret < 0 ) {
                    switch ( ret ) {
                        case AudioConverter.AVERROR_AGAIN:
                            // Wait a little before trying to decode again
                            Thread.sleep( 100 );
                            continue;

                        case AudioConverter.AVERROR_EOF:
                            Lager.d(TAG, "decodeAudioFrame(): tried to decode media resource past EOF; ignoring" );
                            break;

                        case AudioConverter.AVERROR_INVALIDDATA:
                            Lager.e(TAG, "decodeAudioFrame(): invalid audio data detected; skipping this frame" );
                            break;

                        case AudioConverter.AVERROR_IO:
                            Lager.e(TAG, "decodeAudioFrame(): trying to download from a NULL state?!" );
                            throw new IOException();

                        case AudioConverter.AVERROR_NOMEM:
                            Lager.e(TAG, "decodeAudioFrame(): fatal catastrophic cataclysmic failure in JNI" );
                            throw new IOException();

                        default:
                            Lager.e(TAG, String.format( "decodeAudioFrame(): unexpected error %s decoding audio; skipping this frame", ret ) );
                    }
                    // EOF, invalid data and unknown codes leave the loop and return false without
                    // throwing.
                    break;

                } else {
                    if ( this.blocked ) {
                        // While a reader is blocked, a result of 0 is treated as a filled buffer
                        // and releases it. A positive result reports that buffering continues.
                        if ( ret == 0 ) {
                            this.bufferStatus( false );

                            Lager.d(TAG, "decodeAudioFrame(): audio buffer filled; unblocking playback thread..." );

                            synchronized (this) {
                                // notify() wakes only one waiting reader.
                                this.notify();
                            }
                        } else {
                            this.bufferStatus( true );
                        }
                    }

                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Reads uncompressed audio data into a buffer for playback.
     *
     * @return the number of bytes written to the given buffer.
     */
    public int readDecodedAudio( byte[] buffer ) throws IOException, InterruptedException {
        // Returns the bytes copied, 0, or a negative native code passed through unchanged.
        int bytes = 0;

        if ( !this.disposed ) {
            this.bufferStatus( false );

            // A new chunk is fetched only after the previous one is used up. For example, a
            // 10000-byte chunk read with a 4096-byte buffer returns 4096, 4096, 1808, and then
            // fetches again.
            if ( this.buffered == 0 ) {
                this.pos = 0;
                this.buffered = this.getRawAudio();
            }

            if ( this.buffered == AudioConverter.AVERROR_AGAIN ) {
                // Once shutdown is requested, an empty buffer ends playback instead of waiting.
                if ( this.shutdown ) {
                    return 0;
                }

                this.blocked = true;

                this.bufferStatus( true );

                Lager.i(TAG, "readDecodedAudio(): no raw audio to play back; going into wait state." );

                synchronized ( this ) {
                    // Any notify, including wakeup(), resumes the reader even if nothing new was
                    // decoded. Timed: a notify sent after blocked is set but before this wait is
                    // missed, so the reader asks the native side again after a while.
                    this.wait( 100 );
                    this.blocked = false;
                }

                Lager.i(TAG, "readDecodedAudio(): received raw audio available notification; resuming." );

                this.bufferStatus( false );

                this.buffered = this.getRawAudio();
            }

            // A negative value, such as AVERROR_AGAIN (-11) after a wakeup, is returned as-is. The
            // buffer is reset so the next call fetches afresh.
            if ( this.buffered < 0 ) {
                bytes = this.buffered;
                this.buffered = 0;
            } else {
                bytes = Math.min( this.buffered, buffer.length );

                // Copies from offset pos in shared memory to the start of the caller's buffer.
                this.decoded.readBytes( buffer, this.pos, 0, bytes );

                this.pos += bytes;
                this.buffered -= bytes;
            }
        }

        return bytes;
    }

    private double getBufferFillPct() {
        // Example: 32768 of 131072 bytes gives 25.0. Double division means a maximum of 0 yields
        // NaN or Infinity, not an exception.
        return ((double) this.getCurrentBufferSize()) / ((double) this.getMaxBufferSize()) * 100.0;
    }

    /**
     * Seeks the current stream to the given position.
     */
    public void seekAudio( int seconds ) {
        this.seekToTimestamp( seconds );
    }

    /**
     * Releases all native stream contexts.
     */
    public void flushAudio() {
        this.releaseAllContexts();
        // The part of the last chunk not yet read out is dropped too.
        this.buffered = 0;
    }

    //////////////////////////////////////////////////////////////////////
    // Listener methods                                                 //
    //////////////////////////////////////////////////////////////////////

    public void addListener( AudioConverterListener listener ) {
        this.listeners.add( listener );
    }

    public void removeListener( AudioConverterListener listener ) {
        this.listeners.remove( listener );
    }

    public void onSeekComplete() {
        Lager.d(TAG, "Seek complete commpleted." );

        for ( AudioConverterListener l : this.listeners ) {
            l.OnSeekComplete();
        }
    }

    /**
     * Notifies the listeners of the current buffering state and buffer fill level.
     */
    private void bufferStatus( Boolean isBuffering ) {
        // The fill level is queried from native code once per listener.
        for ( AudioConverterListener l : this.listeners ) {
            l.OnBufferStatus( isBuffering, this.getBufferFillPct() );
        }
    }

    //////////////////////////////////////////////////////////////////////
    // JNI methods                                                      //
    //////////////////////////////////////////////////////////////////////

    /** Interrupts any running blocking download calls in the native library. */
    private native int interruptCallback();

    /**
     * Releases the native contexts of all streams.
     *
     * @return true if all contexts were successfully released, false if otherwise
     */
    private native boolean releaseAllContexts();

    /**
     * Returns the version string of the native decoder.
     *
     * @return the version string of this decoder
     */
    private native String getVersion();

    /**
     * Initializes the native decoder and its output buffer.
     *
     * @return true if initialization was successful, false if otherwise
     */
    private native boolean initializeDecoder( String ua, String usn, boolean streaming, int outfd );

    /**
     * Frees the resources allocated by a previous call to {@link AudioConverter#initializeDecoder}.
     *
     * @return true if all resources are successfully deallocated, false if otherwise
     */
    private native boolean releaseDecoder();

    /**
     * Aborts buffering of the current stream.
     *
     * @return true on success, false if otherwise
     */
    private native boolean abortBuffering();

    /**
     * Returns the current fill level of the native buffer.
     */
    private native int getCurrentBufferSize();

    /**
     * Returns the maximum size of the native buffer.
     */
    private native int getMaxBufferSize();

    /**
     * Returns the parameters of the stream being decoded.
     */
    private native AudioParameters getAudioParameters();

    /**
     * Sets the sizes of the native input and output buffers.
     *
     * @param inSize  the size of the input buffer
     * @param outSize the size of the output buffer
     * @return true if the sizes were accepted, false if otherwise
     */
    public native boolean setBufferSizes( int inSize, int outSize );

    /**
     * Returns the minimum buffer size required by the native decoder.
     */
    private native int getMinimumBufferSize();

    /**
     * Sets the log levels for the diagnostic messages output by the native library.
     *
     * @param target  a logging level
     * @param level   a native AV_LOG_* logging level constant
     * @return true if the value was valid and set successfully, false if otherwise
     */
    private native boolean setLogLevels( int target, int level );

    /**
     * Creates the native contexts for the audio file or stream we're playing from.
     *
     * @param url      the URL that we're playing the file from
     * @param format   the MIME type of the resource
     * @param rate     the number of audio samples per second in the stream
     * @param channels the number of audio channels in the stream
     * @return the stream parameters, null if the operation failed
     */
    private native AudioParameters initializeContexts( String url, String format, int rate, int channels );

    /**
     * Reads a frame of compressed audio data from the input stream.
     *
     * @return a non-negative value on success, or a negative AVERROR_* code on failure
     */
    private native int readFrame();

    /**
     * Seeks the current stream to the given position.
     *
     * @param timestamp the target position
     */
    private native boolean seekToTimestamp( int timestamp );

    /**
     * Decodes an audio frame provided by {@link AudioConverter#readFrame()} and leaves the decoded samples in the output buffer.
     *
     * @return a non-negative value on success, or a negative AVERROR_* code on decoding failure
     */
    private native int decodeFrame();

    /**
     * Makes decoded audio available in the shared memory buffer.
     *
     * @return the number of bytes available, or AVERROR_AGAIN if no audio data is available
     */
    private native int getRawAudio();

    //////////////////////////////////////////////////////////////////////
    // JNI Constants                                                    //
    //////////////////////////////////////////////////////////////////////

    /** Indicates that the function should be called again. */
    public static final int AVERROR_AGAIN = -11;

    /**
     * These codes must equal the values the native library returns, or the switches above will
     * misclassify them.
     */
    public static final int AVERROR_NOMEM = -12;

    public static final int AVERROR_IO = -5;

    public static final int AVERROR_EOF = -541478725;

    public static final int AVERROR_INVALIDDATA = -22;

    public static final int AVERROR_EINTR = -4;
}
