#include <jni.h>
#include <string.h>

/*
 * Average hash of an ARGB_8888 image (bytes R, G, B, A per pixel, as Bitmap.copyPixelsToBuffer gives them).
 * The image is cut into 8 x 8 blocks; a block whose mean brightness is above the mean of all 64 blocks
 * sets its bit. Block 0 is the top left one and the bits fill hash from its first byte's high bit.
 */
JNIEXPORT void JNICALL Java_com_zenmetra_webview_ZenmetraHashCalculator_GetHash(
        JNIEnv *env, jobject self, jbyteArray pixels, jint width, jint height, jbyteArray hash)
{
    double means[64];
    double total = 0;
    unsigned char bits[8];
    jbyte *data = (*env)->GetByteArrayElements(env, pixels, NULL);

    for (int block = 0; block < 64; block++) {
        int x0 = (block % 8) * width / 8, x1 = (block % 8 + 1) * width / 8;
        int y0 = (block / 8) * height / 8, y1 = (block / 8 + 1) * height / 8;
        long long sum = 0;
        for (int y = y0; y < y1; y++) {
            const unsigned char *p = (const unsigned char *) data + ((long long) y * width + x0) * 4;
            for (int x = x0; x < x1; x++, p += 4)
                sum += p[0] + p[1] + p[2];
        }
        long long count = (long long) (x1 - x0) * (y1 - y0);
        means[block] = count > 0 ? (double) sum / count : 0;
        total += means[block];
    }
    (*env)->ReleaseByteArrayElements(env, pixels, data, JNI_ABORT);

    memset(bits, 0, sizeof bits);
    for (int block = 0; block < 64; block++) {
        if (means[block] > total / 64)
            bits[block / 8] |= 0x80 >> (block % 8);
    }
    (*env)->SetByteArrayRegion(env, hash, 0, 8, (const jbyte *) bits);
}
