/*
 * Collects bytes written to it in a growable buffer and, on each flush, turns them into one log
 * message sent to the wrapped slf4j Logger at the level fixed at construction. Writes and flushes
 * share the buffer and are synchronized on the instance; closing flushes what is left and makes
 * later writes throw.
 */
package com.brimemex.foundation.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Output stream that delegates to an slf4j log instance
 */
@SuppressWarnings("Duplicates")
public class Slf4JOutputStreamLogger extends OutputStream {

    /**
     * Starting capacity and growth step: a full buffer grows by this much, so 2048 becomes 4096,
     * then 6144.
     */
    private static final int BUFFER_LENGTH = 2048;

    private boolean _didClose = false;
    private ByteBuffer _buffer;
    private Logger _logger;
    private Level _level;

    public Slf4JOutputStreamLogger(Logger log,Level level){
        if(log == null){
            throw new IllegalArgumentException("log cannot be null");
        }
        if(level == null){
            throw new IllegalArgumentException("level cannot be null");
        }
        this._level = level;
        this._logger = log;
        this._buffer = ByteBuffer.allocate(BUFFER_LENGTH);
    }

    @Override
    public void close(){
        this.flush();
        this._didClose = true;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if(_didClose){
            throw new IOException("The stream has already been closed.");
        }
        // When full, copy into a larger buffer; flip first so the put copies exactly the bytes
        // written so far.
        if(_buffer.remaining() == 0){
            int newLength = this._buffer.capacity() + BUFFER_LENGTH;
            ByteBuffer newBuffer = ByteBuffer.allocate(newLength);
            this._buffer.flip();
            newBuffer.put(_buffer);
            this._buffer = newBuffer;
        }
        this._buffer.put((byte) b);
    }

    @Override
    public synchronized void flush(){
        // Switch to read mode and skip leading carriage returns and line feeds, so newline,
        // newline, hello, newline is logged as just hello.
        _buffer.flip();

        while(_buffer.remaining() > 0 &&(
                _buffer.get(_buffer.position()) == '\r' || _buffer.get(_buffer.position()) == '\n')){
            _buffer.get();
        }
        if(_buffer.remaining() == 0){
            // nothing left to log; put the buffer back into write mode
            _buffer.clear();
            return;
        }

        byte[] bytes = new byte[_buffer.remaining()];
        _buffer.get(bytes);
        _buffer.clear();
        // Decodes with the platform default charset and drops a trailing newline; the clear above
        // has already put the buffer back in write mode for the next message.
        String message = new String(bytes).replaceFirst("\n$","");

        switch(this._level){
            case ERROR:
                _logger.error(message);
                break;
            case WARN:
                _logger.warn(message);
                break;
            case INFO:
                _logger.info(message);
                break;
            case DEBUG:
                _logger.debug(message);
                break;
            case TRACE:
                _logger.trace(message);
                break;
        }

    }
}
