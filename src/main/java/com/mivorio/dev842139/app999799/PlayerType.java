/*
 * A single-value enum: STREAM is the only playing mode it offers.
 */
package com.mivorio.dev842139.app999799;

/**
 * How tracks are played: streamed by the app's own player.
 */
public enum PlayerType {
   STREAM
}
