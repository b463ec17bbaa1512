// Stand-in for the app's backend: the in-memory data of BackendServer, loaded from seed.json.
package backendstub

import com.google.gson.Gson
import java.io.InputStreamReader

const val HOUR = 3_600_000L

// Every class has defaults on all fields, so Gson builds it with the no-arg constructor and keeps them.
class User(var id: Long = 0, var phone: String = "", var name: String = "", var gender: String = "0", var age: String = "",
           var headImage: String = "", var remark: String = "", var wxOpenId: String = "", var lat: String = "", var lon: String = "")

class Category(var id: Long = 0, var pid: Long = 0, var name: String = "", var image: String = "", var top: Boolean = false)

class District(var id: Long = 0, var city: String = "", var name: String = "", var slogan: String = "", var lat: Double = 0.0, var lon: Double = 0.0)

class Hospital(var id: Long = 0, var districtId: Long = 0, var name: String = "", var address: String = "", var logo: String = "",
               var lat: Double = 0.0, var lon: Double = 0.0, var established: Long = 0, var areaSize: String = "", var cureNum: Int = 0,
               var operatNum: Int = 0, var qualification: String = "", var description: String = "", var introduction: String = "",
               var recommend: Boolean = false, var certificates: List<String> = listOf(), var honours: List<String> = listOf(),
               var scenes: List<String> = listOf())

class Cert(var id: Long = 0, var type: String = "", var issueUnit: String = "", var issueDate: Long = 0, var no: String = "", var image: String = "")

class Doctor(var id: Long = 0, var hosId: Long = 0, var name: String = "", var level: String = "", var head: String = "",
             var introduction: String = "", var goodProject: String = "", var qualificationNum: String = "", var certificates: List<Cert> = listOf())

// kind 0 normal, 1 group-buy, 2 bargain; a variant names its normal commodity in baseId and takes the rest from it at load.
data class Commodity(var id: Long = 0, var kind: Int = 0, var baseId: Long = 0, var itemId: Long = 0, var hosId: Long = 0, var docId: Long = 0,
                     var name: String = "", var intro: String = "", var description: String = "", var images: List<String> = listOf(),
                     var descImage: String = "", var originalPrice: Double = 0.0, var currentPrice: Double = 0.0, var prepayments: Double = 0.0,
                     var payMethod: String = "1,0", var lookCount: Int = 0, var piecePrice: Double = 0.0, var peopleCount: Int = 0,
                     var pieceHours: Int = 24, var bargainPrice: Int = 0, var bargainCount: Int = 0, var bargainHours: Int = 48)

class Section(var title: String = "", var comIds: List<Long> = listOf())
class Banner(var id: Long = 0, var title: String = "", var image: String = "", var color: String = "", var kind: Int = 1,
             var content: String = "", var sections: List<Section> = listOf(), var hosIds: List<Long> = listOf())

class WxGroup(var id: Long = 0, var name: String = "", var image: String = "")
class Stage(var id: Long = 0, var name: String = "")

// type 0 deposit / 1 balance; useType 0 all / 1 bargain / 2 group-buy; endTime null = no limit.
class Coupon(var id: Long = 0, var name: String = "", var amount: Double = 0.0, var minPoint: Double = 0.0, var type: Int = 0,
             var useType: Int = 0, var startTime: Long = 0, var endTime: Long? = null, var issueNum: Int = 100)
// status 1 unused / 2 used (3 expired is derived from the coupon's endTime)
class UserCoupon(var id: Long = 0, var userId: Long = 0, var couponId: Long = 0, var status: Int = 1, var orderId: Long = 0)

class OrderItem(var id: Long = 0, var comId: Long = 0, var count: Int = 1, var price: Double = 0.0)
// status 0 awaiting deposit, 1 awaiting balance, 2 completed, 3 closed, 4 refund requested, 5 refund failed, 6 refunded, 7 pay failed
class Order(var id: Long = 0, var tradeId: String = "", var userId: Long = 0, var hosId: Long = 0, var type: String = "0",
            var status: Int = 0, var payMethod: String = "1,0", var payType: String = "0", var prePrice: Double = 0.0,
            var afterPrice: Double = 0.0, var totalPrice: Double = 0.0, var couponIds: List<Long> = listOf(), var createTime: Long = 0,
            var payTime: Long = 0, var deleted: Boolean = false, var items: List<OrderItem> = listOf())

