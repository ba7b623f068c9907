/*
 * Stand-in for the native recognition-and-conversion library, which can't be had: one JNI function
 * a native method, each handing its arguments on to the static method of the same name in the
 * Java class racstub.Rac (stubs/engine/java), which does the work.
 */
#include <jni.h>

#define S "Ljava/lang/String;"
#define RESULT "Lcom/zenvitec/mazec/converter/ConvertResult;"
#define WORDS "[Lcom/zenvitec/mazec/converter/MmjiWord;"
#define CANDS "Lcom/zenvitec/mazec/recognizer/HwCandidates;"
#define INFO "Lcom/zenvitec/mazec/recognizer/HwRecognitionLearningInfo;"
#define BLOCKS "[Lcom/zenvitec/mazec/stroke/StrokeBlock;"

static jmethodID to(JNIEnv *env, jclass *k, const char *name, const char *sig) {
    *k = (*env)->FindClass(env, "racstub/Rac");
    return (*env)->GetStaticMethodID(env, *k, name, sig);
}

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_zenvitec_mazec_##cls##_##name
#define RET(Kind, name, sig, ...) { jclass k_; jmethodID m_ = to(env, &k_, name, sig); \
    return (*env)->CallStatic##Kind##Method(env, k_, m_, __VA_ARGS__); }
#define RET0(Kind, name, sig) { jclass k_; jmethodID m_ = to(env, &k_, name, sig); \
    return (*env)->CallStatic##Kind##Method(env, k_, m_); }
#define DO(name, sig, ...) { jclass k_; jmethodID m_ = to(env, &k_, name, sig); \
    (*env)->CallStaticVoidMethod(env, k_, m_, __VA_ARGS__); }

/* RACConfig */
FN(jlong, RACConfig, createJNI)(JNIEnv *env, jclass c) RET0(Long, "RACConfig_createJNI", "()J")
FN(void, RACConfig, destroyJNI)(JNIEnv *env, jclass c, jlong h) DO("RACConfig_destroyJNI", "(J)V", h)
FN(void, RACConfig, setLanguageJNI)(JNIEnv *env, jclass c, jlong h, jstring l) DO("RACConfig_setLanguageJNI", "(J" S ")V", h, l)
FN(jstring, RACConfig, getLanguageJNi)(JNIEnv *env, jclass c, jlong h) RET(Object, "RACConfig_getLanguageJNi", "(J)" S, h)
FN(void, RACConfig, setFilterJNI)(JNIEnv *env, jclass c, jlong h, jint f) DO("RACConfig_setFilterJNI", "(JI)V", h, f)
FN(void, RACConfig, setConversionEnabledJNI)(JNIEnv *env, jclass c, jlong h, jboolean b) DO("RACConfig_setConversionEnabledJNI", "(JZ)V", h, b)
FN(void, RACConfig, setConversionLearningEnabledJNI)(JNIEnv *env, jclass c, jlong h, jboolean b)
    DO("RACConfig_setConversionLearningEnabledJNI", "(JZ)V", h, b)
FN(void, RACConfig, setRecognitionConfigJNI)(JNIEnv *env, jclass c, jlong h, jint m, jint y)
    DO("RACConfig_setRecognitionConfigJNI", "(JII)V", h, m, y)

/* RACExecContext */
FN(jlong, RACExecContext, createJNI)(JNIEnv *env, jclass c) RET0(Long, "RACExecContext_createJNI", "()J")
FN(void, RACExecContext, cancelJNI)(JNIEnv *env, jclass c, jlong h) DO("RACExecContext_cancelJNI", "(J)V", h)
FN(void, RACExecContext, destroyJNI)(JNIEnv *env, jclass c, jlong h) DO("RACExecContext_destroyJNI", "(J)V", h)

/* MmjiWord (createJNI is overloaded, hence the long names) */
FN(jlong, converter_MmjiWord, createJNI__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring a, jstring r)
    RET(Long, "MmjiWord_createJNI", "(" S S ")J", a, r)
FN(jlong, converter_MmjiWord, createJNI__Ljava_lang_String_2Ljava_lang_String_2II)(JNIEnv *env, jclass c, jstring a, jstring r,
    jint left, jint right) RET(Long, "MmjiWord_createJNI", "(" S S "II)J", a, r, left, right)
