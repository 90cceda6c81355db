/*
 * Stand-in for the native scanner library that the Scanner downloads from dllurl and System.loads
 * (a device: no real scanner here). It implements ep.clients.ScannerInterface's native methods and
 * "scans" by copying the page images (*.jpg, *.jpeg, in name order) of the feeder folder named by the
 * environment variable ERAD_SCANNER_FEEDER to <base>_0.<type>, <base>_1.<type>...
 * Without a feeder folder there is no scanner: isDriverValid() returns 0. Each call is logged to stderr.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o eRADscanx64.dll scanner.c
 */
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static char export_type[16] = "JPG";

static const char *feeder(void) { return getenv("ERAD_SCANNER_FEEDER"); }

static int is_page(const char *name) {
    const char *dot = strrchr(name, '.');
    return dot && (strcasecmp(dot, ".jpg") == 0 || strcasecmp(dot, ".jpeg") == 0);
}

static int by_name(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    char buf[65536];
    size_t n;
    int ok = in && out;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
    if (in) fclose(in);
    if (out) fclose(out);
    return ok;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_nativeInit(JNIEnv *env, jclass cls) {
    fprintf(stderr, "scanner stand-in: init, feeder %s\n", feeder() ? feeder() : "(none)");
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_nativeRelease(JNIEnv *env, jclass cls) {
    fprintf(stderr, "scanner stand-in: release\n");
    fflush(stderr);
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_isDriverValid(JNIEnv *env, jclass cls) {
    DIR *dir = feeder() ? opendir(feeder()) : NULL;
    if (dir == NULL) return 0;
    closedir(dir);
    return 1;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_setExportFileType(JNIEnv *env, jclass cls, jstring type, jint quality) {
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    snprintf(export_type, sizeof export_type, "%s", t);
    (*env)->ReleaseStringUTFChars(env, type, t);
    fprintf(stderr, "scanner stand-in: export type %s, quality %d\n", export_type, (int)quality);
    fflush(stderr);
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_scan(JNIEnv *env, jclass cls, jstring baseName, jboolean interfaceVisible) {
    DIR *dir = feeder() ? opendir(feeder()) : NULL;
    char *names[1000];
    int count = 0, pages = 0;
    struct dirent *entry;
    if (dir == NULL) return 0;
    while ((entry = readdir(dir)) != NULL && count < 1000)
        if (is_page(entry->d_name)) names[count++] = strdup(entry->d_name);
    closedir(dir);
    qsort(names, count, sizeof names[0], by_name);

    const char *base = (*env)->GetStringUTFChars(env, baseName, NULL);
    for (int i = 0; i < count; i++) {
        char from[4096], to[4096];
        snprintf(from, sizeof from, "%s/%s", feeder(), names[i]);
        snprintf(to, sizeof to, "%s_%d.%s", base, pages, export_type);
        if (copy_file(from, to)) pages++;
        free(names[i]);
    }
    fprintf(stderr, "scanner stand-in: scan to %s, interface %s, %d pages\n", base, interfaceVisible ? "shown" : "hidden", pages);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, baseName, base);
    return pages;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_selectSource(JNIEnv *env, jclass cls) {
    fprintf(stderr, "scanner stand-in: select source (the feeder folder %s)\n", feeder() ? feeder() : "(none)");
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_setDefaults(JNIEnv *env, jclass cls) {
    fprintf(stderr, "scanner stand-in: set defaults\n");
    fflush(stderr);
}
