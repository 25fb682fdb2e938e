/*
 * Stand-in for the game engine, libff9, whose natives GameActivity calls. No game runs here: it
 * writes what it is handed into the log file nativeRun is given (stderr before that), counts frames
 * while a surface is set, and answers from the FF9_TEST_ variables GameActivity sets from
 * files/env.txt: FF9_TEST_NAME (a name the game asks for), FF9_TEST_RUMBLE (the rumble level),
 * FF9_TEST_ACHIEVEMENTS (ids appended to the file $FF9_ACHIEVEMENTS names), FF9_TEST_COMPANION (the
 * panels' JSON state) and FF9_TEST_RUN_MS (the run ends after that many ms). Into the folder
 * FF9_UI_SOUNDS names it writes the menu sounds the game's files would give, as plain short tones.
 * Each run starts with the state a new process has (its process is a new one) and closes its log
 * at the end; a run whose process ended, when a new one starts, does nothing more and never returns.
 * It also holds the native setenv of the phone stand-in ShadowLinuxEnv (stubs/phone), so that
 * android.system.Os.setenv reaches this process's environment under Robolectric, and PhoneHost's
 * engineGone, what the end of the ':game' process takes away.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>
#include <unistd.h>
#include <vorbis/vorbisenc.h>
#include "com_nortevia_GameActivity.h"

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *out;
static volatile int surface, frames, textOpen, rumble;
static char *name, *companion;
static int pad[7] = {-1};
static volatile int run;   /* the newest run */

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    pthread_mutex_lock(&lock);
    FILE *f = out ? out : stderr;
    vfprintf(f, fmt, ap);
    fputc('\n', f);
    fflush(f);
    pthread_mutex_unlock(&lock);
    va_end(ap);
}

/* Achievement ids, comma separated, appended one a line. */
static void unlock(const char *ids) {
    const char *path = getenv("FF9_ACHIEVEMENTS");
    FILE *f = path ? fopen(path, "a") : NULL;
    if (!f) { say("achievements: no file to write"); return; }
    char *copy = strdup(ids), *save, *id;
    for (id = strtok_r(copy, ", ", &save); id; id = strtok_r(NULL, ", ", &save)) {
        fprintf(f, "%s\n", id);
        say("achievement %s", id);
    }
    free(copy);
    fclose(f);
}

/* What a process's engine held for the app, as a new process has it; called with lock held. */
static void forget(void) {
    textOpen = rumble = 0;
    free(name);
    name = companion = NULL;
    pad[0] = -1;
}

static void page(FILE *f, ogg_page *og) {
    fwrite(og->header, 1, og->header_len, f);
    fwrite(og->body, 1, og->body_len, f);
}

/* The menu sounds, 101.ogg (cancel), 102.ogg (buzzer), 103.ogg (cursor): a short fading tone each,
 * Ogg Vorbis through libvorbisenc, mono at 22050 Hz. */
static void sounds(const char *dir) {
    static const struct { int id; float hz, secs; } tone[] = {{101, 440, 0.15f}, {102, 140, 0.3f}, {103, 880, 0.06f}};
    mkdir(dir, 0755);
    for (int i = 0; i < 3; i++) {
        char path[4096];
        snprintf(path, sizeof path, "%s/%d.ogg", dir, tone[i].id);
        FILE *f = fopen(path, "wb");
        if (!f) { say("sound %s: cannot write", path); continue; }
        vorbis_info vi;
        vorbis_comment vc;
        vorbis_dsp_state vd;
        vorbis_block vb;
        ogg_stream_state os;
        ogg_page og;
        ogg_packet id, comment, code, op;
        vorbis_info_init(&vi);
        vorbis_encode_init_vbr(&vi, 1, 22050, 0.4f);
        vorbis_comment_init(&vc);
        vorbis_analysis_init(&vd, &vi);
        vorbis_block_init(&vd, &vb);
        ogg_stream_init(&os, tone[i].id);
        vorbis_analysis_headerout(&vd, &vc, &id, &comment, &code);
        ogg_stream_packetin(&os, &id);
        ogg_stream_packetin(&os, &comment);
        ogg_stream_packetin(&os, &code);
        while (ogg_stream_flush(&os, &og)) page(f, &og);
        int n = (int) (22050 * tone[i].secs);
        float **pcm = vorbis_analysis_buffer(&vd, n);
        for (int k = 0; k < n; k++)
            pcm[0][k] = 0.5f * sinf(2 * (float) M_PI * tone[i].hz * k / 22050) * (n - k) / n;
        vorbis_analysis_wrote(&vd, n);
        vorbis_analysis_wrote(&vd, 0);
        while (vorbis_analysis_blockout(&vd, &vb) == 1) {
            vorbis_analysis(&vb, NULL);
            vorbis_bitrate_addblock(&vb);
            while (vorbis_bitrate_flushpacket(&vd, &op)) {
                ogg_stream_packetin(&os, &op);
                while (ogg_stream_pageout(&os, &og)) page(f, &og);
            }
        }
        while (ogg_stream_flush(&os, &og)) page(f, &og);
        ogg_stream_clear(&os);
        vorbis_block_clear(&vb);
        vorbis_dsp_clear(&vd);
        vorbis_comment_clear(&vc);
        vorbis_info_clear(&vi);
        fclose(f);
        say("sound %s", path);
    }
}

