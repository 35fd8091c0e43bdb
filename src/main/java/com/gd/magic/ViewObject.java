package com.gd.magic;

/**
 * Marker for objects whose properties are shown to clients as they are.
 */
public interface ViewObject
{
}
