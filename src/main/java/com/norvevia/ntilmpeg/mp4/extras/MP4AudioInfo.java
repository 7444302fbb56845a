/*
 * Holds the audio track settings that MP4Context.createFile and setAudioParam take. Each setter
 * checks its value and throws IllegalArgumentException before storing it. The four-argument
 * constructor runs the codec, rate, size and channel setters, so those values are validated at
 * construction. The no-argument constructor skips every check and leaves all fields at zero, a
 * value that setCodecId, setSampleSize and setChannelCount would each reject.
 */
package com.norvevia.ntilmpeg.mp4.extras;

import java.io.Serializable;

public class MP4AudioInfo implements Serializable {

	private static final long serialVersionUID = 2054936522348787699L;
	
	public static final int SAMPLE_SIZE_8_BITS = 1;
	
	public static final int SAMPLE_SIZE_16_BITS = 2;
	
	public static final int CHANNEL_MONO = 1;
	
	public static final int CHANNEL_STEREO = 2;
	
	/**
	 * Only ACODEC_AAC (10) through ACODEC_SAMR (14) pass setCodecId; video codec ids and
	 * XCODEC_UKNOW (255) are refused.
	 */
	int codecId;
    
    int chunkNum;        
    
    /**
     * Example: 441000 samples at 44100 Hz give 10 seconds.
     */
    int sampleCount; //The audio net play time can be evaluated by this value. sampleCount/sampleRate       

    int sampleRate;

    int sampleSize; // SAMPLE_SIZE_8_BITS or SAMPLE_SIZE_16_BITS

    int channelCount; // CHANNEL_MONO or CHANNEL_STEREO
    
	public MP4AudioInfo() {
	}
	
	/**
	 * chunkNum and sampleCount are not set here and stay zero until their setters are called.
	 */
	public MP4AudioInfo(int codecId, int sampleRate, int sampleSize, int channelCount) {
		setCodecId(codecId);
		setSampleRate(sampleRate);
		setSampleSize(sampleSize);
		setChannelCount(channelCount);
	}
	
	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int codecId) {
		if (codecId > MP4Param.ACODEC_SAMR || codecId < MP4Param.ACODEC_AAC) {
			throw new IllegalArgumentException("'Codec ID' is not accepted : " + codecId);
		}
		this.codecId = codecId;
	}

	public int getChunkNum() {
		return chunkNum;
	}

	public void setChunkNum(int chunkNum) {
		if (chunkNum < 0) {
			throw new IllegalArgumentException("'Chunk Num' must not be negative");
		}
		this.chunkNum = chunkNum;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		if (sampleCount < 0) {
			throw new IllegalArgumentException("'Sample Count' must not be negative");
		}
		this.sampleCount = sampleCount;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		if (sampleRate < 0) {
			throw new IllegalArgumentException("'Sample Rate' must not be negative");
		}
		this.sampleRate = sampleRate;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		// Only 1 or 2 is accepted, so a value such as 8 or 16 meaning bits is refused.
		if (sampleSize != SAMPLE_SIZE_8_BITS && sampleSize != SAMPLE_SIZE_16_BITS) {
			throw new IllegalArgumentException(
					"'Sample Size' must be 'SAMPLE_SIZE_8_BITS (1)' or 'SAMPLE_SIZE_16_BITS (2)'");
		}
		this.sampleSize = sampleSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		if (channelCount != CHANNEL_MONO && channelCount != CHANNEL_STEREO) {
			throw new IllegalArgumentException("'Channel Count' must be 'CHANNEL_MONO (1)' or 'CHANNEL_STEREO (2)'");
		}
		this.channelCount = channelCount;
	}
    	
}
