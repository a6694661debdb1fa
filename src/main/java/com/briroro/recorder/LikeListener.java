/*
 * Two callbacks for like and unlike, each given the LikeButton concerned.
 */
package com.briroro.recorder;

import com.briroro.recorder.module.rate.like.LikeButton;

public interface LikeListener {
    void onLike(LikeButton likeButton);
    void onUnlike(LikeButton likeButton);
}
