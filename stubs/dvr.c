/*
 * Stand-in for the DVR, a device these machines lack. Usage: dvr CONFIG [CONTROL_PORT]
 * It listens on loopback only. CONFIG holds lines
 *   site <site name>
 *   user <name> <password>
 *   camera <number 1-16> <ptz 0|1> <picture: binary PPM in an H.263 size, beside CONFIG> <name>
 *
 * Wire protocol, plain text lines ending in \n:
 *   control port (18083 unless given): the app sends "PORT", the DVR answers with its camera
 *   port and closes.
 *   camera port: the app sends "LOGIN <camera> <user> <password>". The DVR answers
 *   "OK\t<site name>\t<camera name>\t<ptz 0|1>", or "NO" and closes when the user or camera is
 *   unknown. After OK it sends five frames a second, each a line "F <length> <DVR time>" followed
 *   by <length> bytes of one H.263 picture. The app may send "PTZ <command>" for the camera.
 * Each login taken or refused, and each PTZ command, is printed.
 */
#include <arpa/inet.h>
#include <libavcodec/avcodec.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static char site[128], users[16][2][64];
static int nusers, ptz[16], cam_port;
static char names[16][64];
static AVPacket *pictures[16];

/* Encodes a binary PPM as one H.263 picture. */
static AVPacket *encode(const char *path)
{
	FILE *in = fopen(path, "rb");
	int w, h, max;
	if (!in || fscanf(in, "P6 %d %d %d", &w, &h, &max) != 3 || fgetc(in) == EOF) {
		fprintf(stderr, "dvr: cannot read %s\n", path);
		exit(1);
	}
	unsigned char *rgb = malloc(w * h * 3);
	if (fread(rgb, 3, w * h, in) != (size_t)(w * h))
		exit(1);
	fclose(in);
	AVCodecContext *ctx = avcodec_alloc_context3(avcodec_find_encoder(AV_CODEC_ID_H263));
	ctx->width = w;
	ctx->height = h;
	ctx->pix_fmt = AV_PIX_FMT_YUV420P;
	ctx->time_base = (AVRational){1, 5};
	ctx->bit_rate = 400000;
	AVFrame *f = av_frame_alloc();
	f->width = w;
	f->height = h;
	f->format = AV_PIX_FMT_YUV420P;
	if (avcodec_open2(ctx, ctx->codec, NULL) < 0 || av_frame_get_buffer(f, 0) < 0) {
		fprintf(stderr, "dvr: %s is not an H.263 picture size\n", path);
		exit(1);
	}
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			unsigned char *p = rgb + (y * w + x) * 3;
			f->data[0][y * f->linesize[0] + x] = 16 + ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8);
			f->data[1][y / 2 * f->linesize[1] + x / 2] = 128 + ((-38 * p[0] - 74 * p[1] + 112 * p[2] + 128) >> 8);
			f->data[2][y / 2 * f->linesize[2] + x / 2] = 128 + ((112 * p[0] - 94 * p[1] - 18 * p[2] + 128) >> 8);
		}
	AVPacket *pkt = av_packet_alloc();
	avcodec_send_frame(ctx, f);
	avcodec_send_frame(ctx, NULL);
	if (avcodec_receive_packet(ctx, pkt) < 0)
		exit(1);
	avcodec_free_context(&ctx);
	av_frame_free(&f);
	free(rgb);
	return pkt;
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

static int listen_on(int port)
{
	struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port)};
	int fd = socket(AF_INET, SOCK_STREAM, 0), on = 1;
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 32)) {
		perror("dvr: listen");
		exit(1);
	}
	return fd;
}

static int port_of(int fd)
{
	struct sockaddr_in a;
	socklen_t len = sizeof a;
	getsockname(fd, (struct sockaddr *)&a, &len);
	return ntohs(a.sin_port);
}

