/*
 * Checks the wrap writer's output through a helper that writes one string, closes the writer and
 * returns the text.
 */
package com.amazon.brazil.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class WrapTextWriterTest {
    private static final String NL = System.getProperty("line.separator");

    private static String wrap(int maxLength, String prefix, String text) throws IOException {
        StringWriter out = new StringWriter();
        WrapTextWriter writer = new WrapTextWriter(out).setMaxLength(maxLength).setLinePrefix(prefix);
        writer.write(text);
        writer.close();
        return out.toString();
    }

    @Test
    public void wrapsIntoPrefixedLines() throws IOException {
        // Every expected line is at most 16 characters with its prefix, and "> " appears only
        // after a break, never before the first line.
        assertEquals("the quick brown" + NL + "> fox jumps over" + NL + "> the lazy dog",
                     wrap(16, "> ", "the quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void rules() throws IOException {
        // A word longer than the limit stands alone on its line.
        assertEquals("a" + NL + "abcdefghij" + NL + "b", wrap(5, "", "a abcdefghij b"));
        // "\r\n" is one line break, and no line ends in spaces.
        assertEquals("one" + NL + "two" + NL + "three", wrap(80, "", "one   \r\ntwo \nthree  "));
        try {
            // A limit of 0 is expected to be refused as soon as it is set, before any text is
            // written.
            new WrapTextWriter(new StringWriter()).setMaxLength(0);
            fail("a maximum length of 0 is refused");
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
