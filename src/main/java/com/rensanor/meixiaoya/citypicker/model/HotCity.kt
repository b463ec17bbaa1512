package com.rensanor.meixiaoya.citypicker.model

/**
 * 热门城市，分组固定为 "热门城市"
 */
class HotCity(name: String, province: String, code: String) : City(name, province, "热门城市", code)
