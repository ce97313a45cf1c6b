package com.zennolor.ap.hebd.ford.api2.response;

/**
 * Genre codes that the ranking requests send in their "genre" field: the broadcast genre numbers,
 * with "" for every genre.
 */
public class RankGenre {
    public static final String DEFAULT_GENRE = "";
    public static final String GENRE_DRAMA = "3";
    public static final String GENRE_ANIME = "7";
}
