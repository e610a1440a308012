public final class TextFont
{
    // Variables
    public static byte[] charWidths;
    /**
     * Holds the last buffer passed to measure.
     */
    public static byte[] scratch;
    public static byte[][] glyphs;
    public static int color = 0;
    public static int savedColor;
    /**
     * Ten rows of character codes; codes above 127 are written with (byte) casts to fit signed
     * bytes.
     */
    public static byte[][] keyChars = {
        { 32,48,59,43,38,37,42,61,60,62,36,91,93,123,125,92,126,94,35,124 },
        { 46,44,63,33,39,34,49,45,40,41,64,47,58,95 },
        { (byte)160,(byte)161,(byte)162,(byte)163,(byte)128,(byte)129,(byte)130,(byte)131,50,97,98,99,65,66,67 },
        { (byte)164,(byte)165,(byte)166,(byte)167,(byte)132,(byte)133,(byte)134,(byte)135,51,100,101,102,68,69,70 },
        { (byte)168,(byte)169,(byte)170,(byte)171,(byte)136,(byte)137,(byte)138,(byte)139,52,103,104,105,71,72,73 },
        { (byte)172,(byte)173,(byte)174,(byte)175,(byte)140,(byte)141,(byte)142,(byte)143,53,106,107,108,74,75,76 },
        { (byte)224,(byte)225,(byte)226,(byte)227,(byte)144,(byte)145,(byte)146,(byte)147,54,109,110,111,77,78,79 },
        { (byte)228,(byte)229,(byte)230,(byte)231,(byte)148,(byte)149,(byte)150,(byte)151,55,112,113,114,115,80,81,82,83 },
        { (byte)232,(byte)233,(byte)234,(byte)235,(byte)152,(byte)153,(byte)154,(byte)155,56,116,117,118,84,85,86 },
        { (byte)236,(byte)237,(byte)238,(byte)239,(byte)156,(byte)157,(byte)158,(byte)159,57,119,120,121,(byte)128,87,88,89,96 }
    };

    // Constructor
    public TextFont() {
    }

    /* Release font data */
    public static final void release() {
        scratch = null;
        charWidths = null;
        glyphs = null;
        System.gc();
    }

    /* Load font data from ROM */
    public static final void load() {
        try {
            // readFully reads exactly this many bytes, so the size must match the whole font
            // table.
            byte header[] = new byte[1540];
            int pos;
            // Allocate tables
            charWidths = new byte[160];
            glyphs = new byte[160][];
            java.io.InputStream r = "".getClass().getResourceAsStream("/font.dat");
            new java.io.DataInputStream(r).readFully(header);
            r.close();
            pos = 0;
            for (int i = 0; i < 160; i++) {
                charWidths[i] = (byte)((header[pos] & 0xFF) >> 4);
                // Each entry byte holds the width in its high nibble and the rectangle count in
                // its low nibble: 0x52 gives width 5 and 2 rectangles, stored as 8 values.
                glyphs[i] = new byte[(header[pos++] & 0xF) * 4];
                for (int j = 0; j < glyphs[i].length; j += 2) {
                    // Each following byte splits into two values from 0 to 15, so one rectangle
                    // (x, y, w, h) takes two bytes.
                    glyphs[i][j]   = (byte)((header[pos] & 0xFF) >> 4);
                    glyphs[i][j+1] = (byte)(header[pos++] & 0xF);
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /* Measure total pixel width of a character buffer */
    public static final int measure(byte[] text) {
        if (text == null) return 0;
        int width = 0;
        int c = 0;
        scratch = text;

        for (int i = scratch.length; --i >= 0;) {
            c = scratch[i] & 0xFF;
            // e.g. code 224 becomes 176 here and glyph 144 after the next step.
            if (c > 223) c -= '0';
            c -= ' ';
            if (c > 159 || c < 0) c = 0;

            width += charWidths[c] + 1;
        }
        // Subtracting 1 drops the gap after the last character; an empty buffer gives -1.
        return width - 1;
    }

    /* Render text at specified position using glyph rectangles */
    public static final void drawText(javax.microedition.lcdui.Graphics g, int x, int y, byte[] text) {
        if (text == null) return;
        int dw;
        int c = 0;
        int widthOffset = 0;

        if (x == -1) {
            // The x position comes from the line's first byte, as written by wrapText or
            // loadActions.
            x = text[widthOffset++] & 0xFF;
        }

        for (int i = widthOffset; i < text.length; i++) {
            c = text[i] & 0xFF;
            if (c > 223) c -= '0';
            // /c0 followed by six hex digits sets a colour, /c followed by any other character
            // restores savedColor, and any other slash is drawn as a slash.
            if (c == '/') {
                if (i != text.length - 1)
                    c = text[i + 1] & 0xFF;
                if (c == 'c') {
                    i++;
                    i++;
                    c = text[i] & 0xFF;
                    if (c == '0') {
                        color = Integer.parseInt(new String(text, i + 1, 6), 16);
                        // Subtracting 0x1000000 sets the top byte to 0xFF, e.g. FF0000 becomes
                        // 0xFFFF0000; setColor ignores that byte.
                        color -= 0x1000000;
                        savedColor = g.getColor();
                        g.setColor(color);
                        // Together with the loop's increment, this moves past the six hex digits.
                        i += 6;
                    } else g.setColor(savedColor);
                    continue;
                }
                c = '/';
            }
            c -= ' ';
            if (c > 159 || c < 0) c = 0;

            dw = charWidths[c];
            for (int cw = 0; cw < glyphs[c].length;) {
                g.fillRect(x + glyphs[c][cw++], y + glyphs[c][cw++],
                           glyphs[c][cw++], glyphs[c][cw++]);
            }
            // Advances by the glyph width plus a one-pixel gap.
            x += dw + 1;
        }
    }

    /* Render multiple lines of text with word wrap support */
    public static final void drawLines(javax.microedition.lcdui.Graphics g, byte[][] lines, int offsetY, int x, int startLine, int count, javax.microedition.lcdui.Image[] images) {
        int i, j;
        // Normal case: restore the colour in force at startLine by scanning earlier lines. A null
        // start line with images given may be a reserved row under a tall image, so the image is
        // drawn from its own line instead.
        if (images == null || startLine == 0 || lines[startLine] != null) {
            i = startLine;
            boolean doColor = false;
            // Walks back line by line, and each line from its end, stopping at the first /c tag
            // found; only a /c0 tag sets a colour.
            while (--i >= 0) {
                if (lines[i] != null) {
                    j = lines[i].length;
                    while (--j >= 0) {
                        if (lines[i][j] == '/' && j != lines[i].length-1) {
                            if (lines[i][j + 1] == 'c') {
                                doColor = true;
                                if (lines[i][j + 2] == '0') {
                                    int c = Integer.parseInt(new String(lines[i], j + 3, 6), 16);
                                    c -= 0x1000000;
                                    savedColor = g.getColor();
                                    g.setColor(c);
                                }
                                break;
                            }
                        }
                    }
                    if (doColor) 
                        break;
                }
            }
        } else {
            i = startLine;
            int l;
            // Find the image line that the first visible line belongs to
            while (--i >= 0) {
                // An image line's first byte is -1 minus the image index, so it is negative.
                if (lines[i] != null && lines[i][0] < 0)
                    break;
            }
            if (i >= 0) {
                int imageY = offsetY - ((startLine - i) * 12);
                // Decodes the index: first byte -3 gives |-3 + 1| = 2.
                if ((l = Math.abs(lines[i][0] + 1)) >= 0 && l < images.length)
                    g.drawImage(images[l], x, imageY + lines[i][1], javax.microedition.lcdui.Graphics.HCENTER|javax.microedition.lcdui.Graphics.TOP);
            }
        }
        for (i = startLine; i < startLine + count; i++, offsetY += 12) {
            // If this line has image info
            if (lines[i] != null && lines[i][0] < 0 && images != null) {
                int l;
                // Image index id
                if ((l = Math.abs(lines[i][0] + 1)) >= 0 && images != null && l < images.length ) {
                    g.drawImage(images[l], x, offsetY + lines[i][1], javax.microedition.lcdui.Graphics.HCENTER|javax.microedition.lcdui.Graphics.TOP);
                }
            } else {
                // Null rows reach drawText, which returns without drawing.
                drawText(g, -1, offsetY, lines[i]);
            }
        }
    }

    /* Wrap text into lines with word break and image tag parsing */
    public static final byte[][] wrapText(byte[] text, int x_pos, int wrapWidth, int align, javax.microedition.lcdui.Image[] images)
    {
        if(text == null) return null;
        try {
            // Fixed capacities of 300 lines and 100 buffered bytes per line; overrunning either
            // throws, which is caught below and gives null.
            byte[][] output = new byte[300][];
            int outIdx = 0;

            int lineWidth = 0;
            int foundSpaceAt = -1;
            int lineLength = 0;
            // 0 left, 1 centre, 2 right, set by /a tags.
            int wrapAlign = align;
            int imageLines = 0;
            // Set when a tag ends the current line: /i, /p, /n and /c.
            int foundTag = 0;
            int firstLine = 0;
            // Width of the word carried over to the next line after a break.
            int overflowWidth = 0;
            byte[] lineBuffer = new byte[100];
            int sourceLen = text.length;

            for(int pos = 0; pos < sourceLen; pos++) {
                int c = text[pos] & 0xFF;
                int rawC = c;
                if (c > 223) c -= '0';

                if (c == '/') {
                    byte modeChar;
                    boolean foundColorTag;
                    pos++;
                    modeChar = text[pos];
                    c = modeChar;
                    switch(modeChar) {
                        case 'a':
                            pos++;
                            modeChar = text[pos];

                            // Digit 0 picks left, 1 centre, and any other character right.
                            if ((modeChar - '0') == 0) {
                                wrapAlign = 0;                                
                            } else if ((modeChar - '0') == 1) {
                                wrapAlign = 1;
                            } else
                                wrapAlign = 2;
                            continue;
                        case 't':
                            // /t indents the next emitted line by 15 pixels, and only when
                            // left-aligned.
                            if (wrapAlign == 0) {
                                lineWidth += 15;
                                firstLine = 1;
                            }
                            continue;
                        case 'i':
                            foundTag = 1;
                            pos++;
                            c = text[pos] - '0';

                            int imgHeight;
                            if (images != null && c >= 0 && c <= images.length &&
                                images[c] != null) {
                                // Rows the image needs, rounded up: height 30 gives 30 / 12 = 2,
                                // and since 24 < 30 it becomes 3.
                                imageLines = (imgHeight = images[c].getHeight());
                                imageLines /= 12;
                                if (imageLines * 12 < imgHeight)
                                    imageLines++;
                            }
                            break;
                        case 'p':
                        case 'n':
                            foundTag = 1;
                            break;
                        case 'c':
                            pos++;
                            modeChar = text[pos];
                            c = modeChar;
                            // Colour tags are copied into the line so drawText can apply them.
                            lineBuffer[lineLength++] = '/';
                            lineBuffer[lineLength++] = 'c';
                            lineBuffer[lineLength++] = modeChar;
                            foundColorTag = modeChar == '0';
                            if (foundColorTag) {
                                pos++;
                                System.arraycopy(text, pos, lineBuffer, lineLength, 6);
                                // Leaves pos on the last hex digit so the loop increment moves
                                // past it.
                                pos += 5;
                                lineLength += 6;
                            }
                            foundTag = 1;
                            break;
                        default: // Not a known tag
                            // An unknown tag keeps the slash as a character and steps back so the
                            // following character is read again.
                            c = rawC;
                            pos--;
                    }
                }
                if(foundTag == 0) {
                    // Map the character to its glyph index
                    c -= ' ';
                    if (c > 159 || c < 0) {
                        c = 0;
                    }

                    // Remembers the latest space as the preferred break point.
                    if (c == 0) foundSpaceAt = lineLength;
                    // Update our line lenght accumulate, fill buffer
                    lineWidth += charWidths[c] + 1;
                    lineBuffer[lineLength++] = (byte)(c + ' ');
                }

                // Line is full, text has ended or a tag was found: emit a line
                if (lineWidth > wrapWidth || pos == sourceLen - 1 || foundTag != 0) {
                    // If a space was found and this is neither the end of the text nor a tag, break at it
                    if (foundSpaceAt != -1 && pos != sourceLen-1 && foundTag == 0) {
                        // Let's remove that space
                        lineWidth -= charWidths[0] + 1;
                    } else {
                        // otherwise break at the current position
                        foundSpaceAt = lineLength;
                    }
                    // Create text line with buffered characters
                    output[outIdx] = new byte[(foundSpaceAt + 1)];
                    // Byte 0 is kept for the x position; when breaking at a space the space is
                    // dropped and everything after it stays buffered.
                    System.arraycopy(lineBuffer, 0, output[outIdx], 1, foundSpaceAt);

                    // Calculate overflow portion if found
                    overflowWidth = 0;
                    // Moves the part after the break (skipping the space) to the start of the
                    // buffer and removes its width from this line's width.
                    if (foundSpaceAt < lineLength) {
                        // Shift overflow portion if found
                        lineLength -= foundSpaceAt + 1;
                        System.arraycopy(lineBuffer, foundSpaceAt + 1, lineBuffer, 0, lineLength);

                        // And now accumulate the remaining word width
                        for(int i = lineLength; --i >= 0;)
                            overflowWidth += charWidths[(lineBuffer[i] & 0xFF) - ' '] + 1;

                        // Remove overflow width in line length
                        lineWidth -= overflowWidth;
                    }
                    else lineLength = 0; // No overflow portion

                    // Centre adds (wrapWidth - lineWidth) / 2, e.g. 120 and 80 give 20, and right
                    // adds the whole difference. The x is stored as a byte and drawText reads it
                    // back as 0 to 255.
                    int lineX = x_pos;
                    // Alignment calculation
                    if(wrapAlign == 1) {
                        // Center
                        lineX += (byte)((wrapWidth - lineWidth) >> 1);
                    } else if (wrapAlign == 2) {
                        // Right
                        lineX += (byte)(wrapWidth - lineWidth);
                    } else if (firstLine != 0) {
                        // First line indent (single)
                        lineX += 15;
                        firstLine = 0;
                    }

                    // Set line pos
                    output[outIdx++][0] = (byte) lineX;

                    // Reset line lenght + overflow width
                    foundSpaceAt = -1;
                    // The carried-over word's width starts the next line.
                    lineWidth = overflowWidth;

                    if(foundTag != 0) {
                        foundTag = 0;
                        // For /p, c still holds 'p' and an empty line follows; for /i, c is the
                        // image index.
                        if(c == 'p')
                            output[outIdx++] = null; // Insert an empty line
                        if(imageLines != 0) {
                            output[outIdx] = new byte[2];
                            // Encodes image index 2 as -3, which drawLines decodes with |b + 1|.
                            output[outIdx][0] = (byte)(-1 - c);
                            // Centres the image in its reserved rows: 3 rows and height 30 give
                            // (36 - 30) / 2 - 1 = 2.
                            output[outIdx++][1] = (byte)(((imageLines * 12) - images[c].getHeight()) / 2-1);

                            // Adds imageLines - 1 null rows, so the image covers imageLines rows.
                            while(--imageLines > 0) // Reserve extra lines if the image is taller than one line
                                output[outIdx++] = null;
                        }
                    }
                }
            }

            // Copy the lines into an array of the exact size
            byte[][] line = new byte[outIdx][];
            // Copies only the used lines; reserved rows stay null.
            for (int i = outIdx; --i >= 0;)
                if (output[i] != null) {
                    line[i] = new byte[output[i].length];
                    System.arraycopy(output[i], 0, line[i], 0, output[i].length);
                }

            System.gc();
            return line;
        } catch (Exception ex) { }
        return null;
    }
}
