package com.ralnevan.android.social;

/**
 * The paging of a list the engine answers with.
 */
public class PagingResult {
}
