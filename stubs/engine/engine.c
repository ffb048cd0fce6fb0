/*
 * Stand-in for the game's native engine library (libgame.so), which is not rebuilt.
 * It implements the Java layer's native methods (InAppBilling's two, GLAds' ten) and hands
 * each call on to the Java stand-in engine.NativeEngine, under the same name and signature.
 */
#include <jni.h>
#include <stdarg.h>

static void forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass engine = (*env)->FindClass(env, "engine/NativeEngine");
    if (engine == NULL)
        return;
    jmethodID method = (*env)->GetStaticMethodID(env, engine, name, sig);
    if (method != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, engine, method, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, engine);
}

#define IAB(name) Java_com_solsatra_android_ANMP_GloftZRHM_iab_InAppBilling_##name
#define ADS(name) Java_com_solsatra_glads_GLAds_##name

JNIEXPORT void JNICALL IAB(nativeInit)(JNIEnv *env, jclass cls, jobject context)
{
    forward(env, "nativeInit", "(Landroid/content/Context;)V", context);
}

JNIEXPORT jobject JNICALL IAB(nativeSendData)(JNIEnv *env, jclass cls, jobject bundle)
{
    jclass engine = (*env)->FindClass(env, "engine/NativeEngine");
    if (engine == NULL)
        return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, engine, "nativeSendData",
            "(Landroid/os/Bundle;)Landroid/os/Bundle;");
    jobject result = method == NULL ? NULL : (*env)->CallStaticObjectMethod(env, engine, method, bundle);
    (*env)->DeleteLocalRef(env, engine);
    return result;
}

JNIEXPORT void JNICALL ADS(nativeBannerChangeStateCallback)(JNIEnv *env, jclass cls, jint state)
{
    forward(env, "nativeBannerChangeStateCallback", "(I)V", state);
}

JNIEXPORT void JNICALL ADS(nativeCheckGLAdsMethods)(JNIEnv *env, jclass cls)
{
    forward(env, "nativeCheckGLAdsMethods", "()V");
}

JNIEXPORT void JNICALL ADS(nativeCheckRewardCallback)(JNIEnv *env, jclass cls, jstring profileId, jboolean v4vFlow)
{
    forward(env, "nativeCheckRewardCallback", "(Ljava/lang/String;Z)V", profileId, v4vFlow);
}

JNIEXPORT void JNICALL ADS(nativeFullScreenAdChangeStateCallback)(JNIEnv *env, jclass cls, jint state)
{
    forward(env, "nativeFullScreenAdChangeStateCallback", "(I)V", state);
}

JNIEXPORT void JNICALL ADS(nativeFullScreenAdWillDisplayCallback)(JNIEnv *env, jclass cls)
{
    forward(env, "nativeFullScreenAdWillDisplayCallback", "()V");
}

JNIEXPORT void JNICALL ADS(nativeFullScreenAdWillHideCallback)(JNIEnv *env, jclass cls, jboolean adTapped)
{
    forward(env, "nativeFullScreenAdWillHideCallback", "(Z)V", adTapped);
}

JNIEXPORT void JNICALL ADS(nativeFullScreenAdWillNotDisplayCallback)(JNIEnv *env, jclass cls, jint reason)
{
    forward(env, "nativeFullScreenAdWillNotDisplayCallback", "(I)V", reason);
}

JNIEXPORT void JNICALL ADS(nativeIngameRedirectTo)(JNIEnv *env, jclass cls, jstring url)
{
    forward(env, "nativeIngameRedirectTo", "(Ljava/lang/String;)V", url);
}

JNIEXPORT void JNICALL ADS(nativeNotifyAdAvailable)(JNIEnv *env, jclass cls, jstring adType, jint status)
{
    forward(env, "nativeNotifyAdAvailable", "(Ljava/lang/String;I)V", adType, status);
}

JNIEXPORT void JNICALL ADS(nativeTrackEvent)(JNIEnv *env, jclass cls, jint groupId, jint eventId,
        jint subEventId, jint creativeId, jint campaignId, jint locationId, jint durationSeconds,
        jstring adFormat, jstring extraData)
{
    forward(env, "nativeTrackEvent", "(IIIIIIILjava/lang/String;Ljava/lang/String;)V", groupId, eventId,
            subEventId, creativeId, campaignId, locationId, durationSeconds, adFormat, extraData);
}
