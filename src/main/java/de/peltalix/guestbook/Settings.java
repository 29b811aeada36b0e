/*
 * Holds every operator setting of the guestbook as package-private fields with defaults, plus
 * public read accessors. SettingsForm writes new values straight into the fields of a copy(), and
 * sanitize() repairs any out-of-range or malformed value by falling back to the default of a fresh
 * instance. The censor regex is cached in censorPattern and is valid only after buildCensor() has
 * run on the current words; copy() runs it. censorText, isBanned and formatDate read these fields
 * at call time, so a change takes effect on the next call.
 */
package de.peltalix.guestbook;

import de.peltalix.guestbook.i18n.LocaleMessages;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Tous les réglages de l'opérateur : options de fonctionnement, accès,
 * téléchargement d'images, sécurité, lecture, poste et mise en forme.
 */
public final class Settings {

    /** Un émoticône : code → fichier, avec ses dimensions. */
    public record Smiley(String code, String file, int width, int height) {}

    /** Langues que l'admin peut fixer. */
    static final List<String> LANGUAGES = List.of(
            "english", "german", "spanish", "french", "italian", "system");

    /**
     * Anchored and used with matches() through valid(): a "#" and exactly six hex digits, so
     * "#1a2B3c" passes but "#abc" and colour names fall back to the default.
     */
    static final Pattern COLOR = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    /**
     * One or two digits then "px" or "pt": "11px" and "9pt" pass, "100px" does not.
     */
    static final Pattern FONT_SIZE = Pattern.compile("^[0-9]{1,2}(px|pt)$");
    /**
     * Up to four digits with an optional trailing percent, such as "98%" or "640".
     */
    static final Pattern WIDTH = Pattern.compile("^[0-9]{1,4}%?$");
    /**
     * Letters, digits, spaces, commas, apostrophes and hyphens only, 1 to 60 characters; any other
     * character rejects the whole value.
     */
    static final Pattern FONT_FACE = Pattern.compile("^[A-Za-z0-9 ,'\\-]{1,60}$");
    /**
     * Allows no slash or backslash, so a match is a single name with no directory part;
     * safeFileName rejects ".." on top of this.
     */
    static final Pattern FILE_NAME = Pattern.compile("^[A-Za-z0-9._\\-]{1,60}$");

    // ----- fonctionnement -----
    int entriesPerPage = 20;
    /**
     * sanitize keeps minText within 1..1000 and maxText between minText and 20000.
     */
    int minText = 5;
    int maxText = 1500;
    int maxWordLen = 120;
    boolean smilies = true;
    /**
     * Any value other than "US" or "ISO" takes the Euro branch in formatDate.
     */
    String dformat = "Euro";     // Euro | US | ISO
    String tformat = "24hr";     // 24hr | 12hr
    /**
     * Added to the timestamp in formatDate; sanitize and the form both keep it within -24..24.
     */
    int offset;                  // décalage horaire, heures

    // ----- accès -----
    boolean showIp;
    boolean allowGender = true;
    boolean allowIcq;
    boolean allowAim;

    // ----- téléchargement d'images -----
    boolean allowImg = true;
    int maxImgSize = 120;
    int imgWidth = 320;
    int imgHeight = 90;

    // ----- sécurité -----
    boolean censor;
    boolean bannedIp;
    boolean floodCheck;
    /**
     * sanitize keeps this within 1..86400.
     */
    int floodTimeout = 180;
    boolean needPass;
    /**
     * Empty by default; SettingsForm reports an error when needPass is on and this is still empty.
     */
    String commentPass = "";

    // ----- mail -----
    String adminMail = "";
    boolean notifyAdmin;
    boolean notifyPrivate;
    String notifyMes = "Thank you for signing the guestbook!";

    /** Langue du livre d'or — un des {@link #LANGUAGES}. */
    String lang = "english";

    // ----- lecture -----
    String width = "98%";
    String fontFace = "Verdana, Arial, Helvetica, sans-serif";
    String tbFont1 = "11px";
    String tbFont2 = "10px";
    String tbHdrColor = "#CCCCCC";
    String tbBgColor = "#FFFFFF";
    String tbText = "#333333";
    String tbColor1 = "#E8E8E8";
    String tbColor2 = "#F7F7F7";
    String textColor = "#000000";
    String linkColor = "#000080";

    // ----- listes -----
    List<String> banList = List.of();
    List<String> words = List.of();
    List<Smiley> smileys = List.of();

    /** Motif de censure construit depuis {@link #words} ; null s'il n'y a pas de mots. */
    private Pattern censorPattern;

