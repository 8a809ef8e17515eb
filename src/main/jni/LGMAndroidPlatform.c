/*
 * Native file access of com.telbetia.microsd.platform.LGMAndroidPlatform: plain POSIX reads and
 * writes, bypassing Java's buffering.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>

/* Creates or truncates the file and writes all of data. Returns the bytes written, or -1. */
JNIEXPORT jint JNICALL
Java_com_telbetia_microsd_platform_LGMAndroidPlatform_saveFile(JNIEnv *env, jclass cls, jstring filename, jbyteArray data)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL)
        return -1;
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (fd < 0)
        return -1;

    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint written = 0;
    while (bytes != NULL && written < length) {
        ssize_t n = write(fd, bytes + written, length - written);
        if (n <= 0) {
            written = -1;
            break;
        }
        written += n;
    }
    if (bytes == NULL)
        written = -1;
    else
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (close(fd) != 0)
        written = -1;
    return written;
}

/* Returns exactly length bytes, zero past the end of the file, or NULL when it cannot be opened. */
JNIEXPORT jbyteArray JNICALL
Java_com_telbetia_microsd_platform_LGMAndroidPlatform_loadFile(JNIEnv *env, jclass cls, jstring filename, jint length)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL)
        return NULL;
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (fd < 0)
        return NULL;

    jbyte *buffer = calloc(length > 0 ? length : 1, 1);
    jbyteArray result = NULL;
    if (buffer != NULL) {
        jint total = 0;
        while (total < length) {
            ssize_t n = read(fd, buffer + total, length - total);
            if (n <= 0)
                break;
            total += n;
        }
        result = (*env)->NewByteArray(env, length);
        if (result != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, length, buffer);
        free(buffer);
    }
    close(fd);
    return result;
}
