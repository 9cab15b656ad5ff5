/*
 * Stand-in for the native rendering engine (res/raw/libneocore), which is not
 * rebuilt here. It only lets the app's Java code run: it holds the twelve native
 * methods of com.qualcomm.qx.neocore.Neocore, renders nothing and keeps no state.
 * The build compiles it into raw/libneocore.so.
 */
#include <jni.h>

#define NEOCORE(name) JNICALL Java_com_qualcomm_qx_neocore_Neocore_##name

JNIEXPORT void NEOCORE(setSize)(JNIEnv *env, jobject self, jint width, jint height) {}

JNIEXPORT void NEOCORE(render)(JNIEnv *env, jobject self, jlong msSinceLastFrame) {}

JNIEXPORT jboolean NEOCORE(setKeyDown)(JNIEnv *env, jobject self, jint keyCode) { return JNI_TRUE; }

JNIEXPORT jboolean NEOCORE(setKeyUp)(JNIEnv *env, jobject self, jint keyCode) { return JNI_TRUE; }

JNIEXPORT void NEOCORE(freeState)(JNIEnv *env, jobject self) {}

JNIEXPORT void NEOCORE(nativePause)(JNIEnv *env, jobject self) {}

JNIEXPORT void NEOCORE(nativeResume)(JNIEnv *env, jobject self) {}

JNIEXPORT jboolean NEOCORE(onClick)(JNIEnv *env, jobject self, jfloat x, jfloat y) { return JNI_TRUE; }

JNIEXPORT jboolean NEOCORE(initAppData)(JNIEnv *env, jobject self, jint width, jint height) { return JNI_TRUE; }

/* options[0] > 0 asks for full screen; otherwise options[3] and [4] give the window size. */
JNIEXPORT jboolean NEOCORE(nativeGetOptions)(JNIEnv *env, jobject self, jintArray options)
{
    jint fullScreen = 1;
    (*env)->SetIntArrayRegion(env, options, 0, 1, &fullScreen);
    return JNI_TRUE;
}

/* false: the app keeps its default config spec. */
JNIEXPORT jboolean NEOCORE(nativeGetConfigSpec)(JNIEnv *env, jobject self, jintArray spec) { return JNI_FALSE; }

JNIEXPORT jboolean NEOCORE(initState)(JNIEnv *env, jobject self, jobject assets, jstring configFilePath, jstring rootDir)
{
    return JNI_TRUE;
}
