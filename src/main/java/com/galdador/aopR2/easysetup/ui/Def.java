/*
 * Holds a shared constant: the file name of an icon font.
 */
package com.galdador.aopR2.easysetup.ui;

public class Def {
    public static final String ICON_FONT_NAME = "fontello.ttf";
}
