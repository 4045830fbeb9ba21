package com.ralnevan.android.social.common;

/**
 * A leaderboard, as the engine answers with it.
 */
public class LeaderboardResponse {
}
