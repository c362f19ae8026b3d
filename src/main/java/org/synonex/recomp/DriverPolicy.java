/*
 * Maps a GPU renderer string to a family label, a recommendation text, a default driver id and a
 * filter for download file names. select resolves which driver id to use from a stored choice. For
 * example, "Adreno (TM) 740" is lowercased in family, matches with group "740", and yields "Adreno
 * 7xx". defaultDriver also finds it and returns "turnip27".
 */
package org.synonex.recomp;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Picks and describes the driver to offer by GPU family. */
final class DriverPolicy {
    /**
     * The trailing \b accepts only three digits, so "Adreno 750" matches but "Adreno 7500" does
     * not.
     */
    private static final Pattern ADRENO_7XX = Pattern.compile("\\badreno\\s*(?:\\(tm\\)\\s*)?7[0-9]{2}\\b", Pattern.CASE_INSENSITIVE);

    /**
     * A null renderer or any non-7xx GPU gets "", the system driver.
     */
    static String defaultDriver(String renderer) { return renderer != null && ADRENO_7XX.matcher(renderer).find() ? "turnip27" : ""; }
    static String family(String renderer) {
        String text = renderer == null ? "" : renderer.toLowerCase(Locale.ROOT);
        // The text is already lowercased, so this pattern needs no case flag.
        Matcher adreno = Pattern.compile("adreno\\s*(?:\\(tm\\)\\s*)?([0-9]{3})\\b").matcher(text);
        // Keeps only the first of the three digits: "adreno 619" gives "Adreno 6xx".
        if (adreno.find()) return "Adreno " + adreno.group(1).charAt(0) + "xx";
        if (text.contains("immortalis")) return "Immortalis";
        if (text.contains("mali")) return "Mali";
        if (text.contains("powervr")) return "PowerVR";
        if (text.contains("xclipse")) return "Xclipse";
        // A null or empty renderer gives "Unknown GPU"; any other unrecognised text gives "Other
        // GPU".
        return text.isEmpty() ? "Unknown GPU" : "Other GPU";
    }
    static String recommendation(String renderer) {
        String family = family(renderer);
        // Checked before the family tests, so a 740 gets the tested text rather than the generic
        // 7xx one.
        if (renderer != null && Pattern.compile("(?i)adreno\\s*(?:\\(tm\\)\\s*)?740\\b").matcher(renderer).find())
            return "Bundled Turnip — tested on AYN Thor (Adreno 740). Other devices with this GPU may behave differently.";
        if (family.equals("Adreno 7xx")) return "Bundled Turnip — experimental on this GPU. Downloadable 6xx/7xx Turnip builds are alternatives.";
        if (family.equals("Adreno 8xx")) return "System driver — experimental. Try a matching Gen8 download below if needed; Fable II compatibility is not yet verified.";
        if (family.equals("Adreno 6xx")) return "System driver — experimental. Matching 6xx/7xx Turnip downloads are available to try.";
        return "System driver — experimental for " + family + ". No verified compatible driver downloads are available in this launcher.";
    }
    static boolean matchingDownload(String renderer, String name) {
        String family = family(renderer);
        // The match is case-sensitive: "Turnip_Gen8_V12.zip" passes, "turnip_gen8_v12.zip" does
        // not.
        if (family.equals("Adreno 8xx")) return name.matches("Turnip_Gen8_V[0-9]+\\.zip");
        if (!family.equals("Adreno 6xx") && !family.equals("Adreno 7xx")) return false;
        // 6xx and 7xx share one naming rule, e.g. "Turnip_v25.1.0-R3.zip" matches.
        return name.matches("Turnip_v[0-9]+\\.[0-9]+\\.[0-9]+-R[0-9]+\\.zip");
    }
    static String select(String explicit, Boolean legacyBundled, String renderer) {
        // A stored id is kept only in one of the three known forms; null or any other value such
        // as "custom" falls through.
        if (explicit != null && (explicit.isEmpty() || explicit.equals("turnip27") || explicit.matches("download-[a-f0-9]{64}"))) return explicit;
        // An explicit FALSE forces the system driver; TRUE or null falls back to the renderer
        // default.
        if (Boolean.FALSE.equals(legacyBundled)) return "";
        return defaultDriver(renderer);
    }
}
