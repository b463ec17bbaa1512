/*
 * Groups count values kept as strings; only the two follow counts may be null.
 */
package com.rensanor.meixiaoya.data

data class UserFollowNo(
        val couponCount: String,
        val diaryCount: String,
        val followCount: String?,
        val followedCount: String?,
        val diaryLoveCount: String
)