FN(void, converter_MmjiWord, destroyJNI)(JNIEnv *env, jclass c, jlong h) DO("MmjiWord_destroyJNI", "(J)V", h)
FN(jstring, converter_MmjiWord, getCandidateJNI)(JNIEnv *env, jclass c, jlong h) RET(Object, "MmjiWord_getCandidateJNI", "(J)" S, h)
FN(jstring, converter_MmjiWord, getReadingJNI)(JNIEnv *env, jclass c, jlong h) RET(Object, "MmjiWord_getReadingJNI", "(J)" S, h)
FN(jint, converter_MmjiWord, getLeftPosJNI)(JNIEnv *env, jclass c, jlong h) RET(Int, "MmjiWord_getLeftPosJNI", "(J)I", h)
FN(jint, converter_MmjiWord, getRightPosJNI)(JNIEnv *env, jclass c, jlong h) RET(Int, "MmjiWord_getRightPosJNI", "(J)I", h)
FN(jint, converter_MmjiWord, getWordTypeJNI)(JNIEnv *env, jclass c, jlong h) RET(Int, "MmjiWord_getWordTypeJNI", "(J)I", h)

/* ConvertEngine */
FN(jlong, converter_ConvertEngine, createJNI)(JNIEnv *env, jclass c, jstring l, jstring p) RET(Long, "ConvertEngine_createJNI", "(" S S ")J", l, p)
FN(void, converter_ConvertEngine, destroyJNI)(JNIEnv *env, jclass c, jlong h) DO("ConvertEngine_destroyJNI", "(J)V", h)
FN(jobject, converter_ConvertEngine, predictJNI)(JNIEnv *env, jclass c, jlong h, jlong cfg, jstring t, jlong r, jlong x)
    RET(Object, "ConvertEngine_predictJNI", "(JJ" S "JJ)" RESULT, h, cfg, t, r, x)
FN(jobject, converter_ConvertEngine, convertJNI)(JNIEnv *env, jclass c, jlong h, jlong cfg, jstring t, jlong x)
    RET(Object, "ConvertEngine_convertJNI", "(JJ" S "J)" RESULT, h, cfg, t, x)
FN(void, converter_ConvertEngine, commitJNI)(JNIEnv *env, jclass c, jlong h, jlong cfg, jlong w, jboolean l)
    DO("ConvertEngine_commitJNI", "(JJJZ)V", h, cfg, w, l)
FN(void, converter_ConvertEngine, breakSequenceJNI)(JNIEnv *env, jclass c, jlong h) DO("ConvertEngine_breakSequenceJNI", "(J)V", h)
FN(jobjectArray, converter_ConvertEngine, userWordsJNI)(JNIEnv *env, jclass c, jlong h) RET(Object, "ConvertEngine_userWordsJNI", "(J)" WORDS, h)
FN(jboolean, converter_ConvertEngine, addUserWordsJNI)(JNIEnv *env, jclass c, jlong h, jlongArray w)
    RET(Boolean, "ConvertEngine_addUserWordsJNI", "(J[J)Z", h, w)
FN(jboolean, converter_ConvertEngine, addUserWordJNI)(JNIEnv *env, jclass c, jlong h, jlong w) RET(Boolean, "ConvertEngine_addUserWordJNI", "(JJ)Z", h, w)
FN(jboolean, converter_ConvertEngine, removeUserWordJNI)(JNIEnv *env, jclass c, jlong h, jlong w)
    RET(Boolean, "ConvertEngine_removeUserWordJNI", "(JJ)Z", h, w)
FN(jboolean, converter_ConvertEngine, clearUserWordsJNI)(JNIEnv *env, jclass c, jlong h) RET(Boolean, "ConvertEngine_clearUserWordsJNI", "(J)Z", h)
FN(jboolean, converter_ConvertEngine, clearLearnWordsJNI)(JNIEnv *env, jclass c, jlong h) RET(Boolean, "ConvertEngine_clearLearnWordsJNI", "(J)Z", h)
FN(void, converter_ConvertEngine, resetJNI)(JNIEnv *env, jclass c, jlong h) DO("ConvertEngine_resetJNI", "(J)V", h)

