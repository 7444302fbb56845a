/*
 * Builds a two-second MP4 through the MP4Context singleton by calling encoderInit, createFile, 50
 * rounds of writeFrame and writeAudio, then writeDone and encoderRelease, in that order, printing
 * each returned code. Each video frame is a JPEG encoded in memory from a fresh image.
 */
import com.norvevia.ntilmpeg.mp4.extras.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

/** Writes 2 s of 320x240 JPEG frames and a 16-bit mono PCM tone to args[0]. */
public class Example {

	public static void main(String[] args) throws Exception {
		MP4Context mp4 = MP4Context.getInstance();
		System.out.println("encoderInit " + mp4.encoderInit());
		System.out.println("createFile " + mp4.createFile(args[0], new MP4VideoInfo(MP4Param.VCODEC_JPEG, 320, 240, 25),
				new MP4AudioInfo(MP4Param.ACODEC_PCM, 8000, MP4AudioInfo.SAMPLE_SIZE_16_BITS, MP4AudioInfo.CHANNEL_MONO)));
		// 640 bytes are 320 16-bit samples, which is 40 ms at 8000 Hz, so 50 frames at 25 fps get
		// 2 s of audio.
		byte[] tone = new byte[640]; // 40 ms of a 200 Hz square wave
		// Only odd bytes are set, and the value flips every 40 bytes, or 20 samples, giving a
		// 40-sample period: 8000 / 40 = 200 Hz.
		for (int i = 1; i < 640; i += 2) {
			tone[i] = (byte) (i % 80 < 40 ? 20 : -20);
		}
		for (int frame = 0; frame < 50; frame++) {
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			// The circle moves 5 pixels per frame, from x 0 to x 245.
			image.createGraphics().fillOval(frame * 5, 90, 60, 60);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			System.out.println("writeFrame " + mp4.writeFrame(jpeg.toByteArray(), 0, jpeg.size(), true)
					+ ", writeAudio " + mp4.writeAudio(tone, 0, 640));
		}
		System.out.println("writeDone " + mp4.writeDone());
		mp4.encoderRelease();
	}
}
