/*
 * Stand-in for libff9launcher, the .7z unpacker ModDownloader calls: a small one handing on to
 * libarchive. nativeUn7z unpacks every entry below the destination, refusing one whose path would
 * leave it (as ModDownloader.unzip does), and gives null or the error's text; nativeUn7zProgress
 * gives {bytes done, bytes in all} while it runs; nativeUn7zCancel makes it stop with "cancelled".
 */
#include <archive.h>
#include <archive_entry.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include "com_nortevia_ModDownloader.h"

static volatile int running, cancel;
static volatile jlong done, total;

/* A ".." part would leave the destination (a leading '/' stays below it, as in unzip). */
static int escapes(const char *p) {
    for (const char *s = p; (s = strstr(s, "..")); s += 2)
        if ((s == p || s[-1] == '/') && (s[2] == 0 || s[2] == '/')) return 1;
    return 0;
}

static struct archive *open7z(const char *path) {
    struct archive *a = archive_read_new();
    archive_read_support_format_7zip(a);
    archive_read_open_filename(a, path, 1 << 16);
    return a;
}

static const char *unpack(const char *path, const char *dest, char *error, size_t size) {
    struct archive_entry *e;
    // first the sizes, read from the headers alone, for the progress
    struct archive *a = open7z(path), *w = NULL, *from = a;
    const char *failed = error;
    int r;
    while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK) total += archive_entry_size(e);
    if (r != ARCHIVE_EOF) goto fail;
    archive_read_free(a);
    from = a = open7z(path);
    w = archive_write_disk_new();
    // a symlink in the archive may not lead an entry out either
    archive_write_disk_set_options(w, ARCHIVE_EXTRACT_SECURE_SYMLINKS);
    while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK) {
        const char *name = archive_entry_pathname(e);
        if (escapes(name)) {
            snprintf(error, size, "the archive has a bad path: %s", name);
            goto end;
        }
        char target[4096];
        snprintf(target, sizeof target, "%s/%s", dest, name);
        archive_entry_set_pathname(e, target);
        from = w;
        if (archive_write_header(w, e) < ARCHIVE_WARN) goto fail;
        const void *buf;
        size_t n;
        la_int64_t at;
        while ((r = archive_read_data_block(a, &buf, &n, &at)) == ARCHIVE_OK) {
            if (cancel) { failed = "cancelled"; goto end; }
            if (archive_write_data_block(w, buf, n, at) < ARCHIVE_OK) goto fail;
            done += n;
        }
        if (archive_write_finish_entry(w) < ARCHIVE_WARN) goto fail;
        from = a;
        if (r != ARCHIVE_EOF) goto fail;
    }
    if (r == ARCHIVE_EOF) failed = NULL;
fail:
    if (failed) snprintf(error, size, "%s", archive_error_string(from));
end:
    if (w) archive_write_free(w);
    archive_read_free(a);
    return failed;
}

JNIEXPORT jstring JNICALL Java_com_nortevia_ModDownloader_nativeUn7z(JNIEnv *env, jclass c,
        jstring jarchive, jstring jdest) {
    const char *path = (*env)->GetStringUTFChars(env, jarchive, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    char error[1024];
    cancel = 0;
    done = total = 0;
    running = 1;
    const char *failed = unpack(path, dest, error, sizeof error);
    running = 0;
    (*env)->ReleaseStringUTFChars(env, jarchive, path);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    return failed ? (*env)->NewStringUTF(env, failed) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_com_nortevia_ModDownloader_nativeUn7zProgress(JNIEnv *env,
        jclass c) {
    if (!running) return NULL;
    jlong p[2] = {done, total};
    jlongArray a = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, a, 0, 2, p);
    return a;
}

JNIEXPORT void JNICALL Java_com_nortevia_ModDownloader_nativeUn7zCancel(JNIEnv *env, jclass c) {
    cancel = 1;
}
