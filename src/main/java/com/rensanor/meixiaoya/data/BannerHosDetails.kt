/*
 * Immutable holder for one hospital's detail fields; being a data class, it gets generated value
 * equality and copy().
 */
package com.rensanor.meixiaoya.data

/**
 * Counts such as caseCount, loveCount, operatNum and totalSale are typed String while cureNum is
 * Int, so arithmetic needs conversion; doctor and certificate data are single strings, not lists.
 */
data class BannerHosDetails(
    val address: String,                        //详细地址
    val areaSize: String,                       //详细面积
    val busId: String,
    val busName: String,
    val caseCount: String,                      //案例
    val city: String,                           //城市
    val cureNum: Int,
    val description: String,                    //医院介绍
    val established: Long,                      //医院成立的时间
    val hisDoctorDtos: String,                  //医生信息
    val hisHosCertificateDtos: String,          //医院资质
    val hospitalLogo: String,                   //医院图片
    val hospitalLogoInfo: Image,                //上面那个图的description
    val id: String,
    val introduction: String,                   //医院简介
    val ispart: String,
    val loveCount: String,
    val name: String,                           //医院名称
    val operatNum: String,
    val permission: String,
    val qualification: String,
    val reservationCount: String,
    val title: String,
    val totalSale: String,
    val userId: String
)
