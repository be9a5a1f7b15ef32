package com.syrorio.jbroker.web.soap;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The printed stack trace of an exception, as a fault reply carries it.
 */
public class StackTrace
{
    private final String _trace;

    /**
     * Prints the throwable's full trace, causes included, into a string.
     */
    public StackTrace( Throwable t )
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace( new PrintWriter( sw ) );
        _trace = sw.toString();
    }

    /**
     * Keeps an already printed trace as given, as when a fault is read back.
     */
    public StackTrace( String trace )
    {
        _trace = trace;
    }

    public String toString()
    {
        return (_trace);
    }
}
