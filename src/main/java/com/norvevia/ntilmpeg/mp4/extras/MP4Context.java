package com.norvevia.ntilmpeg.mp4.extras;

public final class MP4Context {
	
	public static final String VERSION = "1.4.0";
	
	public static final int BUILD = 1400001;
	
	public static final int CORE_VERSION = 17;
	
    private static MP4Context mMP4Context;
	
	/**
	 * Private constructor, so getInstance is the only way to get an object.
	 */
	private MP4Context() { }
	
	/**
	 * Creates the instance on first call; the null check and assignment are not synchronized.
	 */
	public static MP4Context getInstance() {
		if (mMP4Context == null) {
			mMP4Context = new MP4Context();
		}
		return mMP4Context;
	}
	
	public native int encoderInit();
	
	public native int createFile(String fileName, MP4VideoInfo videoInfo, MP4AudioInfo audioInfo);
	
	public native int setVideoParam(MP4VideoInfo videoInfo);
	
	public native int setAudioParam(MP4AudioInfo audioInfo);
		
	/**
	 * Sizes are passed as short, so each buffer length must be at most 32767.
	 */
	public native int writeAvcC(byte[] sps_buf, short sps_size, byte[] pps_buf, short pps_size);

	public native int writeH264(byte[] buf, int ptr, int length, boolean isKeyFrame);
	
	public native int writeVOL(byte[] vol_buf, int vol_len);
	
	public native int writeJpegConfig(byte[] jpgcfg_buf, int jpgcfg_len);

	public native int writeFrame(byte[] buf, int ptr, int length, boolean isKeyFrame);
	
	public native int writeAudio(byte[] buf, int ptr, int length);
	
	public native int writeAdtsAAC(byte[] buf, int ptr, int length);
		
	public native int writeDone();
	
	public native void encoderRelease();	
	

	/**
	 * Writes local audio.
	 * 
	 * @param buf
	 *            audio buffer
	 * @param ptr
	 *            audio buffer pointer
	 * @param size
	 *            audio length
	 * @param streamIdx
	 *            stream index
	 */
	public native int writeLocalAudio(byte[] buf, int ptr, int size, int streamIdx);

	/**
	 * Writes remote audio.
	 * 
	 * @param buf
	 *            audio buffer
	 * @param ptr
	 *            audio buffer pointer
	 * @param size
	 *            audio length
	 * @param streamIdx
	 *            stream index
	 */
	public native int writeRemoteAudio(byte[] buf, int ptr, int size, int streamIdx);
	
	static {
		// Runs on class initialization; if the library cannot load, an UnsatisfiedLinkError is
		// thrown and no method here is usable.
		System.loadLibrary("ntil-android-mp4c-extras");
	}
	
}
