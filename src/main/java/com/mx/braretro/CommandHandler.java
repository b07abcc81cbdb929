package com.mx.braretro;

/**
 * Marks a type that takes the browser's commands.
 */
public interface CommandHandler {
}
