/*
 * Implemented by SingletonC, which supplies injectMainApplication to fill MainApplication's
 * injected members.
 */
package com.melbenex;

public interface MainApplication_GeneratedInjector {
  void injectMainApplication(MainApplication mainApplication);

}
