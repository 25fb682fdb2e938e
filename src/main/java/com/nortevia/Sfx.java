/*
 * Loads three menu sounds into one shared SoundPool and plays them on request, if the menu_sounds
 * setting is on. The pool and id map are static, so one load serves later calls. A sound whose
 * .ogg file is missing is never registered and play skips it.
 */
package com.nortevia;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * FF9's own menu sounds, played from ui-sounds/ in the game install.
 *
 * The cursor, the cancel and the buzzer, each loaded from a file named by its number.
 */
final class Sfx {

  /**
   * Each number is also the file name: CURSOR loads 103.ogg.
   */
  static final int CURSOR = 103;
  static final int CANCEL = 101;
  static final int BUZZER = 102;

  private static SoundPool pool;
  /**
   * Maps a sound number to its SoundPool sample id.
   */
  private static final Map<Integer, Integer> ids = new HashMap<>();

  private Sfx() {}

  static File dir(Context c) {
    return new File(new GameInstall(c).files, "ui-sounds");
  }

  static void load(Context c) {
    // Created once, with up to three streams playing at the same time.
    if (pool == null) {
      pool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
              new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    }
    for (int key : new int[] {CURSOR, CANCEL, BUZZER}) {
      // Sounds already loaded are skipped, so calling load again only picks up files that have
      // appeared since.
      if (ids.containsKey(key)) {
        continue;
      }
      File f = new File(dir(c), key + ".ogg");
      if (f.isFile()) {
        ids.put(key, pool.load(f.getPath(), 1));
      }
    }
  }

  static void play(Context c, int key) {
    // Same key as the menu_sounds option; default true matches its def of 1.
    if (!Settings.prefs(c).getBoolean("menu_sounds", true)) {
      return;
    }
    Integer id = ids.get(key);
    if (pool != null && id != null) {
      // Left and right volume 0.8, priority 1, no loop, normal rate.
      pool.play(id, 0.8f, 0.8f, 1, 0, 1f);
    }
  }
}
