/*
 * Declares the single method used to inject dependencies into a MainActivity.
 */
package com.melbenex.feature.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
