/*
 * Holds the fixed list of launcher options, keeps each choice in a private SharedPreferences file,
 * and copies the choices into Memoria.ini. Bool options are stored as booleans and choice options
 * as ints, but get always hands back 0/1 or an in-range index, so callers can index choices
 * directly. apply reads the whole ini, calls put once per ini key, then writes every line back.
 * Options such as start, resolution or the second-screen ones are never written by apply.
 */
package com.nortevia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the launcher's settings and writes them into Memoria.ini.
 */
final class Settings {

  /**
   * One setting the launcher offers.
   *
   * A bool has no choices; the others list what they can be.
   */
  static final class Option {
    /**
     * key is the preferences entry name; label and note are display text, and note may be null, as
     * for the volumes.
     */
    final String key, label, note;
    /**
     * For a bool, nonzero means on; for a choice option, an index into choices.
     */
    final int def;
    final String[] choices;

    /**
     * Giving no choices leaves an empty varargs array, which is what makes isBool true.
     */
    Option(String key, String label, String note, int def, String... choices) {
      this.key = key;
      this.label = label;
      this.note = note;
      this.def = def;
      this.choices = choices;
    }

    boolean isBool() { return choices.length == 0; }
  }

  /**
   * Everything offered, in the order it is offered.
   */
  static final Option[] OPTIONS = {
      new Option("fps", "Frame rate",
          "Original: fields 30, battles 15, as the game was made. Smooth: Memoria fills in frames.",
          1, "Original", "Smooth 60", "Smooth 120"),

      new Option("start", "Start",
          "Continue: straight back to the place you were last (Memoria's autosave), skipping the title.",
          0, "Title screen", "Continue"),

      new Option("resolution", "Resolution",
          "Lower draws fewer pixels: cooler and longer battery, softer picture. The screen scales it up for free.",
          0, "Full", "75%", "50%"),

      new Option("widescreen", "Widescreen", "Fields and battles fill a 16:9 screen.", 1),
      new Option("skip_intros", "Skip logos", "Straight to the title screen.", 1),

      new Option("speed", "Speed-up booster", "How fast the game runs while the High Speed booster is on.",
          1, "2x", "3x", "4x", "5x"),

      new Option("boosters", "Boosters",
          "The game's own boosters: High Speed, Battle Assistance, No Encounters and more (in-game menu).",
          1),

      new Option("turbo_dialog", "Fast dialog", "Holding confirm speeds text along.", 1),
      new Option("swap_confirm", "Swap confirm and cancel", "B confirms and A cancels (Japanese layout).", 0),
      new Option("analog_run", "Analog walk and run", "Walk or run by how far the stick is pushed.", 1),

      new Option("bottom_screen", "Second screen panels",
          "On two-screen devices: party HP/MP, ATB, enemies and gil on the second screen. Off leaves it to other apps.",
          1),
      new Option("bottom_buttons", "Second screen buttons",
          "The command deck under the panels: Menu, Save, Load, Speed, Battles, Battle+.", 1),
      new Option("swap_screens", "Swap screens",
          "The game on the second screen and the panels on the main one (for devices whose main screen is the small one).",
          0),

      new Option("touch_controls", "Touch controls",
          "Auto: on screen only when no controller is connected.", 0, "Auto", "Always", "Never"),
      new Option("rumble", "Rumble", "The game's vibration on the controller, or on the device.", 1,
          "Off", "Light", "Strong"),
      new Option("crt_filter", "CRT filter", "Scanlines and a soft vignette over the game and the panels.", 0),
      new Option("show_fps", "Show FPS", "Frames per second in the top corner.", 0),

      new Option("menu_sounds", "Menu sounds",
          "The launcher's cursor sounds, FF9's own from your game files.", 1),

      new Option("music_volume", "Music volume", null, 4, "0%", "25%", "50%", "75%", "100%"),
      new Option("sound_volume", "Sound volume", null, 4, "0%", "25%", "50%", "75%", "100%"),
  };

  /** The integer keys, and the bool keys. */
  static final List<String> INTS = new ArrayList<>();
  /**
   * Filled once by the static block below, in OPTIONS order: fps goes to INTS, widescreen to
   * BOOLS.
   */
  static final List<String> BOOLS = new ArrayList<>();
  static {
    for (Option o : OPTIONS) {
      (o.isBool() ? BOOLS : INTS).add(o.key);
    }
  }

  private Settings() {}

