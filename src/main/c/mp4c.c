/* MP4Context's native side: samples go to mdat at once, their index to moov at the end. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNIEXPORT jint JNICALL Java_com_norvevia_ntilmpeg_mp4_extras_MP4Context_##name

/** Codec IDs of MP4Param. */
enum { VCODEC_H263, VCODEC_H264, VCODEC_H265, VCODEC_MPEG4, VCODEC_JPEG, VCODEC_MJPEG200 = 7, ACODEC_AAC = 10,
	ACODEC_PCM, ACODEC_SAMR = 14 };

/** Result codes, as in MP4ErrorCode, ascending. */
enum { PARSE_AUDIO_INFO_FAIL = -105, PARSE_VIDEO_INFO_FAIL, PARSE_JSTRING_FAIL, INDEX_OUT_OF_BOUNDS, NULL_OBJECT,
	NOMEM = -28, FOPEN_ERR = -26, NO_AUDIO_TRACK = -19, NO_VIDEO_TRACK, NOT_PPS_TYPE_NALU = -15, NOT_SPS_TYPE_NALU,
	AVCC_NOT_WRITE_YET, AVCC_ALREADY_WRITE, AAC_WRONG_ADTS, AAC_WRONG_CODEC, MPEG4_VOL_TOO_LARGE, MPEG4_WRONG_CODEC,
	JPEG_WRONG_CODEC, PAU_WRONG_NOSIZE, PAU_WRONG_CODEC, H264_WRONG_CODEC, H264_NO_START_CODE, INVALID_TOTAL_TIME,
	INVALID_INPUT_PRAM, NO_ERROR };

/** As in MP4VideoInfo and MP4AudioInfo. */
typedef struct {
	int codecId, width, height, bitRate, fps, sampleRate, sampleSize, channelCount;
} Info;

typedef struct {
	int offset, samples;
} Chunk;

typedef struct {
	Info info;
	int present, remote, streamIdx, samples, syncs, chunks;
	int constSize; // the size of every PCM, A-law or mu-law sample, which keep no sample
	unsigned *sample; // sizes, the top bit set for sync samples
	Chunk *chunk;
	unsigned char *cfg, *pps; // SPS, VOL header, JPEG configuration or AudioSpecificConfig; PPS
	int cfgLen, ppsLen;
} Track;

/** AMR-NB frame sizes, header byte included, by frame type. */
static const int amrSize[] = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

static FILE *file;
static int fileLen, boxes[16], depth, trackNum;
static Track *tracks; // video, audio, then the streams as they came

/** Closes an unfinished file as it is, frees the tracks. */
static void reset(void) {
	if (file) fclose(file);
	file = NULL;
	while (trackNum--) {
		free(tracks[trackNum].sample);
		free(tracks[trackNum].chunk);
		free(tracks[trackNum].cfg);
		free(tracks[trackNum].pps);
	}
	free(tracks);
	tracks = NULL;
	trackNum = 0;
}

/** Makes room for element n of the array at p; 0 when memory runs out. */
static int grow(void *p, int n, int size) {
	void *q;
	if (n && (n < 64 || n & (n - 1))) return 1;
	if (!(q = realloc(*(void **)p, (size_t)(n ? n * 2 : 64) * size))) return 0;
	*(void **)p = q;
	return 1;
}

static void out(const void *p, int n) {
	fwrite(p, 1, n, file);
	fileLen += n;
}

static void fields(const char *f, ...);

static void patch(int at, int v) {
	fseek(file, at, SEEK_SET);
	fields("i", v);
	fseek(file, 0, SEEK_END);
	fileLen -= 4;
}

/**
 * Appends by a format: [ and a type (* for an argument) open a box, ] closes it, a number gives zero bytes,
 * b, s and i 1, 2 or 4-byte values, d a descriptor's 4-byte length, p bytes and their count.
 */
static void fields(const char *f, ...) {
	va_list args;
	char *next;
	unsigned char b[2] = {0};
	int k, v;
	va_start(args, f);
	for (; *f; f++) {
		k = strtol(f, &next, 10);
		if (next > f) {
			while (k--) out(b, 1);
			f = next - 1;
		} else if (*f == '[') {
			boxes[depth++] = fileLen;
			out("\0\0\0", 4);
			out(*++f == '*' ? va_arg(args, char *) : f, 4);
			f += *f == '*' ? 0 : 3;
		} else if (*f == ']') {
			depth--;
			patch(boxes[depth], fileLen - boxes[depth]);
		} else if (*f == 'p') {
			next = va_arg(args, char *);
			out(next, va_arg(args, int));
		} else {
			v = va_arg(args, int);
			if (*f == 'd') v = 0x80808000 | (v << 3 & 0x7F000000) | (v << 2 & 0x7F0000) | (v << 1 & 0x7F00) | (v & 0x7F);
			for (k = *f == 'b' ? 1 : *f == 's' ? 2 : 4; k--;) {
				b[1] = v >> 8 * k;
				out(b + 1, 1);
			}
		}
	}
	va_end(args);
}