// a group-buy group: status 1 forming, 2 formed, 3 failed
class PieceGroup(var id: Long = 0, var comId: Long = 0, var members: MutableList<Long> = mutableListOf(), var status: Int = 1,
                 var createTime: Long = 0, var endTime: Long = 0)

class Cut(var userId: Long = 0, var price: Int = 0, var time: Long = 0)
// status 1 active, 2 bought, 3 expired
class Bargain(var id: Long = 0, var userId: Long = 0, var comId: Long = 0, var status: Int = 1, var createTime: Long = 0,
              var expireTime: Long = 0, var cuts: MutableList<Cut> = mutableListOf())

// an ordinary diary, or one entry of a transformation diary (changeId set)
class Diary(var id: Long = 0, var userId: Long = 0, var title: String = "", var content: String = "", var images: List<String> = listOf(),
            var comId: Long = 0, var changeId: Long = 0, var stageId: Long = 0, var createTime: Long = 0, var lookNum: Int = 0)
class ChangeDiary(var id: Long = 0, var userId: Long = 0, var orderComId: Long = 0, var comId: Long = 0, var hosId: Long = 0,
                  var docId: Long = 0, var front: String = "", var side45: String = "", var side: String = "",
                  var createTime: Long = 0, var lookNum: Int = 0)
class Comment(var id: Long = 0, var diaryId: Long = 0, var userId: Long = 0, var parentId: Long = 0, var content: String = "", var createTime: Long = 0)
// type 0 diary (ordinary or transformation), 1 comment
class Like(var userId: Long = 0, var type: Int = 0, var targetId: Long = 0)
// type 0 a user, 1 a doctor
class Follow(var followerId: Long = 0, var followedId: Long = 0, var type: Int = 0)
class Message(var id: Long = 0, var userId: Long = 0, var content: String = "", var createTime: Long = 0, var read: Boolean = false)
class CartLine(var id: Long = 0, var userId: Long = 0, var comId: Long = 0, var count: Int = 1, var createTime: Long = 0)
class Collect(var id: Long = 0, var userId: Long = 0, var comId: Long = 0, var createTime: Long = 0)
class Feedback(var id: Long = 0, var userId: Long = 0, var content: String = "", var createTime: Long = 0)
class ChatLine(var id: Long = 0, var userId: Long = 0, var peerId: String = "0", var fromMe: Int = 1, var content: String = "", var createTime: Long = 0)

class Supplement(var charges: List<Map<String, String>> = listOf(), var welfares: List<Map<String, String>> = listOf(),
                 var processes: List<Map<String, String>> = listOf(), var buyExplains: List<Map<String, String>> = listOf(),
                 var operationKnows: List<Map<String, String>> = listOf())
class Config(var couponBanner: String = "", var rule: String = "", var feedback: Map<String, String> = mapOf(),
             var supplement: Supplement = Supplement())

