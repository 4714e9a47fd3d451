/*
 * Tests GifHelper by building animated GIFs with the JDK's javax.imageio GIF writer and decoding
 * them with Robolectric's native graphics. makeGif writes three frames through addFrame, which
 * edits each frame's metadata tree for position, delay, interlacing and, on the first frame only,
 * a NETSCAPE looping block. The decode test checks size, frame count, loop count, delays,
 * composition of a partial frame over the previous one, and wrap-around. A small LZW encoder feeds
 * GifHelper.decodeLzw directly, and one test checks the error statuses for non-GIF and null input.
 */
package com.rennozo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The project's GIF decoder against animated GIFs written by the JDK's encoder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifHelperTest {

	/** One frame: an image placed at (x, y) with a delay in 1/100 s. */
	static void addFrame(ImageWriter writer, BufferedImage img, int x, int y, int delayCs, boolean interlace, boolean first)
			throws Exception {
		// Default metadata for this image type is fetched and edited as a DOM tree, and the edits
		// take effect only once setFromTree writes the tree back.
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
		// Disposal "none" leaves each frame on the canvas, which the composition checks for frame
		// 1 rely on.
		gce.setAttribute("disposalMethod", "none");
		// delayCs is in hundredths of a second, so the 20 and 50 passed by makeGif come back from
		// nextDelay as 200 and 500 milliseconds.
		gce.setAttribute("delayTime", String.valueOf(delayCs));
		IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
		desc.setAttribute("imageLeftPosition", String.valueOf(x));
		desc.setAttribute("imageTopPosition", String.valueOf(y));
		// Only the first frame is interlaced, so its row checks exercise the decoder's interlaced
		// row order.
		desc.setAttribute("interlaceFlag", interlace ? "TRUE" : "FALSE");
		if (first) {
			IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			// Sub-block id 1 followed by a little-endian loop count of 0, which the decode test
			// reads back as loopCount 0.
			app.setUserObject(new byte[] { 1, 0, 0 });
			apps.appendChild(app);
			root.appendChild(apps);
		}
		meta.setFromTree(format, root);
		writer.writeToSequence(new IIOImage(img, null, meta), param);
	}

	static BufferedImage fill(int w, int h, int top, int bottom) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Rows below h / 2 get top and the rest get bottom; for h = 30, rows 0 to 14 are
				// top and 15 to 29 are bottom, and equal colours give a solid block.
				img.setRGB(x, y, y < h / 2 ? top : bottom);
			}
		}
		return img;
	}

	/** 40x30: red over blue (interlaced), then a green 10x10 patch at (5,5), then a noisy frame. */
	public static byte[] makeGif() throws Exception {
		// The first registered GIF writer is taken; next() throws if the JDK offers none.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		// This starts a multi-frame stream with default stream metadata. Each addFrame appends one
		// frame, and endWriteSequence writes the trailer.
		writer.prepareWriteSequence(null);
		addFrame(writer, fill(40, 30, 0xFF0000, 0x0000FF), 0, 0, 20, true, true);
		addFrame(writer, fill(10, 10, 0x00FF00, 0x00FF00), 5, 5, 50, false, false);
		// many colours make long LZW codes and a full code table
		BufferedImage noise = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.util.Random r = new java.util.Random(7);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// Red steps by 6 across x, green by 8 down y, and blue is one of 0, 60, 120 or 180
				// from the seeded Random, so the frame is many-coloured yet identical on every
				// run. At (30,20) red is 180 and green is 160, the values the decode test checks.
				noise.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | r.nextInt(4) * 60);
			}
		}
		addFrame(writer, noise, 0, 0, 10, false, false);
		writer.endWriteSequence();
		// Closing the image stream flushes what it buffered into the byte array before toByteArray
		// reads it.
		ios.close();
		return out.toByteArray();
	}

	static void assertColor(int expected, int actual) {
		// frames are kept as JPEG, so allow some loss
		assertEquals(Color.red(expected), Color.red(actual), 40);
		assertEquals(Color.green(expected), Color.green(actual), 40);
		assertEquals(Color.blue(expected), Color.blue(actual), 40);
	}

	@Test
	public void decodesFramesDelaysAndComposition() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		GifHelper gif = new GifHelper();
		// A status of 0 is required before any size or frame is inspected.
		assertEquals(0, gif.read(context, new ByteArrayInputStream(makeGif())));
		assertEquals(40, gif.width);
		assertEquals(30, gif.height);
		assertEquals(3, gif.frameCount);
		// The count of 0 that addFrame wrote into the NETSCAPE block on the first frame.
		assertEquals(0, gif.loopCount);

		Bitmap f0 = gif.getFrame(0);
		assertEquals(40, f0.getWidth());
		assertColor(Color.RED, f0.getPixel(20, 3));
		// Rows 3 and 13 fall in the red half and rows 16 and 28 in the blue half, so decoding the
		// interlace passes in the wrong order would move rows across the boundary.
		assertColor(Color.RED, f0.getPixel(20, 13));
		assertColor(Color.BLUE, f0.getPixel(20, 16));
		assertColor(Color.BLUE, f0.getPixel(20, 28));
		// The current frame's delay in milliseconds: 20 hundredths becomes 200.
		assertEquals(200, gif.nextDelay());

		// frame 1 draws the green patch over frame 0, which stays around it
		Bitmap f1 = gif.nextBitmap();
		assertColor(Color.GREEN, f1.getPixel(10, 10));
		assertColor(Color.RED, f1.getPixel(2, 2));
		// (30,25) lies outside the patch, which spans 5 to 14 on both axes, so it keeps frame 0's
		// blue.
		assertColor(Color.BLUE, f1.getPixel(30, 25));
		assertEquals(500, gif.nextDelay());

		Bitmap f2 = gif.nextBitmap();
		// The noise frame covers the whole canvas, so (30,20) shows its own red 180 and green 160
		// within tolerance.
		assertEquals(180, Color.red(f2.getPixel(30, 20)), 40);
		assertEquals(160, Color.green(f2.getPixel(30, 20)), 40);
		// The noise frame also overwrites the patch, so (10,10) no longer matches frame 1's green.
		assertNotEquals(f1.getPixel(10, 10), f2.getPixel(10, 10));
		// wraps round to the first frame
		assertColor(Color.RED, gif.nextBitmap().getPixel(1, 1));
		// After recycle the frames are released, and getFrame(0) yields null.
		gif.recycle();
		assertNull(gif.getFrame(0));
	}

	@Test
	public void rejectsWhatIsNotAGif() throws Exception {
		GifHelper gif = new GifHelper();
		// Both failures come back as read's return value rather than as an exception.
		assertEquals(GifHelper.STATUS_FORMAT_ERROR, gif.read(RuntimeEnvironment.getApplication(),
				new ByteArrayInputStream("<html>not a gif</html>".getBytes("UTF-8"))));
		assertEquals(GifHelper.STATUS_OPEN_ERROR, gif.read(RuntimeEnvironment.getApplication(), null));
	}

	@Test
	public void lzwHandlesCodeTableGrowthAndKwKwK() {
		// "abababab..." style input compresses with codes that refer to the entry being defined
		byte[] pixels = new byte[300];
		for (int i = 0; i < pixels.length; i++) {
			// Every seventh pixel is 1 and the rest are 0. In the growing runs of zeros the
			// encoder sends a code in the same step that defines it, which the decoder must
			// rebuild from the previous string plus its own first byte.
			pixels[i] = (byte) (i % 7 == 0 ? 1 : 0);
		}
		// A minimum code size of 2 gives clear code 4, end code 5 and a first free code of 6. The
		// 300 pixels push the table past the starting 3-bit width.
		byte[] encoded = lzwEncode(pixels, 2);
		byte[] decoded = GifHelper.decodeLzw(encoded, 2, pixels.length);
		assertNotNull(decoded);
		for (int i = 0; i < pixels.length; i++) {
			assertEquals("pixel " + i, pixels[i], decoded[i]);
		}
	}

	/** Plain GIF LZW encoder used to check the decoder on its own. */
	static byte[] lzwEncode(byte[] data, int minCodeSize) {
		// Keys hold one char per pixel value, so a HashMap lookup matches a whole sequence; the
		// roots 0 to clear - 1 are single chars.
		java.util.HashMap<String, Integer> table = new java.util.HashMap<String, Integer>();
		int clear = 1 << minCodeSize;
		// clear and clear + 1, the end code, are reserved, so new entries start at clear + 2.
		int next = clear + 2;
		int size = minCodeSize + 1;
		for (int i = 0; i < clear; i++) {
			table.put(String.valueOf((char) i), i);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// acc[0] holds pending bits and acc[1] their count, in an array so the lambda can update
		// them. Codes enter at the high end of the pending bits and whole bytes leave from the low
		// end, the least-significant-first order GIF uses. At most 7 + 12 bits are ever pending,
		// so the int cannot overflow.
		int[] acc = { 0, 0 };
		java.util.function.BiConsumer<Integer, Integer> emit = (code, bits) -> {
			acc[0] |= code << acc[1];
			acc[1] += bits;
			while (acc[1] >= 8) {
				out.write(acc[0] & 0xff);
				acc[0] >>>= 8;
				acc[1] -= 8;
			}
		};
		// The stream opens with a clear code so the decoder begins from a fresh table.
		emit.accept(clear, size);
		String w = "";
		for (byte b : data) {
			String wc = w + (char) b;
			if (table.containsKey(wc)) {
				w = wc;
			} else {
				// When wc is new, the longest known prefix w is sent at the current width before
				// the table grows.
				emit.accept(table.get(w), size);
				// the reader defines each entry one code later, so the width grows when the
				// entry about to be defined needs one more bit
				if (next == (1 << size) && size < 12) {
					size++;
				}
				// New entries stop at 4096, the 12-bit limit, after which coding goes on with
				// existing entries and no clear code is sent.
				if (next < 4096) {
					table.put(wc, next++);
				}
				w = String.valueOf((char) b);
			}
		}
		emit.accept(table.get(w), size);
		emit.accept(clear + 1, size);
		// Leftover bits short of a full byte go out as one last zero-padded byte.
		if (acc[1] > 0) {
			out.write(acc[0] & 0xff);
		}
		return out.toByteArray();
	}
}
