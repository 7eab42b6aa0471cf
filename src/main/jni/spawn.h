/*
 * Shared by the two JNI bridges: runs an FFmpeg executable (Debian's ffmpeg package, found on
 * PATH) as a child process with pipes on its stdin, stdout and stderr.
 */
#ifndef MEDIATOOLBOX_SPAWN_H
#define MEDIATOOLBOX_SPAWN_H

#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

extern char **environ;

/* The Java string array as a NULL-terminated argv; free with free_argv. */
static char **to_argv(JNIEnv *env, jobjectArray cmd, int *argc) {
    int n = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmd, i);
        const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
        (*env)->DeleteLocalRef(env, s);
    }
    *argc = n;
    return argv;
}

static void free_argv(char **argv) {
    for (char **a = argv; *a; a++) {
        free(*a);
    }
    free(argv);
}

/* Starts argv[0] from PATH; fds[0] writes its stdin, fds[1] and fds[2] read its stdout and stderr. */
static pid_t spawn_child(char **argv, int fds[3]) {
    int in[2], out[2], err[2];
    if (pipe(in) || pipe(out) || pipe(err)) {
        return -1;
    }
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, in[0], 0);
    posix_spawn_file_actions_adddup2(&actions, out[1], 1);
    posix_spawn_file_actions_adddup2(&actions, err[1], 2);
    int pipes[6] = {in[0], in[1], out[0], out[1], err[0], err[1]};
    for (int i = 0; i < 6; i++) {
        posix_spawn_file_actions_addclose(&actions, pipes[i]);
    }
    pid_t pid;
    int rc = posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(in[0]);
    close(out[1]);
    close(err[1]);
    fds[0] = in[1];
    fds[1] = out[0];
    fds[2] = err[0];
    if (rc != 0) {
        close(in[1]);
        close(out[0]);
        close(err[0]);
        return -1;
    }
    return pid;
}

/* Calls a void callback method that takes nothing or one string; a Java exception is logged and cleared. */
static void call_back(JNIEnv *env, jobject cb, const char *name, const char *message) {
    jclass cls = (*env)->GetObjectClass(env, cb);
    if (message == NULL) {
        (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, cls, name, "()V"));
    } else {
        jstring s = (*env)->NewStringUTF(env, message);
        (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V"), s);
        (*env)->DeleteLocalRef(env, s);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

#endif
