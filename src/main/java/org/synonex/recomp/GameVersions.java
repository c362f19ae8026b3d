/*
 * Holds a fixed table of known game releases. Each entry is keyed by a 64-character hex hash, is
 * marked as supported or not, and carries a message for that release. find() scans the table and
 * returns the first entry whose hash matches ignoring case, or null when none does.
 */
package org.synonex.recomp;

final class GameVersions {
    /**
     * Immutable description of one known release. supported is false for builds whose message says
     * they lack a validated recompilation profile, and message states the outcome for that build.
     */
    static final class Version {
        final String hash;
        final String name;
        final boolean supported;
        final String message;

        Version(String hash, String name, boolean supported, String message) {
            this.hash = hash;
            this.name = name;
            this.supported = supported;
            this.message = message;
        }
    }

    /**
     * Ten entries, six supported and four not. Their order matters only if two entries shared a
     * hash, because find returns the first match.
     */
    static final Version[] ALL = {
            new Version("88c4ef2e18e65409444d1b068eff921d1f7e180a5ae64edc64ba6b0872372662",
                    "GOTY USA/Europe", true,
                    "Original GOTY USA/Europe executable and content detected."),
            new Version("3f36e7870a06e04b3702760e93c61b1c7fded321b94021da6bfa120b424e6eb4",
                    "German GOTY", true,
                    "Original German GOTY executable and localization detected."),
            new Version("cec9238ef5d7b391345a8897ef00a4673ae4f106f89385c81723ba5f9d0807b5",
                    "German retail/TU1", false,
                    "German retail/TU1 needs its own validated recompilation profile and is not supported yet."),
            new Version("0e1ea96ded3407874cbbb3a9587d79f1340a57a9d1ba2feebcfdbc9ed1e4b6e5",
                    "GOTY France", true,
                    "Original French GOTY executable and content detected."),
            new Version("27a7ad9d66df4131a7fc352829d9df4df40206350ec63c7ee1b53bd71b203da0",
                    "GOTY Italy", true,
                    "Original Italian GOTY executable and content detected."),
            new Version("3ca11c7b9b62e4935b42118f6d3d52bc33a7d72b3ced852e46c2236dd627972d",
                    "Japan", false,
                    "Original Japanese needs its own validated recompilation profile and is not supported yet."),
            new Version("aaf100ce83994d178c6585ab502babfd6b3c9d0739017e96e6e5d61bcbbca943",
                    "GOTY Russia", true,
                    "Original Russian GOTY executable and content detected."),
            new Version("6422e22327b576f6d188206ab00112eedc780f3d130a45ca6ac42f7e4b99da6c",
                    "GOTY Spain", true,
                    "Original Spanish GOTY executable and content detected."),
            new Version("7a680559a20178b15745c20180a31fa905bbdab3da9f8a146646bb90267364eb",
                    "GOTY Asia", false,
                    "asia requires its own validated recompilation profile and is not supported yet."),
            new Version("7472468f71f31663898dd006b4750c8f07f7947ed0ed1d95d316bd3762cbfb00",
                    "GOTY Latin America", false,
                    "latin-america requires its own validated recompilation profile and is not supported yet.")
    };

    /**
     * The case-insensitive comparison lets callers pass uppercase hex digests. A null hash matches
     * nothing, because equalsIgnoreCase(null) is false, so it yields null just as an unknown hash
     * does.
     */
    static Version find(String hash) {
        for (var version : ALL) {
            if (version.hash.equalsIgnoreCase(hash)) return version;
        }
        return null;
    }
}
