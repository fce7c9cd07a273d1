/*
 * Builds one RGBA PNG by hand: the IHDR chunk carries the given total size, then the pixel rows
 * are deflated into IDAT chunks of at most 64 KiB, and IEND closes the stream. Each band of the
 * list is decoded only while its own rows are written, and the rows of its images are laid side by
 * side. The optional side image is drawn over every row from the top, even after the bands run
 * out. Rows left below the bands are background, and anything beyond totalWidth or totalHeight is
 * dropped.
 */
package com.dornemex.abi.export.image.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * 将分页导出的多张图片合并为一张 PNG。图片按行带（List 的一项）自上而下排列，一个行带内的图片
 * 依次相邻排列；另可在最右（或最左）放一张贴顶的图片（如图例）。合并时逐行写出，同一时刻只解码
 * 一个行带的图片。
 */
public class PngUtil {

	private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
	/** IDAT 块的最大长度 */
	private static final int CHUNK_SIZE = 64 * 1024;

	private PngUtil() {
	}

	/**
	 * 行带内的图片从左到右排列，rightmostImage 贴在最右边。
	 *
	 * @param backgroundColorRgba 背景色（红、绿、蓝、透明度，0-255）；null 为透明
	 * @param compression 压缩等级，0-9
	 * @param rightmostImage 可为 null
	 */
	public static void merge(OutputStream out, List<InputStream[]> images, int[] backgroundColorRgba, int totalWidth,
			int totalHeight, int compression, InputStream rightmostImage) throws IOException {
		merge(out, images, backgroundColorRgba, totalWidth, totalHeight, compression, rightmostImage, false);
	}

	/**
	 * 从右到左的版式：行带内的第一张图片贴在最右边，依次向左排列，rightmostImage 贴在最左边。
	 */
	public static void mergeLeft(OutputStream out, List<InputStream[]> images, int[] backgroundColorRgba,
			int totalWidth, int totalHeight, int compression, InputStream rightmostImage) throws IOException {
		merge(out, images, backgroundColorRgba, totalWidth, totalHeight, compression, rightmostImage, true);
	}

	private static void merge(OutputStream out, List<InputStream[]> images, int[] backgroundColorRgba,
			int totalWidth, int totalHeight, int compression, InputStream sideImageIS, boolean rightToLeft)
			throws IOException {
		BufferedImage sideImage = sideImageIS == null ? null : read(sideImageIS);
		// Left to right, the side image is aligned to the right edge: a total width of 800 and a
		// side image 120 wide give x = 680. Right to left it starts at x = 0.
		int sideX = sideImage == null ? 0 : (rightToLeft ? 0 : totalWidth - sideImage.getWidth());

		DataOutputStream dataOut = new DataOutputStream(out);
		// A PNG file must begin with the signature, then IHDR; IDAT and IEND follow further down.
		dataOut.write(SIGNATURE);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerData = new DataOutputStream(header);
		headerData.writeInt(totalWidth);
		headerData.writeInt(totalHeight);
		headerData.writeByte(8); // bit depth
		headerData.writeByte(6); // colour type: RGBA
		headerData.writeByte(0); // compression method
		headerData.writeByte(0); // filter method
		headerData.writeByte(0); // no interlace
		writeChunk(dataOut, "IHDR", header.toByteArray(), header.size());

		// The level is clamped to the range Deflater accepts: 12 becomes 9 and -1 becomes 0.
		Deflater deflater = new Deflater(Math.max(0, Math.min(9, compression)));
		ChunkOutputStream idat = new ChunkOutputStream(dataOut);
		// Compressed bytes go into ChunkOutputStream, which cuts them into IDAT chunks, so the
		// output is never held in memory in full.
		DeflaterOutputStream zip = new DeflaterOutputStream(idat, deflater, CHUNK_SIZE);
		byte[] background = new byte[4];
		if (backgroundColorRgba != null) {
			for (int i = 0; i < 4; i++) {
				// Only the low 8 bits of each entry are kept; with a null array all four bytes
				// stay 0, which is fully transparent.
				background[i] = (byte) backgroundColorRgba[i];
			}
		}
		// One filter-type byte, then 4 bytes per pixel; the same buffer is refilled and reused for
		// every output row.
		byte[] row = new byte[1 + totalWidth * 4];
		int y = 0;
		if (images != null) {
			for (InputStream[] band : images) {
				// All images of a band are decoded before any of its rows is written, and the band
				// is as tall as its tallest image; shorter images leave background beneath them.
				BufferedImage[] bandImages = new BufferedImage[band.length];
				int bandHeight = 0;
				for (int i = 0; i < band.length; i++) {
					bandImages[i] = read(band[i]);
					bandHeight = Math.max(bandHeight, bandImages[i].getHeight());
				}
				// y runs on across bands, so each band starts right below the one before; rows
				// past totalHeight are never written.
				for (int r = 0; r < bandHeight && y < totalHeight; r++, y++) {
					fillBackground(row, background);
					// Right to left, x starts at the right edge and moves back by each width
					// before drawing; left to right, it advances after drawing.
					int x = rightToLeft ? totalWidth : 0;
					for (BufferedImage image : bandImages) {
						if (rightToLeft) {
							x -= image.getWidth();
						}
						copyRow(image, r, row, x, totalWidth);
						if (!rightToLeft) {
							x += image.getWidth();
						}
					}
					// Drawn after the band, so its opaque pixels cover table pixels in the same
					// place.
					copySideRow(sideImage, y, row, sideX, totalWidth);
					zip.write(row);
				}
			}
		}
		// 图片高度不足时（如图例高于表格）其余行为背景
		for (; y < totalHeight; y++) {
			fillBackground(row, background);
			copySideRow(sideImage, y, row, sideX, totalWidth);
			zip.write(row);
		}
		// finish pushes the remaining compressed data into idat, end frees the deflater, and only
		// then does flushChunk write the last partial IDAT; IEND must follow all the data.
		zip.finish();
		deflater.end();
		idat.flushChunk();
		writeChunk(dataOut, "IEND", new byte[0], 0);
		// The stream is flushed but not closed, so the caller keeps ownership of out.
		dataOut.flush();
	}

