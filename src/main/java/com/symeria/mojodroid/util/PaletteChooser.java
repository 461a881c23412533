package com.symeria.mojodroid.util;

import android.support.annotation.ColorRes;

import com.symeria.mojodroid.R;

import java.util.Random;

/**
 * Background colours for the letter avatars.
 */
public class PaletteChooser {

  private static final int[] PALETTE = {
      R.color.palette_red, R.color.palette_purple, R.color.palette_blue,
      R.color.palette_teal, R.color.palette_orange, R.color.palette_brown
  };
  private static final Random RANDOM = new Random();

  public static @ColorRes int getColorInt() {
    return PALETTE[RANDOM.nextInt(PALETTE.length)];
  }
}