  /** @return The file the launcher's choices are saved to, apart from Memoria.ini. */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
  }

  /** @return An option's value. */
  static int get(Context c, Option o) {
    SharedPreferences p = prefs(c);
    if (o.isBool()) {
      // The default is def != 0, and the boolean comes back as 1 or 0.
      return p.getBoolean(o.key, o.def != 0) ? 1 : 0;
    }
    int v = p.getInt(o.key, o.def);
    // Clamps whatever is stored: 7 for fps, which has three choices, reads as 2, and -1 reads as
    // 0.
    return Math.max(0, Math.min(o.choices.length - 1, v));
  }

  static void set(Context c, Option o, int v) {
    if (o.isBool()) {
      // Any nonzero v is stored as true.
      prefs(c).edit().putBoolean(o.key, v != 0).apply();
    } else {
      // Stored as given, without clamping; get clamps it on read.
      prefs(c).edit().putInt(o.key, v).apply();
    }
  }

  /** @return What the option is now, as words. */
  static String valueText(Context c, Option o) {
    int v = get(c, o);
    // The index is in range because get has already clamped it.
    return o.isBool() ? (v != 0 ? "On" : "Off") : o.choices[v];
  }

  /** @return The option with this key. */
  static Option find(String key) {
    // Linear scan over OPTIONS; an unknown key gives null.
    for (Option o : OPTIONS) {
      if (o.key.equals(key)) {
        return o;
      }
    }
    return null;
  }

  /**
   * Writes the choices into Memoria.ini.
   * @param game The folder holding Memoria.ini.
   */
  static void apply(Context c, File game) throws IOException {
    File ini = new File(game, "Memoria.ini");
    // With no Memoria.ini present, nothing is written and no error is raised.
    if (!ini.isFile()) {
      return;
    }
    // ISO-8859-1 maps every byte to one char, so bytes outside the edited lines survive the write
    // unchanged. The list is copied because put inserts lines.
    List<String> l = new ArrayList<>(Files.readAllLines(ini.toPath(), StandardCharsets.ISO_8859_1));

    // The fps index picks one column from each table: 0 gives battles 15, fields 30, world 20; 1
    // gives 60 everywhere; 2 gives 120.
    int fps = get(c, find("fps"));
    put(l, "Graphics", "BattleFPS", new String[] {"15", "60", "120"}[fps]);
    put(l, "Graphics", "FieldFPS", new String[] {"30", "60", "120"}[fps]);

    put(l, "Graphics", "WorldFPS", new String[] {"20", "60", "120"}[fps]);

    put(l, "Graphics", "WidescreenSupport", on(c, "widescreen"));

    // On writes 3, off writes 0.
    put(l, "Graphics", "SkipIntros", get(c, find("skip_intros")) != 0 ? "3" : "0");

    put(l, "Cheats", "Enabled", on(c, "boosters"));
    // Index 0 to 3 becomes factor 2 to 5, matching the 2x to 5x choices.
    put(l, "Cheats", "SpeedFactor", String.valueOf(get(c, find("speed")) + 2));

    put(l, "Control", "TurboDialog", on(c, "turbo_dialog"));
    put(l, "Control", "SwapConfirmCancel", on(c, "swap_confirm"));

    put(l, "AnalogControl", "Enabled", on(c, "analog_run"));
    // Index 0 to 4 times 25 gives 0 to 100; index 3 writes 75.
    put(l, "Audio", "MusicVolume", String.valueOf(get(c, find("music_volume")) * 25));
    put(l, "Audio", "SoundVolume", String.valueOf(get(c, find("sound_volume")) * 25));

    // Replaces the file with the edited list.
    Files.write(ini.toPath(), l, StandardCharsets.ISO_8859_1);
  }

  /**
   * Turns a bool option into the ini's "1" or "0".
   */
  private static String on(Context c, String key) {
    return get(c, find(key)) != 0 ? "1" : "0";
  }

  /**
   * Sets one key in one section, adding the key or the whole section where missing.
   *
   * Comment lines are skipped; a new key goes after the section's last non-blank line.
   */
  static void put(List<String> l, String section, String key, String value) {
    // from becomes the section header's index; to becomes the next header's index, or the list
    // size if there is none.
    int from = -1, to = l.size();
    for (int i = 0; i < l.size(); i++) {
      String t = l.get(i).trim();
      if (t.startsWith("[") && t.endsWith("]")) {
        // Stops at the first header after the match, so only the first occurrence of a repeated
        // section is searched.
        if (from >= 0) {
          to = i;
          break;
        }
        // Matched case-insensitively, ignoring spaces inside the brackets.
        if (t.substring(1, t.length() - 1).trim().equalsIgnoreCase(section)) {
          from = i;
        }
      }
    }
    // A missing section is appended at the end, after a blank separator line, with the key as its
    // only entry.
    if (from < 0) {
      l.add("");
      l.add("[" + section + "]");
      l.add(key + " = " + value);
      return;
    }

    for (int i = from + 1; i < to; i++) {
      String t = l.get(i).trim();
      if (t.startsWith(";") || t.startsWith("#")) {
        continue;
      }
      int eq = t.indexOf('=');
      // eq > 0 rules out lines with an empty name. A match replaces the whole line, so its
      // indentation and any trailing text after the value are lost.
      if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
        l.set(i, key + " = " + value);
        return;
      }
    }

    // Backs up over trailing blank lines. With [Audio] at 0, MusicVolume at 1, a blank at 2 and
    // [Cheats] at 3, to is 3 and at stops at 2, so the new key goes right after MusicVolume. It
    // never moves back onto the header itself.
    int at = to;
    while (at > from + 1 && l.get(at - 1).trim().isEmpty()) {
      at--;
    }
    l.add(at, key + " = " + value);
  }
}
