package com.ralrovik.libator;

/**
 * the platform specific objects behind Factory
 */
public interface SystemFactory {
    Configuration getConfig();

    Object getActivity();

    Object getContext();
}
