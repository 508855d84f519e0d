package com.torlemex.musicbox.player.events;

/**
 * The player event type that the providers and lists post.
 */
public interface PlayerEvent2 extends PlayerEvent {
}
