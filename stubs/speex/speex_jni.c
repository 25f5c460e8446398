/*
 * Stand-in for the app's native speex library (libspeex.so, loaded by
 * com.iflytek.speex.AudioCoderImpl): a JNI shim over Debian's real Speex codec (libspeex-dev),
 * giving the entry points of com.iflytek.speex.Speex. Built by the Maven build into ${native.dir}.
 *
 * Input PCM is 16-bit little-endian mono; mode is the Speex mode id (1 = wideband, 16 kHz);
 * level is the encoder quality. The encoded stream is a 1-byte length before each frame; a
 * partial tail frame is padded with silence. The decoder keeps the bytes of an incomplete frame
 * until the next call of the same session. Init writes InstanceInfo.errorCode (0 = ok), every
 * call returns 0 on success and writes AudioData.dataBuf/bufLen (in: capacity, out: bytes).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

typedef struct {
    void *state;
    SpeexBits bits;
    int frame_size;
    int rest_len;               /* decoder: bytes kept from the previous call */
    unsigned char rest[256];
} coder;

static jlong get_long(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"));
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong v) {
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"), v);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint v) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), v);
}

static jint get_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static jint init(JNIEnv *env, jobject info, jshort mode, int encode) {
    const SpeexMode *m = (mode >= 0 && mode < SPEEX_NB_MODES) ? speex_lib_get_mode(mode) : NULL;
    if (m == NULL) {
        set_int(env, info, "errorCode", 1);
        return 1;
    }
    coder *c = calloc(1, sizeof(coder));
    c->state = encode ? speex_encoder_init(m) : speex_decoder_init(m);
    speex_bits_init(&c->bits);
    if (encode)
        speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
    else
        speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
    set_long(env, info, encode ? "encodeHandle" : "decodeHandle", (jlong) (intptr_t) c);
    set_int(env, info, "errorCode", 0);
    return 0;
}

static jint fini(JNIEnv *env, jobject info, int encode) {
    const char *field = encode ? "encodeHandle" : "decodeHandle";
    coder *c = (coder *) (intptr_t) get_long(env, info, field);
    if (c == NULL)
        return 1;
    if (encode)
        speex_encoder_destroy(c->state);
    else
        speex_decoder_destroy(c->state);
    speex_bits_destroy(&c->bits);
    free(c);
    set_long(env, info, field, 0);
    set_int(env, info, "errorCode", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_speex_Speex_SpeexEncodeInit(JNIEnv *env, jclass cls, jobject info, jshort mode) {
    return init(env, info, mode, 1);
}

JNIEXPORT jint JNICALL Java_com_iflytek_speex_Speex_SpeexDecodeInit(JNIEnv *env, jclass cls, jobject info, jshort mode) {
    return init(env, info, mode, 0);
}

JNIEXPORT jint JNICALL Java_com_iflytek_speex_Speex_SpeexEncodeFini(JNIEnv *env, jclass cls, jobject info) {
    return fini(env, info, 1);
}

JNIEXPORT jint JNICALL Java_com_iflytek_speex_Speex_SpeexDecodeFini(JNIEnv *env, jclass cls, jobject info) {
    return fini(env, info, 0);
}

JNIEXPORT jint JNICALL Java_com_iflytek_speex_Speex_SpeexEncode(JNIEnv *env, jclass cls, jobject info,
        jbyteArray buf, jint len, jobject data, jshort level) {
    coder *c = (coder *) (intptr_t) get_long(env, info, "encodeHandle");
    if (c == NULL)
        return 3;
    jint quality = level;
    speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &quality);
    jbyteArray outArray = (*env)->GetObjectField(env, data,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), "dataBuf", "[B"));
    jint cap = get_int(env, data, "bufLen");
    jbyte *in = (*env)->GetByteArrayElements(env, buf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outArray, NULL);
    const unsigned char *pcm = (const unsigned char *) in;
    int samples = len / 2, pos = 0, n = 0, ret = 0;
    spx_int16_t frame[c->frame_size];
    char enc[255];
    while (pos < samples) {
        for (int i = 0; i < c->frame_size; i++, pos++)
            frame[i] = pos < samples ? (spx_int16_t) (pcm[2 * pos] | (pcm[2 * pos + 1] << 8)) : 0;
        speex_bits_reset(&c->bits);
        speex_encode_int(c->state, frame, &c->bits);
        int bytes = speex_bits_write(&c->bits, enc, sizeof enc);
        if (n + 1 + bytes > cap) {
            ret = 4;
            break;
        }
        out[n++] = (jbyte) bytes;
        memcpy(out + n, enc, bytes);
        n += bytes;
    }
    (*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outArray, out, 0);
    set_int(env, data, "bufLen", n);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_iflytek_speex_Speex_SpeexDecode(JNIEnv *env, jclass cls, jobject info,
        jbyteArray buf, jint len, jobject data) {
    coder *c = (coder *) (intptr_t) get_long(env, info, "decodeHandle");
    if (c == NULL)
        return 3;
    jbyteArray outArray = (*env)->GetObjectField(env, data,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), "dataBuf", "[B"));
    jint cap = get_int(env, data, "bufLen");
    jbyte *in = (*env)->GetByteArrayElements(env, buf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outArray, NULL);
    /* the kept bytes of an incomplete frame come first */
    unsigned char *src = malloc(c->rest_len + len);
    memcpy(src, c->rest, c->rest_len);
    memcpy(src + c->rest_len, in, len);
    int total = c->rest_len + len, pos = 0, n = 0, ret = 0;
    spx_int16_t frame[c->frame_size];
    while (pos < total && pos + 1 + src[pos] <= total) {
        int bytes = src[pos];
        if (n + 2 * c->frame_size > cap) {
            ret = 4;
            break;
        }
        speex_bits_read_from(&c->bits, (char *) src + pos + 1, bytes);
        speex_decode_int(c->state, &c->bits, frame);
        for (int i = 0; i < c->frame_size; i++) {
            out[n++] = (jbyte) (frame[i] & 0xff);
            out[n++] = (jbyte) ((frame[i] >> 8) & 0xff);
        }
        pos += 1 + bytes;
    }
    c->rest_len = ret == 0 ? total - pos : 0;
    memcpy(c->rest, src + pos, c->rest_len);
    free(src);
    (*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outArray, out, 0);
    set_int(env, data, "bufLen", n);
    return ret;
}
