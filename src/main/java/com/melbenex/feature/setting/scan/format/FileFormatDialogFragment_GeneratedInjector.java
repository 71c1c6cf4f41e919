/*
 * Interface Hilt's generated component implements to inject FileFormatDialogFragment fields.
 */
package com.melbenex.feature.setting.scan.format;

public interface FileFormatDialogFragment_GeneratedInjector {
  void injectFileFormatDialogFragment(FileFormatDialogFragment fileFormatDialogFragment);
}
