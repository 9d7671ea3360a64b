/*
 * Native audio decoder behind com.welronor.jamcast.android.audio.AudioConverter.
 *
 * Opens files and HTTP streams with FFmpeg, decodes them to interleaved S16 PCM (down-mixed to
 * stereo, rates above 48 kHz resampled) and hands that PCM to Java through the shared memory
 * whose descriptor initializeDecoder() receives.
 *
 * Started tracks form a queue: the decode thread (readFrame/decodeFrame) fills the newest track's
 * PCM FIFO while the player thread (getRawAudio) drains the oldest one, moving on to the next
 * track once it has handed out that track's end.  All state is global and guarded by one mutex;
 * network I/O (open, read, seek) runs outside it, with the track marked busy.
 */
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define FN(name) Java_com_welronor_jamcast_android_audio_AudioConverter_##name

#define VERSION      "1.0"
#define MIN_BUFFER   65536          /* getMinimumBufferSize(): size of the shared memory */
#define FULL_WAIT_MS 100            /* how long decodeFrame() waits for room in a full buffer */

/* What AudioParameters reports about a track. */
typedef struct {
    int channels, rate, bitrate;
    int64_t duration, size;         /* microseconds, bytes */
    char format[32], codec[32];
} Info;

typedef struct Track {
    struct Track *next;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVAudioFifo *fifo;              /* decoded S16 interleaved PCM */
    AVPacket *pkt;                  /* packet read by readFrame(), decoded by decodeFrame() */
    AVFrame *frame;
    int stream;
    int have_pkt;                   /* pkt holds a packet not yet decoded */
    int eof;                        /* nothing more will be decoded into the FIFO */
    int primed;                     /* prebuffer reached: getRawAudio() may hand out PCM */
    int busy;                       /* a thread does I/O on fmt without the lock */
    int left;                       /* the decode thread has read it to its end or moved on */
    int dead;                       /* released while busy: the busy thread frees it */
    int seek_to;                    /* seconds of a seek to run when the busy I/O ends, or -1 */
    int base_sec;                   /* position of the FIFO's start when handed_out was 0 */
    int64_t handed_out;             /* samples handed out since base_sec */
    Info info;
} Track;

static struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;            /* signalled when FIFO space frees up or a busy track goes idle */
    Track *head, *tail;             /* oldest (read out) and newest (decoded) track */
    Track *just_opened;             /* the last initializeContexts() result, for abortBuffering() */
    int prebuffer, total;           /* setBufferSizes(), bytes */
    uint8_t *shm;                   /* shared memory mapping */
    size_t shm_size;
    char *user_agent, *usn;
    jweak owner;                    /* the AudioConverter that initialized the decoder */
    Info shown;                     /* what getAudioParameters() reports with no track queued */
} g = {
    .lock = PTHREAD_MUTEX_INITIALIZER, .cond = PTHREAD_COND_INITIALIZER,
    .prebuffer = MIN_BUFFER, .total = 4 * MIN_BUFFER,
    .shown = { 2, 44100, 0, 0, 0, "none", "none" },
};

/* Set by interruptCallback(), cleared by the next initializeContexts(). */
static atomic_int interrupted;

#define LOCK()   pthread_mutex_lock(&g.lock)
#define UNLOCK() pthread_mutex_unlock(&g.lock)

/* FFmpeg polls this during blocking I/O. */
static int io_interrupt(void *opaque)
{
    Track *t = opaque;
    return atomic_load(&interrupted) || t->dead;
}

/* Maps FFmpeg's codes to those Java knows: an interrupted operation (AVERROR_EXIT) gives -4,
 * broken data (AVERROR_INVALIDDATA) -22. */
static int map_error(int err)
{
    if (err == AVERROR_EXIT || (err < 0 && err != AVERROR_EOF && atomic_load(&interrupted)))
        return AVERROR(EINTR);
    return err == AVERROR_INVALIDDATA ? AVERROR(EINVAL) : err;
}

static int fifo_bytes(const Track *t)
{
    return av_audio_fifo_size(t->fifo) * t->info.channels * 2;
}

/* Bytes decoded and not yet handed out, over all queued tracks (lock held). */
static int queued_bytes(void)
{
    Track *t;
    int n = 0;
    for (t = g.head; t; t = t->next)
        n += fifo_bytes(t);
    return n;
}

