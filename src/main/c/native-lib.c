/*
 * native-lib: the app's native root probes (AppTimeDiff.action, MSign.action,
 * Registration.action and Native.isGodExist). The checks are made with system calls, below
 * the Java file API that hooking tools patch.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* 0 when the path exists (a hit), -1 otherwise; a relative path is taken from the working
 * directory, which is "/" in an app process. */
static jint probe(JNIEnv *env, jstring path) {
    if (path == NULL) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -1;
    struct stat st;
    int found = stat(p, &st) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return found ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_au_com_belvivik_msign_AppTimeDiff_action(JNIEnv *env, jclass cls, jstring path) {
    return probe(env, path);
}

JNIEXPORT jint JNICALL
Java_au_com_belvivik_msign_MSign_action(JNIEnv *env, jclass cls, jstring path) {
    return probe(env, path);
}

JNIEXPORT jint JNICALL
Java_au_com_belvivik_msign_Registration_action(JNIEnv *env, jclass cls, jstring path) {
    return probe(env, path);
}

/* True when filename exists in one of the directories, or one of the strings appears in the
 * process's mount table. */
JNIEXPORT jboolean JNICALL
Java_au_com_belvivik_msign_Native_isGodExist(JNIEnv *env, jclass cls, jobjectArray paths,
                                             jstring filename, jobjectArray blps) {
    jboolean found = JNI_FALSE;
    const char *name = filename != NULL ? (*env)->GetStringUTFChars(env, filename, NULL) : NULL;
    jsize n = paths != NULL ? (*env)->GetArrayLength(env, paths) : 0;
    for (jsize i = 0; i < n && !found && name != NULL; i++) {
        jstring dir = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        if (dir == NULL) continue;
        const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
        size_t len = strlen(d) + strlen(name) + 1;
        char *full = malloc(len);
        if (full != NULL) {
            snprintf(full, len, "%s%s", d, name);
            struct stat st;
            if (stat(full, &st) == 0) found = JNI_TRUE;
            free(full);
        }
        (*env)->ReleaseStringUTFChars(env, dir, d);
        (*env)->DeleteLocalRef(env, dir);
    }
    if (name != NULL) (*env)->ReleaseStringUTFChars(env, filename, name);

    jsize m = blps != NULL ? (*env)->GetArrayLength(env, blps) : 0;
    FILE *f = !found && m > 0 ? fopen("/proc/self/mounts", "r") : NULL;
    if (f != NULL) {
        char line[1024];
        while (!found && fgets(line, sizeof line, f) != NULL) {
            for (jsize i = 0; i < m && !found; i++) {
                jstring s = (jstring) (*env)->GetObjectArrayElement(env, blps, i);
                if (s == NULL) continue;
                const char *b = (*env)->GetStringUTFChars(env, s, NULL);
                if (*b != '\0' && strstr(line, b) != NULL) found = JNI_TRUE;
                (*env)->ReleaseStringUTFChars(env, s, b);
                (*env)->DeleteLocalRef(env, s);
            }
        }
        fclose(f);
    }
    return found;
}
