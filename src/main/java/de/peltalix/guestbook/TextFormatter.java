/*
 * Prepares visitor text for the pages. plain() masks censored words and escapes HTML. toHtml()
 * does the same, breaks words longer than the configured limit, turns smiley codes into images
 * under the base path when smileys are on, and line breaks into <br>. obfuscateEmail writes every
 * character as a numeric character reference, which a browser shows as the address and simple
 * harvesters do not read.
 */
package de.peltalix.guestbook;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Escaping and formatting of entry and comment text. */
public final class TextFormatter {

    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final Pattern NEWLINE = Pattern.compile("\r\n|\r|\n");

    private TextFormatter() {}

    /** Censored and HTML-escaped, without markup. */
    public static String plain(String text, Settings s) {
        return escape(s.censorText(text == null ? "" : text));
    }

    /** Censored, words broken, escaped, smileys as images and line breaks as {@code <br>}. */
    public static String toHtml(String text, Settings s, String base) {
        String t = breakWords(s.censorText(text == null ? "" : text), s.getMaxWordLen());
        t = escape(t);
        if (s.isSmilies() && !s.getSmileys().isEmpty()) {
            t = smileys(t, s, base);
        }
        return NEWLINE.matcher(t).replaceAll("<br>");
    }

    /** Every character as a numeric character reference, e.g. "a@b" gives "&#97;&#64;&#98;". */
    public static String obfuscateEmail(String email) {
        StringBuilder sb = new StringBuilder();
        (email == null ? "" : email).codePoints().forEach(c -> sb.append("&#").append(c).append(';'));
        return sb.toString();
    }

    /** Splits every run of more than max non-blank code points by a space. */
    private static String breakWords(String t, int max) {
        return WORD.matcher(t).replaceAll(m -> {
            int[] cps = m.group().codePoints().toArray();
            if (cps.length <= max) {
                return Matcher.quoteReplacement(m.group());
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cps.length; i += max) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(new String(cps, i, Math.min(max, cps.length - i)));
            }
            return Matcher.quoteReplacement(sb.toString());
        });
    }

    /**
     * Replaces the escaped smiley codes in one pass, longest code first, so ":-))" is not taken
     * for ":-)" and no code is found inside an image already inserted.
     */
    private static String smileys(String escaped, Settings s, String base) {
        Map<String, Settings.Smiley> byCode = new HashMap<>();
        for (Settings.Smiley sm : s.getSmileys()) {
            byCode.putIfAbsent(escape(sm.code()), sm);
        }
        Pattern codes = Pattern.compile(byCode.keySet().stream()
          .sorted(Comparator.comparingInt(String::length).reversed())
          .map(Pattern::quote).collect(Collectors.joining("|")));
        return codes.matcher(escaped).replaceAll(m -> {
            Settings.Smiley sm = byCode.get(m.group());
            return Matcher.quoteReplacement("<img src=\"" + escape(base) + "/img/smilies/"
              + sm.file() + "\" width=\"" + sm.width() + "\" height=\"" + sm.height()
              + "\" alt=\"" + m.group() + "\">");
        });
    }

    private static String escape(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
          .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
