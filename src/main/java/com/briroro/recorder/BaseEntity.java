/*
 * Abstract base that adds nothing to LiveStreamManager; subclasses inherit its behaviour
 * unchanged.
 */
package com.briroro.recorder;

public abstract class BaseEntity extends LiveStreamManager {
}
