package com.welrevik.commons;

/**
 * Marker interface of the Welrevik components.
 */
public interface WelrevikMessages {
}
