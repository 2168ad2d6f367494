package com.dradania.casiolib.util;

import android.database.CursorWindow;

/**
 * Makes a CursorWindow of a given size (API 28 and later).
 */
class CursorWindowHelper {

    static CursorWindow create(String aName, long aBytes) {
        return new CursorWindow(aName, aBytes);
    }
}
