/*
 * Tests MP4Context by creating target/test.mp4 for one video and audio codec pair, collecting the
 * return codes of write calls, then finishing the file and searching its raw bytes for expected
 * box contents. Every test uses the shared singleton and the same path, and calls create before
 * writing.
 */
package com.norvevia.ntilmpeg.mp4.extras;

import static com.norvevia.ntilmpeg.mp4.extras.MP4AudioInfo.*;
import static com.norvevia.ntilmpeg.mp4.extras.MP4ErrorCode.*;
import static com.norvevia.ntilmpeg.mp4.extras.MP4Param.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class MP4ContextTest {

	/**
	 * All tests share this singleton, so each test starts by creating the file anew.
	 */
	MP4Context c = MP4Context.getInstance();

	/**
	 * Short payload reused as frame, audio and configuration data. It begins with a three-byte
	 * start code.
	 */
	byte[] b = {0, 0, 1, 0x67, 0x42, 0, 0x1E, 0};

	String file = "target/test.mp4";

	/**
	 * A negative codec passes null, so that track is left out. For example, create(VCODEC_MJPEGA,
	 * -1) writes video only.
	 */
	int create(int videoCodec, int audioCodec) {
		return c.createFile(file, videoCodec < 0 ? null : new MP4VideoInfo(videoCodec, 64, 48, 10),
				audioCodec < 0 ? null : new MP4AudioInfo(audioCodec, 8000, SAMPLE_SIZE_16_BITS, CHANNEL_MONO));
	}

	/** Checks each result less its expected code, finishes the file and looks for the boxes' bytes. */
	void assertWritten(int[] results, String... boxes) throws Exception {
		// Compares against an all-zero array, so each call must return 0 once its expected code is
		// subtracted.
		assertArrayEquals(new int[results.length], results);
		assertEquals(NO_ERROR, c.writeDone());
		// This String constructor maps each byte to a char from 0 to 255, so the octal-escaped box
		// strings match raw file bytes.
		String written = new String(Files.readAllBytes(Paths.get(file)), 0);
		for (String box : boxes) {
			assertTrue(box, written.contains(box));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void videoInfoRejectsUnknownCodec() {
		new MP4VideoInfo(8, 1, 1, 0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void audioInfoRejectsSampleSizeInBits() {
		// A raw bit count of 8, in place of a SAMPLE_SIZE constant, must throw.
		new MP4AudioInfo(ACODEC_AAC, 0, 8, CHANNEL_MONO);
	}

	@Test
	public void writesJpegAndPcm() throws Exception {
		assertWritten(new int[] {create(VCODEC_JPEG, ACODEC_PCM), c.writeJpegConfig(b, 4), c.writeFrame(b, 0, 8, true),
				c.writeAudio(b, 0, 8), c.writeFrame(b, 0, 8, false), c.writeAudio(b, 0, 6)}, "\26l\21",
				"stsz\0\0\0\0\0\0\0\2\0\0\0\7");
	}

	@Test
	public void setVideoParamGivesTheMissingTime() throws Exception {
		MP4VideoInfo v = new MP4VideoInfo(VCODEC_MJPEGA, 64, 48, 0);
		// The sum equals INVALID_TOTAL_TIME only if the first three calls return 0 and writeDone
		// rejects the zero fps.
		assertEquals(INVALID_TOTAL_TIME,
				create(VCODEC_MJPEGA, -1) + c.setVideoParam(v) + c.writeFrame(b, 0, 8, true) + c.writeDone());
		// At 2 fps the single frame lasts 500 ms, and assertWritten calls writeDone again on the
		// same file.
		v.setFps(2);
		assertWritten(new int[] {c.setVideoParam(v)}, "mjpa", "\0\0\0\1\0\0\0\0\0\0\1\364"); // track 1, 500 ms
	}

	@Test
	public void writesH264AndAac() throws Exception {
		byte[] a = {-1, -15, 0x6C, 0x40, 1, 0x5F, -4, 1, 2, 3, -1, -15, 0x6C, 0x40, 1, 0x5F, -4, 1, 2, 3};
		// H.264 before writeAvcC must fail with AVCC_NOT_WRITE_YET. The second AAC buffer has no
		// ADTS sync word and must fail with AAC_WRONG_ADTS.
		assertWritten(new int[] {create(VCODEC_H264, ACODEC_AAC), c.writeH264(b, 0, 8, true) - AVCC_NOT_WRITE_YET,
				c.writeAvcC(b, (short) 8, new byte[] {0x68}, (short) 1),
				c.writeH264(new byte[] {0, 0, 1, 0x65, 0, 0, 0, 1, 0x65, 1}, 0, 10, true), c.writeH264(b, 0, 8, false),
				c.writeAdtsAAC(a, 0, 20), c.writeAdtsAAC(b, 0, 8) - AAC_WRONG_ADTS}, "\1B\0\36\377\341\0\5gB\0\36\0\1\0\1h",
				"\0\0\0\2\0\0\0\13\0\0\0\10", "stss\0\0\0\0\0\0\0\1", "\2\25\210", "\0\0\b\0U", "\0\0\0\2\0\0\0\3\0\0\0\3");
	}

	@Test
	public void writesMpeg4AndAmr() throws Exception {
		byte[] a = new byte[33];
		// Frame types 7 and 15 in the header bits split the 33 bytes into a 32-byte and a 1-byte
		// sample.
		a[0] = 7 << 3;
		a[32] = 15 << 3;
		assertWritten(new int[] {create(VCODEC_MPEG4, ACODEC_SAMR), c.writeVOL(b, 4), c.writeFrame(b, 0, 8, true),
				c.writeAudio(a, 0, 33)}, "\26 \21", "\0\0\1@U", "\0\0\0\2\0\0\0\40\0\0\0\1");
	}

	@Test
	public void writesH265AndEachStreamToItsOwnTrack() throws Exception {
		// Two 8-byte local writes total 16 in one track, and the 4-byte remote write goes to
		// another.
		assertWritten(new int[] {create(VCODEC_H265, ACODEC_ULAW), c.writeFrame(b, 0, 8, true), c.writeLocalAudio(b, 0, 8, 0),
				c.writeRemoteAudio(b, 0, 4, 0), c.writeLocalAudio(b, 0, 8, 0)}, "hvcC\1", "\0\0\0\4gB\0\36",
				"\0\0\0\1\0\0\0\20", "\0\0\0\1\0\0\0\4");
	}

	@Test
	public void callsReturnTheCodeOfTheMistake() throws Exception {
		// Passes no boxes, so after the error codes only a successful writeDone is checked.
		assertWritten(new int[] {c.encoderInit(), c.writeDone() - INVALID_INPUT_PRAM, create(VCODEC_H263, ACODEC_PCM),
				c.writeH264(b, 0, 4, true) - H264_WRONG_CODEC, c.writeAudio(b, 0, 1) - PAU_WRONG_NOSIZE,
				c.writeFrame(b, 5, 4, true) - INDEX_OUT_OF_BOUNDS, c.writeAudio(null, 0, 1) - NULL_OBJECT,
				c.setAudioParam(new MP4AudioInfo()) - PARSE_AUDIO_INFO_FAIL});
	}
}
