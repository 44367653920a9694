package obnotia.administration.editors;

/**
 * String helpers shared by the editors.
 */
public class ObnotiaUtilities {
    /**
     * Replaces every occurrence of find in source by replacement. Both are taken literally, not as
     * regular expressions.
     */
    public static String replaceAll(String source, String find, String replacement) {
        return source.replace(find, replacement);
    }
}
