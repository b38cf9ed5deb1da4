/*
 * Frames are appended as they come and their 16-byte index entries are kept in memory. Nothing
 * about the frame count or sizes is known until close. So init writes a header with zero sizes,
 * and close appends idx1 and then seeks back to rewrite that same fixed-size header. Callers must
 * call init, then writeVideo any number of times, then close. The methods share the object's lock,
 * so a frame can't be written while close runs.
 */
package com.SELBENIA.Scopecam;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes an AVI file with one MJPEG video stream: RIFF 'AVI ' with hdrl (avih, strl with strh and
 * strf), movi with one '00dc' chunk a JPEG frame, and idx1. close() writes the index and the final
 * sizes, frame count and rate.
 */
public class VideoOperation {

	private static final String TAG = "VideoOperation";
	/** RIFF, hdrl and movi list headers with avih, strh and strf: where the first frame starts. */
	private static final int HEADER_SIZE = 224;
	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;

	private RandomAccessFile mFile;
	private int mWidth;
	private int mHeight;
	private int mFps;
	/**
	 * mMaxFrameSize is the largest chunk seen so far, and the header uses it as the suggested
	 * buffer size.
	 */
	private int mFrames;
	private int mMaxFrameSize;
	/**
	 * The caller's millisecond timestamps of the first and last frames; their span gives the time
	 * per frame.
	 */
	private long mFirstTimestamp;
	private long mLastTimestamp;
	/**
	 * Holds one 16-byte idx1 entry per frame until close appends them all.
	 */
	private ByteArrayOutputStream mIndex;

	public synchronized void init(String path, int width, int height, int fps) {
		try {
			mFile = new RandomAccessFile(path, "rw");
			// Truncation drops an older file's bytes, so a shorter recording leaves no stale tail
			// behind the index.
			mFile.setLength(0);
			mWidth = width;
			mHeight = height;
			mFps = fps;
			mFrames = 0;
			mMaxFrameSize = 0;
			mIndex = new ByteArrayOutputStream();
			// A placeholder with zero sizes and counts; it also leaves the file pointer at 224,
			// where the first frame chunk goes.
			mFile.write(header(0));
		} catch (IOException e) {
			Log.e(TAG, "init " + path, e);
			// With mFile null, the later writeVideo and close calls return at once.
			mFile = null;
		}
	}

	/** Appends one JPEG frame (its first size bytes) taken at timestamp milliseconds. */
	public synchronized void writeVideo(byte[] jpeg, int size, long timestamp) {
		if (mFile == null)
			return;
		try {
			// The idx1 offset is counted from the 'movi' fourcc at byte 220, so the first frame,
			// at 224, gets offset 4.
			int offset = (int) mFile.getFilePointer() - (HEADER_SIZE - 4);
			// Chunks are padded to an even length: a size of 1001 allocates 8 + 1001 + 1 = 1010
			// bytes, and the pad byte stays zero.
			ByteBuffer chunk = order(ByteBuffer.allocate(8 + size + (size & 1)));
			chunk.put(fourcc("00dc")).putInt(size).put(jpeg, 0, size);
			mFile.write(chunk.array());
			mIndex.write(order(ByteBuffer.allocate(16)).put(fourcc("00dc")).putInt(AVIIF_KEYFRAME).putInt(offset).putInt(size).array());
			if (mFrames == 0)
				mFirstTimestamp = timestamp;
			mLastTimestamp = timestamp;
			mFrames++;
			mMaxFrameSize = Math.max(mMaxFrameSize, size);
		} catch (IOException e) {
			Log.e(TAG, "writeVideo", e);
		}
	}

	public synchronized void close() {
		if (mFile == null)
			return;
		try {
			// This is the end of the frame chunks, before the index is appended; moviSize is
			// derived from it.
			long moviEnd = mFile.getFilePointer();
			mFile.write(order(ByteBuffer.allocate(8)).put(fourcc("idx1")).putInt(mIndex.size()).array());
			mFile.write(mIndex.toByteArray());
			mFile.seek(0);
			// The header can be rewritten in place only because it is always exactly HEADER_SIZE
			// bytes.
			mFile.write(header((int) (moviEnd - HEADER_SIZE)));
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		} finally {
			Util.closeSilently(mFile);
			mFile = null;
		}
	}

	/** Everything before the first frame, for moviSize bytes of frame chunks and the index so far. */
	private byte[] header(int moviSize) {
		long duration = mLastTimestamp - mFirstTimestamp;
		// For example, three frames at 0, 100 and 200 ms give 200 * 1000 / 2 = 100000 µs per
		// frame. With fewer than two frames the code falls back to the fps: 15 gives 66666.
		int usPerFrame = mFrames > 1 && duration > 0 ? (int) (duration * 1000 / (mFrames - 1)) : 1000000 / mFps;
		// 224 = 12 (RIFF) + 12 (hdrl) + 64 (avih) + 12 (strl) + 64 (strh) + 48 (strf) + 12 (movi).
		ByteBuffer b = order(ByteBuffer.allocate(HEADER_SIZE));
		// The RIFF size leaves out its own 8 bytes: the file length is 224 + moviSize + 8 + the
		// index size.
		b.put(fourcc("RIFF")).putInt(HEADER_SIZE + moviSize + mIndex.size()).put(fourcc("AVI "));
		b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
		// The max bytes per second is the largest frame times the frame rate; for example, 5000
		// bytes at 66666 µs gives 75000.
		b.put(fourcc("avih")).putInt(56).putInt(usPerFrame)
				.putInt((int) ((long) mMaxFrameSize * 1000000 / usPerFrame)).putInt(0).putInt(AVIF_HASINDEX)
				.putInt(mFrames).putInt(0).putInt(1).putInt(mMaxFrameSize).putInt(mWidth).putInt(mHeight)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		// The scale of usPerFrame over a rate of 1000000 gives the frames per second.
		b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putInt(0).putInt(0)
				.putInt(usPerFrame).putInt(1000000).putInt(0).putInt(mFrames).putInt(mMaxFrameSize).putInt(-1)
				.putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) mWidth).putShort((short) mHeight);
		b.put(fourcc("strf")).putInt(40).putInt(40).putInt(mWidth).putInt(mHeight).putShort((short) 1)
				.putShort((short) 24).put(fourcc("MJPG")).putInt(mWidth * mHeight * 3).putInt(0).putInt(0)
				.putInt(0).putInt(0);
		// The movi list size counts the 4-byte 'movi' fourcc plus every frame chunk.
		b.put(fourcc("LIST")).putInt(4 + moviSize).put(fourcc("movi"));
		return b.array();
	}

	private static ByteBuffer order(ByteBuffer buffer) {
		return buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String code) {
		return code.getBytes(StandardCharsets.US_ASCII);
	}
}
