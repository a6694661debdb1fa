package com.briroro.recorder;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The item animator of the chat history and music lists: RecyclerView's default fades and moves;
 * a list that must act when an added item has settled overrides onAddFinished.
 */
public class ChatItemAnimator extends DefaultItemAnimator {
}
