/*
 * Stand-in for libcoach, the native coaching engine behind fi.lorvonix.coach.CoachC, which is not
 * to be had. A plain stand-in that lets the project's code run, not a coaching engine: it keeps
 * what it is given (parameters, exercises) and answers from textbook formulas (ACSM running
 * equation, VO2max = 15.3 * maxHr / restHr). MET values are fixed point with 16 fractional bits,
 * as in fi.lorvonix.common.FbtFixedMath; a nonzero status is an FbtException.ErrorType ordinal.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FX_ONE 65536.0
#define INVALID_ARGUMENT 1

typedef struct { int exercises; int load; int metMax; } coach_t;
typedef struct { jobject vars; } vars_t; /* the CoachVars last set */

static const double race_m[] = {5000, 10000, 21097.5, 42195};
static const double race_share[] = {0.94, 0.90, 0.82, 0.76}; /* of VO2max held over the race */
static const int min_days[] = {28, 42, 70, 112};

#define C(h) ((coach_t *) (intptr_t) (h))
#define V(h) ((vars_t *) (intptr_t) (h))
#define FN(name) JNICALL Java_fi_lorvonix_coach_CoachC_##name

static jint throwFbt(JNIEnv *env, const char *type) {
    jclass ex = (*env)->FindClass(env, "fi/lorvonix/common/FbtException");
    jclass et = (*env)->FindClass(env, "fi/lorvonix/common/FbtException$ErrorType");
    jobject value = (*env)->GetStaticObjectField(env, et,
            (*env)->GetStaticFieldID(env, et, type, "Lfi/lorvonix/common/FbtException$ErrorType;"));
    jmethodID init = (*env)->GetMethodID(env, ex, "<init>", "(Lfi/lorvonix/common/FbtException$ErrorType;)V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, ex, init, value));
    return 0;
}

static int race(JNIEnv *env, jobject raceType) {
    jclass c = (*env)->GetObjectClass(env, raceType);
    return (*env)->CallIntMethod(env, raceType, (*env)->GetMethodID(env, c, "ordinal", "()I"));
}

static int field(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

/* Race time in seconds at the VO2max (ml/kg/min) that the heart rates give. */
static double raceTime(int r, jobject vars, JNIEnv *env) {
    int maxHr = field(env, vars, "maxHr"), restHr = field(env, vars, "restHr");
    if (restHr <= 0 || maxHr <= restHr) return -1;
    double vo2 = 15.3 * maxHr / restHr * race_share[r];
    return race_m[r] / ((vo2 - 3.5) / 0.2) * 60;
}

JNIEXPORT jlong FN(createInstance)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(coach_t)); }
JNIEXPORT jlong FN(createCoachVarsInstance)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(vars_t)); }
JNIEXPORT jlong FN(createEteVarsInstance)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(vars_t)); }

JNIEXPORT void FN(freeInstances)(JNIEnv *env, jclass c, jlong inst, jlong cv, jlong ete) {
    if (cv && V(cv)->vars) (*env)->DeleteGlobalRef(env, V(cv)->vars);
    free(C(inst));
    free(V(cv));
    free(V(ete));
}

JNIEXPORT jint FN(setParameters)(JNIEnv *env, jclass c, jobject params, jlong inst, jlong cv, jlong ete) {
    if (field(env, params, "age") <= 0 || field(env, params, "maxHr") <= field(env, params, "restHr"))
        return INVALID_ARGUMENT;
    if (V(cv)->vars) (*env)->DeleteGlobalRef(env, V(cv)->vars);
    V(cv)->vars = (*env)->NewGlobalRef(env, params);
    return 0;
}

JNIEXPORT jobject FN(getParameters)(JNIEnv *env, jclass c, jlong cv, jlong ete) {
    if (V(cv)->vars) return (*env)->NewLocalRef(env, V(cv)->vars);
    jclass vc = (*env)->FindClass(env, "fi/lorvonix/coach/CoachVars");
    return (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "()V"));
}

JNIEXPORT jint FN(addRunningExercise)(JNIEnv *env, jclass c, jint dateId, jint duration, jint distance,
                                      jint trainingLoadPeak, jint maxMet, jlong inst) {
    if (duration <= 0 || distance < 0) return INVALID_ARGUMENT;
    if (maxMet <= 0) /* ACSM: VO2 = 0.2 * speed (m/min) + 3.5, and 1 MET = 3.5 ml/kg/min */
        maxMet = (jint) ((0.2 * distance * 60 / duration + 3.5) / 3.5 * FX_ONE);
    coach_t *coach = C(inst);
    coach->exercises++;
    coach->load += trainingLoadPeak;
    if (maxMet > coach->metMax) coach->metMax = maxMet;
    return 0;
}

