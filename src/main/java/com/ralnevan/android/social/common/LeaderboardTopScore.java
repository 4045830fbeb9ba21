package com.ralnevan.android.social.common;

/**
 * A score on a leaderboard, as the engine answers with it.
 */
public class LeaderboardTopScore {
}
