/*
 * Turns a stored language setting, and for "system" the browser locale, into one of five supported
 * locales, then reads a pattern from the messages bundle and formats it with MessageFormat when
 * arguments are given. The static text methods serve Java callers and let a missing key throw. The
 * instance methods plug the same bundle into Thymeleaf as a message resolver, where a missing key
 * yields null and an absent message is shown as the bare key.
 */
package de.peltalix.guestbook.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.messageresolver.IMessageResolver;

/**
 * Loads and resolves message bundles under {@code de/peltalix/guestbook/i18n/messages*.properties}.
 * {@code messages.properties} is the English default. Unknown or missing languages always fall
 * back to English, never to the JVM's default locale. Browser-locale resolution exists solely for
 * the {@code "system"} language setting.
 */
public final class LocaleMessages implements IMessageResolver {

    private static final String BUNDLE = "de.peltalix.guestbook.i18n.messages";
    /**
     * The no-fallback control keeps getBundle from trying Locale.getDefault(), so a lookup for
     * "de" tries messages_de and then the base messages.properties, and any key missing from
     * messages_de is read from the English parent.
     */
    private static final ResourceBundle.Control NO_DEFAULT_LOCALE =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    /**
     * Keys are matched lowercase, so "German" and "GERMAN" both give Locale.GERMAN, while
     * "klingon" gives English.
     */
    private static final Map<String, Locale> LANGUAGES = Map.of(
            "english", Locale.ENGLISH,
            "german", Locale.GERMAN,
            "spanish", Locale.forLanguageTag("es"),
            "french", Locale.FRENCH,
            "italian", Locale.ITALIAN);

    /**
     * Browser languages honoured for the {@code "system"} setting when the browser language
     * matches one exactly; everything else gets English.
     */
    private static final Set<String> BROWSER_LANGUAGES = Set.of("de", "es", "fr", "it");

    /** Maps a configured locale key to a Locale; unknown or missing → English. */
    public static Locale locale(String language) {
        // Lowercasing with Locale.ROOT keeps the match the same whatever the JVM locale is.
        Locale l = language == null ? null : LANGUAGES.get(language.toLowerCase(Locale.ROOT));
        return l == null ? Locale.ENGLISH : l;
    }

    /**
     * Resolve a stored language setting together with the browser-reported locale. Only
     * {@code "system"} consults {@code browserLocale}; everything else defers to
     * {@link #locale(String)}.
     */
    public static Locale locale(String language, Locale browserLocale) {
        // A null language is not "system", so it reaches locale(null) and gets English.
        if ("system".equalsIgnoreCase(language)) {
            if (browserLocale != null) {
                // Only the language part counts, so a browser reporting "de-AT" gets "de" and one
                // reporting "pt-BR" gets English.
                String lang = browserLocale.getLanguage().toLowerCase(Locale.ROOT);
                if (BROWSER_LANGUAGES.contains(lang)) {
                    return Locale.forLanguageTag(lang);
                }
            }
            return Locale.ENGLISH;
        }
        return locale(language);
    }

    /**
     * Translate {@code key} for the {@code language} locale key. Missing/unknown languages get
     * the English default; a missing key throws MissingResourceException.
     */
    public static String text(String language, String key, Object... args) {
        return text(locale(language), key, args);
    }

    /**
     * Like {@link #text(String, String, Object...)} but resolves {@code "system"} against
     * {@code browserLocale} — see {@link #locale(String, Locale)}.
     */
    public static String text(String language, Locale browserLocale, String key, Object... args) {
        return text(locale(language, browserLocale), key, args);
    }

    private static String text(Locale locale, String key, Object... args) {
        // The bundle is looked up on every call; the cost of this depends on ResourceBundle's own
        // cache.
        String pattern = ResourceBundle.getBundle(BUNDLE, locale, NO_DEFAULT_LOCALE).getString(key);
        // Without arguments the pattern is returned verbatim, so quotes and braces stay literal.
        // With arguments MessageFormat applies its quoting rules, so "{0} entries" with 3 gives "3
        // entries".
        return (args == null || args.length == 0)
                ? pattern
                : new MessageFormat(pattern, locale).format(args);
    }

    @Override
    public String getName() {
        return "guestbook-messages";
    }

    @Override
    public Integer getOrder() {
        return 1;
    }

    @Override
    public String resolveMessage(ITemplateContext context, Class<?> origin, String key, Object[] messageParameters) {
        // Returning null lets the next resolver handle a key this bundle does not contain.
        try {
            // Uses the same lookup as text(Locale, ...), but takes the locale Thymeleaf has
            // already set on the template context.
            String pattern = ResourceBundle.getBundle(BUNDLE, context.getLocale(), NO_DEFAULT_LOCALE).getString(key);
            return (messageParameters == null || messageParameters.length == 0)
                    ? pattern
                    : new MessageFormat(pattern, context.getLocale()).format(messageParameters);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Override
    public String createAbsentMessageRepresentation(ITemplateContext context, Class<?> origin,
                                                    String key, Object[] messageParameters) {
        // Templates show the raw key in place of a message no resolver could supply.
        return key;
    }
}
