/*
 * Holds the shared MCSGoogleQueue passed to it; the constructor is package-private, so only
 * library code creates it.
 */
package com.my.mcsocial;

/**
 * Google Play Games leaderboards; its calls run on the queue of MCSGoogleGames.
 */
public class MCSGoogleGamesLeaderboards {
    private final MCSGoogleQueue mQueue;

    MCSGoogleGamesLeaderboards(MCSGoogleQueue queue) {
        mQueue = queue;
    }
}