/** All data; seed.json has the same field names. Times in seed.json are hours from start (negative = past). */
class Store(
    var users: MutableList<User> = mutableListOf(), var categories: MutableList<Category> = mutableListOf(),
    var districts: MutableList<District> = mutableListOf(), var hospitals: MutableList<Hospital> = mutableListOf(),
    var doctors: MutableList<Doctor> = mutableListOf(), var commodities: MutableList<Commodity> = mutableListOf(),
    var banners: MutableList<Banner> = mutableListOf(), var groups: MutableList<WxGroup> = mutableListOf(),
    var stages: MutableList<Stage> = mutableListOf(), var coupons: MutableList<Coupon> = mutableListOf(),
    var userCoupons: MutableList<UserCoupon> = mutableListOf(), var orders: MutableList<Order> = mutableListOf(),
    var pieces: MutableList<PieceGroup> = mutableListOf(), var bargains: MutableList<Bargain> = mutableListOf(),
    var diaries: MutableList<Diary> = mutableListOf(), var changeDiaries: MutableList<ChangeDiary> = mutableListOf(),
    var comments: MutableList<Comment> = mutableListOf(), var likes: MutableList<Like> = mutableListOf(),
    var follows: MutableList<Follow> = mutableListOf(), var messages: MutableList<Message> = mutableListOf(),
    var carts: MutableList<CartLine> = mutableListOf(), var collects: MutableList<Collect> = mutableListOf(),
    var feedbacks: MutableList<Feedback> = mutableListOf(), var chats: MutableList<ChatLine> = mutableListOf(),
    var config: Config = Config()
) {
    @Transient var lastId = 100000L          // seed ids stay below this; every new row of any kind takes the next one
    @Transient val codes = HashMap<String, Pair<String, Long>>()   // phone -> SMS code, expiry
    @Transient val tokens = HashSet<String>()                      // upload tokens issued
    @Transient val files = HashMap<String, ByteArray>()            // uploaded files by sha1

    fun nextId() = ++lastId
    fun user(id: Long) = users.find { it.id == id }
    fun com(id: Long) = commodities.find { it.id == id }
    fun hos(id: Long) = hospitals.find { it.id == id }
    fun doc(id: Long) = doctors.find { it.id == id }
    fun city(h: Hospital?) = districts.find { it.id == h?.districtId }?.city ?: ""

    /** A commodity and its group-buy and bargain variants are one family, named by the normal one's id. */
    fun family(c: Commodity?) = if (c == null) 0L else if (c.baseId == 0L) c.id else c.baseId
    fun sameFamily(comId: Long, c: Commodity) = comId != 0L && family(com(comId)) == family(c)

    /** The group-buy (kind 1) or bargain (kind 2) variant of a commodity's family, if any. */
    fun variant(c: Commodity, kind: Int) = commodities.find { it.kind == kind && family(it) == family(c) }

    /** Unit price of a commodity as bought in the given way. */
    fun price(c: Commodity) = if (c.kind == 1) c.piecePrice else c.currentPrice

    /** Closes what has run out of time: unpaid orders after 30 min, groups and bargains after their end. */
    fun expire(now: Long = System.currentTimeMillis()) {
        orders.filter { it.status == 0 && now > it.createTime + HOUR / 2 }.forEach { closeOrder(it, 3) }
        pieces.filter { it.status == 1 && now > it.endTime }.forEach { it.status = 3 }
        bargains.filter { it.status == 1 && now > it.expireTime }.forEach { it.status = 3 }
    }

    /** Closes an unpaid order (or marks a paid one) and gives unpaid orders' coupons back. */
    fun closeOrder(o: Order, status: Int) {
        if (o.status == 0 || o.status == 7) userCoupons.filter { it.id in o.couponIds }.forEach { it.status = 1; it.orderId = 0 }
        o.status = status
    }

    companion object {
        fun load(now: Long = System.currentTimeMillis()): Store {
            val stream = BackendServer::class.java.getResourceAsStream("/backendstub/seed.json") ?: return Store()
            val s = InputStreamReader(stream, Charsets.UTF_8).use { Gson().fromJson(it, Store::class.java) }
            fun at(h: Long) = now + h * HOUR
            s.commodities.replaceAll { v ->
                val b = s.commodities.find { it.id == v.baseId && v.baseId != 0L } ?: return@replaceAll v
                b.copy(id = v.id, kind = v.kind, baseId = b.id, piecePrice = v.piecePrice, peopleCount = v.peopleCount,
                    pieceHours = v.pieceHours, bargainPrice = v.bargainPrice, bargainCount = v.bargainCount,
                    bargainHours = v.bargainHours, lookCount = v.lookCount)
            }
            s.coupons.forEach { it.startTime = at(it.startTime); it.endTime = it.endTime?.let(::at) }
            s.orders.forEach { it.createTime = at(it.createTime); if (it.payTime != 0L) it.payTime = at(it.payTime) }
            s.pieces.forEach { it.createTime = at(it.createTime); it.endTime = at(it.endTime) }
            s.bargains.forEach { b -> b.createTime = at(b.createTime); b.expireTime = at(b.expireTime); b.cuts.forEach { it.time = at(it.time) } }
            s.diaries.forEach { it.createTime = at(it.createTime) }
            s.changeDiaries.forEach { it.createTime = at(it.createTime) }
            s.comments.forEach { it.createTime = at(it.createTime) }
            s.messages.forEach { it.createTime = at(it.createTime) }
            return s
        }
    }
}