static void free_track(Track *t)
{
    avformat_close_input(&t->fmt);
    avcodec_free_context(&t->dec);
    swr_free(&t->swr);
    if (t->fifo)
        av_audio_fifo_free(t->fifo);
    av_packet_free(&t->pkt);
    av_frame_free(&t->frame);
    free(t);
}

/* Unlinks t from the queue (lock held) and frees it, or leaves that to its busy thread. */
static void drop_track(Track *t)
{
    Track **p = &g.head, *prev = NULL;
    while (*p && *p != t) { prev = *p; p = &(*p)->next; }
    if (*p) *p = t->next;
    if (g.tail == t) g.tail = prev;
    if (g.just_opened == t) g.just_opened = NULL;
    if (t->busy) t->dead = 1; else free_track(t);
    pthread_cond_broadcast(&g.cond);
}

/* Converts one decoded frame (or, with NULL, what the resampler still holds) into the FIFO.
 * Returns the number of samples added or a negative error. */
static int push_pcm(Track *t, const AVFrame *f)
{
    int in = f ? f->nb_samples : 0, max = swr_get_out_samples(t->swr, in), n;
    uint8_t *buf = NULL;
    if (max <= 0)
        return max;
    if (av_samples_alloc(&buf, NULL, t->info.channels, max, AV_SAMPLE_FMT_S16, 0) < 0)
        return AVERROR(ENOMEM);
    n = swr_convert(t->swr, &buf, max, f ? (const uint8_t **) f->extended_data : NULL, in);
    if (n > 0 && av_audio_fifo_write(t->fifo, (void **) &buf, n) < n)
        n = AVERROR(ENOMEM);
    av_freep(&buf);
    return n;
}

