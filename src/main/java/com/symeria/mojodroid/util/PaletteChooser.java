package com.symeria.mojodroid.util;

import android.support.annotation.ColorRes;

import java.util.Random;

/**
 * Background colours for the letter avatars.
 */
public class PaletteChooser {

  private static final int[] PALETTE = {
      android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
      android.R.color.holo_purple, android.R.color.holo_red_dark
  };
  private static final Random RANDOM = new Random();

  public static @ColorRes int getColorInt() {
    return PALETTE[RANDOM.nextInt(PALETTE.length)];
  }
}
