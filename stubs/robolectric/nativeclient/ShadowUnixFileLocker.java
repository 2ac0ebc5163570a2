// Stand-in for the native Qt client's file lock: an exclusive, non-blocking lock on the file,
// kept under a positive handle until it is unlocked.
package nativeclient;

import com.quararix.poker.WebView.UnixFileLocker;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnixFileLocker.class)
public class ShadowUnixFileLocker {

    private static final Map<Integer, FileLock> LOCKS = new HashMap<>();
    private static int s_nextHandle = 1;

    @Implementation
    protected int tryLockNative(String fileName) {
        int handle = -1;
        FileChannel channel = null;
        try {
            channel = new RandomAccessFile(fileName, "rw").getChannel();
            // tryLock gives null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already holds it; both leave the handle
            // at -1.
            FileLock lock = channel.tryLock();
            if (lock != null) {
                synchronized (LOCKS) {
                    handle = s_nextHandle++;
                    LOCKS.put(handle, lock);
                }
            }
        } catch (IOException | OverlappingFileLockException e) {
            // held by another handle, or the file can't be opened
        }
        if (handle == -1 && channel != null) {
            close(channel);
        }
        NativeCalls.record("tryLockNative", fileName, handle);
        return handle;
    }

    @Implementation
    protected void unlockNative(String fileName, int fd) {
        NativeCalls.record("unlockNative", fileName, fd);
        FileLock lock;
        synchronized (LOCKS) {
            lock = LOCKS.remove(fd);
        }
        if (lock != null) {
            close(lock.channel());
        }
    }

    private static void close(FileChannel channel) {
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
