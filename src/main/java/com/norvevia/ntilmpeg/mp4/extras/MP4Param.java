/*
 * Defines the numeric codec ids: video codecs 0 to 7, audio codecs 10 to 14, and 255 for an
 * unknown codec. MP4VideoInfo and MP4AudioInfo each accept only their own contiguous range, so a
 * new codec id also needs the matching setCodecId bound widened.
 */
package com.norvevia.ntilmpeg.mp4.extras;

public interface MP4Param {

	// Video Codec
	public static final int XCODEC_UKNOW = 255;
	
	public static final int VCODEC_H263 = 0;

	public static final int VCODEC_H264 = 1;

	public static final int VCODEC_H265 = 2;

	public static final int VCODEC_MPEG4 = 3;

	public static final int VCODEC_JPEG = 4;

	public static final int VCODEC_MJPEGA = 5;

	public static final int VCODEC_MJPEGB = 6;

	public static final int VCODEC_MJPEG200 = 7;

	// Audio Codec
	public static final int ACODEC_AAC = 10;

	public static final int ACODEC_PCM = 11;

	public static final int ACODEC_ALAW = 12;

	public static final int ACODEC_ULAW = 13;

	public static final int ACODEC_SAMR = 14;
	
}
