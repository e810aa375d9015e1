package com.melmeza.anuelaa;

/** How podcast episodes are played: streamed from their uri. */
public enum PlaybackType { STREAM }
