/*
 * Immutable record of one hospital's details, pairing counts held as strings with image lists for
 * certificates, honours and scenes.
 */
package com.rensanor.meixiaoya.data

/**
 * Only hospitalLogo may be null, and coms is a mutable ArrayList while the other collections are
 * read-only Lists.
 */
data class HospitalDetailResult(
    val address: String,
    val areaSize: String,
    val caseCount: String,
    val certificates: List<Image>,
    val cureNum: String,
    val description: String,
    val diaries: List<Diarys>,
    val doctorBaseInfos: List<DoctorBaseInfo>,
    val doctorCount: String,
    val established: Long,
    val fansCount: String,
    val honours: List<Image>,
    val hospitalLogo: Image?,
    val id: String,
    val introduction: String,
    val name: String,
    val operatNum: String,
    val qualification: String,
    val reservationCount: String,
    val scenes: List<Image>,
    val coms: ArrayList<HospCom>
)
