/*
 * Section indicator contract: set the current section, follow scroll progress, and fade to a
 * target alpha.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator {
    void setSection(Object section);

    void setProgress(float scrollProgress);

    void animateAlpha(float targetAlpha);
}
