// libgeographiclib: the JNI side of com.dradania.geographiclib.GeographicLib over GeographicLib's
// Geoid class (Debian: libgeographiclib-dev). The geoid grid is <directory>/<name>.pgm.
#include <jni.h>

#include <cmath>
#include <exception>
#include <string>

#include <GeographicLib/Geoid.hpp>

static std::string toString(JNIEnv *env, jstring s) {
    if (s == nullptr) return std::string();
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

// Height of the geoid above the WGS84 ellipsoid in metres, by cubic interpolation of the grid;
// 0 when the grid cannot be read or the coordinates are out of range.
extern "C" JNIEXPORT jdouble JNICALL
Java_com_dradania_geographiclib_GeographicLib_getGeoidHeight(JNIEnv *env, jclass, jstring name,
                                                           jstring directory, jdouble latitude,
                                                           jdouble longitude) {
    try {
        GeographicLib::Geoid geoid(toString(env, name), toString(env, directory));
        double height = geoid(latitude, longitude);
        return std::isfinite(height) ? height : 0.0;
    } catch (const std::exception &) {
        return 0.0;
    }
}
