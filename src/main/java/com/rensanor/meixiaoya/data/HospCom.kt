/*
 * Defines one immutable data class that gathers an item's prices, counters, hospital and doctor
 * text, images, recommended doctors, user reviews and collection state into a single value.
 */
package com.rensanor.meixiaoya.data

/**
 * Six properties (docId, hisDoctors, commodityImageList, comDiaryVos, descriptionImageInfo,
 * collectId) have no default, so every construction must pass them. All others fall back to 0,
 * false or an empty string. Prices are held as strings, and isCollect is an Int while recommend is
 * a Boolean.
 */
data class HospCom(
    val cureNum: Int = 0,//    治疗数
    val originalPrice: String = "",//    原价
    val shelvesStatus: Int = 0,
    val docId: String,
    val description: String = "",
    val recommend: Boolean = false,//推荐  true--推荐
    val hisDoctors: List<HisDoctorsItem>,//推荐医生list  列表
    val title: String = "",//    标题
    val type: Int = 0,//    类型
    val commodityImageList: ArrayList<Image>,//    详情轮播图
    val docName: String = "",
    val itemName: String = "",//    附属项目1（转化）
    val balance: String = "",
    val appointmentNum: Int = 0,//    预约人数
    val payMethod: String = "",//    优惠方式
    val comDiaryVos: List<ComDiaryVosItem>,//    用户点评
    val id: String = "",//    项目id
    val hosName: String = "",//    医院名称
    val areaSize: String = "",//    地区大小
    val introduction: String = "",
    val operatNum: Int = 0,//    点评人数
    val established: String = "",
    val commodityImage: String = "",//    列表展示图片
    val descriptionImageInfo: Image,//    介绍图片
    val caseNum: Int = 0,//    案例数
    val collectId: String,//    收藏id
    val isCollect: Int = 0,
    val currentPrice: String = "",//    现价

    val hosId: String = "",

    val itemId: String = "",

    val qualification: String = "",
    val name: String = "",
    val docLevel: String = "",
    val prepayments: String = "",//    预留价格
    val descriptionImage: String = "",//    介绍图片
    val hosIntroduction: String = "",//    医院介绍
    val lookCount: Int = 0
)
