/*
 * Tests the static entry points of FontProperties with JUnit: HTML text is laid out in a Swing
 * editor pane and each leaf view is mapped to a standard PDF font, text widths are measured, a
 * font-file spec table is loaded, and TrueType subsets are checked by parsing them with Apache
 * FontBox. The subset tests compare glyph outlines of the subset against the full font, glyph id
 * by glyph id. The file-spec test relies on loadFileSpecs keeping only the first table loaded in
 * the JVM, so no other test may load one.
 */
package obnotia.administration.editors.pdfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.swing.JEditorPane;
import javax.swing.text.View;

import org.apache.fontbox.ttf.GlyphDescription;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.junit.Test;

public class FontPropertiesTest {

    /** Lays out an HTML page as the exporter does and maps the text of each leaf view to its PDF font. */
    static Map substitutions(String html) throws Exception {
        JEditorPane pane = new JEditorPane("text/html", html);
        View root = pane.getUI().getRootView(pane);
        // Giving the root view a size lays the page out, so the leaf views reached by collect
        // reflect that layout.
        root.setSize(600, 400);
        Map fonts = new HashMap();
        collect(root, fonts);
        return fonts;
    }

    static void collect(View view, Map fonts) throws Exception {
        if (view.getViewCount() == 0) {
            // Trimming drops the trailing newline and spaces so words can serve as keys; a later
            // leaf with the same text replaces an earlier entry, and whitespace-only leaves share
            // the key "".
            String text = view.getDocument().getText(view.getStartOffset(), view.getEndOffset() - view.getStartOffset()).trim();
            fonts.put(text, FontProperties.getFontSubstitutionName(view));
        }
        for (int i = 0; i < view.getViewCount(); i++) {
            collect(view.getView(i), fonts);
        }
    }

    @Test
    public void substitutesStandardPdfFontsForHtmlFonts() throws Exception {
        Map fonts = substitutions("<html><body><p>plain <b>bold</b> <i>italic</i> <b><i>bolditalic</i></b></p>"
                + "<pre>code</pre><p><font face=\"Monospaced\"><b>mono</b></font></p>"
                + "<p><font face=\"Verdana\"><i>verdana</i> <b><i>verdanabolditalic</i></b></font></p>"
                + "<p><font face=\"TimesRoman\"><b>timesroman</b></font></p>"
                + "</body></html>");
        // Text with no face maps to the Times family, pre text and Monospaced to Courier, and
        // Verdana to Helvetica, with bold and italic picking the variant.
        assertEquals("Times-Roman", fonts.get("plain"));
        assertEquals("Times-Bold", fonts.get("bold"));
        assertEquals("Times-Italic", fonts.get("italic"));
        assertEquals("Times-BoldItalic", fonts.get("bolditalic"));
        assertEquals("Courier", fonts.get("code"));
        assertEquals("Courier-Bold", fonts.get("mono"));
        assertEquals("Helvetica-Oblique", fonts.get("verdana"));
        assertEquals("Helvetica-BoldOblique", fonts.get("verdanabolditalic"));
        assertEquals("Times-Bold", fonts.get("timesroman"));
    }

    @Test
    public void measuresTextWithTheWidthTableOfThePdfFont() {
        // Width is the sum of the font's per-character units times the size over 1000, so 22.22 at
        // size 10 means 2222 units for "Hello".
        assertEquals(22.22, FontProperties.getStringWidth("Hello", "Times-Roman", 10), 1e-5);
        // The tab, the newline and the Greek alpha have no entry in the width table and add zero.
        assertEquals("characters without a width add nothing", 22.22, FontProperties.getStringWidth("Hel\tlo\n\u03b1", "Times-Roman", 10), 1e-5);
        // Every Courier-Bold character is 600 units wide: 5 * 600 * 12 / 1000 = 36.
        assertEquals("Hello".length() * 600 * 12 / 1000.0, FontProperties.getStringWidth("Hello", "Courier-Bold", 12), 1e-5);
        assertEquals(0, FontProperties.getStringWidth("", "Helvetica", 12), 0);
        // A name outside the width tables throws NullPointerException rather than returning zero.
        try {
            FontProperties.getStringWidth("Hello", "Verdana", 10);
            fail("an unknown font name has no width table");
        }
        catch (NullPointerException expected) {
        }
    }