    /**
     * Copie des réglages : les champs sont recopiés, les listes partagées et
     * le motif de censure reconstruit. Le formulaire modifie ainsi la copie
     * sans toucher l'instance courante.
     */
    public Settings copy() {
        // Starts from the defaults and then overwrites every field; a field added to the class but
        // not here keeps its default in the copy.
        var s = new Settings();
        s.entriesPerPage = entriesPerPage; s.minText = minText; s.maxText = maxText;
        s.maxWordLen = maxWordLen; s.smilies = smilies; s.dformat = dformat; s.tformat = tformat;
        s.offset = offset; s.showIp = showIp; s.allowGender = allowGender; s.allowIcq = allowIcq;
        s.allowAim = allowAim; s.allowImg = allowImg; s.maxImgSize = maxImgSize; s.imgWidth = imgWidth;
        s.imgHeight = imgHeight; s.censor = censor; s.bannedIp = bannedIp; s.floodCheck = floodCheck;
        s.floodTimeout = floodTimeout; s.needPass = needPass; s.commentPass = commentPass;
        s.adminMail = adminMail; s.notifyAdmin = notifyAdmin; s.notifyPrivate = notifyPrivate;
        s.notifyMes = notifyMes; s.lang = lang; s.width = width; s.fontFace = fontFace;
        s.tbFont1 = tbFont1; s.tbFont2 = tbFont2; s.tbHdrColor = tbHdrColor;
        s.tbBgColor = tbBgColor; s.tbText = tbText; s.tbColor1 = tbColor1; s.tbColor2 = tbColor2;
        s.textColor = textColor; s.linkColor = linkColor; s.banList = banList; s.words = words;
        s.smileys = smileys;
        // censorPattern is not copied; it is rebuilt from the shared words list.
        s.buildCensor();
        return s;
    }

    /** Garde un nom de fichier sûr ; sinon "". */
    public static String safeFileName(String s) {
        // Null gives "". "smile.gif" is kept, while "a..b" gives "" even though each of its
        // characters is allowed.
        return s != null && FILE_NAME.matcher(s).matches() && !s.contains("..") ? s : "";
    }

    /** Redresse chaque champ contraint, en revenant au défaut sur chaque valeur
     *  invalide. */
    void sanitize() {
        // A fresh instance supplies the default for each field that fails its check.
        Settings d = new Settings();
        // redresse tout ce qui s'éloigne de la forme attendue
        entriesPerPage = clamp(entriesPerPage, 1, 200, d.entriesPerPage);
        minText = clamp(minText, 1, 1000, d.minText);
        // Runs after minText is fixed, because its lower bound is the new minText: minText 50 with
        // maxText 20 resets maxText to 1500, which always stays at or above minText since minText
        // is at most 1000.
        maxText = clamp(maxText, minText, 20_000, d.maxText);
        maxWordLen = clamp(maxWordLen, 10, 1000, d.maxWordLen);
        offset = clamp(offset, -24, 24, 0);
        maxImgSize = clamp(maxImgSize, 10, 2048, d.maxImgSize);
        imgWidth = clamp(imgWidth, 20, 1000, d.imgWidth);
        imgHeight = clamp(imgHeight, 20, 1000, d.imgHeight);
        floodTimeout = clamp(floodTimeout, 1, 86400, d.floodTimeout);
        if (!List.of("Euro", "US", "ISO").contains(dformat)) dformat = d.dformat;
        // Anything other than exactly "12hr", null included, becomes "24hr".
        if (!"12hr".equals(tformat)) tformat = "24hr";
        tbHdrColor = valid(tbHdrColor, COLOR, d.tbHdrColor);
        tbBgColor = valid(tbBgColor, COLOR, d.tbBgColor);
        tbText = valid(tbText, COLOR, d.tbText);
        tbColor1 = valid(tbColor1, COLOR, d.tbColor1);
        tbColor2 = valid(tbColor2, COLOR, d.tbColor2);
        textColor = valid(textColor, COLOR, d.textColor);
        linkColor = valid(linkColor, COLOR, d.linkColor);
        tbFont1 = valid(tbFont1, FONT_SIZE, d.tbFont1);
        tbFont2 = valid(tbFont2, FONT_SIZE, d.tbFont2);
        width = valid(width, WIDTH, d.width);
        // seuls des noms de police, virgules, apostrophes, tirets et espaces
        fontFace = valid(fontFace, FONT_FACE, d.fontFace);
        // Null strings become empty so that later isEmpty and length calls cannot fail on them.
        if (commentPass == null) commentPass = "";
        if (adminMail == null) adminMail = "";
        if (notifyMes == null) notifyMes = "";
        if (!LANGUAGES.contains(lang)) lang = "english";
    }

    private static int clamp(int v, int lo, int hi, int def) {
        // A value out of range is replaced by the default, not pinned to the nearest bound:
        // clamp(500, 1, 200, 20) gives 20, not 200.
        return v >= lo && v <= hi ? v : def;
    }

    /** La valeur, si elle correspond au motif, sinon le défaut. */
    private static String valid(String v, Pattern p, String def) {
        // Null or a value the pattern does not fully match gives the default.
        return v != null && p.matcher(v).matches() ? v : def;
    }

