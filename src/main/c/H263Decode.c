/*
 * H263Decode: MainActivity's native side. Logs in to the DVR for each camera, decodes its H.263
 * frames with libavcodec and hands them to MainActivity's static callbacks as 16-bit BMPs.
 * The wire protocol is described at the top of stubs/dvr.c.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define BMP_MAX 291894 /* the room after the 2 leading bytes of each camera's buffer */
#define BMP_HEAD 66    /* file header, info header and the three RGB565 masks */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char host[256];
static char cam_port[16];
static volatile int session;  /* bumped by nativeStopConnect; a thread ends when it changes */
static int connected;         /* OnSetConnected has run for this session */
static volatile int screen_start = 1, in_split;
static int socks[16] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
static int have[16];
static char names[16][64];
static char snap_path[1024];

static void call(JNIEnv *env, jclass cls, const char *name, const char *sig, ...)
{
	va_list ap;
	va_start(ap, sig);
	(*env)->CallStaticVoidMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
}

static void call_str(JNIEnv *env, jclass cls, const char *name, const char *s)
{
	jstring js = (*env)->NewStringUTF(env, s);
	call(env, cls, name, "(Ljava/lang/String;)V", js);
	(*env)->DeleteLocalRef(env, js);
}

static int dial(const char *port)
{
	struct addrinfo hints = {0}, *ai;
	int fd = -1;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &ai) != 0)
		return -1;
	fd = socket(ai->ai_family, SOCK_STREAM, 0);
	if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	return fd;
}

static int read_line(int fd, char *s, int n)
{
	int i = 0;
	while (i < n - 1 && recv(fd, s + i, 1, 0) == 1) {
		if (s[i] == '\n') {
			s[i] = 0;
			return i;
		}
		i++;
	}
	return -1;
}

static int read_full(int fd, unsigned char *p, int n)
{
	for (int got, i = 0; i < n; i += got)
		if ((got = recv(fd, p + i, n - i, 0)) <= 0)
			return -1;
	return n;
}

static void le(unsigned char *p, unsigned v, int n)
{
	for (int i = 0; i < n; i++)
		p[i] = v >> (8 * i);
}

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* Writes a bottom-up RGB565 BMP of f, or a black one of w x h when f is NULL; 0 if it won't fit. */
static int put_bmp(unsigned char *b, AVFrame *f, int w, int h)
{
	int size = BMP_HEAD + w * h * 2;
	if (size > BMP_MAX || w % 2)
		return 0;
	memset(b, 0, size);
	b[0] = 'B';
	b[1] = 'M';
	le(b + 2, size, 4);
	le(b + 10, BMP_HEAD, 4);
	le(b + 14, 40, 4);
	le(b + 18, w, 4);
	le(b + 22, h, 4);
	le(b + 26, 1, 2);
	le(b + 28, 16, 2);
	le(b + 30, 3, 4);
	le(b + 34, w * h * 2, 4);
	le(b + 54, 0xF800, 4);
	le(b + 58, 0x07E0, 4);
	le(b + 62, 0x001F, 4);
	for (int y = 0; f && y < h; y++)
		for (int x = 0; x < w; x++) {
			int c = f->data[0][y * f->linesize[0] + x] - 16;
			int d = f->data[1][y / 2 * f->linesize[1] + x / 2] - 128;
			int e = f->data[2][y / 2 * f->linesize[2] + x / 2] - 128;
			int r = clamp((298 * c + 409 * e + 128) >> 8);
			int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
			int bl = clamp((298 * c + 516 * d + 128) >> 8);
			le(b + BMP_HEAD + ((h - 1 - y) * w + x) * 2, (r >> 3) << 11 | (g >> 2) << 5 | bl >> 3, 2);
		}
	return size;
}

static int on_screen(int c)
{
	return in_split ? c / 4 == (screen_start - 1) / 4 : c == screen_start - 1;
}

