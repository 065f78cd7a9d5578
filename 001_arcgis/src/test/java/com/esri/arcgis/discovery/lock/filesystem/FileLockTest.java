package com.esri.arcgis.discovery.lock.filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLockTest {
    @TempDir
    Path dir;

    @Test
    void writeLockExcludesOthersAndReadLocksAreShared() throws Exception {
        String file = dir.resolve("store.lock").toString();
        FSLock write = FSLockManagerLinux.tryWriteLock(file);
        assertNotNull(write);
        assertNull(FSLockManagerLinux.tryWriteLock(file));
        assertNull(FSLockManagerLinux.writeLock(file, 500));
        write.release();

        FSLock read1 = FSLockManagerLinux.tryReadLock(file);
        FSLock read2 = FSLockManagerLinux.readLock(file, 500);
        assertSame(read1, read2);
        assertNull(FSLockManagerLinux.tryWriteLock(file));
        read1.release();
        assertNull(FSLockManagerLinux.tryWriteLock(file));
        read2.release();
        FSLock again = FSLockManager.getInstance().globalExclusiveLock(file, 500);
        assertNotNull(again);
        again.release();
    }
}
