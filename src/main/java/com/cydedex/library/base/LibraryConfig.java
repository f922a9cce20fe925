package com.cydedex.library.base;

/**
 * <p>Build-wide choices of the base library.</p>
 */
public class LibraryConfig {

    /**
     * Whether screens use the white theme (light title bars).
     */
    public static final boolean IS_USE_WHITE_THEME = false;
}
