package com.gd.magic;

/**
 * Marker for classes and interfaces registered as services.
 */
public interface Service
{
}
