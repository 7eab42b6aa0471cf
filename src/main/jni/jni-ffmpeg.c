/*
 * FFmpegNativeJni.execute: runs the ffmpeg executable with the job's command and reports to the
 * FFmpegCallback: onStart, onProgress(size in bytes, bitrate in kbit/s, speed, media time in
 * seconds, input duration in seconds or 0 for a live source), then onFinish or onError. While it
 * runs it watches the object's isFFmpegStopRequested flag and, once set, stops ffmpeg as Ctrl-C
 * does, so the output is closed properly and the job still finishes.
 */
#include "spawn.h"

#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <sys/wait.h>
#include <time.h>

typedef struct {
    char buf[8192];
    size_t len;
} line_buffer;

typedef struct {
    double size, bitrate, speed, time_us;
    int duration;
    int duration_seen;
    char last_error[1024];
} job_state;

static double value_of(const char *line) {
    return strtod(strchr(line, '=') + 1, NULL);
}

/* One key=value line of ffmpeg's -progress output; the "progress=" key ends a report. */
static void progress_line(JNIEnv *env, jobject cb, job_state *st, const char *line) {
    if (!strchr(line, '=')) {
        return;
    }
    if (!strncmp(line, "total_size=", 11)) st->size = value_of(line);
    else if (!strncmp(line, "bitrate=", 8)) st->bitrate = value_of(line);
    else if (!strncmp(line, "speed=", 6)) st->speed = value_of(line);
    else if (!strncmp(line, "out_time_us=", 12)) st->time_us = value_of(line);
    else if (!strncmp(line, "progress=", 9)) {
        jclass cls = (*env)->GetObjectClass(env, cb);
        jmethodID m = (*env)->GetMethodID(env, cls, "onProgress", "(JDDII)V");
        (*env)->CallVoidMethod(env, cb, m, (jlong) st->size, st->bitrate, st->speed,
                               (jint) (st->time_us / 1000000), (jint) st->duration);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
}

/* One line of ffmpeg's log: the first input's "Duration: hh:mm:ss.xx" ("N/A" for live), and the
 * last line kept as the error message. */
static void log_line(job_state *st, const char *line) {
    const char *d = strstr(line, "Duration: ");
    if (d && !st->duration_seen) {
        int h, m;
        double s;
        if (sscanf(d + 10, "%d:%d:%lf", &h, &m, &s) == 3) {
            st->duration = h * 3600 + m * 60 + (int) s;
        }
        st->duration_seen = 1;
    }
    if (*line) {
        snprintf(st->last_error, sizeof st->last_error, "%s", line);
    }
}

/* Reads what the pipe has and hands on each whole line; returns 0 at end of file. */
static int read_lines(int fd, line_buffer *lb, JNIEnv *env, jobject cb, job_state *st, int is_progress) {
    ssize_t n = read(fd, lb->buf + lb->len, sizeof lb->buf - lb->len - 1);
    if (n <= 0) {
        return 0;
    }
    lb->len += n;
    lb->buf[lb->len] = 0;
    char *start = lb->buf, *nl;
    while ((nl = strpbrk(start, "\r\n"))) {
        *nl = 0;
        if (is_progress) progress_line(env, cb, st, start);
        else log_line(st, start);
        start = nl + 1;
    }
    lb->len = strlen(start);
    if (lb->len == sizeof lb->buf - 1) {
        lb->len = 0;
    }
    memmove(lb->buf, start, lb->len);
    return 1;
}

JNIEXPORT void JNICALL
Java_com_velrevel_mediatoolbox_tools_FFmpegNativeJni_execute(JNIEnv *env, jobject thiz, jobjectArray cmd, jobject cb) {
    int argc;
    char **given = to_argv(env, cmd, &argc);
    /* Progress goes to stdout as key=value reports. The log level is raised to info so that the
     * input's duration and any error reach the log pipe. */
    char **argv = calloc(argc + 4, sizeof(char *));
    int k = 0;
    argv[k++] = given[0];
    argv[k++] = "-nostats";
    argv[k++] = "-progress";
    argv[k++] = "pipe:1";
    for (int i = 1; i < argc; i++) {
        int is_level = i > 1 && (!strcmp(given[i - 1], "-v") || !strcmp(given[i - 1], "-loglevel"));
        argv[k++] = is_level ? "info" : given[i];
    }

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID stop_flag = (*env)->GetFieldID(env, cls, "isFFmpegStopRequested", "Z");
    int fds[3];
    pid_t pid = spawn_child(argv, fds);
    if (pid < 0) {
        call_back(env, cb, "onError", "ffmpeg cannot be started");
        free(argv);
        free_argv(given);
        return;
    }
    call_back(env, cb, "onStart", NULL);

    job_state st = {0};
    line_buffer out = {{0}, 0}, err = {{0}, 0};
    struct pollfd pfd[2] = {{fds[1], POLLIN, 0}, {fds[2], POLLIN, 0}};
    int open_pipes = 2;
    time_t stop_sent = 0;
    while (open_pipes > 0) {
        if (poll(pfd, 2, 200) > 0) {
            /* the log first: the input's duration is logged before any progress report */
            for (int i = 1; i >= 0; i--) {
                if (pfd[i].fd >= 0 && pfd[i].revents) {
                    if (!read_lines(pfd[i].fd, i == 0 ? &out : &err, env, cb, &st, i == 0)) {
                        close(pfd[i].fd);
                        pfd[i].fd = -1;
                        open_pipes--;
                    }
                }
            }
        }
        if ((*env)->GetBooleanField(env, thiz, stop_flag)) {
            if (!stop_sent) {
                kill(pid, SIGINT);
                stop_sent = time(NULL);
            } else if (time(NULL) - stop_sent > 5) {
                kill(pid, SIGKILL);
            }
        }
    }
    close(fds[0]);
    int status = 0;
    waitpid(pid, &status, 0);
    if (stop_sent || (WIFEXITED(status) && WEXITSTATUS(status) == 0)) {
        call_back(env, cb, "onFinish", "Done exec");
    } else {
        call_back(env, cb, "onError", st.last_error[0] ? st.last_error : "ffmpeg failed");
    }
    (*env)->DeleteLocalRef(env, cls);
    free(argv);
    free_argv(given);
}
