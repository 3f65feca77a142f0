package com.amazon.brazil.util.text;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that splits the text written to it into a series of lines that are
 * no more than a certain number of characters in length, and prepends each
 * line with a certain prefix.
 */
public class WrapTextWriter extends Writer {

    enum State {
        IN_WORD,
        IN_SPACE, 
        NEWLINE, 
        PREFIX 
    }

    /**
     * State machine that prevents trailing spaces.
     */
    private State _state = State.IN_SPACE;
    
    private int _maxLength = 80;
    private String _linePrefix = "";
    private String _currentLinePrefix = "";
    private int _currentLineLength = 0;
    
    private final StringBuilder buffer      = new StringBuilder();
    private final StringBuilder spaceBuffer = new StringBuilder();    
    private final Writer out;
    
    public WrapTextWriter( final Writer out ) {
        if (null == out) {
            throw new IllegalArgumentException( "WrapText requires a non-null writer" );
        }
        this.out = out;
    }
    
    public WrapTextWriter setLinePrefix(final String linePrefix) {
        this._linePrefix = linePrefix;
        // Takes effect on the current line too, not only on lines started after the next line
        // break.
        _currentLinePrefix = linePrefix;
        return this;
    }

    public WrapTextWriter setMaxLength(final int maxLength) {
        if( maxLength < 1 ) {
            throw new IllegalArgumentException( "WrapText requires a maxLength greater than zero (got: " + maxLength + ")" );
        }
        this._maxLength = maxLength;
        return this;
    }

    /**
     * Each character goes through the state machine; nothing reaches the underlying writer until a
     * word or line break completes, or on flush or close.
     */
    @Override
    public void write( final char[] cbuf, 
                       final int off, 
                       final int len ) throws IOException {
        final int max = off + len;
        for( int i = off; i < max; i++ ) {
            add( cbuf[i] );
        }
    }

    @Override
    public void flush() throws IOException {
        // Whitespace still pending in spaceBuffer without a word is held back, so flushing never
        // leaves trailing spaces. A pending line break is held back too, so that it is still
        // written as one line separator, collapsing a "\r\n" pair that the flush splits.
        if( _state != State.NEWLINE ) { flushBuffer(); }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // process any buffered characters
        eof();
        out.close();
    }
    
    private void flushBuffer() throws IOException {
        // With no word pending, spaceBuffer is kept, so whitespace alone never reaches the output.
        if( buffer.length() == 0 ) { return; }

        // Buffered whitespace is written only together with a following word, which is how
        // trailing spaces before a line break or end of input are never emitted.
        if( spaceBuffer.length() != 0 ) {
            _currentLineLength += spaceBuffer.length();
            out.append( spaceBuffer );
            spaceBuffer.setLength( 0 );            
        }
        
        _currentLineLength += buffer.length();
        out.append( buffer );
        buffer.setLength( 0 );
    }
    
    private void appendNewline() throws IOException {
        out.append( System.getProperty( "line.separator" ) );
        _currentLineLength = 0;
    }

    private void appendPrefix() throws IOException {
        _currentLineLength += _currentLinePrefix.length();
        out.append( _currentLinePrefix );
    }
    
    private boolean wrapLine() throws IOException {
        // Add any in-progress whitespace to this line to see if the line is too long
        final int len = _currentLineLength + spaceBuffer.length() + buffer.length();

        // check if the current line length plus the buffer length is greater than the maximum length
        if(len > _maxLength) {
            final String newline = System.getProperty( "line.separator" );

            // if nothing has been appended to this line, then the word buffer must be at a newline,
            // since if it were at a prefix, a space wouldn't have caused this function to flush.
            if( 0 == _currentLineLength ) {
                // It's not desirable for there to be space following a newline,
                // so simply dump whatever is in our buffers.

                // Dump the word to the output stream, then buffer a line break and the prefix.
                flushBuffer();
                buffer.append( newline );
                buffer.append( _currentLinePrefix );
            } 
            
            else { // _currentLineLength isn't 0, thus something's been appended 
                // The over-long word moves to a fresh line: separator, then the current prefix,
                // then the word, while the whitespace that preceded it is dropped so no line ends
                // in spaces.
                appendNewline();
                
                appendPrefix();
                
                // dump any whitespace
                spaceBuffer.setLength( 0 );
                
                // dump any non-whitespace
                flushBuffer();
            }
            // now we've written everything we can
            return true;
        }
        else {
            return false;
        }
    }
    