JNIEXPORT jint JNICALL Java_com_nortevia_GameActivity_nativeRun(JNIEnv *env, jclass c,
        jstring jfiles, jstring jlog) {
    const char *files = (*env)->GetStringUTFChars(env, jfiles, NULL);
    const char *log = (*env)->GetStringUTFChars(env, jlog, NULL);
    FILE *f = fopen(log, "w");
    pthread_mutex_lock(&lock);
    if (out) fclose(out);   /* an ended process's run */
    out = f;
    int mine = ++run;
    forget();
    frames = 0;
    pthread_mutex_unlock(&lock);
    say("start files=%s surface=%s", files, surface ? "set" : "none");
    (*env)->ReleaseStringUTFChars(env, jfiles, files);
    (*env)->ReleaseStringUTFChars(env, jlog, log);
    for (char **e = environ; *e; e++)
        if (strncmp(*e, "FF9_", 4) == 0) say("env %s", *e);
    const char *v;
    if ((v = getenv("FF9_TEST_ACHIEVEMENTS")) && *v) unlock(v);
    if ((v = getenv("FF9_TEST_COMPANION")) && *v) companion = strdup(v);
    if ((v = getenv("FF9_TEST_RUMBLE"))) rumble = (int) strtol(v, NULL, 0);
    long long runMs = (v = getenv("FF9_TEST_RUN_MS")) ? atoll(v) : -1, start = now_ms();
    pthread_mutex_lock(&lock);
    if ((v = getenv("FF9_TEST_NAME")) && *v) name = strdup(v);
    pthread_mutex_unlock(&lock);
    if ((v = getenv("FF9_UI_SOUNDS")) && *v) sounds(v);
    // one frame each 16 ms while there is a surface to draw to
    while (runMs < 0 || now_ms() - start < runMs) {
        usleep(16000);
        while (run != mine) sleep(60);   /* its process has ended */
        if (surface) frames++;
    }
    say("end after %lld ms, %d frames", now_ms() - start, frames);
    pthread_mutex_lock(&lock);
    if (run == mine && out) { fclose(out); out = NULL; surface = 0; }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_nortevia_GameActivity_nativeSetSurface(JNIEnv *env, jclass c,
        jobject s) {
    surface = s != NULL;
    say("surface %s", surface ? "set" : "cleared");
}

JNIEXPORT void JNICALL Java_com_nortevia_GameActivity_nativePad(JNIEnv *env, jclass c,
        jint b, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    int now[7] = {b, lt, rt, lx, ly, rx, ry};
    pthread_mutex_lock(&lock);
    int same = memcmp(now, pad, sizeof now) == 0;
    memcpy(pad, now, sizeof now);
    pthread_mutex_unlock(&lock);
    if (!same) say("pad buttons=0x%04x lt=%d rt=%d left=%d,%d right=%d,%d",
            b, lt, rt, lx, ly, rx, ry);
}

/* The name is asked for once; the text field stays open until the reply. */
JNIEXPORT jstring JNICALL Java_com_nortevia_GameActivity_nativeTextRequest(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    char *asked = name;
    name = NULL;
    if (asked) textOpen = 1;
    pthread_mutex_unlock(&lock);
    if (!asked) return NULL;
    say("name asked: %s", asked);
    jstring s = (*env)->NewStringUTF(env, asked);
    free(asked);
    return s;
}

JNIEXPORT void JNICALL Java_com_nortevia_GameActivity_nativeTextReply(JNIEnv *env, jclass c,
        jstring text) {
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    say("name reply: %s", t);
    (*env)->ReleaseStringUTFChars(env, text, t);
    textOpen = 0;
}

JNIEXPORT jboolean JNICALL Java_com_nortevia_GameActivity_nativeTextOpen(JNIEnv *env, jclass c) {
    return textOpen ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_nortevia_GameActivity_nativeFrames(JNIEnv *env, jclass c) {
    return frames;
}

JNIEXPORT jint JNICALL Java_com_nortevia_GameActivity_nativeRumble(JNIEnv *env, jclass c) {
    return rumble;
}

JNIEXPORT jstring JNICALL Java_com_nortevia_GameActivity_nativeCompanion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, companion ? companion : "{}");
}

JNIEXPORT void JNICALL Java_com_nortevia_GameActivity_nativeCommand(JNIEnv *env, jclass c,
        jint command) {
    say("command %d", command);
}

/*
 * PhoneHost.engineGone (stubs/phone): the ':game' process ended, and what its engine held for the
 * app with it; its run, if any, stops when the next one starts.
 */
JNIEXPORT void JNICALL Java_com_nortevia_phone_PhoneHost_engineGone(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    forget();
    surface = 0;
    pthread_mutex_unlock(&lock);
}

/* ShadowLinuxEnv.setenv (stubs/phone): the real setenv, which libcore cannot reach under Robolectric. */
JNIEXPORT void JNICALL Java_com_nortevia_phone_ShadowLinuxEnv_nativeSetenv(JNIEnv *env, jclass c,
        jstring jname, jstring jvalue, jboolean overwrite) {
    const char *n = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *v = jvalue ? (*env)->GetStringUTFChars(env, jvalue, NULL) : NULL;
    if (v) setenv(n, v, overwrite);
    else unsetenv(n);   /* ShadowLinuxEnv.restore: a name the app's process did not have */
    (*env)->ReleaseStringUTFChars(env, jname, n);
    if (v) (*env)->ReleaseStringUTFChars(env, jvalue, v);
}