/* Writes the frame to the path that nativeSetFileNow left, if any, and names the snapshot. */
static void snapshot(JNIEnv *env, jclass cls, int c, unsigned char *bmp, int len, const char *time)
{
	char path[sizeof snap_path], name[64];
	int n = sprintf(name, "CH%02d_", c + 1);
	pthread_mutex_lock(&mu);
	strcpy(path, snap_path);
	snap_path[0] = 0;
	pthread_mutex_unlock(&mu);
	if (!path[0])
		return;
	FILE *out = fopen(path, "wb");
	if (out) {
		fwrite(bmp, 1, len, out);
		fclose(out);
	}
	for (; *time && n < (int)sizeof name - 1; time++)
		if (*time >= '0' && *time <= '9')
			name[n++] = *time;
		else if (*time == ' ')
			name[n++] = '_';
	name[n] = 0;
	call_str(env, cls, "OnResetSnapshot", name);
}

/* Decodes the camera's frames until the connection ends. */
static void stream(JNIEnv *env, jclass cls, int c, int fd, int my, jbyteArray buf, unsigned char *bmp)
{
	AVCodecContext *ctx = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H263));
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	char line[128];
	int len, lw = 0, lh = 0, time;
	avcodec_open2(ctx, ctx->codec, NULL);
	while (my == session && read_line(fd, line, sizeof line) > 0
	       && sscanf(line, "F %d %n", &len, &time) == 1 && av_new_packet(pkt, len) == 0
	       && read_full(fd, pkt->data, len) == len) {
		avcodec_send_packet(ctx, pkt);
		av_packet_unref(pkt);
		while (avcodec_receive_frame(ctx, f) == 0 && my == session) {
			int n = put_bmp(bmp, f, f->width, f->height);
			if (!n)
				continue;
			(*env)->SetByteArrayRegion(env, buf, 2, n, (jbyte *)bmp);
			if (f->width != lw || f->height != lh)
				call(env, cls, "OnUpdateLayer", "(III)V", c, lw = f->width, lh = f->height);
			if (on_screen(c))
				call(env, cls, "OnImageUpdate", "(I[B)V", c, buf);
			if (c == screen_start - 1) {
				call_str(env, cls, "OnShowTime", line + time);
				snapshot(env, cls, c, bmp, n, line + time);
			}
		}
	}
	av_frame_free(&f);
	av_packet_free(&pkt);
	avcodec_free_context(&ctx);
}