    private void eof() throws IOException {
        // process any pending characters according to the current state
        switch( _state ) {
            case IN_WORD: IN_WORD_to_eof(); break;
            case NEWLINE:    NEWLINE_to_eof();    break;
            case PREFIX:      PREFIX_to_eof();      break;
            case IN_SPACE:   IN_SPACE_to_eof();   break;
        }
        
        // process anything still buffered
        flushBuffer();
    }
    
    private void add( final char ch ) throws IOException {
        // Both '\r' and '\n' count as line breaks; each is output as the platform line separator
        // rather than copied.
        if( '\n' == ch || '\r' == ch ) {
            switch( _state ) {
                case IN_WORD: IN_WORD_to_newline( ch );    break;
                case NEWLINE:    NEWLINE_to_newline( ch );    break;
                case PREFIX:      PREFIX_to_newline( ch );    break;
                case IN_SPACE:   IN_SPACE_to_newline( ch );   break;
            }
        }
        
        else if ( Character.isWhitespace( ch ) ) {
            switch( _state ) {
                case IN_WORD: IN_WORD_to_space( ch );    break;
                case NEWLINE:    NEWLINE_to_space( ch );    break;
                case PREFIX:      PREFIX_to_space( ch );    break;
                case IN_SPACE:   IN_SPACE_to_space( ch );   break;
            }
        }

        else { // !Character.isWhitespace(ch) && ch != '\n' && ch != '\r'
            switch( _state ) {
                case IN_WORD: IN_WORD_to_char( ch );    break;
                case NEWLINE:    NEWLINE_to_char( ch );    break;
                case PREFIX:      PREFIX_to_char( ch );    break;
                case IN_SPACE:   IN_SPACE_to_char( ch );   break;
            }
        }
    } // add

    private void IN_WORD_to_newline( final char ch ) throws IOException {
        // Attempt to wrap the line after this word, then break.
        if( wrapLine() ) {
            // If we wrapped this line, discard the line break and prefix
            // that may be left in the buffer.
            buffer.setLength( 0 );
        }
        else {
            flushBuffer();
        }
        _state = State.NEWLINE;

        // buffer the newline character
        buffer.append(ch);
    }
    
    private void IN_WORD_to_char( final char ch ) throws IOException {
        // add to the current word
        buffer.append( ch );
    }
    
    private void IN_WORD_to_space( final char ch ) throws IOException {
        // Attempt to wrap the line after this word.
        if( !wrapLine() ) {
            flushBuffer();
        } 
        else {
            // If we wrapped this line, carry any line break and prefix left
            // in the buffer over into the whitespace buffer.
            spaceBuffer.append( buffer );
            buffer.setLength( 0 );
        }

        _state = State.IN_SPACE;
        
        // start accumulating whitespace
        spaceBuffer.append(ch);
    }
    
    private void IN_WORD_to_eof() throws IOException {
        // we've reached the end of input; attempt to wrap if needed
        if( wrapLine() ) {
            // Same as at a line break: the word was written by wrapLine and only a re-buffered
            // break and prefix would remain.
            buffer.setLength( 0 ); // clear the buffer
        }
    }
    
