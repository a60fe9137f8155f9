// Stand-in for the app's hidden libsignature in this project: signature() returns the lowercase hex MD5 of the input's UTF-8 bytes.
#include <jni.h>
#include <stdlib.h>
#include "md5.h"

/* The UTF-8 bytes of s, from String.getBytes("UTF-8"); the caller frees them. */
static unsigned char *utf8(JNIEnv *env, jstring s, jsize *len) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) buf);
    return buf;
}

JNIEXPORT jstring JNICALL
Java_com_weibo_xvideo_util_SignatureUtil_signature(JNIEnv *env, jobject thiz, jobject context, jstring input) {
    jsize len;
    char hex[33];
    if (input == NULL) return NULL;
    unsigned char *bytes = utf8(env, input, &len);
    if (bytes == NULL) return NULL;
    md5_hex(bytes, (size_t) len, hex);
    free(bytes);
    return (*env)->NewStringUTF(env, hex);
}