JNIEXPORT jint JNICALL Java_com_welvetor_gViewer_MainActivity_nativeFetchPort(JNIEnv *env, jclass cls,
		jstring jhost, jint port)
{
	const char *h = (*env)->GetStringUTFChars(env, jhost, NULL);
	char ctl[16], line[32];
	int fd, cam = -1;
	pthread_mutex_lock(&mu);
	snprintf(host, sizeof host, "%s", h);
	(*env)->ReleaseStringUTFChars(env, jhost, h);
	char *colon = strrchr(host, ':');
	if (colon)
		*colon = 0;
	if (colon)
		snprintf(ctl, sizeof ctl, "%s", colon + 1);
	else
		sprintf(ctl, "%d", port);
	screen_start = 1;
	in_split = 0;
	if ((fd = dial(ctl)) >= 0) {
		if (send(fd, "PORT\n", 5, MSG_NOSIGNAL) == 5 && read_line(fd, line, sizeof line) > 0)
			cam = atoi(line);
		close(fd);
	}
	sprintf(cam_port, "%d", cam);
	pthread_mutex_unlock(&mu);
	return cam > 0 ? cam : -1;
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativeStartConnect(JNIEnv *env, jclass cls,
		jint screen_id, jstring jup)
{
	int c = screen_id - 1, my = session, fd, ptz;
	char line[256], site[128] = "", name[64] = "";
	unsigned char *bmp = malloc(BMP_MAX);
	jbyteArray buf = (*env)->NewByteArray(env, 2 + BMP_MAX);
	(*env)->SetByteArrayRegion(env, buf, 2, put_bmp(bmp, NULL, 320, 240), (jbyte *)bmp);
	call(env, cls, "OnSetBuffer", "(I[B)V", c, buf);

	const char *up = (*env)->GetStringUTFChars(env, jup, NULL);
	int n = snprintf(line, sizeof line, "LOGIN %d %s\n", screen_id, up);
	(*env)->ReleaseStringUTFChars(env, jup, up);
	fd = dial(cam_port);
	if (fd >= 0 && send(fd, line, n, MSG_NOSIGNAL) == n && read_line(fd, line, sizeof line) > 0
	    && sscanf(line, "OK\t%127[^\t]\t%63[^\t]\t%d", site, name, &ptz) == 3) {
		pthread_mutex_lock(&mu);
		if (my == session) {
			socks[c] = fd;
			have[c] = 1;
			strcpy(names[c], name);
			/* Held across the call, so that no camera is reported before isConnected is set. */
			if (!connected++)
				call(env, cls, "OnSetConnected", "()V");
		}
		pthread_mutex_unlock(&mu);
		if (my == session) {
			call(env, cls, "OnSetCamera", "(III)V", c, c == screen_start - 1 ? 1 : 3, ptz);
			call_str(env, cls, "OnShowSiteName", site);
			if (c == screen_start - 1)
				call_str(env, cls, "OnShowCameraName", name);
			stream(env, cls, c, fd, my, buf, bmp);
		}
	}
	pthread_mutex_lock(&mu);
	if (fd >= 0 && socks[c] == fd)
		socks[c] = -1;
	pthread_mutex_unlock(&mu);
	if (fd >= 0)
		close(fd);
	while (my == session)
		usleep(50000);
	free(bmp);
	(*env)->DeleteLocalRef(env, buf);
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativeStopConnect(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	session++;
	connected = 0;
	snap_path[0] = 0;
	for (int i = 0; i < 16; i++) {
		if (socks[i] >= 0)
			shutdown(socks[i], SHUT_RDWR);
		have[i] = 0;
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativeSetScreenStart(JNIEnv *env, jclass cls, jint n)
{
	char name[64] = "";
	pthread_mutex_lock(&mu);
	screen_start = n;
	if (n >= 1 && n <= 16 && have[n - 1])
		strcpy(name, names[n - 1]);
	pthread_mutex_unlock(&mu);
	if (name[0])
		call_str(env, cls, "OnShowCameraName", name);
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativeSetInSplit(JNIEnv *env, jclass cls, jint n)
{
	in_split = n;
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativeSetFileNow(JNIEnv *env, jclass cls, jstring jpath)
{
	const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
	pthread_mutex_lock(&mu);
	snprintf(snap_path, sizeof snap_path, "%s", p);
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, jpath, p);
}

/* Sends the command that the overlay (w x h, in 320-wide units) shows at x, y for the shown camera. */
static void ptz(int x, int y, int w, int h)
{
	int col = x * 3 / w, row = y * 3 / h;
	const char *cmd = col <= 0 ? "LEFT" : col >= 2 ? "RIGHT" : row <= 0 ? "UP" : row >= 2 ? "DOWN" : "STOP";
	char line[32];
	int n = sprintf(line, "PTZ %s\n", cmd);
	pthread_mutex_lock(&mu);
	if (socks[screen_start - 1] >= 0)
		send(socks[screen_start - 1], line, n, MSG_NOSIGNAL);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativePTZL(JNIEnv *env, jclass cls, jint x, jint y)
{
	ptz(x, y, 315, 116);
}

JNIEXPORT void JNICALL Java_com_welvetor_gViewer_MainActivity_nativePTZH(JNIEnv *env, jclass cls, jint x, jint y)
{
	ptz(x, y, 409, 151);
}
