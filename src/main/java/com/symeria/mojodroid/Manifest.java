/*
 * Declares the single permission name constant, C2D_MESSAGE, as a string.
 */
package com.symeria.mojodroid;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.mojoreporter.indymojo.permission.C2D_MESSAGE";
  }
}
