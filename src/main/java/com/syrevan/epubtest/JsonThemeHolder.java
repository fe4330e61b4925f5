/*
 * Plain holder whose constructor copies eight colour ints and two image names into package-private
 * fields, with no getters or checks.
 */
package com.syrevan.epubtest;

/**
 * One reader theme: its colours and the page background images under the shared images folder.
 * The name, the landscape image and the bookmark icon are given but not read.
 */
class JsonThemeHolder {
    int textColor;
    int backgroundColor;
    int progressColor;
    int sliderColor;
    int iconColor;
    int iconPressedColor;
    int selectorColor;
    int selectionColor;
    /**
     * Image names are stored exactly as given, with no folder added.
     */
    String pageImage;
    String doublePageImage;

    /**
     * Thirteen positional arguments, mostly runs of ints and of Strings, so two swapped colours or
     * image names still compile and only show up on screen.
     */
    JsonThemeHolder(String name, int textColor, int backgroundColor, int progressColor, int sliderColor, int iconColor,
            int iconPressedColor, int selectorColor, int selectionColor, String pageImage, String landscapeImage,
            String doublePageImage, int bookmarkIcon) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.progressColor = progressColor;
        this.sliderColor = sliderColor;
        this.iconColor = iconColor;
        this.iconPressedColor = iconPressedColor;
        this.selectorColor = selectorColor;
        this.selectionColor = selectionColor;
        this.pageImage = pageImage;
        this.doublePageImage = doublePageImage;
    }
}
