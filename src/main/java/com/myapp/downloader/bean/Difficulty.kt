/*
 * Holds one difficulty record as an immutable value type with no logic of its own.
 */
package com.myapp.downloader.bean

/**
 * Kotlin generates equals, hashCode, copy and componentN over every property in declaration order,
 * and since none is nullable or defaulted, each constructor call must supply all values.
 */
data class Difficulty(
    val beatmapset_id: Int,
    val beatmap_id: Int,
    val approved: Int,
    val total_length: Int,
    val hit_length: Int,
    val version: String,
    val file_md5: String,
    val diff_size: Float,
    val diff_overall: Float,
    val diff_approach: Float,
    val diff_drain: Float,
    val mode: Int,
    val approved_date: String,
    val last_update: String,
    val artist: String,
    val title: String,
    val creator: String,
    val bpm: Float,
    val source: String,
    val tags: String,
    val genre_id: Int,
    val language_id: Int,
    val favourite_count: Int,
    val playcount: Int,
    val passcount: Int,
    val max_combo: Int,
    val difficultyrating: Float
)