/** An esds, with cfg as DecoderSpecificInfo. */
static void esds(Track *t, int objectType, int streamType, int bitRate) {
	int n = t->cfgLen ? t->cfgLen + 5 : 0;
	fields("[esdsibd3bdbb3ii", 0, 3, 27 + n, 4, 13 + n, objectType, streamType, bitRate, bitRate);
	if (n) fields("bdp", 5, t->cfgLen, t->cfg, t->cfgLen);
	fields("bdb]", 6, 1, 2);
}

/** Sample duration, in the timescale. */
static int delta(Track *t) {
	return t->info.codecId == ACODEC_SAMR ? 160 : t->info.codecId == ACODEC_AAC ? 1024 : 1;
}

/** The timescale: fps for video, sampleRate for audio. */
static int scale(Track *t) {
	return t == tracks ? t->info.fps : t->info.sampleRate;
}

static int ms(Track *t) {
	return (long long)t->samples * delta(t) * 1000 / scale(t);
}

static void sampleEntry(Track *t) {
	static const char types[] = "s263avc1hev1mp4vmp4vmjpamjpbmjp2--------mp4asowtalawulawsamr";
	Info *i = &t->info;
	int c = i->codecId;
	fields("[*6s", c == ACODEC_PCM && i->sampleSize == 1 ? "raw " : types + 4 * c, 1);
	if (t == tracks) {
		fields("16ssii4s32ss", i->width, i->height, 0x480000, 0x480000, 1, 24, -1);
		if (c == VCODEC_H263) fields("[d2635bb]", 10, 0);
		if (c == VCODEC_H264 && t->cfg) { // version 1, SPS profile and level, 4-byte lengths, one SPS, one PPS
			fields("[avcCbbbbsspbsp]", 1, t->cfg[1], t->cfg[2], t->cfg[3], 0xFFE1, t->cfgLen, t->cfg, t->cfgLen, 1,
					t->ppsLen, t->pps, t->ppsLen);
		}
		if (c == VCODEC_H265) fields("[hvcCp]", "\1\0\0\0\0\0\0\0\0\0\0\0\0\360\0\374\375\370\370\0\0\17\0", 23);
		if (c == VCODEC_MPEG4 || c == VCODEC_JPEG) esds(t, c == VCODEC_MPEG4 ? 0x20 : 0x6C, 0x11, i->bitRate);
	} else {
		fields("8ss4i", i->channelCount, c == ACODEC_PCM ? i->sampleSize * 8 : 16, (unsigned)i->sampleRate << 16);
		if (c == ACODEC_SAMR) fields("[damr5sbb]", 0x81FF, 0, 1);
		if (c == ACODEC_AAC) esds(t, 0x40, 0x15, 0);
	}
	fields("]");
}

static void trak(Track *t, int id) {
	int k, video = t == tracks;
	fields("[trak[tkhdi8i4i12s2i12i12iii][mdia[mdhdi8iis2][hdlri4p13][minf", 3, id, ms(t), video ? 0 : 0x100,
			0x10000, 0x10000, 0x40000000, t->info.width << 16, t->info.height << 16, 0, scale(t),
			t->samples * delta(t), 0x55C4, 0, video ? "vide" : "soun", 4);
	fields(video ? "[vmhdi8]" : "[smhdi4]", video);
	fields("[dinf[drefii[url i]]][stbl[stsdii", 0, 1, 1, 0, 1);
	sampleEntry(t);
	fields("][sttsiiii]", 0, 1, t->samples, delta(t));
	if (video && t->syncs < t->samples) {
		fields("[stssii", 0, t->syncs);
		for (k = 0; k < t->samples; k++) {
			if (t->sample[k] >> 31) fields("i", k + 1);
		}
		fields("]");
	}
	fields("[stscii", 0, t->chunks);
	for (k = 0; k < t->chunks; k++) fields("iii", k + 1, t->chunk[k].samples, 1);
	fields("][stsziii", 0, t->constSize, t->samples);
	for (k = 0; !t->constSize && k < t->samples; k++) fields("i", t->sample[k] << 1 >> 1);
	fields("][stcoii", 0, t->chunks);
	for (k = 0; k < t->chunks; k++) fields("i", t->chunk[k].offset);
	fields("]]]]]"); // stco, stbl, minf, mdia, trak
}

