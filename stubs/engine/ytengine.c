/*
 * Stand-in for the native game engine YTEngine (the real one is not here). It implements every
 * native method that the Java layer declares; each one writes a single line through
 * android.util.Log.i under the tag "YTEngine": the method's name and its arguments. No game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void logLine(JNIEnv *env, const char *fmt, ...)
{
    char buf[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "YTEngine"), (*env)->NewStringUTF(env, buf));
}

/* Modified UTF-8 of a Java string; the caller releases it with rel(). */
static const char *str(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void rel(JNIEnv *env, jstring s, const char *c)
{
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define S(x) (x ? x : "null")

static void logBytes(JNIEnv *env, const char *prefix, jbyteArray b)
{
    jsize n = b ? (*env)->GetArrayLength(env, b) : 0;
    char text[4096];
    if (n >= (jsize)sizeof text) n = sizeof text - 1;
    if (n) (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)text);
    text[n] = 0;
    logLine(env, "%s%s", prefix, text);
}

#define RENDERER(name) JNIEXPORT void JNICALL Java_com_tortara_Render_NdkGLRenderer_##name
#define PLATFORM(name) JNIEXPORT void JNICALL Java_com_tortara_platform_NDKPlatform_##name

RENDERER(onNdkDrawFrame)(JNIEnv *env, jclass c) { logLine(env, "onNdkDrawFrame"); }

RENDERER(onNdkSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h, jint type)
{
    logLine(env, "onNdkSurfaceChanged %d %d %d", w, h, type);
}

RENDERER(nativeStartUpdate)(JNIEnv *env, jclass c, jstring xml, jstring url, jstring checking,
        jstring updating, jint localSize, jstring bg, jint sizeType, jfloat w, jfloat h, jint wait)
{
    const char *a = str(env, xml), *b = str(env, url), *d = str(env, checking), *e = str(env, updating), *f = str(env, bg);
    logLine(env, "nativeStartUpdate %s|%s|%s|%s|%d|%s|%d|%.2f|%.2f|%d", S(a), S(b), S(d), S(e), localSize, S(f), sizeType, w, h, wait);
    rel(env, xml, a); rel(env, url, b); rel(env, checking, d); rel(env, updating, e); rel(env, bg, f);
}

RENDERER(nativeStartGame)(JNIEnv *env, jclass c, jint local, jint check)
{
    logLine(env, "nativeStartGame %d %d", local, check);
}

RENDERER(nativeOpenglInit)(JNIEnv *env, jclass c, jstring path, jstring pkg, jstring mac, jobject assets, jstring agent)
{
    const char *a = str(env, path), *b = str(env, pkg), *d = str(env, mac), *e = str(env, agent);
    logLine(env, "nativeOpenglInit %s|%s|%s|%s|%s", S(a), S(b), S(d), assets ? "assets" : "null", S(e));
    rel(env, path, a); rel(env, pkg, b); rel(env, mac, d); rel(env, agent, e);
}

RENDERER(nativeOpenglClear)(JNIEnv *env, jclass c) { logLine(env, "nativeOpenglClear"); }

RENDERER(nativeHandleTouches)(JNIEnv *env, jclass c, jint type, jint id, jfloat x, jfloat y)
{
    logLine(env, "nativeHandleTouches %d %d %.1f %.1f", type, id, x, y);
}

RENDERER(nativeTimerCome)(JNIEnv *env, jclass c) { logLine(env, "nativeTimerCome"); }

RENDERER(nativeInsertText)(JNIEnv *env, jclass c, jstring text, jint action)
{
    const char *a = str(env, text);
    logLine(env, "nativeInsertText %s|%d", S(a), action);
    rel(env, text, a);
}

RENDERER(nativeInputRect)(JNIEnv *env, jclass c, jint action, jint x, jint y, jbyteArray content)
{
    char prefix[64];
    snprintf(prefix, sizeof prefix, "nativeInputRect %d %d %d ", action, x, y);
    logBytes(env, prefix, content);
}

RENDERER(nativeMemoryWarning)(JNIEnv *env, jclass c, jint warning)
{
    logLine(env, "nativeMemoryWarning %d", warning);
}

RENDERER(nativeAlertOK)(JNIEnv *env, jclass c, jint type, jint num, jstring text, jstring data)
{
    const char *a = str(env, text), *b = str(env, data);
    logLine(env, "nativeAlertOK %d %d %s|%s", type, num, S(a), S(b));
    rel(env, text, a); rel(env, data, b);
}

JNIEXPORT void JNICALL Java_com_tortara_Render_DipanGLSurfaceView_callJNIByte(JNIEnv *env, jclass c, jbyteArray bytes)
{
    logBytes(env, "callJNIByte ", bytes);
}

PLATFORM(nativePlatLogs)(JNIEnv *env, jclass c, jstring text)
{
    const char *a = str(env, text);
    logLine(env, "nativePlatLogs %s", S(a));
    rel(env, text, a);
}

PLATFORM(SendToEngineSocialtoLua)(JNIEnv *env, jclass c, jint type, jint result, jstring content, jint flag)
{
    const char *a = str(env, content);
    logLine(env, "SendToEngineSocialtoLua %d %d %s|%d", type, result, S(a), flag);
    rel(env, content, a);
}

PLATFORM(NDKPlatformAppOnPause)(JNIEnv *env, jclass c, jint paused)
{
    logLine(env, "NDKPlatformAppOnPause %d", paused);
}

PLATFORM(NDKPlatformInit)(JNIEnv *env, jclass c) { logLine(env, "NDKPlatformInit"); }

JNIEXPORT void JNICALL Java_com_tortara_platform_NdkToJava_InitRender(JNIEnv *env, jobject self, jstring pkg)
{
    const char *a = str(env, pkg);
    logLine(env, "InitRender %s", S(a));
    rel(env, pkg, a);
}
