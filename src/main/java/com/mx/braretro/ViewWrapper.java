package com.mx.braretro;

/**
 * Marks a type that stands for a view of the browser's window.
 */
public interface ViewWrapper {
}
