/*
 * Stand-in for the game engine, libhockey2014: the real engine is not here and is not rebuilt.
 * Each native method that the Java layer declares records one line, "Class.method arg ...", with
 * strings and byte arrays as their text, arrays item by item and nulls as null. The line is
 * printed to stderr and kept until Java reads it back through host.Engine.drain(). No game logic:
 * methods that return something answer 0 or null (so DCLicensing.nativePlip never answers 2,
 * licensed, and DCLicensingGoogle.getGoogleValue gives no key).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct buffer { char *text; size_t length, size; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **lines = NULL;
static size_t line_count = 0, line_size = 0;

static void add_raw(struct buffer *b, const char *text, size_t length)
{
    if (b->length + length + 1 > b->size) {
        b->size = (b->length + length + 1) * 2;
        b->text = realloc(b->text, b->size);
    }
    memcpy(b->text + b->length, text, length);
    b->length += length;
    b->text[b->length] = 0;
}

/* Appends a space (but not first), then the text */
static void add_text(struct buffer *b, const char *text)
{
    if (b->length > 0)
        add_raw(b, " ", 1);
    add_raw(b, text, strlen(text));
}

static void add_format(struct buffer *b, const char *format, ...)
{
    char text[64];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    add_text(b, text);
}

static void add_long(struct buffer *b, long long value) { add_format(b, "%lld", value); }

static void add_double(struct buffer *b, double value, int digits) { add_format(b, "%.*g", digits, value); }