/* MazecRACLibJNI: library, characters, recognizers and learning */
#define LIB(ret, name) FN(ret, MazecRACLibJNI, name)
LIB(void, setIMResourceDirectory)(JNIEnv *env, jclass c, jstring d) DO("MazecRACLibJNI_setIMResourceDirectory", "(" S ")V", d)
LIB(jintArray, categoryForText)(JNIEnv *env, jclass c, jstring t, jstring l, jint i)
    RET(Object, "MazecRACLibJNI_categoryForText", "(" S S "I)[I", t, l, i)
LIB(jstring, getFilterCharactersJNI)(JNIEnv *env, jclass c, jstring l, jlong cfg, jint f)
    RET(Object, "MazecRACLibJNI_getFilterCharactersJNI", "(" S "JI)" S, l, cfg, f)
LIB(jlong, createRecognizer)(JNIEnv *env, jclass c, jint e, jstring l) RET(Long, "MazecRACLibJNI_createRecognizer", "(I" S ")J", e, l)
LIB(void, destroyRecognizer)(JNIEnv *env, jclass c, jlong h) DO("MazecRACLibJNI_destroyRecognizer", "(J)V", h)
LIB(void, setRecognitionLearningLimit)(JNIEnv *env, jclass c, jstring l, jint t, jint n)
    DO("MazecRACLibJNI_setRecognitionLearningLimit", "(" S "II)V", l, t, n)
LIB(void, recognizer_1setLearningDictinaryPath)(JNIEnv *env, jclass c, jlong h, jint t, jstring p)
    DO("MazecRACLibJNI_recognizer_setLearningDictinaryPath", "(JI" S ")V", h, t, p)
LIB(jlong, createContextWithConfig)(JNIEnv *env, jclass c, jlong h, jlong cfg) RET(Long, "MazecRACLibJNI_createContextWithConfig", "(JJ)J", h, cfg)
LIB(void, destroyContext)(JNIEnv *env, jclass c, jlong h, jlong x) DO("MazecRACLibJNI_destroyContext", "(JJ)V", h, x)
LIB(jobject, recognizer_1learnCharacter)(JNIEnv *env, jclass c, jlong h, jstring ch, jfloatArray xs, jfloatArray ys, jintArray n,
    jfloat top, jfloat base, jstring tag, jint t)
    RET(Object, "MazecRACLibJNI_recognizer_learnCharacter", "(J" S "[F[F[IFF" S "I)" INFO, h, ch, xs, ys, n, top, base, tag, t)
LIB(void, recognizer_1learnSelectedRecogCand)(JNIEnv *env, jclass c, jlong h, jlong x, jstring s)
    DO("MazecRACLibJNI_recognizer_learnSelectedRecogCand", "(JJ" S ")V", h, x, s)
LIB(jint, recognizer_1deleteLearnedEntry)(JNIEnv *env, jclass c, jlong h, jobject e)
    RET(Int, "MazecRACLibJNI_recognizer_deleteLearnedEntry", "(J" INFO ")I", h, e)
LIB(jint, recognizer_1resetLearning)(JNIEnv *env, jclass c, jlong h, jint t) RET(Int, "MazecRACLibJNI_recognizer_resetLearning", "(JI)I", h, t)
LIB(jint, recognizer_1getLearingCount)(JNIEnv *env, jclass c, jlong h, jint t) RET(Int, "MazecRACLibJNI_recognizer_getLearingCount", "(JI)I", h, t)
LIB(jobject, recognizer_1getLearnedEntry)(JNIEnv *env, jclass c, jlong h, jint t, jint i)
    RET(Object, "MazecRACLibJNI_recognizer_getLearnedEntry", "(JII)" INFO, h, t, i)
LIB(void, destroyRecognitionLearningInfo)(JNIEnv *env, jclass c, jlong h) DO("MazecRACLibJNI_destroyRecognitionLearningInfo", "(J)V", h)

/* MazecRACLibJNI: recognition contexts */
LIB(void, setGuidelines)(JNIEnv *env, jclass c, jlong x, jfloat a, jfloat b, jfloat w, jfloat cw)
    DO("MazecRACLibJNI_setGuidelines", "(JFFFF)V", x, a, b, w, cw)
