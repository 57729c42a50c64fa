package com.calvovo.mp3;

/** The audio cache as the screens hold it; AudioCacheService is the one that implements it. */
public interface AudioCacheApi {
}
