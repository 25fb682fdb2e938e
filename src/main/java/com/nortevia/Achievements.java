package com.nortevia;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The unlocked achievements, read from {@code achievements.txt} in the game's
 * files folder, and a line on how they are reaching Steam.
 *
 * <p>A missing or unreadable file means nothing is unlocked, not an error.
 */
final class Achievements {
    private Achievements() {}

    static File file(Context ctx) {
        return new File(new GameInstall(ctx).files, "achievements.txt");
    }

    /** The unlocked achievement ids, in file order, each once. */
    static List<String> unlocked(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file(ctx).toPath(),
                    StandardCharsets.UTF_8)) {
                String id = line.trim();
                // Blank lines and repeats are skipped, so each id keeps the place of its first
                // occurrence.
                if (!id.isEmpty() && !out.contains(id)) out.add(id);
            }
        } catch (Exception ignored) {
            // no readable file: nothing has been unlocked
        }
        return out;
    }

    /**
     * A readable label for an achievement id: an {@code ff9_}, {@code ach_} or
     * {@code achievement_} prefix is dropped, underscores become spaces and the
     * first letter is capitalised. Falls back to the raw id if nothing is left.
     */
    static String pretty(String id) {
        // Both prefixes are optional and case-insensitive, so "FF9_ACH_JUMP_ROPE" becomes "jump
        // rope" and then "Jump rope".
        String s = id.replaceFirst("(?i)^(ff9_)?(ach(ievement)?_)?", "")
                .replace('_', ' ').trim().toLowerCase(Locale.ROOT);
        // An id that is only a prefix, such as "ff9_", would leave nothing and is shown as it is.
        return s.isEmpty() ? id : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * A one-line Steam status: whose account is signed in, and how many
     * unlocks are still waiting to be sent.
     */
    static String steamNote(Context ctx) {
        SteamLink link = new SteamLink(ctx);
        if (!link.active()) return "not signed in (Sign in to Steam, below)";
        // A count of zero reads as "all sent".
        int q = link.waiting();
        return "signed in as " + link.accountName()
                + (q > 0 ? ", " + q + " waiting to be sent" : ", all sent");
    }
}
