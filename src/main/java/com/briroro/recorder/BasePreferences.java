package com.briroro.recorder;

/** The same preference base as PreferenceStore, under the name part of the code gives it. */
public abstract class BasePreferences extends PreferenceStore {
}
