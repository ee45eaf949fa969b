/* librdrand_native: the JNI side of com.seltetix.rdrand.NativeRng. It reads the CPU's own random
 * number generator, RDRAND on x86-64 and RNDR on arm64; on any other CPU it reports none. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* RDRAND and RNDR may fail for a moment; a step is tried this many times before fill gives up. */
#define RETRIES 10

#if defined(__x86_64__)
#include <cpuid.h>

static int hw_source(void) {
    unsigned a, b, c, d;
    return __get_cpuid(1, &a, &b, &c, &d) && (c & bit_RDRND) ? 1 : 0; /* leaf 1, ECX bit 30 */
}

static int hw_step(uint64_t *out) {
    unsigned char ok;
    __asm__ volatile("rdrand %0; setc %1" : "=r"(*out), "=qm"(ok) : : "cc"); /* CF = 1: valid */
    return ok;
}
#elif defined(__aarch64__)
#include <sys/auxv.h>
#ifndef HWCAP2_RNG
#define HWCAP2_RNG (1 << 16)
#endif

static int hw_source(void) { return getauxval(AT_HWCAP2) & HWCAP2_RNG ? 2 : 0; }

static int hw_step(uint64_t *out) {
    int ok;
    /* RNDR is s3_3_c2_c4_0; it sets the Z flag when it fails. */
    __asm__ volatile("mrs %0, s3_3_c2_c4_0; cset %w1, ne" : "=r"(*out), "=r"(ok) : : "cc");
    return ok;
}
#else
static int hw_source(void) { return 0; }

static int hw_step(uint64_t *out) { (void)out; return 0; }
#endif

JNIEXPORT jint JNICALL Java_com_seltetix_rdrand_NativeRng_source(JNIEnv *env, jclass cls) {
    return hw_source();
}

JNIEXPORT jint JNICALL Java_com_seltetix_rdrand_NativeRng_fill(JNIEnv *env, jclass cls, jbyteArray buf) {
    if (!hw_source()) return 1;
    jsize len = (*env)->GetArrayLength(env, buf);
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    if (p == NULL) return 1;
    int rc = 0;
    for (jsize i = 0; i < len && rc == 0; i += 8) {
        uint64_t v;
        int tries = 0;
        while (!hw_step(&v) && ++tries < RETRIES) {}
        if (tries == RETRIES) rc = 1;
        else memcpy(p + i, &v, len - i < 8 ? (size_t)(len - i) : 8);
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, rc == 0 ? 0 : JNI_ABORT);
    return rc;
}
