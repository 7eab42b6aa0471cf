/*
 * FFmpegNativeJni.probe: runs the ffprobe executable with the job's command and hands its JSON to
 * the FFmpegCallback's onFinish (ffprobe also prints JSON for an input it cannot read), or calls
 * onError when it printed nothing. A set isFFmpegStopRequested flag ends it.
 */
#include "spawn.h"

#include <poll.h>
#include <signal.h>
#include <sys/wait.h>

JNIEXPORT void JNICALL
Java_com_velrevel_mediatoolbox_tools_FFmpegNativeJni_probe(JNIEnv *env, jobject thiz, jobjectArray cmd, jobject cb) {
    int argc;
    char **argv = to_argv(env, cmd, &argc);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID stop_flag = (*env)->GetFieldID(env, cls, "isFFmpegStopRequested", "Z");
    int fds[3];
    pid_t pid = spawn_child(argv, fds);
    free_argv(argv);
    if (pid < 0) {
        call_back(env, cb, "onError", "ffprobe cannot be started");
        return;
    }
    call_back(env, cb, "onStart", NULL);

    size_t len = 0, cap = 65536;
    char *json = malloc(cap);
    char scratch[4096];
    struct pollfd pfd[2] = {{fds[1], POLLIN, 0}, {fds[2], POLLIN, 0}};
    int open_pipes = 2;
    while (open_pipes > 0) {
        if (poll(pfd, 2, 200) > 0) {
            for (int i = 0; i < 2; i++) {
                if (pfd[i].fd < 0 || !pfd[i].revents) {
                    continue;
                }
                if (len + sizeof scratch + 1 > cap) {
                    json = realloc(json, cap *= 2);
                }
                ssize_t n = read(pfd[i].fd, i == 0 ? json + len : scratch, sizeof scratch);
                if (n <= 0) {
                    close(pfd[i].fd);
                    pfd[i].fd = -1;
                    open_pipes--;
                } else if (i == 0) {
                    len += n;
                }
            }
        }
        if ((*env)->GetBooleanField(env, thiz, stop_flag)) {
            kill(pid, SIGKILL);
        }
    }
    close(fds[0]);
    waitpid(pid, NULL, 0);
    json[len] = 0;
    call_back(env, cb, len > 0 ? "onFinish" : "onError", len > 0 ? json : "ffprobe printed nothing");
    free(json);
    (*env)->DeleteLocalRef(env, cls);
}