/** Starts a chunk, or adds count samples of a size to the last one; 0 when memory runs out. */
static int newChunk(Track *t) {
	if (!grow(&t->chunk, t->chunks, sizeof(Chunk))) return 0;
	t->chunk[t->chunks++] = (Chunk) {fileLen, 0};
	return 1;
}

static int addSamples(Track *t, int count, unsigned size, int sync) {
	if (!t->constSize) {
		if (!grow(&t->sample, t->samples, sizeof(unsigned))) return 0;
		t->sample[t->samples] = size | (unsigned)sync << 31;
	}
	t->samples += count;
	t->syncs += sync;
	t->chunk[t->chunks - 1].samples += count;
	return 1;
}

static Track *track(int audio) {
	return file && tracks[audio].present ? tracks + audio : NULL;
}

/** NO_ERROR if the video (0) or audio (1) track has the codec. */
static int check(int audio, int codecId, int wrongCodec) {
	Track *t = track(audio);
	return !t ? (audio ? NO_AUDIO_TRACK : NO_VIDEO_TRACK) : t->info.codecId != codecId ? wrongCodec : NO_ERROR;
}

/** Copies buf[ptr .. ptr+length), zero padded, to *data. */
static int take(JNIEnv *env, jbyteArray buf, int ptr, int length, unsigned char **data) {
	if (!buf) return NULL_OBJECT;
	if (ptr < 0 || length <= 0 || ptr > (*env)->GetArrayLength(env, buf) - length) return INDEX_OUT_OF_BOUNDS;
	if (!(*data = calloc(length + 8, 1))) return NOMEM;
	(*env)->GetByteArrayRegion(env, buf, ptr, length, (jbyte *)*data);
	return NO_ERROR;
}

static int startCode(const unsigned char *d, int n) {
	return n > 3 && !memcmp(d, "\0\0\1", 3) ? 3 : n > 4 && !memcmp(d, "\0\0\0\1", 4) ? 4 : 0;
}

/** Writes Annex B data with 4-byte NAL lengths for start codes; gives the size. */
static int writeNals(const unsigned char *d, int n) {
	int i = startCode(d, n), j, end, size = 0;
	for (; i < n; i = j + startCode(d + j, n - j)) {
		for (j = i; j < n && !startCode(d + j, n - j); j++) {
		}
		for (end = j; end > i && !d[end - 1]; end--) {
		}
		if (end > i) fields("ip", end - i, d + i, end - i);
		size += end > i ? 4 + end - i : 0;
	}
	return size;
}

/** Writes a chunk: a video frame (NAL units with nals), or audio frames. */
static int writeSamples(JNIEnv *env, Track *t, jbyteArray buf, int ptr, int n, int sync, int nals) {
	unsigned char *d = NULL;
	int pass, k, len, size, count, head = 0, c = t->info.codecId, err = take(env, buf, ptr, n, &d);
	int frame = t->info.channelCount * (c == ACODEC_PCM ? t->info.sampleSize : 1);
	for (pass = 0; pass < 2 && !err; pass++) { // checks every frame, then writes them
		if (pass && !newChunk(t)) err = NOMEM;
		for (k = 0; k < n && !err; k += len) {
			len = n;
			count = 1;
			if (t == tracks) {
				err = nals && !startCode(d, n) ? H264_NO_START_CODE : NO_ERROR;
			} else if (c == ACODEC_SAMR) {
				len = amrSize[d[k] >> 3 & 15];
				if (k + len > n) err = INVALID_INPUT_PRAM;
			} else if (c == ACODEC_AAC) {
				head = d[k + 1] & 1 ? 7 : 9;
				len = (d[k + 3] & 3) << 11 | d[k + 4] << 3 | d[k + 5] >> 5;
				if (d[k] != 0xFF || (d[k + 1] & 0xF0) != 0xF0 || len < head || k + len > n) err = AAC_WRONG_ADTS;
			} else if (frame <= 0 || n % frame) {
				err = PAU_WRONG_NOSIZE;
			} else {
				count = n / frame;
				t->constSize = frame;
			}
			if (pass && !err) {
				size = nals ? writeNals(d, n) : len - head;
				if (!nals) out(d + k + head, size);
				if (!addSamples(t, count, size, sync)) err = NOMEM;
			}
		}
	}
	if (!err && c == ACODEC_AAC && !t->cfg) {
		// AudioSpecificConfig: object type, sampling frequency index, channels
		len = ((d[2] >> 6) + 1) << 11 | (d[2] >> 2 & 15) << 7 | ((d[2] & 1) << 2 | d[3] >> 6) << 3;
		d[0] = len >> 8;
		d[1] = len;
		t->cfg = d;
		t->cfgLen = 2;
		d = NULL;
	}
	free(d);
	return err;
}

