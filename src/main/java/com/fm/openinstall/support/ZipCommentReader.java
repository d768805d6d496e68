package com.fm.openinstall.support;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.zip.ZipError;

/**
 * Zip comment reader
 *
 */
public final class ZipCommentReader {

    /**
     * Size of the window that is read from the end of the archive while
     * searching for the end of central directory record.
     */
    private static final int READ_BUFFER_SIZE = 128;
    private final FileChannel channel;

    public ZipCommentReader(FileChannel fileChannel) {
        channel = fileChannel;
    }

    /**
     * Gets the comment of the given Zip archive from its "end of central directory" record.
     */
    public final byte[] readComment() throws IOException {
        final byte[] buffer = new byte[READ_BUFFER_SIZE];
        final long archiveLength = channel.size();

        final int minRecordSize = 22;  // end record without the comment
        final int searchRange = READ_BUFFER_SIZE - minRecordSize;
        // The comment is at most 0xFFFF bytes, so the record starts no earlier than the length
        // minus 65557. Subtracting searchRange lets the last window still cover that start. For a
        // 1,000,000-byte archive this gives 934,337.
        final long bufferStart = Math.max(archiveLength - 0xFFFF - minRecordSize, 0) - searchRange;

        // Move the window backwards; consecutive windows overlap by one record length
        for (long position = archiveLength - READ_BUFFER_SIZE; position >= bufferStart; position -= searchRange) {
            int bytesRead = 0;
            if (position < 0) {
                // Position can be negative for archives smaller than the buffer.
                bytesRead = (int) -position;
                // Zero the part before the file start so bytes left from the previous window
                // cannot form a false signature. Example: a 100-byte archive gives position -28,
                // so 28 bytes are zeroed and 100 bytes are read.
                Arrays.fill(buffer, 0, bytesRead, (byte) 0);
            }
            int bufferSize = READ_BUFFER_SIZE - bytesRead;

            // Fill the buffer. There might be some positions left out of the buffer at start if
            // file length is small but it does not matter because we are looking only for the
            // end record header.
            if (readChunk(buffer, bytesRead, bufferSize, position + bytesRead) != bufferSize) {
                // ZipError is an Error, not an IOException, so it passes through catch blocks for
                // IOException.
                throw new ZipError("zip END header not found");
            }

            // Look for the signature whose comment length reaches exactly to the end of the archive
            for (int pos = searchRange; pos >= 0; pos--) {
                // Offsets 0 to 106 keep all 22 record bytes inside the 128-byte buffer. Requiring
                // the comment to end exactly at the archive end rejects signature bytes that
                // appear inside the comment itself.
                if (buffer[pos] == 0x50 &&
                        buffer[pos + 1] == 0x4b &&
                        buffer[pos + 2] == 0x05 &&
                        buffer[pos + 3] == 0x06 &&
                        position + pos + minRecordSize + readU16(buffer, pos + 20) == archiveLength) {
                    // Found it, extract the record
                    final byte[] footer = Arrays.copyOfRange(buffer, pos, pos + minRecordSize);

                    final int commentSize = readU16(footer, 20);

                    final ZipEndRecord zer = new ZipEndRecord();
                    zer.entryCount = readU16(footer, 10);
                    zer.centralDirSize = readU32(footer, 12);
                    zer.centralDirOffset = readU32(footer, 16);
                    zer.commentLength = commentSize;
                    zer.recordOffset = position + pos;

                    // Check if it's a zip64 ...
                    if (zer.centralDirSize == 0xFFFFFFFFL ||
                            zer.centralDirOffset == 0xFFFFFFFFL ||
                            zer.entryCount == 0xFFFF) {
                        // ... it is

                        // Look for the Zip64 end of central directory locator
                        final byte locator[] = new byte[20];
                        // The Zip64 locator occupies the 20 bytes directly before the end record,
                        // and its offset 8 holds the Zip64 record position.
                        if (20 == readChunk(locator, 0, 20, zer.recordOffset - 20)) {
                            // Find and read the Zip64 end of central directory record
                            final long zip64EocdOffset = readU64(locator, 8);
                            final byte zip64Eocd[] = new byte[56];
                            if (56 == readChunk(zip64Eocd, 0, 56, zip64EocdOffset)) {
                                // Read the values
                                zer.centralDirSize = readU64(zip64Eocd, 40);
                                zer.centralDirOffset = readU64(zip64Eocd, 48);
                                zer.entryCount = (int) readU64(zip64Eocd, 32);
                                zer.recordOffset = zip64EocdOffset;
                            }
                        }
                    }

                    // Read the comment
                    final long commentOffset = position + pos + minRecordSize;
                    // An empty comment returns without reading.
                    if (commentSize == 0) return new byte[0];
                    final byte comment[] = new byte[commentSize];
                    readAt(ByteBuffer.wrap(comment), commentOffset);
                    return comment;
                }
            }
        }

        throw new ZipError("zip END header not found");
    }

    /**
     * Reads a chunk of at most <code>length</code> bytes to the given offset from channel
     */
    private long readChunk(byte[] buffer, int offset, long length, long position) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        buf.position(offset);
        buf.limit((int) (offset + length));
        return readAt(buf, position);
    }

    /** Reads data from the file channel. */
    private long readAt(ByteBuffer b, long position) throws IOException {
        // This moves the channel's own position, so calls on one channel must not interleave.
        return channel.position(position).read(b);
    }

    // Helpers
    private static int readU16(final byte[] bytes, int at) {
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        int l = 0, h = 0;
        l = bytes[at] & 0xFF;
        h = bytes[at + 1] & 0xFF;
        return l | (h << 8);
    }

    private static long readU32(final byte[] bytes, int at) {
        long l = 0, h = 0;
        l = readU16(bytes, at);
        h = readU16(bytes, at + 2);
        long result = l | (h << 16);
        // The result always lies between 0 and 0xFFFFFFFF.
        return result & 0xFFFFFFFFL;
    }

    private static long readU64(final byte[] bytes, int at) {
        long l = 0, h = 0;
        l = readU32(bytes, at);
        h = readU32(bytes, at + 4);
        return l | (h << 32);
    }
}
