/*
 * The SIGQUIT handler of CaptureANRService. The handler only writes a byte to a pipe (which is
 * async-signal-safe); a watcher thread reads the pipe, attached to the JVM, and calls the static
 * CaptureANRService.onSigQuitReceived() on the class that registered it. The class is kept as a
 * global ref because the watcher thread's FindClass would not see a class of a child class loader.
 * The action that was installed before is kept, and the handler hands the signal on to it.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <unistd.h>

static JavaVM *g_vm;
static jclass g_class;
static jmethodID g_callback;
static int g_pipe[2] = {-1, -1};
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct sigaction g_previous;

static void on_sigquit(int sig, siginfo_t *info, void *context) {
    int saved = errno;
    char c = 1;
    if (write(g_pipe[1], &c, 1) < 0) {
        /* the pipe is full: a wake-up is already pending */
    }
    errno = saved;
    if (g_previous.sa_handler == SIG_DFL || g_previous.sa_handler == SIG_IGN) {
        return;
    }
    if (g_previous.sa_flags & SA_SIGINFO) {
        g_previous.sa_sigaction(sig, info, context);
    } else {
        g_previous.sa_handler(sig);
    }
}

static void *watch(void *arg) {
    JNIEnv *env;
    sigset_t set;
    char c;
    (void) arg;
    /* Java threads block SIGQUIT; this thread takes it so the signal always has a taker. */
    sigemptyset(&set);
    sigaddset(&set, SIGQUIT);
    pthread_sigmask(SIG_UNBLOCK, &set, NULL);
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        ssize_t n = read(g_pipe[0], &c, 1);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n <= 0) {
            break;
        }
        (*env)->CallStaticVoidMethod(env, g_class, g_callback);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Installs the handler once per process; later calls return JNI_TRUE without change. */
JNIEXPORT jboolean JNICALL
Java_com_tordenix_rum_capture_anr_CaptureANRService_registerSigQuitHandler(JNIEnv *env, jclass clazz) {
    jboolean ok = JNI_FALSE;
    pthread_t thread;
    struct sigaction sa;

    pthread_mutex_lock(&g_lock);
    if (g_class != NULL) {
        pthread_mutex_unlock(&g_lock);
        return JNI_TRUE;
    }
    if ((*env)->GetJavaVM(env, &g_vm) != JNI_OK) {
        goto out;
    }
    g_callback = (*env)->GetStaticMethodID(env, clazz, "onSigQuitReceived", "()V");
    if (g_callback == NULL) {
        goto out;
    }
    if (pipe(g_pipe) != 0) {
        goto out;
    }
    g_class = (jclass) (*env)->NewGlobalRef(env, clazz);
    if (pthread_create(&thread, NULL, watch, NULL) != 0) {
        (*env)->DeleteGlobalRef(env, g_class);
        g_class = NULL;
        close(g_pipe[0]);
        close(g_pipe[1]);
        goto out;
    }
    pthread_detach(thread);

    sa.sa_sigaction = on_sigquit;
    sigemptyset(&sa.sa_mask);
    sa.sa_flags = SA_RESTART | SA_SIGINFO;
    ok = sigaction(SIGQUIT, &sa, &g_previous) == 0 ? JNI_TRUE : JNI_FALSE;
out:
    pthread_mutex_unlock(&g_lock);
    return ok;
}
