package com.fm.openinstall.support;

/**
 * A structure representing the end of central directory record.
 *
 */
public final class ZipEndRecord {

    /**
     * Number of entries.
     */
    public int entryCount;

    /**
     * The size of the central directory in a zip file
     */
    public long centralDirSize;

    /**
     * The offset of the central directory from the beginning of the archive
     */
    public long centralDirOffset;

    /**
     * The length of the archive comment
     */
    public int commentLength;

    /**
     * The offset of the end of central directory record in the archive
     */
    public long recordOffset;
}