JNIEXPORT jint FN(getMetMax)(JNIEnv *env, jclass c, jlong inst) { return C(inst)->metMax; }
JNIEXPORT jdouble FN(getVo2Max)(JNIEnv *env, jclass c, jlong inst) { return C(inst)->metMax / FX_ONE * 3.5; }
JNIEXPORT jint FN(getMonthlyLoad)(JNIEnv *env, jclass c, jlong inst) { return C(inst)->load; }
JNIEXPORT jint FN(getFitnessClass)(JNIEnv *env, jclass c, jlong inst) {
    int cls = (int) (C(inst)->metMax / FX_ONE * 3.5 / 10);
    return cls > 7 ? 7 : cls;
}
JNIEXPORT jint FN(getFitnessLevelIncreaseIn28d)(JNIEnv *env, jclass c, jlong inst) { return 0; }
JNIEXPORT jint FN(getFeedbackPhraseNumber)(JNIEnv *env, jclass c, jlong inst) { return C(inst)->exercises > 0; }
JNIEXPORT jint FN(getRecommendationExceedBy)(JNIEnv *env, jclass c, jlong inst) { return 0; }
JNIEXPORT jstring FN(getVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "stand-in 1.0"); }

/* Days since 1970-01-01. */
JNIEXPORT jint FN(getDateId)(JNIEnv *env, jclass c, jint y, jint m, jint d) {
    if (m < 1 || m > 12 || d < 1 || d > 31) return throwFbt(env, "INVALID_ARGUMENT");
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
    int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

JNIEXPORT jint FN(getImproveMode)(JNIEnv *env, jclass c, jint current, jint potential, jint chosen) {
    return chosen >= current ? 0 : chosen >= potential ? 1 : 2;
}

JNIEXPORT jint FN(getMaxNumberOfWeeklyWorkouts)(JNIEnv *env, jclass c, jint level) { return level < 3 ? 3 + level : 6; }
JNIEXPORT jint FN(getMinDaysToRace)(JNIEnv *env, jclass c, jobject raceType) { return min_days[race(env, raceType)]; }

JNIEXPORT jintArray FN(getPossibleWeeklyExerciseCount)(JNIEnv *env, jclass c, jobject raceType) {
    int r = race(env, raceType), n = r < 2 ? 4 : 3;
    jint counts[] = {2 + (r >= 2), 3 + (r >= 2), 4 + (r >= 2), 5};
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, counts);
    return a;
}

JNIEXPORT jint FN(getCurrentTime)(JNIEnv *env, jclass c, jobject raceType, jobject vars, jlong cv, jlong ete) {
    double t = raceTime(race(env, raceType), vars, env);
    return t < 0 ? throwFbt(env, "NOT_ENOUGH_DATA") : (jint) t;
}

/* The current time, 0.5 % faster a week of training, at most 10 %. */
JNIEXPORT jint FN(getPotentialTime)(JNIEnv *env, jclass c, jobject raceType, jint daysToRace, jobject vars,
                                    jlong cv, jlong ete) {
    double t = raceTime(race(env, raceType), vars, env), gain = daysToRace / 7 * 0.005;
    return t < 0 ? throwFbt(env, "NOT_ENOUGH_DATA") : (jint) (t * (1 - (gain > 0.1 ? 0.1 : gain)));
}

/* The MET level a race time shows, by the ACSM running equation. */
JNIEXPORT jint FN(getRunningFitnessLevelEstimate)(JNIEnv *env, jclass c, jobject raceType, jint timeS) {
    int r = race(env, raceType);
    if (timeS <= 0) return throwFbt(env, "INVALID_ARGUMENT");
    double vo2 = (0.2 * race_m[r] * 60 / timeS + 3.5) / race_share[r];
    return (jint) (vo2 / 3.5 * FX_ONE);
}

/* A workout on every second day of the next `days` days; with lutIds, each workout takes the next
   of those ids as its phrase number. */
JNIEXPORT jobjectArray FN(getAdvice)(JNIEnv *env, jclass c, jint days, jintArray lutIds, jlong inst) {
    if (days < 0) return (jobjectArray) (intptr_t) throwFbt(env, "INVALID_ARGUMENT");
    jclass wc = (*env)->FindClass(env, "fi/lorvonix/coach/TrainingProgramWorkout");
    jmethodID init = (*env)->GetMethodID(env, wc, "<init>", "()V");
    jsize ids = lutIds ? (*env)->GetArrayLength(env, lutIds) : 0;
    jint *id = lutIds ? (*env)->GetIntArrayElements(env, lutIds, NULL) : NULL;
    int count = (days + 1) / 2;
    jobjectArray workouts = (*env)->NewObjectArray(env, count, wc, NULL);
    for (int i = 0; i < count; i++) {
        jobject w = (*env)->NewObject(env, wc, init);
        int duration = 1800 + 600 * (i % 3);
        (*env)->SetIntField(env, w, (*env)->GetFieldID(env, wc, "dayNumber", "I"), 2 * i);
        (*env)->SetIntField(env, w, (*env)->GetFieldID(env, wc, "duration", "I"), duration);
        (*env)->SetIntField(env, w, (*env)->GetFieldID(env, wc, "distance", "I"), duration * 5 / 2);
        (*env)->SetIntField(env, w, (*env)->GetFieldID(env, wc, "trainingEffect", "I"), 2 + i % 3);
        (*env)->SetIntField(env, w, (*env)->GetFieldID(env, wc, "phraseNumber", "I"), ids ? id[i % ids] : 0);
        (*env)->SetObjectArrayElement(env, workouts, i, w);
        (*env)->DeleteLocalRef(env, w);
    }
    if (id) (*env)->ReleaseIntArrayElements(env, lutIds, id, JNI_ABORT);
    return workouts;
}
