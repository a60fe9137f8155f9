// Stand-in for the app's hidden libweibosdkcore in this project: getDeviceIdNative() returns the lowercase hex MD5 of imei + imsi + mac (JNI modified UTF-8, which equals UTF-8 for these ASCII values).
#include <jni.h>
#include <stdlib.h>
#include "md5.h"

/* Appends the UTF-8 form of s (null counts as empty) to buf at *len; buf has room for cap bytes. */
static int append(JNIEnv *env, jstring s, char *buf, size_t *len, size_t cap) {
    if (s == NULL) return 1;
    jsize n = (*env)->GetStringUTFLength(env, s), chars = (*env)->GetStringLength(env, s);
    if (*len + n > cap) return 0;
    (*env)->GetStringUTFRegion(env, s, 0, chars, buf + *len);
    *len += n;
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_sina_deviceidjnisdk_DeviceId_getDeviceIdNative(JNIEnv *env, jobject thiz, jobject context,
                                                        jstring imei, jstring imsi, jstring mac) {
    char buf[1024], hex[33];
    size_t len = 0;
    if (!append(env, imei, buf, &len, sizeof buf) || !append(env, imsi, buf, &len, sizeof buf)
        || !append(env, mac, buf, &len, sizeof buf)) return NULL;
    md5_hex((unsigned char *) buf, len, hex);
    return (*env)->NewStringUTF(env, hex);
}