LIB(void, setFilter)(JNIEnv *env, jclass c, jlong x, jint f) DO("MazecRACLibJNI_setFilter", "(JI)V", x, f)
LIB(jlong, recognize)(JNIEnv *env, jclass c, jlong x, jfloatArray xs, jfloatArray ys, jintArray n, jlongArray o, jobject r, jint ns,
    jfloat g0, jfloat g1, jfloat g2, jfloat g3, jfloat coef, jint f, jfloatArray sp, jfloatArray jn, jlong e)
    RET(Long, "MazecRACLibJNI_recognize", "(J[F[F[I[JLjava/lang/Object;IFFFFFI[F[FJ)J", x, xs, ys, n, o, r, ns, g0, g1, g2, g3, coef, f, sp, jn, e)
LIB(void, clearStrokes)(JNIEnv *env, jclass c, jlong x) DO("MazecRACLibJNI_clearStrokes", "(J)V", x)
LIB(void, setWordspacingCoef)(JNIEnv *env, jclass c, jlong x, jfloat f) DO("MazecRACLibJNI_setWordspacingCoef", "(JF)V", x, f)
LIB(void, setHwCandidateSelection)(JNIEnv *env, jclass c, jlong x, jlongArray o, jint n, jstring t, jint r)
    DO("MazecRACLibJNI_setHwCandidateSelection", "(J[JI" S "I)V", x, o, n, t, r)
LIB(void, setHwBlockSelection)(JNIEnv *env, jclass c, jlong x, jlongArray o, jintArray l, jint n)
    DO("MazecRACLibJNI_setHwBlockSelection", "(J[J[II)V", x, o, l, n)
LIB(void, clearHwSelection)(JNIEnv *env, jclass c, jlong x) DO("MazecRACLibJNI_clearHwSelection", "(J)V", x)
LIB(jstring, getVersion)(JNIEnv *env, jclass c, jlong x) RET(Object, "MazecRACLibJNI_getVersion", "(J)" S, x)

/* MazecRACLibJNI: recognition results */
LIB(void, HwRecognitionResult_1destroy)(JNIEnv *env, jclass c, jlong h) DO("MazecRACLibJNI_HwRecognitionResult_destroy", "(J)V", h)
LIB(jint, HwRecognitionResult_1getCandidatesCount)(JNIEnv *env, jclass c, jlong h)
    RET(Int, "MazecRACLibJNI_HwRecognitionResult_getCandidatesCount", "(J)I", h)
LIB(jobject, HwRecognitionResult_1getCandidatesAt)(JNIEnv *env, jclass c, jlong h, jint i)
    RET(Object, "MazecRACLibJNI_HwRecognitionResult_getCandidatesAt", "(JI)" CANDS, h, i)
LIB(jobjectArray, HwRecognitionResult_1getStrokeBlocks)(JNIEnv *env, jclass c, jlong h)
    RET(Object, "MazecRACLibJNI_HwRecognitionResult_getStrokeBlocks", "(J)" BLOCKS, h)
LIB(jstring, HwRecognitionResult_1getTopCandidateString)(JNIEnv *env, jclass c, jlong h, jstring s)
    RET(Object, "MazecRACLibJNI_HwRecognitionResult_getTopCandidateString", "(J" S ")" S, h, s)
LIB(jboolean, HwRecognitionResult_1setActive)(JNIEnv *env, jclass c, jlong h, jlongArray o, jintArray l, jint n)
    RET(Boolean, "MazecRACLibJNI_HwRecognitionResult_setActive", "(J[J[II)Z", h, o, l, n)
LIB(jboolean, HwRecognitionResult_1selectCandidate)(JNIEnv *env, jclass c, jlong h, jint i, jstring t, jint r)
    RET(Boolean, "MazecRACLibJNI_HwRecognitionResult_selectCandidate", "(JI" S "I)Z", h, i, t, r)
LIB(jint, HwRecognitionResult_1getAltBlocksCount)(JNIEnv *env, jclass c, jlong h, jint a, jint b)
    RET(Int, "MazecRACLibJNI_HwRecognitionResult_getAltBlocksCount", "(JII)I", h, a, b)
LIB(jobjectArray, HwRecognitionResult_1getAltBlocks)(JNIEnv *env, jclass c, jlong h, jint i)
    RET(Object, "MazecRACLibJNI_HwRecognitionResult_getAltBlocks", "(JI)[" CANDS, h, i)
