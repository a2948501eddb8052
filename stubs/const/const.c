/*
 * Stand-in for the app's native library "const" (libconst.so), which the tree does not hold.
 * Const.get(i) answers the value that the run supplies in the system property
 * "raltetro.const.<i>" (0: the API client id, 1: the user store's encryption key, 2: the Twitter
 * secret), or null when the run supplies none. It holds no value of its own.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_jp_raltetro_dokonokoapp_Const_get(JNIEnv *env, jobject self, jint i) {
    char name[32];
    snprintf(name, sizeof name, "raltetro.const.%d", (int) i);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
}