/* Moves every frame the decoder has ready into the FIFO. */
static int drain_decoder(Track *t)
{
    int ret;
    while ((ret = avcodec_receive_frame(t->dec, t->frame)) >= 0) {
        ret = push_pcm(t, t->frame);
        av_frame_unref(t->frame);
        if (ret < 0)
            return ret;
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Marks t primed once its FIFO holds the prebuffer (or it is complete); true when primed. */
static int check_primed(Track *t)
{
    int want = g.prebuffer < g.total ? g.prebuffer : g.total;
    if (t->eof || fifo_bytes(t) >= want)
        t->primed = 1;
    return t->primed;
}

/* Waits (lock held) until the newest track is not busy with another thread's I/O; returns it. */
static Track *idle_tail(void)
{
    while (g.tail && g.tail->busy)
        pthread_cond_wait(&g.cond, &g.lock);
    return g.tail;
}

/* Ends the busy I/O on t (lock held): runs the seeks queued meanwhile, then frees t if it was
 * released.  Returns the number of seeks run; *ok gets the last seek's success. */
static int end_io(Track *t, int *ok)
{
    int seeks = 0;
    while (!t->dead && t->seek_to >= 0) {
        int secs = t->seek_to, r;
        t->seek_to = -1;
        UNLOCK();
        r = av_seek_frame(t->fmt, -1, (int64_t) secs * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD);
        LOCK();
        if ((*ok = r >= 0)) {
            /* Drop everything decoded or read from before the new position. */
            avcodec_flush_buffers(t->dec);
            swr_close(t->swr);
            swr_init(t->swr);
            av_audio_fifo_reset(t->fifo);
            av_packet_unref(t->pkt);
            t->have_pkt = t->eof = t->primed = 0;
            t->base_sec = secs;
            t->handed_out = 0;
        }
        seeks++;
    }
    t->busy = 0;
    if (t->dead)
        free_track(t);
    pthread_cond_broadcast(&g.cond);
    return seeks;
}

static void seek_complete(JNIEnv *env, jobject thiz, int times)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onSeekComplete", "()V");
    while (m && times-- > 0 && !(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, thiz, m);
}

static jobject new_params(JNIEnv *env, const Info *i)
{
    jclass cls = (*env)->FindClass(env, "com/welronor/jamcast/android/audio/AudioParameters");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>",
            "(IIIIJJILjava/lang/String;Ljava/lang/String;)V") : NULL;
    if (!ctor)
        return NULL;
    return (*env)->NewObject(env, cls, ctor, i->channels, i->rate, 16, i->bitrate,
            (jlong) i->duration, (jlong) i->size, 1000000,
            (*env)->NewStringUTF(env, i->format), (*env)->NewStringUTF(env, i->codec));
}

/* Calls from a replaced AudioConverter that is disposed of late must leave the new one alone. */
static int is_owner(JNIEnv *env, jobject thiz)
{
    return !g.owner || (*env)->IsSameObject(env, g.owner, thiz);
}

/* Opens url into a new track (no lock held).  Returns NULL on failure. */
static Track *open_track(const char *url, const char *mime, int rate, int channels)
{
    Track *t = calloc(1, sizeof *t);
    AVDictionary *opts = NULL;
    const AVInputFormat *ifmt = NULL;
    const AVCodec *codec;
    AVChannelLayout out_layout, in_layout = { 0 };
    AVStream *st;
    char buf[256];
    int ret, out_rate;

    if (!t || !(t->fmt = avformat_alloc_context()) || !(t->pkt = av_packet_alloc())
            || !(t->frame = av_frame_alloc()))
        goto fail;
    t->seek_to = -1;
    t->fmt->interrupt_callback.callback = io_interrupt;
    t->fmt->interrupt_callback.opaque = t;

    /* HTTP requests carry our User-Agent and USN header; other protocols ignore these. */
    if (g.user_agent)
        av_dict_set(&opts, "user_agent", g.user_agent, 0);
    if (g.usn) {
        snprintf(buf, sizeof buf, "USN: %s\r\n", g.usn);
        av_dict_set(&opts, "headers", buf, 0);
    }
    /* audio/L16 is headerless big-endian 16-bit PCM: the rate and channels come from the caller. */
    if (mime && !strncasecmp(mime, "audio/L16", 9)) {
        AVChannelLayout l;
        ifmt = av_find_input_format("s16be");
        av_channel_layout_default(&l, channels > 0 ? channels : 2);
        av_channel_layout_describe(&l, buf, sizeof buf);
        av_dict_set(&opts, "ch_layout", buf, 0);
        av_dict_set_int(&opts, "sample_rate", rate > 0 ? rate : 44100, 0);
    }
    ret = avformat_open_input(&t->fmt, url, ifmt, &opts);
    av_dict_free(&opts);
    if (ret < 0) {
        av_log(NULL, AV_LOG_ERROR, "decoder: cannot open %s: %s\n", url, av_err2str(ret));
        goto fail;
    }
    if (avformat_find_stream_info(t->fmt, NULL) < 0
            || (t->stream = av_find_best_stream(t->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0) {
        av_log(NULL, AV_LOG_ERROR, "decoder: no decodable audio in %s\n", url);
        goto fail;
    }
    st = t->fmt->streams[t->stream];
    if (!(t->dec = avcodec_alloc_context3(codec))
            || avcodec_parameters_to_context(t->dec, st->codecpar) < 0
            || avcodec_open2(t->dec, codec, NULL) < 0 || t->dec->sample_rate <= 0)
        goto fail;

    /* Output: S16 interleaved, at most stereo, at most 48 kHz. */
    if (t->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&in_layout, t->dec->ch_layout.nb_channels);
    else
        av_channel_layout_copy(&in_layout, &t->dec->ch_layout);
    av_channel_layout_default(&out_layout, in_layout.nb_channels > 2 ? 2 : in_layout.nb_channels);
    out_rate = t->dec->sample_rate;
    if (out_rate > 48000)
        out_rate = out_rate % 44100 == 0 ? 44100 : 48000;
    ret = swr_alloc_set_opts2(&t->swr, &out_layout, AV_SAMPLE_FMT_S16, out_rate,
            &in_layout, t->dec->sample_fmt, t->dec->sample_rate, 0, NULL);
    av_channel_layout_uninit(&in_layout);
    if (ret < 0 || swr_init(t->swr) < 0
            || !(t->fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_S16, out_layout.nb_channels, 4096)))
        goto fail;

    t->info.channels = out_layout.nb_channels;
    t->info.rate = out_rate;
    t->info.bitrate = st->codecpar->bit_rate > 0 ? st->codecpar->bit_rate : t->fmt->bit_rate;
    t->info.duration = t->fmt->duration != AV_NOPTS_VALUE ? t->fmt->duration : 0;
    t->info.size = t->fmt->pb && avio_size(t->fmt->pb) > 0 ? avio_size(t->fmt->pb) : 0;
    snprintf(t->info.format, sizeof t->info.format, "%s", t->fmt->iformat->name);
    snprintf(t->info.codec, sizeof t->info.codec, "%s", codec->name);
    av_log(NULL, AV_LOG_INFO, "decoder: opened %s (%s/%s %d Hz %d ch -> %d Hz %d ch)\n", url,
            t->info.format, t->info.codec, t->dec->sample_rate, t->dec->ch_layout.nb_channels,
            out_rate, t->info.channels);
    return t;

fail:
    if (t)
        free_track(t);
    return NULL;
}

/* Reads and decodes t (lock held, t idle) up to the prebuffer or its end: a track sought after the
 * decode thread had left it.  Returns the number of seeks run meanwhile. */
static int refill(Track *t)
{
    int want = g.prebuffer < g.total ? g.prebuffer : g.total, ret, ok, dead, n, seeks = 0;
    while (!t->eof && fifo_bytes(t) < want && !atomic_load(&interrupted)) {
        t->busy = 1;
        UNLOCK();
        while ((ret = av_read_frame(t->fmt, t->pkt)) >= 0 && t->pkt->stream_index != t->stream)
            av_packet_unref(t->pkt);
        LOCK();
        t->have_pkt = 0;
        dead = t->dead;
        n = end_io(t, &ok);
        if (dead)
            return seeks;
        seeks += n;
        if (n || ret >= 0) {        /* a packet read before a seek is dropped */
            if (!n && avcodec_send_packet(t->dec, t->pkt) >= 0)
                drain_decoder(t);
            av_packet_unref(t->pkt);
            continue;
        }
        if (avcodec_send_packet(t->dec, NULL) >= 0)
            drain_decoder(t);
        while (push_pcm(t, NULL) > 0)
            ;
        t->eof = 1;
    }
    check_primed(t);
    return seeks;
}

/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL FN(getMinimumBufferSize)(JNIEnv *env, jobject thiz)
{
    return MIN_BUFFER;
}

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jobject thiz)
{
    char v[128];
    snprintf(v, sizeof v, VERSION " (FFmpeg %s)", av_version_info());
    return (*env)->NewStringUTF(env, v);
}

JNIEXPORT jboolean JNICALL FN(setLogLevels)(JNIEnv *env, jobject thiz, jint target, jint level)
{
    if (level < AV_LOG_QUIET || level > AV_LOG_TRACE)
        return JNI_FALSE;
    av_log_set_level(level);
    return JNI_TRUE;
}

static char *dup_string(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jboolean JNICALL FN(initializeDecoder)(JNIEnv *env, jobject thiz, jstring ua, jstring usn,
        jboolean streaming, jint outfd)
{
    struct stat sb;
    void *map;
    size_t size;

    LOCK();
    free(g.user_agent);
    free(g.usn);
    g.user_agent = dup_string(env, ua);
    g.usn = dup_string(env, usn);
    if (g.owner)
        (*env)->DeleteWeakGlobalRef(env, g.owner);
    g.owner = (*env)->NewWeakGlobalRef(env, thiz);
    /* Map the shared memory; ashmem may report no size, then it is the Java side's buffer size. */
    size = outfd > 0 && fstat(outfd, &sb) == 0 && sb.st_size > 0 ? (size_t) sb.st_size : MIN_BUFFER;
    map = outfd > 0 ? mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_SHARED, outfd, 0) : MAP_FAILED;
    if (g.shm)
        munmap(g.shm, g.shm_size);
    g.shm = map == MAP_FAILED ? NULL : map;
    g.shm_size = g.shm ? size : 0;
    UNLOCK();
    av_log(NULL, AV_LOG_INFO, "decoder: initialized (streaming=%d, fd=%d)%s\n", streaming, outfd,
            g.shm ? "" : ": cannot map the shared memory");
    return g.shm != NULL;
}

JNIEXPORT jboolean JNICALL FN(releaseAllContexts)(JNIEnv *env, jobject thiz)
{
    LOCK();
    if (is_owner(env, thiz))
        while (g.head)
            drop_track(g.head);
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(releaseDecoder)(JNIEnv *env, jobject thiz)
{
    LOCK();
    if (is_owner(env, thiz)) {
        while (g.head)
            drop_track(g.head);
        if (g.shm)
            munmap(g.shm, g.shm_size);
        g.shm = NULL;
        g.shm_size = 0;
        free(g.user_agent);
        free(g.usn);
        g.user_agent = g.usn = NULL;
        if (g.owner)
            (*env)->DeleteWeakGlobalRef(env, g.owner);
        g.owner = NULL;
    }
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(interruptCallback)(JNIEnv *env, jobject thiz)
{
    atomic_store(&interrupted, 1);
    return 0;
}

JNIEXPORT jboolean JNICALL FN(setBufferSizes)(JNIEnv *env, jobject thiz, jint prebuffer, jint total)
{
    if (prebuffer < 0 || total <= 0)
        return JNI_FALSE;
    LOCK();
    g.prebuffer = prebuffer;
    g.total = total;
    pthread_cond_broadcast(&g.cond);
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(getCurrentBufferSize)(JNIEnv *env, jobject thiz)
{
    int n;
    LOCK();
    n = g.tail ? fifo_bytes(g.tail) : 0;
    UNLOCK();
    return n;
}

JNIEXPORT jint JNICALL FN(getMaxBufferSize)(JNIEnv *env, jobject thiz)
{
    return g.total;
}

JNIEXPORT jobject JNICALL FN(initializeContexts)(JNIEnv *env, jobject thiz, jstring jurl,
        jstring jmime, jint rate, jint channels)
{
    char *url = dup_string(env, jurl), *mime = dup_string(env, jmime);
    Track *t, *o;

    atomic_store(&interrupted, 0);
    LOCK();
    g.just_opened = NULL;
    UNLOCK();
    t = url ? open_track(url, mime, rate, channels) : NULL;
    free(url);
    free(mime);
    if (!t)
        return NULL;

    LOCK();
    /* Decoding moves on to the new track: the older ones get no more audio. */
    for (o = g.head; o; o = o->next)
        if (!o->left)
            o->eof = o->primed = o->left = 1;
    if (g.tail)
        g.tail->next = t;
    else
        g.head = t;
    g.tail = g.just_opened = t;
    UNLOCK();
    return new_params(env, &t->info);
}

/* Drops the track initializeContexts() just queued when Java rejects it. */
JNIEXPORT jboolean JNICALL FN(abortBuffering)(JNIEnv *env, jobject thiz)
{
    LOCK();
    if (g.just_opened)
        drop_track(g.just_opened);
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL FN(getAudioParameters)(JNIEnv *env, jobject thiz)
{
    Info i;
    LOCK();
    i = g.head ? g.head->info : g.shown;
    UNLOCK();
    return new_params(env, &i);
}

/* Reads the next packet of the newest track's audio stream.  Returns 0, or a negative code;
 * at the end of the stream the decoder is flushed and 0 returned once (decodeFrame() then reports
 * the track primed), AVERROR_EOF after that. */
JNIEXPORT jint JNICALL FN(readFrame)(JNIEnv *env, jobject thiz)
{
    Track *t;
    int ret, ok, seeks, dead;

    LOCK();
    t = idle_tail();
    if (!t)
        ret = AVERROR(EIO);
    else if (atomic_load(&interrupted))
        ret = AVERROR(EINTR);
    else if (t->have_pkt)
        ret = 0;                    /* decodeFrame() kept the last packet (buffer full) */
    else if (t->eof)
        ret = AVERROR_EOF;
    else {
        t->busy = 1;
        UNLOCK();
        while ((ret = av_read_frame(t->fmt, t->pkt)) >= 0 && t->pkt->stream_index != t->stream)
            av_packet_unref(t->pkt);
        LOCK();
        t->have_pkt = ret >= 0;
        dead = t->dead;
        seeks = end_io(t, &ok);     /* a seek asked for meanwhile discards this packet */
        if (dead)
            ret = AVERROR(EINTR);
        else if (seeks)
            ret = 0;
        else if (ret == AVERROR_EOF) {
            /* Flush what the decoder and the resampler still hold. */
            if (avcodec_send_packet(t->dec, NULL) >= 0)
                drain_decoder(t);
            while (push_pcm(t, NULL) > 0)
                ;
            t->eof = t->primed = t->left = 1;
            ret = 0;
        } else
            ret = map_error(ret);
        UNLOCK();
        seek_complete(env, thiz, seeks);
        return ret;
    }
    UNLOCK();
    return ret;
}

/* Decodes the packet readFrame() read into the newest track's FIFO.  Returns 0 once the
 * prebuffer or the track's end is reached (also when the buffer, counted over all queued tracks,
 * is full and the packet is kept for later), 1 while still prebuffering, or a negative code. */
JNIEXPORT jint JNICALL FN(decodeFrame)(JNIEnv *env, jobject thiz)
{
    Track *t;
    int ret;

    LOCK();
    t = idle_tail();
    if (t && t->have_pkt && queued_bytes() >= g.total) {
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += FULL_WAIT_MS * 1000000L;
        ts.tv_sec += ts.tv_nsec / 1000000000L;
        ts.tv_nsec %= 1000000000L;
        pthread_cond_timedwait(&g.cond, &g.lock, &ts);
        if (g.tail != t || t->busy || !t->have_pkt || queued_bytes() >= g.total) {
            UNLOCK();
            return 0;               /* still full (or changed): the packet waits */
        }
    }
    if (!t)
        ret = AVERROR(EIO);
    else if (!t->have_pkt)
        ret = !check_primed(t);
    else {
        ret = avcodec_send_packet(t->dec, t->pkt);
        av_packet_unref(t->pkt);
        t->have_pkt = 0;
        if (ret >= 0)
            ret = drain_decoder(t);
        ret = ret < 0 ? map_error(ret) : !check_primed(t);
    }
    UNLOCK();
    return ret;
}

/* Copies PCM of the oldest track to the start of the shared memory; returns the byte count,
 * AVERROR(EAGAIN) while that track is buffering, AVERROR_EOF at its end. */
JNIEXPORT jint JNICALL FN(getRawAudio)(JNIEnv *env, jobject thiz)
{
    Track *t;
    int ret = AVERROR(EAGAIN), frame, n, seeks = 0;
    double seconds = -1;

    LOCK();
    t = g.head;
    if (t && t->left && !t->eof && !t->busy)
        seeks = refill(t);          /* sought after it was read: nobody else decodes it */
    t = g.head;
    if (t && !g.shm)
        ret = AVERROR(EIO);
    else if (t && av_audio_fifo_size(t->fifo) == 0 && t->eof) {
        /* Track done: the next queued one becomes current. */
        g.shown = t->info;
        drop_track(t);
        ret = AVERROR_EOF;
    } else if (t && (t->primed || t->eof)) {
        frame = t->info.channels * 2;
        n = av_audio_fifo_size(t->fifo);
        if (n > (int) (g.shm_size / frame))
            n = g.shm_size / frame;
        if (n == 0) {
            t->primed = 0;          /* ran dry: buffer up to the prebuffer again */
        } else {
            void *dst = g.shm;
            n = av_audio_fifo_read(t->fifo, &dst, n);
            /* The elapsed time is where the PCM handed out now starts. */
            seconds = t->base_sec + (double) t->handed_out / t->info.rate;
            t->handed_out += n;
            g.shown = t->info;
            ret = n * frame;
            pthread_cond_broadcast(&g.cond);
        }
    }
    UNLOCK();
    seek_complete(env, thiz, seeks);
    if (seconds >= 0) {
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "seconds", "D");
        if (f)
            (*env)->SetDoubleField(env, thiz, f, seconds);
    }
    return ret;
}

/* Seeks the track being played out (the oldest) to the given second, then calls onSeekComplete()
 * (also on failure).  While another thread reads that track, the seek runs when its read returns;
 * once the decode thread has left it, getRawAudio() decodes it again. */
JNIEXPORT jboolean JNICALL FN(seekToTimestamp)(JNIEnv *env, jobject thiz, jint secs)
{
    Track *t;
    int ok = 0, seeks = 1;

    LOCK();
    t = g.head;
    if (t) {
        t->seek_to = secs < 0 ? 0 : secs;
        if (t->busy) {
            UNLOCK();
            return JNI_TRUE;
        }
        t->busy = 1;
        seeks = end_io(t, &ok);
    }
    UNLOCK();
    seek_complete(env, thiz, seeks);
    return ok ? JNI_TRUE : JNI_FALSE;
}
