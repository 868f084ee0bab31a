/*
 * Holds the shared MCSGoogleQueue passed to it; the constructor is package-private, so only
 * library code creates it.
 */
package com.my.mcsocial;

/**
 * Google Play Games achievements; its calls run on the queue of MCSGoogleGames.
 */
public class MCSGoogleGamesAchievements {
    private final MCSGoogleQueue mQueue;

    MCSGoogleGamesAchievements(MCSGoogleQueue queue) {
        mQueue = queue;
    }
}