/** Writes a local or remote stream to its own track. */
static int writeStream(JNIEnv *env, jbyteArray buf, int ptr, int size, int streamIdx, int remote) {
	int i = 2;
	if (!track(1)) return NO_AUDIO_TRACK;
	if (streamIdx < 0) return INDEX_OUT_OF_BOUNDS;
	while (i < trackNum && (tracks[i].remote != remote || tracks[i].streamIdx != streamIdx)) i++;
	if (i == trackNum) {
		if (!grow(&tracks, i, sizeof(Track))) return NOMEM;
		tracks[trackNum++] = (Track) {.info = tracks[1].info, .remote = remote, .streamIdx = streamIdx};
	}
	return writeSamples(env, tracks + i, buf, ptr, size, 1, 0);
}

/** Reads an MP4VideoInfo or MP4AudioInfo by Info's field names. */
static int readInfo(JNIEnv *env, jobject o, Info *i, int audio) {
	static const char *names[] = {"codecId", "width", "height", "bitRate", "fps", "sampleRate", "sampleSize",
		"channelCount"};
	jclass c = (*env)->GetObjectClass(env, o);
	int k;
	for (k = 0; k < 8; k++) {
		if (!k || (k > 4) == audio) ((int *)i)[k] = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, names[k], "I"));
	}
	if (i->codecId < (audio ? ACODEC_AAC : VCODEC_H263) || i->codecId > (audio ? ACODEC_SAMR : VCODEC_MJPEG200)) {
		return audio ? PARSE_AUDIO_INFO_FAIL : PARSE_VIDEO_INFO_FAIL;
	}
	return NO_ERROR;
}

/** Replaces the video (0) or audio (1) track's parameters. */
static int setParam(JNIEnv *env, jobject info, int audio) {
	Track *t = track(audio);
	Info i;
	int err;
	if (!t) return audio ? NO_AUDIO_TRACK : NO_VIDEO_TRACK;
	if (!info) return NULL_OBJECT;
	if (!(err = readInfo(env, info, &i, audio))) t->info = i;
	return err;
}

/** Stores a VOL header or JPEG configuration for the video esds. */
static int writeConfig(JNIEnv *env, jbyteArray buf, int length, int codecId, int wrongCodec) {
	unsigned char *d;
	int err = check(0, codecId, wrongCodec);
	if (!err && codecId == VCODEC_MPEG4 && length > 255) return MPEG4_VOL_TOO_LARGE;
	if (!err && !(err = take(env, buf, 0, length, &d))) {
		free(tracks->cfg);
		tracks->cfg = d;
		tracks->cfgLen = length;
	}
	return err;
}

FN(encoderInit)(JNIEnv *env, jobject self) {
	reset();
	return NO_ERROR;
}

FN(createFile)(JNIEnv *env, jobject self, jstring fileName, jobject videoInfo, jobject audioInfo) {
	const char *name;
	int err;
	reset();
	if (!fileName) return NULL_OBJECT;
	if (!videoInfo && !audioInfo) return INVALID_INPUT_PRAM;
	if (!(tracks = calloc(64, sizeof(Track)))) return NOMEM; // as grow allocates
	trackNum = 2;
	tracks[0].present = videoInfo != NULL;
	tracks[1].present = audioInfo != NULL;
	if (videoInfo && (err = readInfo(env, videoInfo, &tracks[0].info, 0))) return err;
	if (audioInfo && (err = readInfo(env, audioInfo, &tracks[1].info, 1))) return err;
	if (!(name = (*env)->GetStringUTFChars(env, fileName, NULL))) return PARSE_JSTRING_FAIL;
	file = fopen(name, "wb");
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	if (!file) return FOPEN_ERR;
	fileLen = 0;
	out("\0\0\0\34ftypisom\0\0\2\0isomiso2mp41\0\0\0\0mdat", 36); // ftyp, then mdat's header
	return NO_ERROR;
}

FN(setVideoParam)(JNIEnv *env, jobject self, jobject videoInfo) {
	return setParam(env, videoInfo, 0);
}

FN(setAudioParam)(JNIEnv *env, jobject self, jobject audioInfo) {
	return setParam(env, audioInfo, 1);
}

