/*
 * Stand-in for com.anim.gif.encoder.core.GifEncoder, an outside GIF encoder that no package
 * registry serves. It keeps only the members the app calls (open, setDelay, setRepeat,
 * addFrame, finish) and writes a real animated GIF: each Bitmap's pixels are handed to the
 * JDK's javax.imageio GIF writer, which builds the palette and does the LZW coding.
 */
package com.anim.gif.encoder.core;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GifEncoder {

	private static final String FORMAT = "javax_imageio_gif_image_1.0";

	private ImageWriter writer;
	private ImageOutputStream out;
	/** Frame delay in milliseconds. */
	private int delay;
	/** -1 plays once, 0 loops forever, n repeats n times. */
	private int repeat = -1;
	private int frames;

	/** Starts a new GIF file at path. */
	public void open(String path) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) {
			throw new IOException("no GIF writer");
		}
		writer = writers.next();
		File file = new File(path);
		file.delete();
		out = ImageIO.createImageOutputStream(file);
		if (out == null) {
			throw new IOException("cannot open " + path);
		}
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
	}

	public void setDelay(int ms) {
		delay = ms;
	}

	public void setRepeat(int count) {
		repeat = count;
	}

	public void addFrame(Bitmap bitmap) throws IOException {
		if (writer == null) {
			throw new IOException("not open");
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);

		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(FORMAT);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		gce.setAttribute("transparentColorIndex", "0");
		gce.setAttribute("delayTime", String.valueOf(delay / 10));
		if (repeat >= 0 && frames == 0) {
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			app.setUserObject(new byte[] { 1, (byte) (repeat & 0xff), (byte) ((repeat >> 8) & 0xff) });
			child(root, "ApplicationExtensions").appendChild(app);
		}
		meta.setFromTree(FORMAT, root);
		writer.writeToSequence(new IIOImage(image, null, meta), null);
		frames++;
	}

	public void finish() throws IOException {
		if (writer == null) {
			return;
		}
		try {
			writer.endWriteSequence();
		} finally {
			out.close();
			writer.dispose();
			writer = null;
		}
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
