/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A client-side output file of a command. The file is opened (and overwritten) when the command
 * first asks for its stream; a command that completes without writing leaves it empty, and one
 * that fails without writing leaves it untouched.
 */
public class OutputData
{
    private final Path m_path;
    private OutputStream m_stream;

    OutputData(Path path)
    {
        m_path = path;
    }

    /**
     * @return the stream to the file; every call returns the same stream
     * @throws IOException if the file cannot be opened
     */
    public synchronized OutputStream outputStream() throws IOException
    {
        if (m_stream == null)
        {
            m_stream = Files.newOutputStream(m_path);
        }
        return m_stream;
    }

    /**
     * Closes the file once the command has ended.
     *
     * @param completed whether the command completed
     */
    synchronized void close(boolean completed) throws IOException
    {
        if (m_stream == null && completed)
        {
            outputStream();
        }
        if (m_stream != null)
        {
            m_stream.close();
        }
    }

    @Override
    public String toString()
    {
        return m_path.toString();
    }
}