static void *camera(void *arg)
{
	int fd = (int)(long)arg, cam = 0, ok = 0;
	char line[256], user[64] = "", *pass = "";
	if (read_line(fd, line, sizeof line) >= 0 && sscanf(line, "LOGIN %d %63s", &cam, user) == 2) {
		char *sp = strchr(strchr(line + 6, ' ') + 1, ' ');
		pass = sp ? sp + 1 : "";
		for (int i = 0; i < nusers; i++)
			ok |= !strcmp(user, users[i][0]) && !strcmp(pass, users[i][1]);
	}
	ok = ok && cam >= 1 && cam <= 16 && pictures[cam - 1];
	printf("login camera %d user %s: %s\n", cam, user, ok ? "taken" : "refused");
	if (!ok) {
		send(fd, "NO\n", 3, MSG_NOSIGNAL);
		close(fd);
		return NULL;
	}
	int n = snprintf(line, sizeof line, "OK\t%s\t%s\t%d\n", site, names[cam - 1], ptz[cam - 1]);
	AVPacket *pkt = pictures[cam - 1];
	struct pollfd p = {fd, POLLIN, 0};
	if (send(fd, line, n, MSG_NOSIGNAL) != n)
		goto done;
	for (;;) {
		while (poll(&p, 1, 200) > 0) {
			if (read_line(fd, line, sizeof line) < 0)
				goto done;
			if (!strncmp(line, "PTZ ", 4))
				printf("PTZ camera %d: %s%s\n", cam, line + 4, ptz[cam - 1] ? "" : " (ignored, no PTZ)");
		}
		time_t t = time(NULL);
		n = sprintf(line, "F %d ", pkt->size);
		n += strftime(line + n, 64, "%Y/%m/%d %H:%M:%S\n", localtime(&t));
		if (send(fd, line, n, MSG_NOSIGNAL) != n || send(fd, pkt->data, pkt->size, MSG_NOSIGNAL) != pkt->size)
			break;
	}
done:
	close(fd);
	return NULL;
}

/* The control port answers the port request with the camera port. */
static void *control(void *arg)
{
	int ctl = (int)(long)arg;
	char line[64];
	for (int fd; (fd = accept(ctl, NULL, NULL)) >= 0; close(fd))
		if (read_line(fd, line, sizeof line) >= 0 && !strcmp(line, "PORT"))
			dprintf(fd, "%d\n", cam_port);
	return NULL;
}

int main(int argc, char **argv)
{
	char line[512], dir[512], path[1100];
	FILE *conf = argc > 1 ? fopen(argv[1], "r") : NULL;
	if (!conf) {
		fprintf(stderr, "usage: dvr CONFIG [CONTROL_PORT]\n");
		return 1;
	}
	snprintf(dir, sizeof dir, "%s", argv[1]);
	*(strrchr(dir, '/') ? strrchr(dir, '/') : dir) = 0;
	while (fgets(line, sizeof line, conf)) {
		int cam, p, off;
		char pic[256];
		line[strcspn(line, "\n")] = 0;
		if (!strncmp(line, "site ", 5))
			snprintf(site, sizeof site, "%.127s", line + 5);
		else if (nusers < 16 && sscanf(line, "user %63s %63s", users[nusers][0], users[nusers][1]) == 2)
			nusers++;
		else if (sscanf(line, "camera %d %d %255s %n", &cam, &p, pic, &off) == 3 && cam >= 1 && cam <= 16) {
			ptz[cam - 1] = p;
			snprintf(names[cam - 1], 64, "%.63s", line + off);
			snprintf(path, sizeof path, "%s%s%s", dir, *dir ? "/" : "", pic);
			pictures[cam - 1] = encode(path);
		}
	}
	fclose(conf);
	signal(SIGPIPE, SIG_IGN);
	setvbuf(stdout, NULL, _IOLBF, 0);
	int ctl = listen_on(argc > 2 ? atoi(argv[2]) : 18083), cams = listen_on(0);
	pthread_t t;
	cam_port = port_of(cams);
	printf("dvr: control port %d, camera port %d\n", port_of(ctl), cam_port);
	pthread_create(&t, NULL, control, (void *)(long)ctl);
	for (int fd; (fd = accept(cams, NULL, NULL)) >= 0;) {
		pthread_create(&t, NULL, camera, (void *)(long)fd);
		pthread_detach(t);
	}
	return 0;
}
