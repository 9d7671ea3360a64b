package com.welronor.jamcast.android.audio;

/**
 * Container class for audio stream parameters.
 */
public class AudioParameters {

    /** The sample rate of the stream. */
    private int rate;

    /** The number of audio channels in the stream.  Usually this will be either 1 (mono) or 2 (stereo). */
    private int channels;

    /** The sample width of the stream.  Usually this will be either 8 or 16 bits per sample. */
    private int width;

    /** The bit rate of the encoded stream.  The unit here is bits per second. */
    private int bitrate;

    /**
     * Length of the stream in time base units.
     */
    private long duration;

    /** The length of the stream in bytes. */
    private long size;

    /**
     * Held as long, although the constructor accepts an int.
     */
    private long timeBase;

    /** The number of seconds of audio in the stream. */
    private int seconds;

    /** The format name of the stream. */
    public String formatName;

    /** The codec name of the stream. */
    private String codecName;

    /**
     * Creates the parameter set.
     *
     * @param rate the sample rate
     * @param channels the audio channels
     * @param width the sample width
     * @param bitrate bitrate, obviously
     * @param duration the duration in time base units
     * @param size the file size
     * @param timeBase a divisor in F(x) = ( post.duration / post.timeBase )
     * @param formatName file format
     * @param codecName the codec of the stream
     */
    public AudioParameters ( int channels, int rate, int width, int bitrate, long duration, long size, int timeBase, String formatName, String codecName ) {
        // Note that the parameter order starts with channels, then rate, which differs from the
        // field order. Callers must pass channels first.
        this.rate       = rate;
        this.channels   = channels;
        this.width      = width;
        this.bitrate    = bitrate;
        this.duration   = duration;
        this.size       = size;
        this.timeBase   = timeBase;
        this.formatName = formatName;
        this.codecName  = codecName;
        // Divided as a double, so the fraction is rounded: 1234567 / 1000 gives 1235.
        this.seconds    = (int) Math.round( (double) this.duration / timeBase );
    }

    public int getRate() {
        return this.rate;
    }

    public int getChannels() {
        return this.channels;
    }

    public int getWidth() {
        return this.width;
    }

    public int getBitRate() {
        return this.bitrate;
    }

    public long getFileSize() {
        return this.size;
    }

    public long getTimeBase() {
        return this.timeBase;
    }

    public int getSeconds() {
        return this.seconds;
    }

    public String getFormatName() {
        return this.formatName;
    }

    public String getCodecName() {
        return this.codecName;
    }

    /**
     * Returns a formatted string for simple debugging purposes.
     *
     * @return a description of the stream parameters
     */
    public String dumpInfo() {
        final String format = "[%sHz %s-bit %s channels %skbps] filesize=%s timebase=%s seconds=%s format=%s codec=%s";

        // Bit rate is shown in kbps, rounded: 128000 gives 128, and 320500 gives 321.
        return String.format( format, this.getRate(), this.getWidth(), this.getChannels(), Math.round( this.getBitRate() / 1000.0f ), this.getFileSize(), this.getTimeBase(), this.getSeconds(), this.getFormatName(), this.getCodecName() );
    }
}
