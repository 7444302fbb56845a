/*
 * Holds the video track settings that MP4Context.createFile and setVideoParam take, and each
 * setter throws IllegalArgumentException when it rejects a value. The four-argument constructor
 * passes codec, width, height and fps through those setters, while frames and bitRate stay zero
 * until they are set. The no-argument constructor skips every check, so width and height start at
 * zero, a value that setWidth and setHeight would refuse.
 */
package com.norvevia.ntilmpeg.mp4.extras;

import java.io.Serializable;

public class MP4VideoInfo implements Serializable {

	private static final long serialVersionUID = 6151399903264106091L;
	
	public static final int MAX_WIDTH_SIZE = 7680;
	
	public static final int MAX_HEIGHT_SIZE = 4320;
	
	public static final int MAX_FPS = 32767;
	
	/**
	 * The accepted range is VCODEC_H263 (0) to VCODEC_MJPEG200 (7); audio ids 10 to 14 and 255 are
	 * refused.
	 */
	int codecId;
    
    int width; 
    
    int height;
    
    /**
     * Example: 300 frames at 30 fps give 10 seconds.
     */
    int frames; //The video net play time can be evaluated by this value. frames/fps
    
    int bitRate;       

    int fps;           
	
	public MP4VideoInfo() {
	}
	
	public MP4VideoInfo(int codecId, int width, int height, int fps) {
		setCodecId(codecId);
        setWidth(width);
        setHeight(height);
        setFps(fps);        
	}
		
	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int codecId) throws IllegalArgumentException {
		if (codecId > MP4Param.VCODEC_MJPEG200 || codecId < MP4Param.VCODEC_H263) {
			throw new IllegalArgumentException("'Codec ID' is not accepted : " + codecId);
		}
		this.codecId = codecId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) throws IllegalArgumentException {
		if (width <= 0) {
			throw new IllegalArgumentException("'Width' must be greater than zero");
		}
		// The bound is inclusive: 7680 passes and 7681 throws, and setHeight likewise accepts
		// 4320.
		if (width > MAX_WIDTH_SIZE) {
			throw new IllegalArgumentException("'Width' must be less than " + MAX_WIDTH_SIZE);
		}			
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) throws IllegalArgumentException {
		if (height <= 0) {
			throw new IllegalArgumentException("'Height' must be greater than zero");
		}
		if (height > MAX_HEIGHT_SIZE) {
			throw new IllegalArgumentException("'Height' must be less than " + MAX_HEIGHT_SIZE);
		}	
		this.height = height;
	}

	public int getFrames() {
		return frames;
	}

	public void setFrames(int frames) throws IllegalArgumentException {
		if (frames < 0) {
			throw new IllegalArgumentException("'Frames' must not be negative");
		}
		this.frames = frames;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) throws IllegalArgumentException {
		if (bitRate < 0) {
			throw new IllegalArgumentException("'BitRate' must not be negative");
		}
		this.bitRate = bitRate;
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) throws IllegalArgumentException {
		// Zero passes this check, unlike width and height, and the upper bound of 32767 is
		// inclusive.
		if (fps < 0) {
			throw new IllegalArgumentException("'FPS' must not be negative");
		}
		if (fps > MAX_FPS) {
			throw new IllegalArgumentException("'FPS' must be less than " + MAX_FPS);
		}
		this.fps = fps;
	}

}