	private static BufferedImage read(InputStream is) throws IOException {
		BufferedImage image = ImageIO.read(is);
		if (image == null) {
			throw new IOException("not a readable image");
		}
		return image;
	}

	private static void fillBackground(byte[] row, byte[] background) {
		row[0] = 0; // filter type: none
		for (int i = 1; i < row.length; i += 4) {
			System.arraycopy(background, 0, row, i, 4);
		}
	}

	private static void copySideRow(BufferedImage sideImage, int y, byte[] row, int x, int totalWidth) {
		if (sideImage != null && y < sideImage.getHeight()) {
			copyRow(sideImage, y, row, x, totalWidth);
		}
	}

	/**
	 * 将图片的第 y 行放到行数据的 x 处；超出总宽的部分及全透明的像素不写
	 */
	private static void copyRow(BufferedImage image, int y, byte[] row, int x, int totalWidth) {
		if (y >= image.getHeight()) {
			return;
		}
		int width = image.getWidth();
		for (int i = 0; i < width; i++) {
			int px = x + i;
			if (px < 0 || px >= totalWidth) {
				continue;
			}
			int argb = image.getRGB(i, y);
			int alpha = argb >>> 24;
			// Fully transparent pixels leave the background that is already there; any other pixel
			// overwrites it with its own colour and alpha, without blending.
			if (alpha == 0) {
				continue;
			}
			int offset = 1 + px * 4;
			row[offset] = (byte) (argb >> 16);
			row[offset + 1] = (byte) (argb >> 8);
			row[offset + 2] = (byte) argb;
			row[offset + 3] = (byte) alpha;
		}
	}

	/**
	 * A chunk is written as its length, its ASCII type, its data, and a CRC-32 computed over the
	 * type and the data; the int cast keeps the CRC's low 32 bits.
	 */
	private static void writeChunk(DataOutputStream out, String type, byte[] data, int length) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data, 0, length);
		out.writeInt(length);
		out.write(typeBytes);
		out.write(data, 0, length);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * 将压缩数据分成 IDAT 块写出
	 */
	private static class ChunkOutputStream extends OutputStream {
		private final DataOutputStream out;
		/**
		 * Holds the next IDAT payload; count is the number of bytes filled so far.
		 */
		private final byte[] buffer = new byte[CHUNK_SIZE];
		private int count;

		ChunkOutputStream(DataOutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			// The buffer is written only when full and another byte arrives, so every IDAT chunk
			// except the last has exactly CHUNK_SIZE bytes.
			if (count == buffer.length) {
				flushChunk();
			}
			buffer[count++] = (byte) b;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// A large write is split wherever the buffer fills, so a single row may end up in two
			// chunks.
			while (len > 0) {
				if (count == buffer.length) {
					flushChunk();
				}
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
			}
		}

		void flushChunk() throws IOException {
			if (count > 0) {
				writeChunk(out, "IDAT", buffer, count);
				count = 0;
			}
		}
	}
}
