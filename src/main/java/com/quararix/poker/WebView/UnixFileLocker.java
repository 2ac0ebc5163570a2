/*
 * Keeps a file name and the descriptor from the native lock attempt, so unlock can pass both back
 * to native code; m_fd starts at -1.
 */
package com.quararix.poker.WebView;

public class UnixFileLocker {
    private String m_fileName;
    private int m_fd;

    public UnixFileLocker(String fileName) {
        m_fileName = fileName;
        m_fd = -1;
    }

    public int tryLock() {
        m_fd = tryLockNative(m_fileName);
        return m_fd;
    }

    public void unlock() {
        unlockNative(m_fileName, m_fd);
    }

    private native int tryLockNative(String fileName);
    private native void unlockNative(String fileName, int fd);
}
