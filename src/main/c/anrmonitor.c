/* TODO(#6): the SIGQUIT handler of CaptureANRService. */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_tordenix_rum_capture_anr_CaptureANRService_registerSigQuitHandler(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}
