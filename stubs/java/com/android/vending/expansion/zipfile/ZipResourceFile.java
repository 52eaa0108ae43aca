// Stand-in for the expansion library's zip reader (com.android.vending.expansion.zipfile): lists a
// zip's entries and opens each one, handing on to java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mCRC32;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final ZipFile mZipFile;
    private final ZipEntryRO[] mEntries;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
        mEntries = mZipFile.stream().map(e -> new ZipEntryRO(zipFileName, e)).toArray(ZipEntryRO[]::new);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }

    /** The entry's uncompressed bytes, or null when the zip has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
