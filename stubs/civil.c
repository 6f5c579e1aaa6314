/*
 * Stand-in for the LTI-CIVIL native camera driver (libcivil), for machines with no camera.
 * The library loads "civil" and calls this one native method; it hands back the library's own
 * dummy capture system, whose one device "Dummy" gives 320x240 frames with the time drawn.
 * Built into target/libcivil.so by the Maven build.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_com_lti_civil_impl_jni_NativeCaptureSystemFactory_newCaptureSystemObj(JNIEnv *env, jclass factory)
{
    jclass dummy = (*env)->FindClass(env, "com/lti/civil/impl/dummy/DummyCaptureSystem");
    if (dummy == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, dummy, "<init>", "()V");
    if (constructor == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, dummy, constructor);
}
