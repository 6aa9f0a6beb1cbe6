package tw.com.wellaria.android.LW360.Bluetooth;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A firmware image as SUOTA sends it: the image's bytes followed by their XOR checksum, cut into
 * blocks of the file block size and each block into chunks that fit one GATT write.
 */
public class OTAFile {

	private static final int CHUNK_SIZE = 20;

	private final byte[] bytes;
	private int type;
	private int fileBlockSize = 240;

	private OTAFile(byte[] image) {
		byte checksum = 0;
		for (byte b : image)
			checksum ^= b;
		bytes = Arrays.copyOf(image, image.length + 1);
		bytes[image.length] = checksum;
	}

	public static OTAFile getByRawFile(Context context, int rawId) throws IOException {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; )
				image.write(buffer, 0, n);
			return new OTAFile(image.toByteArray());
		} finally {
			in.close();
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNumberOfBytes() {
		return bytes.length;
	}

	public void setFileBlockSize(int fileBlockSize) {
		this.fileBlockSize = fileBlockSize;
	}

	public int getFileBlockSize() {
		return fileBlockSize;
	}

	public int getNumberOfBlocks() {
		return (bytes.length + fileBlockSize - 1) / fileBlockSize;
	}

	public int getChunksPerBlockCount() {
		return (fileBlockSize + CHUNK_SIZE - 1) / CHUNK_SIZE;
	}

	/** The block's chunks, each CHUNK_SIZE bytes but the last, which holds what is left. */
	public byte[][] getBlock(int index) {
		int start = index * fileBlockSize;
		int end = Math.min(start + fileBlockSize, bytes.length);
		byte[][] chunks = new byte[(end - start + CHUNK_SIZE - 1) / CHUNK_SIZE][];
		for (int i = 0; i < chunks.length; i++)
			chunks[i] = Arrays.copyOfRange(bytes, start + i * CHUNK_SIZE,
					Math.min(start + (i + 1) * CHUNK_SIZE, end));
		return chunks;
	}
}