FN(writeAvcC)(JNIEnv *env, jobject self, jbyteArray sps_buf, jshort sps_size, jbyteArray pps_buf, jshort pps_size) {
	unsigned char *sps = NULL, *pps = NULL;
	int s, p, err = check(0, VCODEC_H264, H264_WRONG_CODEC);
	if (!err && tracks->cfg) err = AVCC_ALREADY_WRITE;
	if (!err && !(err = take(env, sps_buf, 0, sps_size, &sps)) && !(err = take(env, pps_buf, 0, pps_size, &pps))) {
		s = startCode(sps, sps_size);
		p = startCode(pps, pps_size);
		if ((sps[s] & 0x1F) != 7) {
			err = NOT_SPS_TYPE_NALU;
		} else if ((pps[p] & 0x1F) != 8) {
			err = NOT_PPS_TYPE_NALU;
		} else { // kept for the avcC
			tracks->cfg = memmove(sps, sps + s, tracks->cfgLen = sps_size - s);
			tracks->pps = memmove(pps, pps + p, tracks->ppsLen = pps_size - p);
			sps = pps = NULL;
		}
	}
	free(sps);
	free(pps);
	return err;
}

FN(writeH264)(JNIEnv *env, jobject self, jbyteArray buf, jint ptr, jint length, jboolean isKeyFrame) {
	int err = check(0, VCODEC_H264, H264_WRONG_CODEC);
	return err ? err : !tracks->cfg ? AVCC_NOT_WRITE_YET : writeSamples(env, tracks, buf, ptr, length, isKeyFrame, 1);
}

FN(writeVOL)(JNIEnv *env, jobject self, jbyteArray vol_buf, jint vol_len) {
	return writeConfig(env, vol_buf, vol_len, VCODEC_MPEG4, MPEG4_WRONG_CODEC);
}

FN(writeJpegConfig)(JNIEnv *env, jobject self, jbyteArray jpgcfg_buf, jint jpgcfg_len) {
	return writeConfig(env, jpgcfg_buf, jpgcfg_len, VCODEC_JPEG, JPEG_WRONG_CODEC);
}

FN(writeFrame)(JNIEnv *env, jobject self, jbyteArray buf, jint ptr, jint length, jboolean isKeyFrame) {
	Track *t = track(0);
	return t ? writeSamples(env, t, buf, ptr, length, isKeyFrame, t->info.codecId == VCODEC_H265) : NO_VIDEO_TRACK;
}

FN(writeAudio)(JNIEnv *env, jobject self, jbyteArray buf, jint ptr, jint length) {
	Track *t = track(1);
	if (!t) return NO_AUDIO_TRACK;
	return t->info.codecId == ACODEC_AAC ? PAU_WRONG_CODEC : writeSamples(env, t, buf, ptr, length, 1, 0);
}

FN(writeAdtsAAC)(JNIEnv *env, jobject self, jbyteArray buf, jint ptr, jint length) {
	int err = check(1, ACODEC_AAC, AAC_WRONG_CODEC);
	return err ? err : writeSamples(env, tracks + 1, buf, ptr, length, 1, 0);
}

FN(writeLocalAudio)(JNIEnv *env, jobject self, jbyteArray buf, jint ptr, jint size, jint streamIdx) {
	return writeStream(env, buf, ptr, size, streamIdx, 0);
}

FN(writeRemoteAudio)(JNIEnv *env, jobject self, jbyteArray buf, jint ptr, jint size, jint streamIdx) {
	return writeStream(env, buf, ptr, size, streamIdx, 1);
}

FN(writeDone)(JNIEnv *env, jobject self) {
	int i, n = 0, duration = 0;
	if (!file) return INVALID_INPUT_PRAM;
	for (i = 0; i < trackNum; i++) {
		if (!tracks[i].samples) continue;
		if (!scale(tracks + i)) return INVALID_TOTAL_TIME;
		if (ms(tracks + i) > duration) duration = ms(tracks + i);
		n++;
	}
	patch(28, fileLen - 28); // mdat's size
	fields("[moov[mvhdi8iiis10i12i12i24i]", 0, 1000, duration, 0x10000, 0x100, 0x10000, 0x10000, 0x40000000, n + 1);
	for (i = n = 0; i < trackNum; i++) {
		if (tracks[i].samples) trak(tracks + i, ++n);
	}
	fields("]");
	reset();
	return NO_ERROR;
}

JNIEXPORT void JNICALL Java_com_norvevia_ntilmpeg_mp4_extras_MP4Context_encoderRelease(JNIEnv *env, jobject self) {
	reset();
}
