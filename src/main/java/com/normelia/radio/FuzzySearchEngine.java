package com.normelia.radio;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Buscador accent-insensitive y fuzzy para textos de artista, álbum y pista.
 * Normaliza acentos/ñ y tolera letras de más o errores leves de tecleo:
 *
 *                     jalon  →  jalones   (+2 letras de más)
 *                     rollin  →  rolling
 *                     linking  →  linkin
 */
public final class FuzzySearchEngine {
    private FuzzySearchEngine() {}

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    private static final Pattern NON_ALNUM = Pattern.compile("[^\\p{L}\\p{N}]+");

    private static final Pattern RAW_WORD_PATTERN =
            Pattern.compile("[\\p{L}\\p{N}]+(?:['’\\-][\\p{L}\\p{N}]+)*");

    // ------------------------------------------------------------------ normalization

    /**
     * Minúsculas y elimina acentos y rayas combinadas. Dígrafos y letras con barra
     * se expanden manualmente ya que NFD no los desmonta; ¿ y ¡ pasan a espacio.
     */
    public static String foldAccents(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder expanded = new StringBuilder(text.length() + 4);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case 'ß':
                    expanded.append("ss");
                    break;
                case 'æ':
                case 'Æ':
                    expanded.append("ae");
                    break;
                case 'œ':
                case 'Œ':
                    expanded.append("oe");
                    break;
                case 'ø':
                case 'Ø':
                    expanded.append('o');
                    break;
                case 'ł':
                case 'Ł':
                    expanded.append('l');
                    break;
                case 'đ':
                case 'Đ':
                    expanded.append('d');
                    break;
                case '¿':
                case '¡':
                    expanded.append(' ');
                    break;
                default:
                    expanded.append(c);
                    break;
            }
        }
        String folded = Normalizer.normalize(expanded.toString(), Normalizer.Form.NFD);
        return COMBINING_MARKS.matcher(folded).replaceAll("").toLowerCase(Locale.ROOT).trim();
    }

    /** Cadena en minúsculas con no-alfanuméricos eliminados (para emparejado exacto o por prefijo). */
    public static String compactText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return NON_ALNUM.matcher(text).replaceAll("");
    }

    /** Divide el texto en palabras limpias (longitud ≥1). */
    public static List<String> cleanWords(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        String[] parts = NON_ALNUM.split(text);
        List<String> words = new ArrayList<>(parts.length);
        for (String p : parts) {
            if (!p.isEmpty()) {
                words.add(p);
            }
        }
        return words;
    }

    /**
     * Aproximación fonética para variaciones comunes del español (v≈b, z/c≈s, ge/gi≈je/ji,
     * h muda, dígrafos ll/ch/qu); además colapsa letras repetidas consecutivas.
     */
    public static String spanishPhonetic(String token) {
        String folded = compactText(foldAccents(token));
        if (folded.length() < 3) {
            return folded;
        }
        String step = folded
                .replace("ch", "\u0001")
                .replace("ll", "y")
                .replace("qu", "k");
        StringBuilder out = new StringBuilder(step.length());
        for (int i = 0; i < step.length(); i++) {
            char c = step.charAt(i);
            char next = i + 1 < step.length() ? step.charAt(i + 1) : 0;
            if (c == 'c' && (next == 'e' || next == 'i')) {
                out.append('s');
            } else if (c == 'g' && (next == 'e' || next == 'i')) {
                out.append('j');
            } else if (c == 'c') {
                out.append('k');
            } else if (c == 'z') {
                out.append('s');
            } else if (c == 'v') {
                out.append('b');
            } else if (c == 'h') {
                // h silenciosa
            } else {
                out.append(c);
            }
        }
        String phonetic = out.toString().replace("\u0001", "ch");
        StringBuilder collapsed = new StringBuilder(phonetic.length());
        char prev = 0;
        for (int i = 0; i < phonetic.length(); i++) {
            char c = phonetic.charAt(i);
            if (c != prev) {
                collapsed.append(c);
                prev = c;
            }
        }
        return collapsed.toString();
    }

    /** True when the text has accented letters or one of the special letters folded by {@link #foldAccents}. */
    public static boolean hasDiacritic(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= 127) {
                continue;
            }
            String nfd = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            if (COMBINING_MARKS.matcher(nfd).find()) {
                return true;
            }
            switch (Character.toLowerCase(c)) {
                case 'ß':
                case 'ø':
                case 'æ':
                case 'œ':
                case 'ł':
                case 'đ':
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ edit distance

    /**
     * Distancia de Damerau-Levenshtein: cuenta inserciones, borrados, sustituciones y
     * adyacentes transpuestas, así con errores de tecleo leves no se sube el costo.
     * Devuelve 99 si las longitudes difieren en más de 2.
     */
    public static int damerauLevenshtein(String s1, String s2) {
        int l1 = s1.length();
        int l2 = s2.length();
        if (Math.abs(l1 - l2) > 2) {
            return 99;
        }
        if (s1.equals(s2)) {
            return 0;
        }
        int[][] dp = new int[l1 + 1][l2 + 1];
        for (int i = 0; i <= l1; i++) {
            dp[i][0] = i;
        }
        for (int j = 0; j <= l2; j++) {
            dp[0][j] = j;
        }

        for (int i = 1; i <= l1; i++) {
            for (int j = 1; j <= l2; j++) {
                int cost = (s1.charAt(i - 1) == s2.charAt(j - 1)) ? 0 : 1;
                int value = Math.min(
                        dp[i - 1][j] + 1,
                        Math.min(
                                dp[i][j - 1] + 1,
                                dp[i - 1][j - 1] + cost));
                if (i > 1 && j > 1
                        && s1.charAt(i - 1) == s2.charAt(j - 2)
                        && s1.charAt(i - 2) == s2.charAt(j - 1)) {
                    value = Math.min(value, dp[i - 2][j - 2] + cost);
                }
                dp[i][j] = value;
            }
        }
        return dp[l1][l2];
    }

    // ------------------------------------------------------------------ matching / score

    /**
     * Orden: exacto (0) < inicio de palabra (1) < contiene subcadena (2) <
     * fonético (3) < ambiguo por edición corregible (4) < sin coincidencia (-1).
     */
    private static int tokenMatchTier(String queryToken, String queryPhonetic, String joinedFolded,
                                        String compactJoined, List<String> words,
                                        List<String> wordPhonetics) {
        int tl = queryToken.length();
        if (tl == 0) {
            return 0;
        }

        // 1) exacto?
        for (String w : words) {
            if (w.equals(queryToken)) {
                return 0;
            }
        }
        if (tl >= 3 && compactJoined.equals(queryToken)) {
            return 0;
        }

        // 2) inicio de palabra?
        for (String w : words) {
            if (w.startsWith(queryToken)) {
                return 1;
            }
        }
        if (tl >= 3 && compactJoined.contains(queryToken)) {
            return 1;
        }

        // 3) contiene subcadena?
        if (tl >= 3 && joinedFolded.contains(queryToken)) {
            return 2;
        }

        // 4) fonéticamente equivalente?
        if (tl >= 4 && queryPhonetic.length() >= 3) {
            for (String phonetic : wordPhonetics) {
                if (phonetic.equals(queryPhonetic)) {
                    return 3;
                }
                if (phonetic.length() >= queryPhonetic.length()
                        && phonetic.startsWith(queryPhonetic)) {
                    return 3;
                }
            }
        }

        // 5) error de edición corregible: transposición de 3 letras, o distancia ≤1
        // con palabra ≥4 letras, o ≤2 con ≥7 letras.
        if (tl == 3) {
            char[] queryLetters = queryToken.toCharArray();
            Arrays.sort(queryLetters);
            for (String w : words) {
                if (w.length() == 3) {
                    char[] wordLetters = w.toCharArray();
                    Arrays.sort(wordLetters);
                    if (Arrays.equals(queryLetters, wordLetters)
                            && damerauLevenshtein(queryToken, w) == 1) {
                        return 4;
                    }
                }
            }
            return -1;
        }
        int editLimit = tl >= 7 ? 2 : (tl >= 4 ? 1 : 0);
        if (editLimit > 0) {
            for (String w : words) {
                int wl = w.length();
                if (Math.abs(wl - tl) <= editLimit
                        && damerauLevenshtein(queryToken, w) <= editLimit) {
                    return 4;
                }
                // prefijo corregible: el inicio de la palabra está a una edición de la consulta
                if (wl > tl && damerauLevenshtein(queryToken, w.substring(0, tl)) <= 1
                        && (tl >= 6 || w.charAt(0) == queryToken.charAt(0))) {
                    return 4;
                }
            }
            if (queryPhonetic.length() >= 5) {
                for (String phonetic : wordPhonetics) {
                    if (Math.abs(phonetic.length() - queryPhonetic.length()) <= 1
                            && damerauLevenshtein(queryPhonetic, phonetic) <= 1) {
                        return 4;
                    }
                }
            }
        }

        // 6) subsecuencia en ≥4 letras: las letras de la consulta aparecen en orden en una
        // palabra con la misma inicial y como mucho 2 letras más larga
        if (tl >= 4) {
            for (String w : words) {
                if (w.length() > tl + 2) {
                    continue;
                }
                if (w.charAt(0) != queryToken.charAt(0)) {
                    continue;
                }
                int qi = 0;
                for (int wi = 0; wi < w.length() && qi < tl; wi++) {
                    if (w.charAt(wi) == queryToken.charAt(qi)) {
                        qi++;
                    }
                }
                if (qi == tl) {
                    return 4;
                }
            }
        }
        return -1;
    }

    /**
     * Cada fragmento de la consulta debe coincidir (de alguna forma)
     * con el texto unido de los {@code fields} proporcionados.
     */
    public static boolean matches(String rawQuery, String... fields) {
        String query = foldAccents(rawQuery);
        if (query.isEmpty()) {
            return true;
        }
        List<String> queryTokens = cleanWords(query);
        if (queryTokens.isEmpty()) {
            return true;
        }

        StringBuilder joinBuilder = new StringBuilder();
        if (fields != null) {
            for (String field : fields) {
                if (field == null || field.isEmpty()) {
                    continue;
                }
                String folded = foldAccents(field);
                if (!folded.isEmpty()) {
                    if (joinBuilder.length() > 0) {
                        joinBuilder.append(' ');
                    }
                    joinBuilder.append(folded);
                }
            }
        }
        String joined = joinBuilder.toString();
        if (joined.isEmpty()) {
            return false;
        }
        if (joined.contains(query)) {
            return true;
        }
        String compactQuery = compactText(query);
        String compactJoined = compactText(joined);
        if (compactQuery.length() >= 3 && compactJoined.contains(compactQuery)) {
            return true;
        }

        List<String> words = cleanWords(joined);
        List<String> wordPhonetics = new ArrayList<>(words.size());
        for (String w : words) {
            wordPhonetics.add(spanishPhonetic(w));
        }

        for (String token : queryTokens) {
            int tier = tokenMatchTier(token, spanishPhonetic(token),
                    joined, compactJoined, words, wordPhonetics);
            if (tier < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Score final (más bajo es mejor):
     * 0 exacto • 1 prefijo de un campo • 2–5 según el peor nivel de los tokens
     * (+2 si una palabra repetida de la consulta aparece menos veces en los campos) •
     * 6–8 si solo coincide al añadir los campos adicionales • -1 sin coincidencia.
     */
    public static int score(String query, String artist, String title, String... extraFields) {
        String current = foldAccents(query);
        if (current.isEmpty()) {
            return 0;
        }
        List<String> queryTokens = cleanWords(current);
        if (queryTokens.isEmpty()) {
            return 0;
        }
        String compactQuery = compactText(current);
        List<String> queryPhonetics = new ArrayList<>(queryTokens.size());
        Map<String, Integer> queryWordCounts = new HashMap<>();
        for (String qt : queryTokens) {
            queryPhonetics.add(spanishPhonetic(qt));
            Integer count = queryWordCounts.get(qt);
            queryWordCounts.put(qt, count == null ? 1 : count + 1);
        }

        String artistFolded = foldAccents(artist);
        String titleFolded = foldAccents(title);
        String compactArtist = compactText(artistFolded);
        String compactTitle = compactText(titleFolded);

        // Exacto: el campo coincide con la consulta (en cualquier campo).
        if (artistFolded.equals(current) || titleFolded.equals(current)) {
            return 0;
        }
        if (compactQuery.length() >= 2 && (compactArtist.equals(compactQuery) || compactTitle.equals(compactQuery))) {
            return 0;
        }

        // Prefijo de nombre.
        if (artistFolded.startsWith(current) || titleFolded.startsWith(current)) {
            return 1;
        }
        if (compactQuery.length() >= 3 && (compactArtist.startsWith(compactQuery) || compactTitle.startsWith(compactQuery))) {
            return 1;
        }

        // Indagación flexible a través de los campos principales (artista + título).
        String joined = (artistFolded + " " + titleFolded).trim();
        String compactJoined = compactText(joined);
        List<String> allWords = cleanWords(joined);
        List<String> allWordPhonetics = new ArrayList<>(allWords.size());
        for (String w : allWords) {
            allWordPhonetics.add(spanishPhonetic(w));
        }

        int worstTier = 0;
        for (int i = 0; i < queryTokens.size(); i++) {
            int tier = tokenMatchTier(queryTokens.get(i), queryPhonetics.get(i),
                    joined, compactJoined, allWords, allWordPhonetics);
            if (tier < 0) {
                // Rescate: se añaden los campos adicionales y se vuelve a evaluar toda la consulta.
                StringBuilder extendedJoin = new StringBuilder(joined);
                if (extraFields != null) {
                    for (String field : extraFields) {
                        String folded = foldAccents(field);
                        if (folded.isEmpty()) {
                            continue;
                        }
                        if (extendedJoin.length() > 0) {
                            extendedJoin.append(' ');
                        }
                        extendedJoin.append(folded);
                    }
                }
                String rescueJoined = extendedJoin.toString();
                String rescueCompact = compactText(rescueJoined);
                if (rescueJoined.contains(current) || (compactQuery.length() >= 3 && rescueCompact.contains(compactQuery))) {
                    return 6;
                }
                List<String> rescueWords = cleanWords(rescueJoined);
                List<String> rescuePhonetics = new ArrayList<>(rescueWords.size());
                for (String w : rescueWords) {
                    rescuePhonetics.add(spanishPhonetic(w));
                }
                int rescueWorst = 0;
                for (int j = 0; j < queryTokens.size(); j++) {
                    int rt = tokenMatchTier(queryTokens.get(j), queryPhonetics.get(j),
                            rescueJoined, rescueCompact, rescueWords, rescuePhonetics);
                    if (rt < 0) {
                        return -1;
                    }
                    if (rt > rescueWorst) {
                        rescueWorst = rt;
                    }
                }
                return rescueWorst <= 2 ? 7 : 8;
            }
            if (tier > worstTier) {
                worstTier = tier;
            }
        }

        // Penaliza tokens de consulta que superan la frecuencia de coincidencias en los campos.
        int penalty = 0;
        for (Map.Entry<String, Integer> entry : queryWordCounts.entrySet()) {
            if (entry.getValue() <= 1) {
                continue;
            }
            int matchCount = 0;
            for (String w : allWords) {
                if (w.equals(entry.getKey())) {
                    matchCount++;
                }
            }
            if (matchCount < entry.getValue()) {
                penalty = 2;
                break;
            }
        }

        // Frase dentro de un solo campo está por encima de las coincidencias dispersas en artista/pista.
        boolean phrase = artistFolded.contains(current) || titleFolded.contains(current);

        if (queryTokens.size() == 1 && worstTier == 0) {
            return 2 + penalty;
        }
        if (phrase || compactQuery.length() >= 3
                && (compactArtist.contains(compactQuery) || compactTitle.contains(compactQuery))) {
            return worstTier == 0 ? 2 + penalty : 3 + penalty;
        }
        // Coincidencias dispersas: el peor nivel de los tokens decide el puntaje.
        if (worstTier <= 1) {
            return 3 + penalty;
        }
        if (worstTier <= 3) {
            return 4 + penalty;
        }
        return 5 + penalty;
    }

    // ------------------------------------------------------------------ suggestions / highlighting

    /**
     * Sugiere términos con diacríticos acentuados/ñ de {@code candidates} cuyo
     * nombre plegado coincide con {@code query}, como {@code "jalón"} para {@code "jalon"}.
     */
    public static List<String> extractAccentedSuggestions(String query, List<String> candidates, int limit) {
        List<String> queryTokens = cleanWords(foldAccents(query));
        if (queryTokens.isEmpty() || candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> queryPhonetics = new ArrayList<>(queryTokens.size());
        for (String qt : queryTokens) {
            queryPhonetics.add(spanishPhonetic(qt));
        }

        Set<String> seen = new LinkedHashSet<>();
        List<String> suggestions = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate == null || candidate.isEmpty()) {
                continue;
            }
            Matcher matcher = RAW_WORD_PATTERN.matcher(candidate);
            while (matcher.find()) {
                String word = matcher.group();
                if (word.length() < 2 || !hasDiacritic(word)) {
                    continue;
                }
                String key = word.toLowerCase(Locale.ROOT);
                if (seen.contains(key)) {
                    continue;
                }
                String folded = foldAccents(word);
                String phonetic = spanishPhonetic(folded);
                boolean related = false;
                for (int i = 0; i < queryTokens.size(); i++) {
                    String qt = queryTokens.get(i);
                    String qp = queryPhonetics.get(i);
                    if (folded.equals(qt) || folded.startsWith(qt)
                            || qt.length() >= 4 && (phonetic.equals(qp) || damerauLevenshtein(qt, folded) <= 1)) {
                        related = true;
                        break;
                    }
                }
                if (related) {
                    seen.add(key);
                    suggestions.add(word);
                    if (suggestions.size() >= limit) {
                        return suggestions;
                    }
                }
            }
        }
        return suggestions;
    }

    /**
     * Devuelve {@code source} con palabras coincidentes resaltadas en grueso + {@code highlightColor}.
     * Resalta el prefijo coincidente de cada palabra. La coincidencia es tolerante con acentos.
     */
    public static CharSequence highlightMatches(String source, String query, int highlightColor) {
        if (source == null || source.isEmpty()) {
            return "";
        }
        String current = foldAccents(query);
        List<String> queryTokens = cleanWords(current);
        if (queryTokens.isEmpty()) {
            return source;
        }
        List<String> queryPhonetics = new ArrayList<>(queryTokens.size());
        for (String qt : queryTokens) {
            queryPhonetics.add(spanishPhonetic(qt));
        }
        String compactQuery = compactText(current);

        SpannableString spannable = new SpannableString(source);
        boolean highlightedAny = false;

        if (compactQuery.length() >= 2 && compactText(foldAccents(source)).equals(compactQuery)) {
            applyHighlight(spannable, 0, source.length(), highlightColor);
            return spannable;
        }

        Matcher matcher = RAW_WORD_PATTERN.matcher(source);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String token = matcher.group();
            String folded = foldAccents(token);
            String phonetic = spanishPhonetic(folded);

            for (int i = 0; i < queryTokens.size(); i++) {
                String qt = queryTokens.get(i);
                String qp = queryPhonetics.get(i);
                int qLen = qt.length();
                if (folded.equals(qt) || folded.startsWith(qt)) {
                    int prefixEnd = mapFoldedPrefixEnd(token, qLen);
                    applyHighlight(spannable, start, Math.min(end, start + prefixEnd), highlightColor);
                    highlightedAny = true;
                    break;
                }
                // A query fragment inside the word.
                int fragAt = qLen >= 3 ? folded.indexOf(qt) : -1;
                if (fragAt >= 0) {
                    int mStart = mapFoldedPrefixEnd(token, fragAt);
                    int mEnd = mapFoldedPrefixEnd(token, fragAt + qLen);
                    if (mEnd > mStart) {
                        applyHighlight(spannable, start + mStart, Math.min(end, start + mEnd),
                                highlightColor);
                        highlightedAny = true;
                        break;
                    }
                }
                // Fuzzy token highlighting (same tolerant logic as matching).
                boolean tokenHit;
                if (qLen >= 4 && (phonetic.equals(qp)
                        || phonetic.length() >= qp.length() && phonetic.startsWith(qp))) {
                    tokenHit = true;
                } else if (qLen == 3 && folded.length() == 3
                        && damerauLevenshtein(qt, folded) == 1) {
                    char[] a = qt.toCharArray();
                    char[] b = folded.toCharArray();
                    Arrays.sort(a);
                    Arrays.sort(b);
                    tokenHit = Arrays.equals(a, b);
                } else if (qLen >= 4) {
                    int el = qLen >= 7 ? 2 : 1;
                    if (Math.abs(folded.length() - qLen) <= el && damerauLevenshtein(qt, folded) <= el) {
                        tokenHit = true;
                    } else {
                        // The start of the word is one edit away from the query fragment.
                        tokenHit = folded.length() > qLen
                                && damerauLevenshtein(qt, folded.substring(0, qLen)) <= 1
                                && (qLen >= 6 || folded.charAt(0) == qt.charAt(0));
                    }
                } else {
                    tokenHit = false;
                }
                if (tokenHit) {
                    applyHighlight(spannable, start, end, highlightColor);
                    highlightedAny = true;
                    break;
                }
            }
        }

        return highlightedAny ? spannable : source;
    }

    /** Longitud UTF-16 del prefijo ORIGINAL que coincide con los primeros {@code foldedLen} caracteres plegados. */
    private static int mapFoldedPrefixEnd(String original, int foldedLen) {
        if (foldedLen <= 0) {
            return 0;
        }
        int foldedCount = 0;
        for (int i = 0; i < original.length(); i++) {
            String folded = foldAccents(String.valueOf(original.charAt(i)));
            foldedCount += folded.length();
            if (foldedCount >= foldedLen) {
                return i + 1;
            }
        }
        return original.length();
    }

    private static void applyHighlight(SpannableString spannable, int start, int end, int color) {
        if (start < 0 || end <= start || end > spannable.length()) {
            return;
        }
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
