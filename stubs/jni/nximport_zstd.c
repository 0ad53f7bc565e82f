/*
 * Stand-in for libnximport_zstd, the outside native library that Ncz loads to inflate an NCZ's
 * zstd body. It is a small JNI library handing on to Debian's libzstd: it reads the compressed
 * bytes through the Java NspCrypto.View, decompresses them as one zstd stream (one or more
 * frames) and hands every output buffer to the Java Ncz.Sink in order, insisting on exactly the
 * announced output size. A zstd error, a short or long stream throws IOException; a Java
 * exception raised by the view or the sink is left pending and returned at once.
 */
#include <jni.h>
#include <stdlib.h>
#include <zstd.h>

static void fail(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c) (*env)->ThrowNew(env, c, message);
}

JNIEXPORT void JNICALL Java_dev_daltavik_android_Ncz_00024ZstdStream_inflate(JNIEnv *env, jclass cls, jobject source,
        jlong offset, jlong compressed, jlong output, jobject sink) {
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, source), "read", "(J[BII)V");
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sink), "write", "([BI)V");
    if (!read || !write) return;
    size_t in_cap = ZSTD_DStreamInSize(), out_cap = ZSTD_DStreamOutSize();
    jbyteArray in_array = (*env)->NewByteArray(env, (jsize) in_cap), out_array = (*env)->NewByteArray(env, (jsize) out_cap);
    char *in_buf = malloc(in_cap), *out_buf = malloc(out_cap);
    ZSTD_DStream *stream = ZSTD_createDStream();
    if (!in_array || !out_array || !in_buf || !out_buf || !stream) { if (!(*env)->ExceptionCheck(env)) fail(env, "zstd: out of memory"); goto done; }
    ZSTD_initDStream(stream);
    jlong done_in = 0, done_out = 0;
    size_t last = 1;
    while (done_in < compressed) {
        size_t take = compressed - done_in < (jlong) in_cap ? (size_t) (compressed - done_in) : in_cap;
        (*env)->CallVoidMethod(env, source, read, offset + done_in, in_array, 0, (jint) take);
        if ((*env)->ExceptionCheck(env)) goto done;
        (*env)->GetByteArrayRegion(env, in_array, 0, (jsize) take, (jbyte *) in_buf);
        done_in += take;
        ZSTD_inBuffer in = {in_buf, take, 0};
        ZSTD_outBuffer out;
        /* A full output buffer may leave output held inside the decoder: it is asked again. */
        do {
            out = (ZSTD_outBuffer) {out_buf, out_cap, 0};
            last = ZSTD_decompressStream(stream, &out, &in);
            if (ZSTD_isError(last)) { fail(env, ZSTD_getErrorName(last)); goto done; }
            if (out.pos == 0) continue;
            if (done_out + (jlong) out.pos > output) { fail(env, "zstd stream longer than announced"); goto done; }
            (*env)->SetByteArrayRegion(env, out_array, 0, (jsize) out.pos, (jbyte *) out_buf);
            (*env)->CallVoidMethod(env, sink, write, out_array, (jint) out.pos);
            if ((*env)->ExceptionCheck(env)) goto done;
            done_out += out.pos;
        } while (in.pos < in.size || out.pos == out_cap);
    }
    if (last != 0) fail(env, "zstd stream ends inside a frame");
    else if (done_out != output) fail(env, "zstd stream shorter than announced");
done:
    if (stream) ZSTD_freeDStream(stream);
    free(in_buf);
    free(out_buf);
}
