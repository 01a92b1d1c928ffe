/*
 * Stand-in for the native game engine libztkapp (the game's renderer and logic), which is not
 * rebuilt here. It implements every native method that AppMain and ztkGLRenderer declare, with
 * plain results, and notes each call it is given. ztkapp.Engine lets a run or a test act as the
 * player: post() queues one engine command for the next frame, log() hands over the notes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FN(cls, name) Java_jp_telvotix_r32gamedev_raygraze_##cls##_##name

static char notes[65536];
static size_t noted;
static jint posted[63];
static int postedLength;

static void note(const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	int n = vsnprintf(line, sizeof line, format, args);
	va_end(args);
	if (n < 0) return;
	if (n >= (int)sizeof line) n = sizeof line - 1;
	if (noted + n + 2 > sizeof notes) noted = 0;
	memcpy(notes + noted, line, n);
	noted += n;
	notes[noted++] = '\n';
	notes[noted] = 0;
}

static const char *chars(JNIEnv *env, jstring s, char *out, size_t size)
{
	if (s == NULL) return "null";
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return out;
}

JNIEXPORT void JNICALL FN(AppMain, nv00)(JNIEnv *env, jclass c, jstring lang, jint isTablet,
	jint versionCode, jstring versionName, jlong deviceId, jint apiLevel, jobject context)
{
	char l[64], v[64];
	note("nv00(%s,%d,%d,%s,%lld,%d)", chars(env, lang, l, sizeof l), isTablet, versionCode,
		chars(env, versionName, v, sizeof v), (long long)deviceId, apiLevel);
}

JNIEXPORT jint JNICALL FN(AppMain, nv01)(JNIEnv *env, jclass c, jstring spfPath, jobject context)
{
	char p[512];
	note("nv01(%s)", chars(env, spfPath, p, sizeof p));
	return 0;
}

JNIEXPORT void JNICALL FN(AppMain, nv02)(JNIEnv *env, jclass c) { note("nv02()"); }
JNIEXPORT void JNICALL FN(AppMain, nv03)(JNIEnv *env, jclass c) { note("nv03()"); }
JNIEXPORT void JNICALL FN(AppMain, nv04)(JNIEnv *env, jclass c) { note("nv04()"); }
JNIEXPORT void JNICALL FN(AppMain, nv05)(JNIEnv *env, jclass c) { note("nv05()"); }
JNIEXPORT void JNICALL FN(AppMain, nv21)(JNIEnv *env, jclass c) { note("nv21()"); }
JNIEXPORT void JNICALL FN(AppMain, nv22)(JNIEnv *env, jclass c) { note("nv22()"); }
JNIEXPORT void JNICALL FN(AppMain, nv23)(JNIEnv *env, jclass c, jint key) { note("nv23(%d)", key); }

JNIEXPORT jstring JNICALL FN(AppMain, nv07)(JNIEnv *env, jclass c, jint idx)
{
	char id[64];
	snprintf(id, sizeof id, "standin-ad-unit-%d", idx);
	return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL FN(AppMain, nv08)(JNIEnv *env, jclass c, jint idx)
{
	char text[64];
	snprintf(text, sizeof text, "Engine stand-in error %d", idx);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL FN(AppMain, nv09)(JNIEnv *env, jclass c, jfloat density, jint adWidth, jint adHeight)
{
	note("nv09(%.2f,%d,%d)", density, adWidth, adHeight);
}

/* Draw setup: the engine is ready once it has run, which the renderer reads from optionG. */
JNIEXPORT void JNICALL FN(ztkGLRenderer, nv10)(JNIEnv *env, jobject r, jstring filesPath, jint rebootFlag)
{
	char p[512];
	note("nv10(%s,%d)", chars(env, filesPath, p, sizeof p), rebootFlag);
	jclass globals = (*env)->FindClass(env, "jp/telvotix/r32gamedev/raygraze/AppGlobals");
	(*env)->SetStaticIntField(env, globals, (*env)->GetStaticFieldID(env, globals, "optionG", "I"), 1);
}

JNIEXPORT void JNICALL FN(ztkGLRenderer, nv11)(JNIEnv *env, jobject r, jint width, jint height)
{
	note("nv11(%d,%d)", width, height);
}

/* One frame: notes the inputs with the drained events, then hands back the posted commands. */
JNIEXPORT void JNICALL FN(ztkGLRenderer, nv12)(JNIEnv *env, jobject r, jint displayMode, jint touchMode,
	jint pointer0State, jint pointer0X, jint pointer0Y, jint pointer1State, jint pointer1X, jint pointer1Y,
	jintArray command)
{
	jint *cmd = (*env)->GetIntArrayElements(env, command, NULL);
	jsize size = (*env)->GetArrayLength(env, command);
	char events[512] = "";
	size_t used = 0;
	for (int i = 1; i <= cmd[0] && i < size && used < sizeof events - 16; i++)
		used += snprintf(events + used, sizeof events - used, i > 1 ? ",%d" : "%d", cmd[i]);
	note("nv12(%d,%d,%d,%d,%d,%d,%d,%d)[%s]", displayMode, touchMode,
		pointer0State, pointer0X, pointer0Y, pointer1State, pointer1X, pointer1Y, events);
	cmd[0] = postedLength;
	memcpy(cmd + 1, posted, postedLength * sizeof(jint));
	postedLength = 0;
	(*env)->ReleaseIntArrayElements(env, command, cmd, 0);
}

JNIEXPORT void JNICALL Java_ztkapp_Engine_post(JNIEnv *env, jclass c, jintArray entry)
{
	jsize length = (*env)->GetArrayLength(env, entry);
	if (length < 1 || postedLength + length > (int)(sizeof posted / sizeof posted[0])) return;
	(*env)->GetIntArrayRegion(env, entry, 0, length, posted + postedLength);
	posted[postedLength] = (length << 16) | (posted[postedLength] & 0xffff);
	postedLength += length;
}

JNIEXPORT jstring JNICALL Java_ztkapp_Engine_log(JNIEnv *env, jclass c)
{
	jstring s = (*env)->NewStringUTF(env, notes);
	noted = 0;
	notes[0] = 0;
	return s;
}
