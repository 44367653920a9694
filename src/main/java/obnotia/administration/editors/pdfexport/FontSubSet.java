package obnotia.administration.editors.pdfexport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * TrueType subsetter for embedding a font program in a PDF. Every glyph keeps its original id, so
 * text written with the glyph ids of the full font draws the same with the subset: glyphs that are
 * not kept stay in the file with empty outlines.
 */
class FontSubSet {
    /**
     * The tables an embedded font program needs, in ascending tag order as the table directory
     * must list them. Tables the font lacks are left out.
     */
    static final String[] SUBSET_TABLES = {"cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};

    // flags of a component in a composite glyph
    static final int ARG_1_AND_2_ARE_WORDS = 0x0001;
    static final int WE_HAVE_A_SCALE = 0x0008;
    static final int MORE_COMPONENTS = 0x0020;
    static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
    static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;

    File fontFile;
    /** Integer glyph ids to keep; the values are ignored. */
    Map glyphs;

    ByteBuffer font;
    int glyfStart;
    /** Offset of each glyph in the glyf table, and the table's end after the last glyph. */
    int[] glyphOffsets;
    boolean[] keptGlyphs;

    FontSubSet(File fontFile, Map glyphs) {
        this.fontFile = fontFile;
        this.glyphs = glyphs;
    }

    /**
     * Returns the subset as a TrueType file, or null when the font has no glyf or loca table, as in
     * CFF-based OpenType. An unreadable or malformed file throws.
     */
    byte[] createSubset() throws IOException {
        font = ByteBuffer.wrap(Files.readAllBytes(fontFile.toPath()));
        // tag -> {offset, length}
        Hashtable tables = new Hashtable();
        int numTables = font.getShort(4) & 0xffff;
        for (int i = 0; i < numTables; i++) {
            int entry = 12 + 16 * i;
            tables.put(new String(font.array(), entry, 4, StandardCharsets.ISO_8859_1), new int[] {font.getInt(entry + 8), font.getInt(entry + 12)});
        }
        int[] glyf = (int[]) tables.get("glyf");
        int[] loca = (int[]) tables.get("loca");
        if (glyf == null || loca == null) {
            return null;
        }
        int head = ((int[]) tables.get("head"))[0];
        int numGlyphs = font.getShort(((int[]) tables.get("maxp"))[0] + 4) & 0xffff;
        // head.indexToLocFormat 0 means short offsets, stored divided by two
        boolean shortLoca = font.getShort(head + 50) == 0;
        glyfStart = glyf[0];
        glyphOffsets = new int[numGlyphs + 1];
        for (int i = 0; i <= numGlyphs; i++) {
            glyphOffsets[i] = shortLoca ? (font.getShort(loca[0] + 2 * i) & 0xffff) * 2 : font.getInt(loca[0] + 4 * i);
        }

        // glyph 0 is the missing-character glyph and is always kept
        keptGlyphs = new boolean[numGlyphs];
        keep(0);
        Iterator iter = glyphs.keySet().iterator();
        while (iter.hasNext()) {
            int glyph = ((Integer) iter.next()).intValue();
            if (glyph < numGlyphs) {
                keep(glyph);
            }
        }

        // glyf with the kept glyphs only, and loca in the long format
        ByteArrayOutputStream newGlyf = new ByteArrayOutputStream();
        ByteBuffer newLoca = ByteBuffer.allocate(4 * (numGlyphs + 1));
        for (int i = 0; i < numGlyphs; i++) {
            newLoca.putInt(newGlyf.size());
            if (keptGlyphs[i]) {
                newGlyf.write(font.array(), glyfStart + glyphOffsets[i], glyphOffsets[i + 1] - glyphOffsets[i]);
            }
        }
        newLoca.putInt(newGlyf.size());

        byte[][] tableData = new byte[SUBSET_TABLES.length][];
        int count = 0;
        int size = 12;
        for (int i = 0; i < SUBSET_TABLES.length; i++) {
            int[] table = (int[]) tables.get(SUBSET_TABLES[i]);
            if (table == null) {
                continue;
            }
            if (SUBSET_TABLES[i].equals("glyf")) {
                tableData[i] = newGlyf.toByteArray();
            }
            else if (SUBSET_TABLES[i].equals("loca")) {
                tableData[i] = newLoca.array();
            }
            else {
                tableData[i] = Arrays.copyOfRange(font.array(), table[0], table[0] + table[1]);
            }
            if (SUBSET_TABLES[i].equals("head")) {
                // checkSumAdjustment is cleared until the whole file is summed; long loca offsets
                ByteBuffer.wrap(tableData[i]).putInt(8, 0).putShort(50, (short) 1);
            }
            count++;
            size += 16 + padded(tableData[i].length);
        }

        ByteBuffer out = ByteBuffer.allocate(size);
        int entrySelector = 31 - Integer.numberOfLeadingZeros(count);
        int searchRange = 16 << entrySelector;
        out.putInt(font.getInt(0)).putShort((short) count).putShort((short) searchRange).putShort((short) entrySelector).putShort((short) (16 * count - searchRange));
        int offset = 12 + 16 * count;
        int headOffset = 0;
        for (int i = 0; i < SUBSET_TABLES.length; i++) {
            if (tableData[i] == null) {
                continue;
            }
            out.put(offset, tableData[i]);
            out.put(SUBSET_TABLES[i].getBytes(StandardCharsets.ISO_8859_1)).putInt(checksum(out, offset, tableData[i].length)).putInt(offset).putInt(tableData[i].length);
            if (SUBSET_TABLES[i].equals("head")) {
                headOffset = offset;
            }
            offset += padded(tableData[i].length);
        }
        out.putInt(headOffset + 8, 0xB1B0AFBA - checksum(out, 0, size));
        return out.array();
    }

    /**
     * Marks a glyph as kept, and with a composite glyph (a negative number of contours) every
     * glyph it is made of.
     */
    void keep(int glyph) {
        if (keptGlyphs[glyph]) {
            return;
        }
        keptGlyphs[glyph] = true;
        int position = glyfStart + glyphOffsets[glyph];
        if (glyphOffsets[glyph + 1] > glyphOffsets[glyph] && font.getShort(position) < 0) {
            // the components follow the 10-byte glyph header: flags, glyph index, arguments and an
            // optional transformation each
            position += 10;
            int flags;
            do {
                flags = font.getShort(position);
                keep(font.getShort(position + 2) & 0xffff);
                position += (flags & ARG_1_AND_2_ARE_WORDS) != 0 ? 8 : 6;
                if ((flags & WE_HAVE_A_SCALE) != 0) {
                    position += 2;
                }
                else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
                    position += 4;
                }
                else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
                    position += 8;
                }
            } while ((flags & MORE_COMPONENTS) != 0);
        }
    }

    static int padded(int length) {
        return (length + 3) & ~3;
    }

    /** Sum of the big-endian 32-bit words of a table, the zero padding after it included. */
    static int checksum(ByteBuffer buffer, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i += 4) {
            sum += buffer.getInt(i);
        }
        return sum;
    }
}
