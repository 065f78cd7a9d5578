/*
 * Checks the Linux file locks from FSLockManagerLinux and FSLockManager against one lock file in a
 * temporary directory. The first test shows that a write lock shuts out every other try in this
 * JVM, that read locks are shared as one counted FSLock, and that a write lock is free again only
 * after the last reader releases. The second test counts this process's descriptors on the lock
 * file through /proc/self/fd. It checks that lock tries, both successful ones and ones refused
 * because a child JVM holds a lock, leave no descriptor open.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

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
        // The timed wait gives up after 500 ms and returns null.
        assertNull(FSLockManagerLinux.writeLock(file, 500));
        write.release();

        FSLock read1 = FSLockManagerLinux.tryReadLock(file);
        FSLock read2 = FSLockManagerLinux.readLock(file, 500);
        // The second reader gets the same FSLock with its count raised, not a second lock.
        assertSame(read1, read2);
        assertNull(FSLockManagerLinux.tryWriteLock(file));
        read1.release();
        // One release leaves a reader, so a writer is still refused.
        assertNull(FSLockManagerLinux.tryWriteLock(file));
        read2.release();
        FSLock again = FSLockManager.getInstance().globalExclusiveLock(file, 500);
        assertNotNull(again);
        again.release();
    }

    @Test
    void lockTriesLeaveNoFilesOpen() throws Exception {
        // Descriptor links in /proc point at real paths, so the temporary directory is resolved
        // through any symbolic links first.
        String file = dir.toRealPath().resolve("store.lock").toString();
        long open = openFiles(file);
        FSLock read1 = FSLockManagerLinux.tryReadLock(file);
        // This try shares the lock held by read1, and its release only lowers the count.
        FSLockManagerLinux.tryReadLock(file).release();
        read1.release();
        assertEquals(open, openFiles(file));

        Path holder = dir.resolve("Hold.java");
        Files.writeString(holder, "public class Hold { public static void main(String[] a) throws Exception {"
                + " try (var c = java.nio.channels.FileChannel.open(java.nio.file.Path.of(a[0]), java.nio.file.StandardOpenOption.WRITE);"
                + " var l = c.lock()) { System.out.println(); System.in.read(); } } }");
        // The current java binary runs the source file directly; the child locks the file for
        // writing and keeps it locked until its standard input is read or the process dies.
        Process other = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), holder.toString(), file).start();
        try {
            // Waits for the child's printed newline, which comes once its lock is held.
            other.getInputStream().read();
            open = openFiles(file);
            assertNull(FSLockManagerLinux.tryReadLock(file));
            assertNull(FSLockManagerLinux.tryWriteLock(file));
            // The refused tries must close any descriptor they opened.
            assertEquals(open, openFiles(file));
        } finally {
            // Ends the child, which would otherwise wait on its input.
            other.destroy();
        }
    }

    /** @return how many of this process's descriptors point at the file */
    private static long openFiles(String file) throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> file.equals(target(fd))).count();
        }
    }

    private static String target(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return null; // closed since the listing
        }
    }
}
