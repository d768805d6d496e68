/*
 * Checks that ZipCommentReader returns a zip's trailing comment bytes, both for a one-entry zip
 * and for one large enough that ZipOutputStream adds zip64 records. commentOfZip writes the zip
 * with java.util.zip, then reads the comment back through a read-only FileChannel and decodes it
 * as UTF-8.
 */
package com.fm.openinstall.support;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipCommentReaderTest {

    private static String commentOfZip(int entries, String comment) throws IOException {
        File file = File.createTempFile("comment", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The entries hold no data: only their count matters, since above 65,535 entries it
            // decides whether zip64 records are written.
            for (int i = 0; i < entries; i++) {
                zip.putNextEntry(new ZipEntry("e" + i));
            }
            zip.setComment(comment);
        }
        try (FileChannel channel = new RandomAccessFile(file, "r").getChannel()) {
            return new String(new ZipCommentReader(channel).readComment(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readsTheCommentOfASmallZip() throws IOException {
        assertEquals("{\"c\":\"small\"}", commentOfZip(1, "{\"c\":\"small\"}"));
    }

    @Test
    public void readsTheCommentOfAZip64() throws IOException {
        // Over 65,535 entries, ZipOutputStream writes zip64 records before the end record.
        assertEquals("{\"c\":\"zip64\"}", commentOfZip(70000, "{\"c\":\"zip64\"}"));
    }
}
