/*
 * Stand-in for the packer engine (libnxpack.so), the embedded script interpreter behind
 * PackNative's native methods. It runs the named script with this machine's python3 instead of an
 * interpreter inside the process: the given arguments, the process environment with the given
 * KEY=VALUE entries laid over it, output appended to the log. run0 returns the script's exit
 * code; packInterrupt stops the running script and run0 then returns 130.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;
static volatile int interrupted;

static char *copy(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Element i of a String[]; its local reference is let go at once, arrays can be long. */
static char *item(JNIEnv *env, jobjectArray a, int i) {
    jstring s = (*env)->GetObjectArrayElement(env, a, i);
    char *r = copy(env, s);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

/* The given entries, then each process entry whose key they do not set. */
static char **environment(JNIEnv *env, jobjectArray given) {
    int n = given ? (*env)->GetArrayLength(env, given) : 0, m = 0, k = 0;
    while (environ[m]) m++;
    char **out = calloc(n + m + 2, sizeof(char *));
    for (int i = 0; i < n; i++)
        out[k++] = item(env, given, i);
    out[k++] = strdup("PYTHONUNBUFFERED=1");
    for (int j = 0; j < m; j++) {
        size_t key = strcspn(environ[j], "=");
        int set = 0;
        for (int i = 0; i < k && !set; i++)
            set = strncmp(out[i], environ[j], key + 1) == 0;
        if (!set) out[k++] = strdup(environ[j]);
    }
    return out;
}

JNIEXPORT jint JNICALL Java_dev_daltavik_android_PackNative_run0(JNIEnv *env, jclass cls,
        jstring script, jobjectArray args, jobjectArray vars, jstring log) {
    interrupted = 0;
    int n = args ? (*env)->GetArrayLength(env, args) : 0;
    char **argv = calloc(n + 3, sizeof(char *));
    argv[0] = "python3";
    argv[1] = copy(env, script);
    for (int i = 0; i < n; i++)
        argv[i + 2] = item(env, args, i);
    char **envp = environment(env, vars);
    char *path = copy(env, log);
    posix_spawn_file_actions_t files;
    posix_spawn_file_actions_init(&files);
    posix_spawn_file_actions_addopen(&files, 1, path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    posix_spawn_file_actions_adddup2(&files, 1, 2);
    posix_spawn_file_actions_addopen(&files, 0, "/dev/null", O_RDONLY, 0);
    pid_t pid;
    int rc = posix_spawnp(&pid, "python3", &files, NULL, argv, envp);
    posix_spawn_file_actions_destroy(&files);
    if (rc == 0) {
        int status = 0, stopped = 0;
        struct timespec tick = {0, 50 * 1000 * 1000};
        for (;;) {
            pid_t done = waitpid(pid, &status, WNOHANG);
            if (done == pid) break;
            if (done < 0 && errno != EINTR) { status = 1 << 8; break; }
            if (interrupted && !stopped) { kill(pid, SIGTERM); stopped = 1; }
            nanosleep(&tick, NULL);
        }
        rc = stopped ? 130 : WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    } else {
        int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
        if (fd >= 0) {
            const char *m = "[RED] the packer engine cannot start python3\n";
            if (write(fd, m, strlen(m)) < 0) rc = 1;
            close(fd);
        }
        rc = 1;
    }
    for (int i = 1; i < n + 2; i++) free(argv[i]);
    free(argv);
    for (char **e = envp; *e; e++) free(*e);
    free(envp);
    free(path);
    return rc;
}

JNIEXPORT void JNICALL Java_dev_daltavik_android_PackNative_packInterrupt(JNIEnv *env, jclass cls) {
    interrupted = 1;
}