static void add_string(struct buffer *b, JNIEnv *env, jstring value)
{
    if (value == NULL) {
        add_text(b, "null");
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    add_text(b, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

/* The bytes as text; what is not printable ASCII shows as '?' */
static void add_bytes(struct buffer *b, JNIEnv *env, jbyteArray value)
{
    if (value == NULL) {
        add_text(b, "null");
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    char *text = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, value, 0, length, (jbyte *)text);
    for (jsize i = 0; i < length; ++i)
        if (text[i] < 32 || text[i] > 126)
            text[i] = '?';
    text[length] = 0;
    add_text(b, text);
    free(text);
}

static void add_item(struct buffer *b, jsize index, jsize length, const char *text)
{
    if (index > 0)
        add_raw(b, ", ", 2);
    add_raw(b, text, strlen(text));
    if (index == length - 1)
        add_raw(b, "]", 1);
}

static void add_strings(struct buffer *b, JNIEnv *env, jobjectArray value)
{
    if (value == NULL) {
        add_text(b, "null");
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    add_text(b, length > 0 ? "[" : "[]");
    for (jsize i = 0; i < length; ++i) {
        jstring item = (*env)->GetObjectArrayElement(env, value, i);
        const char *text = item != NULL ? (*env)->GetStringUTFChars(env, item, NULL) : "null";
        add_item(b, i, length, text);
        if (item != NULL)
            (*env)->ReleaseStringUTFChars(env, item, text);
    }
}

static void add_longs(struct buffer *b, JNIEnv *env, jlongArray value)
{
    if (value == NULL) {
        add_text(b, "null");
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jlong *items = (*env)->GetLongArrayElements(env, value, NULL);
    add_text(b, length > 0 ? "[" : "[]");
    for (jsize i = 0; i < length; ++i) {
        char text[32];
        snprintf(text, sizeof text, "%lld", (long long)items[i]);
        add_item(b, i, length, text);
    }
    (*env)->ReleaseLongArrayElements(env, value, items, JNI_ABORT);
}

/* Any other object shows as its class's name */
static void add_object(struct buffer *b, JNIEnv *env, jobject value)
{
    if (value == NULL) {
        add_text(b, "null");
        return;
    }
    jclass type = (*env)->GetObjectClass(env, value);
    jclass class_class = (*env)->GetObjectClass(env, type);
    jmethodID get_name = (*env)->GetMethodID(env, class_class, "getName", "()Ljava/lang/String;");
    add_string(b, env, (jstring)(*env)->CallObjectMethod(env, type, get_name));
}

/* Prints the line and keeps it for drain() */
static void record(struct buffer *b)
{
    fprintf(stderr, "engine: %s\n", b->text);
    pthread_mutex_lock(&lock);
    if (line_count == line_size) {
        line_size = line_size ? line_size * 2 : 256;
        lines = realloc(lines, line_size * sizeof *lines);
    }
    lines[line_count++] = b->text;
    pthread_mutex_unlock(&lock);
}

#define LINE(name) struct buffer b = {0}; add_text(&b, name)

JNIEXPORT jobjectArray JNICALL Java_host_Engine_drain(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, (jsize)line_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (size_t i = 0; i < line_count; ++i) {
        (*env)->SetObjectArrayElement(env, result, (jsize)i, (*env)->NewStringUTF(env, lines[i]));
        free(lines[i]);
    }
    line_count = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

/* The engine's native methods, one for each that the Java layer declares */

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCApp_nativeInit(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    LINE("DCApp.nativeInit"); add_string(&b, env, a0); add_string(&b, env, a1); add_string(&b, env, a2); add_string(&b, env, a3); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCAudio_nativeInit(JNIEnv *env, jobject self)
{
    LINE("DCAudio.nativeInit"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCAudio_nativePause(JNIEnv *env, jobject self)
{
    LINE("DCAudio.nativePause"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCAudio_nativeResume(JNIEnv *env, jobject self)
{
    LINE("DCAudio.nativeResume"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCAudio_nativeUserMusicState(JNIEnv *env, jobject self, jboolean a0)
{
    LINE("DCAudio.nativeUserMusicState"); add_text(&b, a0 ? "true" : "false"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeBackPressed(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativeBackPressed"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeCrash(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativeCrash"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeLoadTimeSynchronicity(JNIEnv *env, jobject self, jdouble a0, jdouble a1, jdouble a2)
{
    LINE("DCCore.nativeLoadTimeSynchronicity"); add_double(&b, a0, 15); add_double(&b, a1, 15); add_double(&b, a2, 15); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeOpenUrl(JNIEnv *env, jobject self, jstring a0)
{
    LINE("DCCore.nativeOpenUrl"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativePause(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativePause"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeRebuild(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativeRebuild"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeResetTimer(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativeResetTimer"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeRestart(JNIEnv *env, jobject self, jint a0, jint a1)
{
    LINE("DCCore.nativeRestart"); add_long(&b, a0); add_long(&b, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeResume(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativeResume"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeSetupBreakpad(JNIEnv *env, jobject self, jstring a0)
{
    LINE("DCCore.nativeSetupBreakpad"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeStart(JNIEnv *env, jobject self, jint a0, jint a1)
{
    LINE("DCCore.nativeStart"); add_long(&b, a0); add_long(&b, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCore_nativeUpdate(JNIEnv *env, jobject self)
{
    LINE("DCCore.nativeUpdate"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCCoreGoogle_nativeUpdateDownload(JNIEnv *env, jobject self, jint a0, jlong a1, jlong a2, jfloat a3, jlong a4)
{
    LINE("DCCoreGoogle.nativeUpdateDownload"); add_long(&b, a0); add_long(&b, (long long)a1); add_long(&b, (long long)a2); add_double(&b, a3, 7); add_long(&b, (long long)a4); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCFile_nativeInit(JNIEnv *env, jobject self, jobject a0)
{
    LINE("DCFile.nativeInit"); add_object(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCFile_nativeRegisterPackFile(JNIEnv *env, jobject self, jstring a0, jboolean a1)
{
    LINE("DCFile.nativeRegisterPackFile"); add_string(&b, env, a0); add_text(&b, a1 ? "true" : "false"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCFile_nativeSetAssetPath(JNIEnv *env, jobject self, jstring a0)
{
    LINE("DCFile.nativeSetAssetPath"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCFile_nativeSetStoragePath(JNIEnv *env, jobject self, jstring a0)
{
    LINE("DCFile.nativeSetStoragePath"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCFile_nativeUnregisterPackFiles(JNIEnv *env, jobject self)
{
    LINE("DCFile.nativeUnregisterPackFiles"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCHttpManager_nativeInit(JNIEnv *env, jobject self)
{
    LINE("DCHttpManager.nativeInit"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCHttpManager_nativeOnConnectionComplete(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2)
{
    LINE("DCHttpManager.nativeOnConnectionComplete"); add_long(&b, a0); add_bytes(&b, env, a1); add_long(&b, a2); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCHttpManager_nativeOnConnectionFailed(JNIEnv *env, jobject self, jint a0)
{
    LINE("DCHttpManager.nativeOnConnectionFailed"); add_long(&b, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCInput_nativeTouchDown(JNIEnv *env, jobject self, jint a0, jfloat a1, jfloat a2)
{
    LINE("DCInput.nativeTouchDown"); add_long(&b, a0); add_double(&b, a1, 7); add_double(&b, a2, 7); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCInput_nativeTouchMove(JNIEnv *env, jobject self, jint a0, jfloat a1, jfloat a2)
{
    LINE("DCInput.nativeTouchMove"); add_long(&b, a0); add_double(&b, a1, 7); add_double(&b, a2, 7); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCInput_nativeTouchUp(JNIEnv *env, jobject self, jint a0, jfloat a1, jfloat a2)
{
    LINE("DCInput.nativeTouchUp"); add_long(&b, a0); add_double(&b, a1, 7); add_double(&b, a2, 7); record(&b);
}

JNIEXPORT jint JNICALL Java_com_elritia_phoenix_DCLicensing_nativePlip(JNIEnv *env, jobject self, jint a0, jint a1)
{
    LINE("DCLicensing.nativePlip"); add_long(&b, a0); add_long(&b, a1); record(&b); return 0;
}

JNIEXPORT jstring JNICALL Java_com_elritia_phoenix_DCLicensingGoogle_getGoogleValue(JNIEnv *env, jobject self)
{
    LINE("DCLicensingGoogle.getGoogleValue"); record(&b); return NULL;
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCPlatform_nativeDisableAdvertisingID(JNIEnv *env, jobject self)
{
    LINE("DCPlatform.nativeDisableAdvertisingID"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCPlatform_nativeEnableAdvertisingID(JNIEnv *env, jobject self, jstring a0)
{
    LINE("DCPlatform.nativeEnableAdvertisingID"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCPlatform_nativeInit(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    LINE("DCPlatform.nativeInit"); add_string(&b, env, a0); add_string(&b, env, a1); add_string(&b, env, a2); add_string(&b, env, a3); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DCReachability_nativeInit(JNIEnv *env, jobject self)
{
    LINE("DCReachability.nativeInit"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DDStore_nativeEnableIAP(JNIEnv *env, jobject self, jboolean a0)
{
    LINE("DDStore.nativeEnableIAP"); add_text(&b, a0 ? "true" : "false"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DDStore_nativeInit(JNIEnv *env, jobject self)
{
    LINE("DDStore.nativeInit"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DDStore_nativePurchaseError(JNIEnv *env, jobject self, jstring a0, jint a1)
{
    LINE("DDStore.nativePurchaseError"); add_string(&b, env, a0); add_long(&b, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DDStore_nativeValidatePurchase(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jint a6, jboolean a7)
{
    LINE("DDStore.nativeValidatePurchase"); add_string(&b, env, a0); add_string(&b, env, a1); add_string(&b, env, a2); add_string(&b, env, a3); add_string(&b, env, a4); add_string(&b, env, a5); add_long(&b, a6); add_text(&b, a7 ? "true" : "false"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DMNotifications_nativeInit(JNIEnv *env, jobject self)
{
    LINE("DMNotifications.nativeInit"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DMNotifications_nativeReceiveLocalNotification(JNIEnv *env, jobject self, jstring a0, jbyteArray a1, jint a2)
{
    LINE("DMNotifications.nativeReceiveLocalNotification"); add_string(&b, env, a0); add_bytes(&b, env, a1); add_long(&b, a2); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DMSocialServices_nativeScoringSignedIn(JNIEnv *env, jobject self)
{
    LINE("DMSocialServices.nativeScoringSignedIn"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DMSocialServices_nativeScoringSignedOut(JNIEnv *env, jobject self)
{
    LINE("DMSocialServices.nativeScoringSignedOut"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_DTSocialScores_nativeLeaderboardTableCallback(JNIEnv *env, jobject self, jint a0, jobjectArray a1, jlongArray a2, jlongArray a3)
{
    LINE("DTSocialScores.nativeLeaderboardTableCallback"); add_long(&b, a0); add_strings(&b, env, a1); add_longs(&b, env, a2); add_longs(&b, env, a3); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_FacebookManager_nativeInit(JNIEnv *env, jobject self)
{
    LINE("FacebookManager.nativeInit"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_FacebookManager_nativeProcessFriendsList(JNIEnv *env, jobject self, jobjectArray a0, jobjectArray a1)
{
    LINE("FacebookManager.nativeProcessFriendsList"); add_strings(&b, env, a0); add_strings(&b, env, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_FacebookManager_nativeProcessImageRequest(JNIEnv *env, jobject self, jstring a0, jint a1, jobject a2, jint a3, jint a4)
{
    LINE("FacebookManager.nativeProcessImageRequest"); add_string(&b, env, a0); add_long(&b, a1); add_object(&b, env, a2); add_long(&b, a3); add_long(&b, a4); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_FacebookManager_nativeProcessInviteList(JNIEnv *env, jobject self, jobjectArray a0)
{
    LINE("FacebookManager.nativeProcessInviteList"); add_strings(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_FacebookManager_nativeProcessMe(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    LINE("FacebookManager.nativeProcessMe"); add_string(&b, env, a0); add_string(&b, env, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_FacebookManager_nativeSignedIn(JNIEnv *env, jobject self)
{
    LINE("FacebookManager.nativeSignedIn"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_GoogleRemoteNotifications_nativeProcessRegistrationID(JNIEnv *env, jobject self, jstring a0)
{
    LINE("GoogleRemoteNotifications.nativeProcessRegistrationID"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeCachedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("AdColonyProvider.nativeCachedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeCachedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("AdColonyProvider.nativeCachedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeClosedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("AdColonyProvider.nativeClosedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeClosedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("AdColonyProvider.nativeClosedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeCompletedVideo(JNIEnv *env, jobject self, jstring a0, jint a1)
{
    LINE("AdColonyProvider.nativeCompletedVideo"); add_string(&b, env, a0); add_long(&b, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeFailedCacheInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("AdColonyProvider.nativeFailedCacheInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeFailedCacheVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("AdColonyProvider.nativeFailedCacheVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeInitForInterstitial(JNIEnv *env, jobject self)
{
    LINE("AdColonyProvider.nativeInitForInterstitial"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_AdColonyProvider_nativeInitForVideo(JNIEnv *env, jobject self)
{
    LINE("AdColonyProvider.nativeInitForVideo"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeCachedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeCachedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeCachedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeCachedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeClickedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeClickedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeClickedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeClickedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeClosedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeClosedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeClosedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeClosedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeCompletedVideo(JNIEnv *env, jobject self, jstring a0, jint a1)
{
    LINE("ChartboostProvider.nativeCompletedVideo"); add_string(&b, env, a0); add_long(&b, a1); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeDismissedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeDismissedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeDismissedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeDismissedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeFailedLoadInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeFailedLoadInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeFailedLoadVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeFailedLoadVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeInitForInterstitial(JNIEnv *env, jobject self)
{
    LINE("ChartboostProvider.nativeInitForInterstitial"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeInitForVideo(JNIEnv *env, jobject self)
{
    LINE("ChartboostProvider.nativeInitForVideo"); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeShowedInterstitial(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeShowedInterstitial"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeShowedVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeShowedVideo"); add_string(&b, env, a0); record(&b);
}

JNIEXPORT void JNICALL Java_com_elritia_phoenix_ads_ChartboostProvider_nativeStartVideo(JNIEnv *env, jobject self, jstring a0)
{
    LINE("ChartboostProvider.nativeStartVideo"); add_string(&b, env, a0); record(&b);
}
