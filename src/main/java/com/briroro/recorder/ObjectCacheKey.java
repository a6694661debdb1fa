/*
 * Lets any non-null object act as a Glide cache key. Memory-cache equality and hashing delegate to
 * the object, while the disk cache key is built from the text of its toString.
 */
package com.briroro.recorder;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public class ObjectCacheKey implements Key {
    private final Object object;

    public ObjectCacheKey(Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public String toString() {
        return "ReplaceGlideCacheKey{" +
                "object=" + object +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectCacheKey) {
            ObjectCacheKey other = (ObjectCacheKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // reset discards any bytes already written to the digest, so the disk key depends only on
        // toString. Objects that are equal but print differently get separate disk entries.
        digest.reset();
        digest.update(object.toString().getBytes(Key.CHARSET));
    }
}
