/*
 * Turns the back-office settings form into a new Settings built on a copy of the current one,
 * gathering the name of each invalid field instead of stopping at the first. Numeric fields are
 * parsed and range-checked, checkboxes count as set only when sent as "1", choice fields are
 * checked against fixed value lists, and a blank password field keeps the existing password.
 * Invalid values still land in the copy, so the caller must check Result.ok() before using it.
 * parseLists validates the ban and word textareas on their own and reports the first failing line.
 */
package de.peltalix.guestbook;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

/**
 * Analyse le formulaire de réglages du back-office à partir de l'état courant.
 */
public final class SettingsForm {

    /**
     * ok() is true only when no field name was recorded.
     */
    public record Result(Settings settings, List<String> errors) {
        public boolean ok() { return errors.isEmpty(); }
    }

    /**
     * error is null when both lists pass; otherwise it holds the first failure, and both parsed
     * lists are still returned.
     */
    public record Lists(List<String> bans, List<String> words, String error) {}

    private SettingsForm() {}

    /** Extrait les réglages du formulaire sur une copie de l'état courant. Les
     *  erreurs nomment les champs invalides ; la décision revient à l'appelant. */
    public static Result parse(Settings current, Function<String, String> f) {
        // All writes go to this copy, so current stays unchanged whatever errors occur.
        var s = current.copy();
        var bad = new ArrayList<String>();

        // Un champ absent vaut une chaîne vide ; les espaces latéraux sont retirés.
        Function<String, String> v = name -> {
            String raw = f.apply(name);
            // A missing field becomes "", which parseInt rejects, so an absent numeric field is
            // reported as invalid.
            return raw == null ? "" : raw.strip();
        };

        // Holds a field name, inclusive bounds and a setter that writes into the copy.
        record Num(String name, int lo, int hi, IntConsumer set) {}
        for (var n :
                List.of(
                        new Num("entries_per_page", 1, 200, value -> s.entriesPerPage = value),
                        new Num("min_text", 1, 1000, value -> s.minText = value),
                        new Num("max_text", 10, 20_000, value -> s.maxText = value),
                        new Num("max_word_len", 10, 1000, value -> s.maxWordLen = value),
                        new Num("offset", -24, 24, value -> s.offset = value),
                        new Num("max_img_size", 10, 2048, value -> s.maxImgSize = value),
                        new Num("img_width", 20, 1000, value -> s.imgWidth = value),
                        new Num(
                                "img_height", 20, 1000, value -> s.imgHeight = value),
                        new Num(
                                "flood_timeout", 1, 86400, value -> s.floodTimeout = value))) {
            try {
                int x = Integer.parseInt(v.apply(n.name()));
                // An out-of-range number goes down the same error path as unparsable text: "250"
                // for entries_per_page is reported, and the copied value stays.
                if (x < n.lo() || x > n.hi()) throw new NumberFormatException();
                n.set().accept(x);
            } catch (NumberFormatException e) {
                bad.add(n.name());
            }
        }
        // Checked after every number is parsed; a field that failed keeps its copied value in this
        // comparison.
        if (s.minText > s.maxText) bad.add("min_text > max_text");

        // Les cases décochées ne s'envoient pas du tout : l'absence est la réponse.
        Function<String, Boolean> chk = name -> "1".equals(f.apply(name));
        s.smilies = chk.apply("smilies");
        s.showIp = chk.apply("show_ip");
        s.allowGender = chk.apply("allow_gender");
        s.allowIcq = chk.apply("allow_icq");
        s.allowAim = chk.apply("allow_aim");
        s.allowImg = chk.apply("allow_img");
        s.censor = chk.apply("censor");
        s.bannedIp = chk.apply("banned_ip");
        s.floodCheck = chk.apply("flood_check");
        s.needPass = chk.apply("need_pass");
        s.notifyAdmin = chk.apply("notify_admin");
        s.notifyPrivate = chk.apply("notify_private");

        s.dformat = v.apply("dformat");
        if (!List.of("Euro", "US", "ISO").contains(s.dformat)) bad.add("dformat");
        s.tformat = v.apply("tformat");
        if (!List.of("24hr", "12hr").contains(s.tformat)) bad.add("tformat");

        // A missing lang keeps the current language; a blank one becomes "" and is reported.
        s.lang = f.apply("lang") == null ? current.getLang() : v.apply("lang");
        if (!Settings.LANGUAGES.contains(s.lang)) bad.add("lang");

        String pw = f.apply("comment_pass");
        // Raw and unstripped; an empty or missing field keeps the existing password. One longer
        // than 50 code points is still stored but reported.
        if (pw != null && !pw.isEmpty()) {
            if (pw.codePointCount(0, pw.length()) > 50) bad.add("comment_pass");
            s.commentPass = pw;
        }
        // Checks the final password, kept or new.
        if (s.needPass && s.commentPass.isEmpty()) {
            bad.add("comment_pass (required when the password is enabled)");
        }

        s.adminMail = v.apply("admin_mail");
        // An empty address is allowed; any other must pass Mailer.validAddress with limit 50.
        if (!s.adminMail.isEmpty() && !Mailer.validAddress(s.adminMail, 50)) {
            bad.add("admin_mail");
        }
        s.notifyMes = v.apply("notify_mes");
        if (s.notifyMes.codePointCount(0, s.notifyMes.length()) > 150) {
            bad.add("notify_mes");
        }
        return new Result(s, List.copyOf(bad));
    }

    /**
     * Découpe un textarea en une valeur par ligne : espaces latéraux retirés,
     * lignes vides et doublons écartés, ordre de saisie conservé.
     */
    static List<String> lines(String s) {
        // The set drops duplicates while keeping first-seen order; strip also removes the "\r"
        // left by "\r\n" line ends, so "a\r\n\nb\na" gives [a, b].
        var out = new LinkedHashSet<String>();
        for (String l : (s == null ? "" : s).split("\n")) {
            l = l.strip();
            if (!l.isEmpty()) out.add(l);
        }
        return List.copyOf(out);
    }

    /**
     * Valide les deux textareas du back-office : chaque ligne bannie est une IP
     * ou un préfixe finissant par un point (15 caractères au plus), chaque mot
     * censuré compte 30 caractères au plus.
     */
    public static Lists parseLists(String ban, String words) {
        var bans = lines(ban);
        var ws = lines(words);
        for (String b : bans) {
            // At most 15 characters, and either a full IP or digits and dots ending in a dot:
            // "192.168." passes, "1.2.3" fails.
            if (b.length() <= 15 && (isIp(b) || IP_PREFIX.matcher(b).matches())) continue;
            return new Lists(bans, ws, "Invalid IP: " + b);
        }
        for (String w : ws) {
            // Measured in code points, so a character outside the BMP counts once.
            if (w.codePointCount(0, w.length()) > 30)
                return new Lists(bans, ws, "Word too long (max. 30): " + w);
        }
        return new Lists(bans, ws, null);
    }

    private static final Pattern IP_PREFIX = Pattern.compile("^[0-9.]+\\.$");

    private static boolean isIp(String s) {
        if (!s.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")) return false;
        for (String part : s.split("\\.")) if (Integer.parseInt(part) > 255) return false;
        return true;
    }
}
