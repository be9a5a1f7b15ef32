package com.syrorio.jbroker.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes source text, indenting each line by the indent unit once per open block. Every println
 * flushes down to the underlying stream, so callers may close that stream without flushing.
 */
public class Formatter extends PrintWriter {
    private final String _indent;
    private int _level;
    private boolean _lineStart = true;

    public Formatter(String indent, OutputStream out) {
        super(out, true);
        _indent = indent;
    }

    public Formatter(String indent, Writer out) {
        super(out, true);
        _indent = indent;
    }

    /**
     * Indents only at the start of a line; text in the middle of a line goes out unchanged.
     */
    public void print(String s) {
        if (_lineStart) {
            // One indent unit per open block: level 2 with a four-space unit gives eight spaces.
            for (int i = 0; i < _level; i++) {
                super.write(_indent);
            }
        }
        super.print(s);
    }

    public void write(String s) {
        super.write(s);
        // Clears the line start so later text on the same line is not indented.
        _lineStart = false;
    }

    public void println() {
        super.println();
        // The next print starts a fresh line and gets the indent.
        _lineStart = true;
    }

    public void startBlock() {
        _level++;
    }

    public void startBlock(String s) {
        // The opening text is written at the outer level; only the lines after it are indented.
        println(s);
        _level++;
    }

    /**
     * The level never goes below 0, so an unmatched endBlock only loses indentation.
     */
    public void endBlock() {
        if (_level > 0) {
            _level--;
        }
    }

    public void endBlock(String s) {
        // The level drops first, so the closing text lines up with its opening text.
        endBlock();
        println(s);
    }
}
