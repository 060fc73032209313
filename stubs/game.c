/*
 * Stand-in for the game engine, the native library "game", which is not in this project: not the
 * engine. Each native method of the Java side only reports its call and arguments through
 * android.util.Log (tag "game"), so a run shows what the engine got.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

static void touch(JNIEnv *env, const char *name, jint id, jfloat x, jfloat y) {
	char line[96];
	snprintf(line, sizeof line, "%s %d %.1f %.1f", name, id, x, y);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_init(JNIEnv *env, jobject act) {
	report(env, "init");
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_touchDown(JNIEnv *env, jobject act, jint id, jfloat x, jfloat y) {
	touch(env, "touchDown", id, x, y);
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_touchUp(JNIEnv *env, jobject act, jint id, jfloat x, jfloat y) {
	touch(env, "touchUp", id, x, y);
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_touchMove(JNIEnv *env, jobject act, jint id, jfloat x, jfloat y) {
	touch(env, "touchMove", id, x, y);
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_resize(JNIEnv *env, jobject act, jint w, jint h) {
	char line[64];
	snprintf(line, sizeof line, "resize %d %d", w, h);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_renderer(JNIEnv *env, jobject act, jlong elapse) {
	char line[64];
	snprintf(line, sizeof line, "renderer %lld", (long long) elapse);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_android_base_GameActivity_onLost(JNIEnv *env, jobject act) {
	report(env, "onLost");
}

JNIEXPORT void JNICALL Java_com_fendetra_jni_JniFile_initJni(JNIEnv *env, jclass cls) {
	report(env, "JniFile.initJni");
}

JNIEXPORT void JNICALL Java_com_fendetra_jni_sound_SoundDevice_initJni(JNIEnv *env, jclass cls) {
	report(env, "SoundDevice.initJni");
}

JNIEXPORT void JNICALL Java_com_fendetra_jni_GreeUtils_initJni(JNIEnv *env, jclass cls) {
	report(env, "GreeUtils.initJni");
}
