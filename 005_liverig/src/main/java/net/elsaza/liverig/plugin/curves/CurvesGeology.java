/*
 * Maps a free-text lithology description to a short lithology code. The text is lowercased first.
 * It is then matched against "prefix-suffix" cuttings codes through a chain of predicates that all
 * delegate to evaluate. If no cuttings code matches, keyword matching on the first word of the
 * text decides the result. Within each chain the first matching branch wins, so the order of the
 * if/else branches is part of the mapping.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.Arrays;
import java.util.Locale;

class CurvesGeology {
    /**
     * Entry point: the cuttings chain is tried first and the keyword chain only runs when that
     * chain reports "UNKNOWN". For example, "Limestone-C" becomes "limestone-c" and returns "CAL"
     * from the cuttings chain, while "Shale grey" fails every cuttings predicate and returns "FLH"
     * from the keyword chain.
     */
    static String lithology(String description) {
        // Empty input is returned as is, so the caller gets "" rather than a code or "UNKNOWN".
        if (description.isEmpty()) return description;
        // Lowercasing with ROOT locale makes all later literal comparisons, which are written in
        // lowercase, independent of the input case and of the JVM's default locale.
        description = description.toLowerCase(Locale.ROOT);

        String lithologyCuttings = CurvesGeology.classifyCuttings(description);
        // "UNKNOWN" is the cuttings chain's own no-match sentinel, so it is never returned from
        // here and never reaches the caller from this path.
        if (!lithologyCuttings.equals("UNKNOWN")) return lithologyCuttings;

        return CurvesGeology.classifyInterpreted(description);
    }

    /**
     * Tests the predicates in a fixed order and returns the code of the first one that accepts the
     * text. A text accepted by two predicates therefore gets the earlier one's code, and
     * reordering branches can change results.
     */
    private static String classifyCuttings(String description) {
        if (isHalite(description)) {
            return "HAL";
        } else if (isLimestone(description)) {
            return "CAL";
        } else if (isSandstone(description)) {
            return "ARN";
        } else if (isSandARE(description)) {
            return "ARE";
        } else if (isSandSilt(description)) {
            return "SLT";
        } else if (isDolomites(description)) {
            return "DOL";
        } else if (isMarl(description)) {
            return "MRG";
        } else if (isSandCongl(description)) {
            return "CGL";
        } else if (isSandBreccia(description)) {
            return "BRC";
        } else if (isClayShale(description)) {
            return "FLH";
        } else if (isAnydrite(description)) {
            return "AND";
        } else if (isSlatyShale(description)) {
            return "ARS";
        } else if (isCalcLimestone(description)) {
            return "CRE";
        } else if (isBundstone(description)) {
            return "BOU";
        } else if (isChert(description)) {
            return "CHT";
        } else if (isCoal(description)) {
            return "CRV";
        } else if (isSiltyCS(description)) {
            return "FLS";
        } else if (isGypsum(description)) {
            return "GIP";
        } else if (isGranit(description)) {
            return "GRN";
        } else if (isBasaltDolerite(description)) {
            return "INI";
        } else if (isMetamorphicRock(description)) {
            return "MNI";
        } else if (isMudstone(description)) {
            return "MDS";
        } else if (isPackstone(description)) {
            return "PKS";
        } else if (isSylvite(description)) {
            return "SLV";
        } else if (isQuartzite(description)) {
            return "QZT";
        } else if (isVolcanics(description)) {
            return "VNI";
        } else if (isWakstone(description)) {
            return "WKS";
        } else if (isCarnalite(description)) {
            return "CRN";
        } else if (isBiolitite(description)) {
            return "BLT";
        } else if (isCalcilutito(description)) {
            return "CLU";
        } else if (isCalcirudito(description)) {
            return "CRU";
        } else if (isVoid(description)) {
            return "OTH_V";
        } else if (isNoReturn(description)) {
            return "OTH_NR";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Fallback keyword classifier that looks only at the text before the first space.
     */
    private static String classifyInterpreted(String description) {
        // Only a plain space splits the words; with no space the whole text is kept, e.g. "marl"
        // stays "marl" and returns "MRG".
        int index = description.indexOf(" ");
        description = description.substring(0, index == -1 ? description.length() : index);
        // startsWith branches come first and accept longer words, e.g. "limestones" or "halite"
        // match "lime" and "hal". The later contains branches also see only the first word, so
        // "packstone," matches "pack" and returns "PKS".
        if (description.startsWith("shale") || description.startsWith("clay")) {
            return "FLH";
        } else if (description.startsWith("sandstone")) {
            return "ARN";
        } else if (description.startsWith("lime")) {
            return "CAL";
        } else if (description.startsWith("hal") || description.startsWith("evap")) {
            return "HAL";
        } else if (description.startsWith("anhydrite")) {
            return "AND";
        } else if (description.startsWith("calcite")) {
            return "CLU";
        } else if (description.startsWith("marl")) {
            return "MRG";
        } else if (description.startsWith("dolomite")) {
            return "DOL";
        } else if (description.startsWith("volcanic") || description.startsWith("igneous")) {
            return "INI";
        } else if (description.startsWith("diabase")) {
            return "DIA";
        } else if (description.startsWith("carna")) {
            return "CRN";
        } else if (description.contains("mudstone")) {
            return "MDS";
        } else if (description.contains("slaty")) {
            return "ARS";
        } else if (description.contains("gypsum")) {
            return "GIP";
        } else if (description.contains("grainstone")) {
            return "GRS";
        } else if (description.contains("granit")) {
            return "GRN";
        } else if (description.contains("metamor")) {
            return "MNI";
        } else if (description.contains("pack")) {
            return "PKS";
        } else if (description.contains("quart")) {
            return "QZT";
        } else if (description.contains("sylvite")) {
            return "SLV";
        } else if (description.contains("wakstone")) {
            return "WKS";
        } else if (description.contains("tachyd")) {
            return "TQD";
        } else if (description.contains("biolitite")) {
            return "BLT";
        } else if (description.contains("calcirudito")) {
            return "CRU";
        } else if (description.contains("calcisiltito")) {
            return "CAL";
        } else if (description.contains("calcilutito")) {
            return "CLU";
        } else {
            return description;
        }
    }

    /**
     * Splits name on "-" and requires the first part to equal prefix exactly and the second part
     * to equal one of the given suffixes exactly. Any third part is ignored, so "sand-fs-x" is
     * judged as "sand-fs".
     */
    private static boolean evaluate(String name, String prefix, String... sufixes) {
        String actualPrefix;
        String actualSufix;
        try {
            // String.split drops trailing empty parts, so "sand-" and "sand" both yield a single
            // part. Accessing the second part then throws, and that is turned into false.
            String[] split = name.split("-");
            actualPrefix = split[0];
            actualSufix = split[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        // Matching is exact and case-sensitive. This works because lithology lowercases the text
        // before any predicate sees it.
        return prefix.equals(actualPrefix) &&
                Arrays.asList(sufixes).contains(actualSufix);
    }

    private static boolean isVoid(String name) {
        return evaluate(name, "others", "v");
    }

    private static boolean isNoReturn(String name) {
        return evaluate(name, "others", "nr");
    }

    private static boolean isCalcirudito(String name) {
        return evaluate(name, "limestone", "l", "gl");
    }

    private static boolean isCalcilutito(String name) {
        return evaluate(name, "limestone", "l");

    }

    private static boolean isBiolitite(String name) {
        return evaluate(name, "limestone", "bl", "rl");

    }

    private static boolean isCarnalite(String name) {
        return evaluate(name, "others", "e");

    }

    private static boolean isWakstone(String name) {
        return evaluate(name, "limestone", "wl");

    }

    private static boolean isVolcanics(String name) {
        return evaluate(name, "others", "vr", "vct");

    }

    private static boolean isQuartzite(String name) {
        return evaluate(name, "sand", "qs");

    }

    private static boolean isPackstone(String name) {
        return evaluate(name, "limestone", "p");

    }

    private static boolean isMudstone(String name) {
        return evaluate(name, "limestone", "ml");

    }

    private static boolean isMetamorphicRock(String name) {
        return evaluate(name, "others", "mr");

    }

    private static boolean isSiltyCS(String name) {
        return evaluate(name, "clay", "scs");

    }

    private static boolean isGypsum(String name) {
        return evaluate(name, "others", "gy");

    }

    private static boolean isGranit(String name) {
        return evaluate(name, "others", "g");

    }

    private static boolean isSylvite(String name) {
        return evaluate(name, "others", "s");

    }

    private static boolean isBasaltDolerite(String name) {
        return evaluate(name, "others", "b", "bd", "burr");

    }

    private static boolean isLimestone(String name) {
        return evaluate(name, "limestone", "c", "ol", "pl", "nl", "sh", "sil", "phl", "bil", "sl", "sdl");
    }

    private static boolean isBundstone(String name) {
        return evaluate(name, "limestone", "bul");
    }

    private static boolean isCalcLimestone(String name) {
        return evaluate(name, "limestone", "al", "asl", "adl", "ca");

    }

    private static boolean isAnydrite(String name) {
        return evaluate(name, "others", "a");
    }

    private static boolean isCoal(String name) {
        return evaluate(name, "others", "cl", "cll");

    }

    private static boolean isHalite(String name) {
        return evaluate(name, "others", "h");
    }

    private static boolean isSlatyShale(String name) {
        return evaluate(name, "clay", "ss");

    }

    /**
     * Accepts either the listed "sand" suffixes or "limestone-cl", so a single code covers two
     * prefixes.
     */
    private static boolean isChert(String name) {
        return evaluate(name, "sand", "cl", "chss", "bchs", "chs", "bchss") ||
                evaluate(name, "limestone", "cl");
    }

    /**
     * Sandstone is checked third in the chain, so these suffixes take "ARN" before the sand
     * predicates lower down are tried.
     */
    private static boolean isSandstone(String name) {
        return evaluate(name, "sand", "fss", "mss", "css", "ass", "csss", "dss", "cdss", "acss", "adss",
                "arss", "shss", "salss", "biss", "gss", "frss", "rs", "sgys", "shsis", "sisbsh", "sisdsh",
                "sisgsh", "sisrsh", "boul", "cob", "gra", "peb", "vcss", "ansa", "rf", "siss");

    }

    /**
     * These suffixes only count under the "dolomites" prefix, so "dolomites-c" gives "DOL" while
     * "limestone-c" gives "CAL" earlier in the chain.
     */
    private static boolean isDolomites(String name) {
        return evaluate(name, "dolomites", "d", "cd", "ad", "sd", "acd", "scd", "asd", "c", "m",
                "f", "l");
    }

    private static boolean isSandARE(String name) {
        return evaluate(name, "sand", "fs", "ms", "cs");
    }

    private static boolean isSandBreccia(String name) {
        return evaluate(name, "sand", "mbs", "pbs", "bre", "brec");
    }

    private static boolean isSandSilt(String name) {
        return evaluate(name, "sand", "ss", "asis", "sis", "dis", "ansi", "sigys");
    }

    private static boolean isSandCongl(String name) {
        return evaluate(name, "sand", "mc464", "pc464", "mc24", "pc24", "cong");
    }

    private static boolean isMarl(String name) {
        return evaluate(name, "clay", "m", "ssm", "sm", "sdm");
    }

    /**
     * Three alternatives map to the same code: the listed "clay" suffixes, "claystone-c" and
     * "others-ma".
     */
    private static boolean isClayShale(String name) {
        return evaluate(name, "clay", "s", "pcs", "ccs", "dcs", "cdcs", "sccs", "ocs", "bcs", "gcs",
                "salics", "acs", "scstone", "sacdcs", "scdcs", "sadcs", "ssccs", "sacs", "sso") ||
                evaluate(name, "claystone", "c") ||
                evaluate(name, "others", "ma");
    }

}
