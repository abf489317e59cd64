// Stand-in for the Siemens phone API: the phone's file system, over real files on disk, with names
// taken relative to the working directory. A handle is an index into the files this object opened.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class File
{
    private final List<RandomAccessFile> opened = new ArrayList<>();

    /** @return 0 when the file exists, -1 when not */
    public static int exists(String name) { return new java.io.File(name).exists() ? 0 : -1; }

    public static int delete(String name) throws IOException
    {
        if (!new java.io.File(name).delete()) throw new IOException("Cannot delete " + name);
        return 0;
    }

    /** Opens the file to read and write, creating it when it is not there. */
    public int open(String name) throws IOException
    {
        opened.add(new RandomAccessFile(name, "rw"));
        return opened.size() - 1;
    }

    public int length(int handle) throws IOException { return (int) opened.get(handle).length(); }

    public int read(int handle, byte[] buf, int off, int len) throws IOException
    {
        return opened.get(handle).read(buf, off, len);
    }

    public int write(int handle, byte[] buf, int off, int len) throws IOException
    {
        opened.get(handle).write(buf, off, len);
        return len;
    }

    public int close(int handle) throws IOException
    {
        opened.get(handle).close();
        return 0;
    }
}
