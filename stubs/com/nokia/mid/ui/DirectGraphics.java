/*
 * Stand-in for Nokia UI DirectGraphics (the type only).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