    /**
     * Reconstruit le motif de censure à partir de {@link #words}, pour ne pas
     * le recomposer à chaque texte censuré.
     */
    void buildCensor() {
        var parts = new ArrayList<String>();
        for (String w : words) {
            // Each word is stripped and blank entries are skipped; Pattern.quote makes regex
            // symbols literal, so "a.b" matches only "a.b".
            w = w.strip();
            if (!w.isEmpty()) parts.add(Pattern.quote(w));
        }
        // CASE_INSENSITIVE + UNICODE_CASE pour que la censure des mots ignore la casse.
        censorPattern = parts.isEmpty()
                ? null
                : Pattern.compile(String.join("|", parts),
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Masque, par '*', chaque mot indésirable (casse ignorée), si la censure
     *  est activée avec au moins un mot. */
    public String censorText(String t) {
        // Returns the input unchanged when censoring is off, no pattern exists, or the text is
        // null.
        if (!censor || censorPattern == null || t == null) return t;
        var m = censorPattern.matcher(t);
        // une étoile par point de code du mot trouvé
        return m.replaceAll(
                r -> "*".repeat(r.group().codePointCount(0, r.group().length())));
    }

    /** L'IP est-elle bannie (exacte, ou préfixe si elle se termine par un point) ? */
    public boolean isBanned(String ip) {
        // With the ban switch off the list is ignored.
        if (!bannedIp) return false;
        for (String b : banList) {
            b = b.strip();
            if (!b.isEmpty() && (ip.equals(b) || (b.endsWith(".") && ip.startsWith(b)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Date décalée de {@link #offset} heures, dans le format choisi
     * (Euro/US/ISO), avec la locale de {@link #lang}.
     */
    public String formatDate(ZonedDateTime t) {
        return formatDate(t, LocaleMessages.locale(lang));
    }

    /** Tel {@link #formatDate(ZonedDateTime)}, avec une locale imposée. */
    public String formatDate(ZonedDateTime t, Locale locale) {
        // The shift is made by adding hours, keeping the zone: 14:00 with offset -3 prints 11:00.
        t = t.plusHours(offset);
        String datePattern =
                switch (dformat) {
                    case "US" -> "EEEE, MMMM d, yyyy";
                    case "ISO" -> "yyyy-MM-dd";
                    default ->
                            // Euro : forme propre à la langue
                            switch (locale.getLanguage()) {
                                case "es" -> "EEEE, d 'de' MMMM 'de' yyyy";
                                case "fr", "it" -> "EEEE d MMMM yyyy";
                                default -> "EEEE, d. MMMM yyyy";
                            };
                };
        var date = DateTimeFormatter.ofPattern(datePattern, locale);
        // The 12-hour form has no leading zero on the hour and an AM/PM marker from the locale;
        // the 24-hour form pads to two digits.
        var time = DateTimeFormatter.ofPattern("12hr".equals(tformat) ? "h:mm a" : "HH:mm", locale);
        // Date and time are joined by a single space.
        return date.format(t) + " " + time.format(t);
    }

    // getters
    public int getEntriesPerPage() {
        return entriesPerPage;
    }

    public int getMinText() {
        return minText;
    }

    public int getMaxText() {
        return maxText;
    }

    public int getMaxWordLen() {
        return maxWordLen;
    }

    public boolean isSmilies() {
        return smilies;
    }

    public String getDformat() {
        return dformat;
    }

    public String getTformat() {
        return tformat;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isShowIp() {
        return showIp;
    }

    public boolean isAllowGender() {
        return allowGender;
    }

    public boolean isAllowIcq() {
        return allowIcq;
    }

    public boolean isAllowAim() {
        return allowAim;
    }

    public boolean isAllowImg() {
        return allowImg;
    }

    public int getMaxImgSize() {
        return maxImgSize;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public boolean isCensor() {
        return censor;
    }

    public boolean isBannedIp() {
        return bannedIp;
    }

    public boolean isFloodCheck() {
        return floodCheck;
    }

    public int getFloodTimeout() {
        return floodTimeout;
    }

    public boolean isNeedPass() {
        return needPass;
    }

    /** Sensible : exposé au seul package. */
    String commentPass() {
        return commentPass;
    }

    public String getAdminMail() {
        return adminMail;
    }

    public boolean isNotifyAdmin() {
        return notifyAdmin;
    }

    public boolean isNotifyPrivate() {
        return notifyPrivate;
    }

    public String getNotifyMes() {
        return notifyMes;
    }

    /** Langue du livre d'or — une des {@link #LANGUAGES}. */
    public String getLang() {
        return lang;
    }

    public String getWidth() {
        return width;
    }

    public String getFontFace() {
        return fontFace;
    }

    public String getTbFont1() {
        return tbFont1;
    }

    public String getTbFont2() {
        return tbFont2;
    }

    public String getTbHdrColor() {
        return tbHdrColor;
    }

    public String getTbBgColor() {
        return tbBgColor;
    }

    public String getTbText() {
        return tbText;
    }

    public String getTbColor1() {
        return tbColor1;
    }

    public String getTbColor2() {
        return tbColor2;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public List<String> getBanList() {
        // Returns the shared list itself, so it must not be mutated through this reference.
        return banList;
    }

    public List<String> getWords() {
        return words;
    }

    public List<Smiley> getSmileys() {
        return smileys;
    }
}