    @Test
    public void decodesFontFileNamesFromTheTableLoadedOnce() {
        FontProperties.loadFileSpecs(new ByteArrayInputStream("Liberation-Sans.ttf=Liberation Sans-BOLDITALIC-14\n".getBytes()));
        FontProperties.loadFileSpecs(new ByteArrayInputStream("Other.ttf=Serif-PLAIN-10\n".getBytes()));

        // The spec value gives name, style and point size separated by hyphens; the lookup with a
        // space finds the entry stored under the hyphenated file name.
        Font font = FontProperties.getFontForFontFile("Liberation Sans.ttf");
        assertEquals("Liberation Sans", font.getName());
        assertEquals(Font.BOLD | Font.ITALIC, font.getStyle());
        assertEquals(14, font.getSize());
        assertNull(FontProperties.getFontForFontFile("Unknown.ttf"));
        assertNull("a second load is ignored", FontProperties.getFontForFontFile("Other.ttf"));
    }

    static File liberationSans() throws Exception {
        File file = File.createTempFile("LiberationSans", ".ttf");
        file.deleteOnExit();
        // The font comes from a PDFBox resource and is copied to a temporary file because
        // getFontSubset takes a File.
        try (InputStream in = FontPropertiesTest.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** The points of a glyph's outline, composite glyphs resolved through their components. */
    static String outline(TrueTypeFont font, int glyph) throws Exception {
        GlyphDescription description = font.getGlyph().getGlyph(glyph).getDescription();
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < description.getPointCount(); i++) {
            points.append(description.getXCoordinate(i)).append(',').append(description.getYCoordinate(i)).append(' ');
        }
        return points.toString();
    }

    @Test
    public void subsetKeepsTheAskedGlyphsAtTheirIds() throws Exception {
        File file = liberationSans();
        Map glyphsUsed = new Hashtable();
        String text = "Hi!";
        for (int i = 0; i < text.length(); i++) {
            // charUTFGlyphs maps a character code in decimal to a glyph id, both as strings.
            String glyph = (String) FontProperties.charUTFGlyphs.get("" + (int) text.charAt(i));
            glyphsUsed.put(glyph, glyph);
        }
        int aacute = 131;
        int letterA = Integer.parseInt((String) FontProperties.charUTFGlyphs.get("65"));
        int letterZ = Integer.parseInt((String) FontProperties.charUTFGlyphs.get("90"));
        // The value is empty, and the glyph must still be kept, as the loop below checks.
        glyphsUsed.put("" + aacute, "");

        // getFontSubset returns zlib-compressed data, inflated here; the subset lacks tables such
        // as cmap, so it is parsed as an embedded font.
        byte[] subset = new InflaterInputStream(new ByteArrayInputStream(FontProperties.getFontSubset(file, glyphsUsed))).readAllBytes();
        TrueTypeFont original = new TTFParser().parse(file);
        TrueTypeFont font = new TTFParser(true).parse(new ByteArrayInputStream(subset));

        // The glyph count stays the same because each glyph keeps its id and dropped glyphs remain
        // with empty outlines.
        assertEquals(original.getNumberOfGlyphs(), font.getNumberOfGlyphs());
        assertTrue(subset.length < file.length());
        for (Object glyph : glyphsUsed.keySet()) {
            int id = Integer.parseInt((String) glyph);
            assertNotEquals("", outline(font, id));
            assertEquals(outline(original, id), outline(font, id));
        }
        // "A" is a component of "Aacute" and is kept with it; "Z" was not asked for
        assertEquals(outline(original, letterA), outline(font, letterA));
        assertNotEquals("", outline(original, letterZ));
        assertEquals("", outline(font, letterZ));

        // the 32-bit words of a whole TrueType file add up to 0xB1B0AFBA
        ByteBuffer words = ByteBuffer.wrap(subset);
        int sum = 0;
        // Every table in the subset is padded to four bytes, so the file length is a multiple of
        // four and the loop reads whole words.
        for (int i = 0; i < subset.length; i += 4) {
            sum += words.getInt(i);
        }
        assertEquals(0xB1B0AFBA, sum);
    }

    @Test
    public void subsetIsNullForABadKeyOrFile() throws Exception {
        Map glyphsUsed = new Hashtable();
        glyphsUsed.put("36", "36");
        // A file that cannot be read gives null instead of an exception.
        assertNull(FontProperties.getFontSubset(new File("does-not-exist.ttf"), glyphsUsed));
        // A key that is not a number makes the whole call give null, even with a valid font.
        glyphsUsed.put("A", "A");
        assertNull(FontProperties.getFontSubset(liberationSans(), glyphsUsed));
    }
}
