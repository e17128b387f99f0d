package com.telderen.djbukankalengkalengoffline;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the ID3 tag of an asset: ID3v2.3/2.4 at the start of the file, else ID3v1 at its end.
 * Execute it with the asset's AssetFileDescriptor, which it closes.
 */
final class AssetInfoLoader extends InfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoLoader(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		try {
			// A channel on the plain descriptor reads at file positions on every API level; the
			// descriptor is closed with the AssetFileDescriptor.
			FileChannel channel = new FileInputStream(file.getFileDescriptor()).getChannel();
			long start = file.getStartOffset();
			long length = file.getLength();
			// A negative length means the asset runs to the end of the file. For example, a
			// channel size of 5000 with start 1000 gives 4000.
			if (length < 0) {
				length = channel.size() - start;
			}
			TrackInfo info = readId3v2(channel, start, length);
			// ID3v1 is tried only when no usable ID3v2.3/2.4 header is found.
			return info != null ? info : readId3v1(channel, start, length);
		} catch (IOException | RuntimeException e) {
			// Any read or parse failure gives null, which reaches the listener.
			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// Nothing was written; a failed close loses nothing.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfo(info);
	}

	/** Reads count bytes at position, or returns null when the file ends first. */
	private static byte[] read(FileChannel channel, long position, int count) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(count);
		while (buffer.hasRemaining()) {
			// A positional read leaves the channel's own position untouched; the loop repeats
			// because one read may return fewer bytes than remain.
			if (channel.read(buffer, position + buffer.position()) < 0) {
				return null;
			}
		}
		return buffer.array();
	}

	private static TrackInfo readId3v2(FileChannel channel, long start, long length)
			throws IOException {
		if (length < 10) {
			return null;
		}
		byte[] header = read(channel, start, 10);
		if (header == null) {
			return null;
		}
		// header[4], the revision byte, is not checked.
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3'
				|| (version != 3 && version != 4)) {
			return null;
		}
		int flags = header[5];
		// Syncsafe sizes carry 7 bits per byte, so bytes 00 00 02 01 give 2*128+1 = 257. The size
		// is capped at the bytes the asset holds after the header.
		int size = (int) Math.min(syncsafe(header, 6), length - 10);
		byte[] tag = read(channel, start + 10, size);
		if (tag == null) {
			return null;
		}
		// In 2.3 unsynchronisation covers the whole tag. In 2.4 it is applied per frame below,
		// where the tag flag 0x80 is checked again.
		if (version == 3 && (flags & 0x80) != 0) {
			tag = resync(tag, 0, tag.length);
		}
		int pos = 0;
		if ((flags & 0x40) != 0) {
			// The extended header's size counts itself in 2.4 but not in 2.3.
			pos = version == 4 ? syncsafe(tag, 0) : int32(tag, 0) + 4;
		}
		String artist = null, album = null, year = null;
		// A zero byte marks padding, and fewer than 10 bytes left cannot hold a frame header.
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, "ISO-8859-1");
			int frameSize = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
			int frameFlags = tag[pos + 9];
			int dataStart = pos + 10;
			// pos moves past the frame before any continue, so skipped frames are stepped over.
			pos = dataStart + frameSize;
			// An int32 size with its top bit set is negative. Either that or a frame that overruns
			// the tag ends the scan.
			if (frameSize < 0 || pos > tag.length) {
				break;
			}
			// Only text frames are decoded; of them, only TPE1, TALB, TYER and TDRC are kept.
			if (id.charAt(0) != 'T') {
				continue;
			}
			byte[] data;
			if (version == 4) {
				if ((frameFlags & 0x0C) != 0) { // compressed or encrypted
					continue;
				}
				// In 2.4 a grouping byte (0x40) and a 4-byte data length indicator (0x01) come
				// before the frame data.
				int skip = ((frameFlags & 0x40) != 0 ? 1 : 0) + ((frameFlags & 0x01) != 0 ? 4 : 0);
				data = (frameFlags & 0x02) != 0 || (flags & 0x80) != 0
						? resync(tag, dataStart + skip, pos)
						: copy(tag, dataStart + skip, pos);
			} else {
				if ((frameFlags & 0xC0) != 0) { // compressed or encrypted
					continue;
				}
				// In 2.3 the grouping flag 0x20 adds one byte before the data.
				data = copy(tag, dataStart + ((frameFlags & 0x20) != 0 ? 1 : 0), pos);
			}
			if ("TPE1".equals(id)) {
				artist = text(data);
			} else if ("TALB".equals(id)) {
				album = text(data);
			} else if ("TYER".equals(id) || "TDRC".equals(id)) {
				// TDRC is a timestamp (yyyy-MM-ddTHH:mm:ss); its year comes first.
				year = text(data);
				if (year.length() > 4) {
					year = year.substring(0, 4);
				}
			}
		}
		return new TrackInfo(artist, album, year);
	}

	private static TrackInfo readId3v1(FileChannel channel, long start, long length)
			throws IOException {
		if (length < 128) {
			return null;
		}
		// ID3v1 is the last 128 bytes. The title at offset 3 is not used; the artist is at 33, the
		// album at 63 and the year at 93.
		byte[] tag = read(channel, start + length - 128, 128);
		if (tag == null || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}
		return new TrackInfo(latin1(tag, 33, 30), latin1(tag, 63, 30),
				latin1(tag, 93, 4));
	}

	/** Decodes a text frame: encoding byte, then the text; only its first value is kept. */
	private static String text(byte[] data) throws UnsupportedEncodingException {
		if (data.length < 1) {
			return "";
		}
		String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
		// Encoding bytes 0 to 3 pick the charset, and any other value falls back to Latin-1. Plain
		// "UTF-16" reads the byte order from the BOM.
		String charset = data[0] >= 0 && data[0] < charsets.length ? charsets[data[0]] : "ISO-8859-1";
		String text = new String(data, 1, data.length - 1, charset);
		// Values after the first null, such as further 2.4 values, are dropped.
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	private static String latin1(byte[] data, int offset, int count)
			throws UnsupportedEncodingException {
		String text = new String(data, offset, count, "ISO-8859-1");
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	private static int syncsafe(byte[] data, int offset) {
		// For example, bytes 00 00 02 01 give 257; the maximum is 2^28-1.
		return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
				| (data[offset + 2] & 0x7F) << 7 | (data[offset + 3] & 0x7F);
	}

	private static int int32(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	private static byte[] copy(byte[] data, int from, int to) {
		byte[] part = new byte[Math.max(0, to - from)];
		System.arraycopy(data, from, part, 0, part.length);
		return part;
	}

	/** Undoes unsynchronisation: drops each 0x00 that follows a 0xFF. */
	private static byte[] resync(byte[] data, int from, int to) {
		byte[] out = new byte[Math.max(0, to - from)];
		int count = 0;
		for (int i = from; i < to; i++) {
			// Only a 0x00 directly after 0xFF inside the range is dropped. The range's first byte
			// is always kept.
			if (data[i] == 0 && i > from && data[i - 1] == (byte) 0xFF) {
				continue;
			}
			out[count++] = data[i];
		}
		return copy(out, 0, count);
	}
}
