/*
 * Carries a doctor's full profile: hospital details, certificates, service items and follow state.
 */
package com.rensanor.meixiaoya.data

/**
 * Every field is required, and the counts are strings, so parse them before doing arithmetic.
 */
data class DoctorResult(
    val certificates: ArrayList<Certificate>,
    val follow: Boolean,
    val goodProject: String,
    val hospitalAddress: String,
    val hospitalId: String,
    val hospitalName: String,
    val id: String,
    val image: Image,
    val introduction: String,
    val items: ArrayList<ServiceItem>,
    val level: String,
    val name: String,
    val qualificationNum: String,
    val appointmentNum: String,
    val caseNum: String,
    val loveCount: String,
    val comNum: String
)
