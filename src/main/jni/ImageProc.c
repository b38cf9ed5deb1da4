/*
 * libImageProc: NetCameraEActivity's native capture path over V4L2. One camera at a time,
 * YUYV frames in memory-mapped driver buffers, converted to ARGB into an android.graphics.Bitmap.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/mman.h>
#include <sys/select.h>
#include <unistd.h>
#include <linux/videodev2.h>

#define BUFFER_COUNT 4
#define CLAMP(x) ((x) < 0 ? 0 : (x) > 255 ? 255 : (x))

static int fd = -1;
static struct {
	void *start;
	size_t length;
} buffers[BUFFER_COUNT];
static unsigned int n_buffers;
static int width, height;

static int xioctl(unsigned long request, void *arg)
{
	int r;
	do
		r = ioctl(fd, request, arg);
	while (r == -1 && errno == EINTR);
	return r;
}

static jint argb(int y, int u, int v)
{
	int c = 298 * (y - 16) + 128, d = u - 128, e = v - 128;
	int r = (c + 409 * e) >> 8, g = (c - 100 * d - 208 * e) >> 8, b = (c + 516 * d) >> 8;
	return (jint) (0xff000000u | CLAMP(r) << 16 | CLAMP(g) << 8 | CLAMP(b));
}

static int int_field(JNIEnv *env, jobject thiz, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, cls, name, "I"));
}

/* Stops streaming, unmaps the buffers and closes the device; with nothing open it does nothing. */
JNIEXPORT void JNICALL Java_com_SELBENIA_Scopecam_NetCameraEActivity_stopCamera(JNIEnv *env, jobject thiz)
{
	enum v4l2_buf_type type = V4L2_BUF_TYPE_VIDEO_CAPTURE;

	if (fd == -1)
		return;
	xioctl(VIDIOC_STREAMOFF, &type);
	while (n_buffers > 0) {
		n_buffers--;
		munmap(buffers[n_buffers].start, buffers[n_buffers].length);
	}
	close(fd);
	fd = -1;
}

/*
 * Opens /dev/video<base> for YUYV capture at the activity's IMG_WIDTH x IMG_HEIGHT, maps and
 * queues the driver's buffers and starts streaming. Returns base, or -1 when that fails.
 */
JNIEXPORT jint JNICALL Java_com_SELBENIA_Scopecam_NetCameraEActivity_prepareCameraWithBase(JNIEnv *env, jobject thiz, jint base)
{
	char dev[32];
	struct v4l2_format fmt;
	struct v4l2_requestbuffers req;
	struct v4l2_buffer buf;
	enum v4l2_buf_type type = V4L2_BUF_TYPE_VIDEO_CAPTURE;

	Java_com_SELBENIA_Scopecam_NetCameraEActivity_stopCamera(env, thiz);
	snprintf(dev, sizeof dev, "/dev/video%d", base);
	fd = open(dev, O_RDWR | O_NONBLOCK);
	if (fd == -1)
		return -1;

	memset(&fmt, 0, sizeof fmt);
	fmt.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	fmt.fmt.pix.width = int_field(env, thiz, "IMG_WIDTH");
	fmt.fmt.pix.height = int_field(env, thiz, "IMG_HEIGHT");
	fmt.fmt.pix.pixelformat = V4L2_PIX_FMT_YUYV;
	fmt.fmt.pix.field = V4L2_FIELD_ANY;
	if (xioctl(VIDIOC_S_FMT, &fmt) == -1)
		goto fail;
	width = fmt.fmt.pix.width;
	height = fmt.fmt.pix.height;

	memset(&req, 0, sizeof req);
	req.count = BUFFER_COUNT;
	req.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	req.memory = V4L2_MEMORY_MMAP;
	if (xioctl(VIDIOC_REQBUFS, &req) == -1 || req.count < 1)
		goto fail;
	while (n_buffers < req.count && n_buffers < BUFFER_COUNT) {
		memset(&buf, 0, sizeof buf);
		buf.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
		buf.memory = V4L2_MEMORY_MMAP;
		buf.index = n_buffers;
		if (xioctl(VIDIOC_QUERYBUF, &buf) == -1)
			goto fail;
		buffers[n_buffers].start = mmap(NULL, buf.length, PROT_READ | PROT_WRITE, MAP_SHARED, fd, buf.m.offset);
		if (buffers[n_buffers].start == MAP_FAILED)
			goto fail;
		buffers[n_buffers++].length = buf.length;
		if (xioctl(VIDIOC_QBUF, &buf) == -1)
			goto fail;
	}
	if (xioctl(VIDIOC_STREAMON, &type) == -1)
		goto fail;
	return base;

fail:
	Java_com_SELBENIA_Scopecam_NetCameraEActivity_stopCamera(env, thiz);
	return -1;
}

/*
 * Waits up to 2 s for a frame, converts it from YUYV into the bitmap (Bitmap.setPixels) and
 * requeues its buffer. 1 when a frame was drawn, else 0.
 */
JNIEXPORT jint JNICALL Java_com_SELBENIA_Scopecam_NetCameraEActivity_pixeltobmp(JNIEnv *env, jobject thiz, jobject bitmap)
{
	fd_set fds;
	struct timeval tv = { 2, 0 };
	struct v4l2_buffer buf;
	const unsigned char *src;
	jintArray pixels;
	jint *dst;
	int i;

	if (fd == -1)
		return 0;
	FD_ZERO(&fds);
	FD_SET(fd, &fds);
	if (select(fd + 1, &fds, NULL, NULL, &tv) <= 0)
		return 0;
	memset(&buf, 0, sizeof buf);
	buf.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	buf.memory = V4L2_MEMORY_MMAP;
	if (xioctl(VIDIOC_DQBUF, &buf) == -1)
		return 0;

	pixels = (*env)->NewIntArray(env, width * height);
	dst = (*env)->GetIntArrayElements(env, pixels, NULL);
	src = buffers[buf.index].start;
	for (i = 0; i < width * height; i += 2, src += 4) {
		dst[i] = argb(src[0], src[1], src[3]);
		dst[i + 1] = argb(src[2], src[1], src[3]);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, dst, 0);
	xioctl(VIDIOC_QBUF, &buf);

	(*env)->CallVoidMethod(env, bitmap,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V"),
			pixels, 0, width, 0, 0, width, height);
	(*env)->DeleteLocalRef(env, pixels);
	return (*env)->ExceptionCheck(env) ? 0 : 1;
}
