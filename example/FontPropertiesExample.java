import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;

import obnotia.administration.editors.pdfexport.FontProperties;

/**
 * Plays the PDF exporter's part with the library's four calls. Run from the project's root:
 * mvn -B -q compile && java -cp target/classes example/FontPropertiesExample.java PAGE.html FONTFILES.properties FONT.ttf
 */
public class FontPropertiesExample {
    public static void main(String[] args) throws Exception {
        // lay out the page and print each piece of text with its PDF font and its width at 12
        JEditorPane pane = new JEditorPane("text/html", Files.readString(Path.of(args[0])));
        View root = pane.getUI().getRootView(pane);
        root.setSize(600, 800);
        printTextRuns(root);

        try (InputStream fileSpecs = new FileInputStream(args[1])) {
            FontProperties.loadFileSpecs(fileSpecs);
        }
        File fontFile = new File(args[2]);
        System.out.println(fontFile.getName() + ": " + FontProperties.getFontForFontFile(fontFile.getName()));

        // the glyph ids of the page's characters, then the subset that keeps them
        Document document = pane.getDocument();
        String text = document.getText(0, document.getLength());
        Hashtable glyphIds = new Hashtable();
        for (int i = 0; i < text.length(); i++) {
            Object glyphId = FontProperties.charUTFGlyphs.get("" + (int) text.charAt(i));
            if (glyphId != null) {
                glyphIds.put(glyphId, glyphId);
            }
        }
        byte[] subset = FontProperties.getFontSubset(fontFile, glyphIds);
        if (subset != null) {
            System.out.println(glyphIds.size() + " glyph ids; font file " + fontFile.length() + " bytes, compressed subset " + subset.length + " bytes");
        }
        else {
            System.out.println(glyphIds.size() + " glyph ids; no subset was made");
        }
    }

    static void printTextRuns(View view) throws Exception {
        if (view.getViewCount() == 0) {
            String text = view.getDocument().getText(view.getStartOffset(), view.getEndOffset() - view.getStartOffset()).replace("\n", "");
            if (!text.isEmpty()) {
                String pdfFontName = FontProperties.getFontSubstitutionName(view);
                System.out.println("\"" + text + "\" " + pdfFontName + " " + FontProperties.getStringWidth(text, pdfFontName, 12));
            }
        }
        for (int i = 0; i < view.getViewCount(); i++) {
            printTextRuns(view.getView(i));
        }
    }
}
