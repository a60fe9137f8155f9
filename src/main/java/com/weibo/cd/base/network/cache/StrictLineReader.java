/*
 * Reads lines of bytes from an input stream, splitting on '\n' and dropping a '\r' just before it,
 * and decodes each line with the given charset. readLine first scans the bytes left in its buffer.
 * When no newline is there, it copies them into a growable byte stream and refills the buffer
 * until a newline turns up. readLine and close both lock on the wrapped stream, and a null buffer
 * marks the reader as closed.
 */
package com.weibo.cd.base.network.cache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class StrictLineReader implements Closeable {
    private final InputStream inputStream;
    private final Charset charset;
    /**
     * Set to null by close; readLine checks it first and throws once it is null.
     */
    private byte[] buffer;
    /**
     * pos is the next unread byte and limit is one past the last valid byte; limit is -1 while the
     * accumulating loop refills.
     */
    private int pos;
    private int limit;

    public StrictLineReader(InputStream stream, Charset charset) {
        this(stream, 8192, charset);
    }

    public StrictLineReader(InputStream in, int capacity, Charset charset) {
        // A null stream or charset raises NullPointerException before any other check, and only a
        // charset equal to Util.CHARSET is accepted.
        if (in != null && charset != null) {
            if (capacity < 0) {
                throw new IllegalArgumentException("capacity <= 0");
            } else if (!charset.equals(Util.CHARSET)) {
                throw new IllegalArgumentException("Unsupported encoding");
            } else {
                this.inputStream = in;
                this.charset = charset;
                this.buffer = new byte[capacity];
            }
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing twice is harmless, because the stream is closed only while the buffer is still
        // non-null.
        synchronized (this.inputStream) {
            if (this.buffer != null) {
                this.buffer = null;
                this.inputStream.close();
            }

        }
    }

    public String readLine() throws IOException {
        synchronized (this.inputStream) {
            if (this.buffer == null) {
                throw new IOException("LineReader is closed");
            } else {
                // An empty window is refilled first; at end of stream fillBuffer's EOFException
                // leaves readLine.
                if (this.pos >= this.limit) {
                    this.fillBuffer();
                }

                // Look for '\n' (10) in the buffered bytes, dropping a preceding '\r' (13)
                int lineEnd;
                int i;
                for(i = this.pos; i != this.limit; ++i) {
                    if (this.buffer[i] == 10) {
                        lineEnd = i;
                        if (i != this.pos) {
                            lineEnd = i;
                            // Example: with "ab\r\n" at pos 0, the '\n' is at 3 and byte 2 is 13,
                            // so lineEnd is 2 and the line is "ab". A '\n' at pos itself gives an
                            // empty line with no look-back.
                            if (this.buffer[i - 1] == 13) {
                                lineEnd = i - 1;
                            }
                        }

                        String line = new String(this.buffer, this.pos, lineEnd - this.pos, this.charset.name());
                        // pos moves past the '\n', so the next call starts on the following line.
                        this.pos = i + 1;
                        return line;
                    }
                }

                // Sized for the leftover bytes plus 80 more for the rest of the line.
                ByteArrayOutputStream out = new ByteArrayOutputStream(this.limit - this.pos + 80) {
                    @Override
                    public String toString() {
                        int length = this.count;
                        // A '\r' that ended one buffer, with its '\n' at the start of the next, is
                        // the last byte collected here, so it is dropped when decoding.
                        if (length > 0 && this.buf[this.count - 1] == 13) {
                            --length;
                        }

                        try {
                            return new String(this.buf, 0, length, StrictLineReader.this.charset.name());
                        } catch (UnsupportedEncodingException e) {
                            throw new AssertionError(e);
                        }
                    }
                };

                while(true) {
                    out.write(this.buffer, this.pos, this.limit - this.pos);
                    // limit stays -1 if fillBuffer throws, which is how isEof becomes true; a
                    // successful refill sets pos to 0 and limit to the count read.
                    this.limit = -1;
                    this.fillBuffer();

                    for(i = this.pos; i != this.limit; ++i) {
                        if (this.buffer[i] == 10) {
                            // After a refill pos is 0, so bytes before the newline are copied only
                            // when the newline is not the first byte.
                            if (i != this.pos) {
                                out.write(this.buffer, this.pos, i - this.pos);
                            }

                            this.pos = i + 1;
                            return out.toString();
                        }
                    }
                }
            }
        }
    }

    public boolean isEof() {
        return this.limit == -1;
    }

    private void fillBuffer() throws IOException {
        InputStream in = this.inputStream;
        byte[] bytes = this.buffer;
        int read = in.read(bytes, 0, bytes.length);
        // read returns -1 only at end of stream, and the exception leaves pos and limit untouched.
        if (read == -1) {
            throw new EOFException();
        } else {
            this.pos = 0;
            this.limit = read;
        }
    }
}