    private void NEWLINE_to_newline( final char ch ) throws IOException {
        // The NEWLINE state holds at most the one pending line-break character, so a "\r\n" or
        // "\n\r" pair can be detected here and emitted as a single line separator.
        assert buffer.length() <= 1 : "buffer should never be greater than one!";
        if( buffer.length() == 1 ) { // one character buffered
            // emit the buffered line break
            final char lastCh = buffer.charAt( 0 );
            appendNewline();
            buffer.setLength( 0 );

            // Only a mixed pair collapses; "\n\n" or "\r\r" emits one separator and buffers the
            // second, giving a blank line.
            if( ( '\n' == ch && '\r' == lastCh ) || ( '\r' == ch && '\n' == lastCh ) ) {
                // the last char was a "\r" and we're a "\n", or vice versa,
                // so collapse these two into one line break
                return;
            }
        }
        // add to the buffer (which will be "\n" or "\r")
        buffer.append( ch );
    }

    private void NEWLINE_to_space( final char ch ) throws IOException {
        assert buffer.length() <= 1 : "buffer should never be greater than one!";
        if( buffer.length() == 1 ) { // one character buffered
            appendNewline();
            // clear the buffer
            buffer.setLength( 0 );
        }
        _state = State.PREFIX;
        // buffer the line prefix followed by this character
        buffer.append( _linePrefix ).append( ch );
    }
    
    private void NEWLINE_to_char( final char ch ) throws IOException {
        assert buffer.length() <= 1 : "buffer should never be greater than one!";
        if( buffer.length() == 1 ) { // one character buffered
            appendNewline();
            // clear the buffer
            buffer.setLength( 0 );
        }
        // A line that starts with a word resets the wrap prefix to the configured one, discarding
        // any indentation taken from a previous line.
        _currentLinePrefix = _linePrefix;
        _state = State.IN_WORD;
        
        // buffer the line prefix followed by this character
        buffer.append( _linePrefix ).append( ch );
    }

    private void NEWLINE_to_eof() throws IOException {
        assert buffer.length() <= 1 : "buffer should never be greater than one!";
        // the previous state was a newline, so the only character in the buffer is a newline
        if( buffer.length() == 1 ) { // one character buffered
            appendNewline();
            buffer.setLength( 0 );
        }
    }
    
    private void PREFIX_to_space( final char ch ) throws IOException {
        // add to the buffer, which is the prefix being buffered, and stay in prefix space
        buffer.append( ch );
    }
    
    private void PREFIX_to_char( final char ch ) throws IOException {
        // add to the buffer (which will eventually be the prefix itself), and transition to IN_WORD
        // retain the prefix we saw for later use.
        _currentLinePrefix = buffer.toString(); 
        _state = State.IN_WORD;
        buffer.append( ch );
    }
    
    private void PREFIX_to_newline( final char ch ) throws IOException {
        // first dump any pending whitespace and then any pending characters;
        // prefixes may indeed be whitespace
        flushBuffer();
        _state = State.NEWLINE;
        
        // add to the buffer, which will be the newline
        buffer.append( ch );
    }
    
    private void PREFIX_to_eof() throws IOException {
        // nothing to do; eof() flushes the buffer afterwards
    }

    private void IN_SPACE_to_newline( final char ch ) throws IOException {
        // first dump any pending whitespace, which would end this line, and then write any
        // pending characters
        spaceBuffer.setLength( 0 );
        flushBuffer();
        _state = State.NEWLINE;
        // add to the buffer, which will be the newline
        buffer.append( ch );
    }

    private void IN_SPACE_to_char( final char ch ) throws IOException {
        // We don't flush here, since we're storing whitespace until a
        // line is too long.
        
        // Retain the accumulated whitespace and add this character.
        // Then accumulate non-white space in the buffer.
        _state = State.IN_WORD;
        buffer.append( ch );
    }
    
    private void IN_SPACE_to_space( final char ch ) throws IOException {
        // just accumulate whitespace
        spaceBuffer.append( ch );
    }
    
    private void IN_SPACE_to_eof() throws IOException {
        // nothing to do; eof() flushes the buffer afterwards
    }
    
} // class WrapTextWriter
