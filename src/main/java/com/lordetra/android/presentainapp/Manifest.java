/*
 * Holds the string constant naming the app's C2D_MESSAGE permission.
 */
package com.lordetra.android.presentainapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lordetra.android.presentainapp.permission.C2D_MESSAGE";
  }
}
