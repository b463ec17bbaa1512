// Stand-in for the app's backend: builds the reply shapes the app's data/*.kt classes decode.
// Every field is sent (Gson leaves a missing one null); ids go out as text, times as epoch ms.
package backendstub

import kotlin.math.*

open class Views(val s: Store) {

    fun img(key: String) = mapOf("createdTime" to "", "id" to key, "imageBucket" to "", "imageFsize" to "0", "imageHash" to key, "imageKey" to key)
    fun money(d: Double): String = if (d == floor(d)) d.toLong().toString() else String.format("%.2f", d)
    fun url(r: Req, key: String) = "http://${r.host}/img/$key"

    // ---- derived counts ----
    fun diaryCount(c: Commodity) = s.diaries.count { it.changeId == 0L && s.sameFamily(it.comId, c) } + s.changeDiaries.count { s.sameFamily(it.comId, c) }
    fun likes(target: Long, type: Int = 0) = s.likes.count { it.type == type && it.targetId == target }
    fun liked(u: Long, target: Long, type: Int = 0) = s.likes.any { it.userId == u && it.type == type && it.targetId == target }
    fun follows(a: Long, b: Long, type: Int = 0) = s.follows.any { it.followerId == a && it.followedId == b && it.type == type }
    fun docAppointments(d: Long) = s.orders.count { o -> o.items.any { s.com(it.comId)?.docId == d } }
    fun docCases(d: Long) = s.changeDiaries.count { it.docId == d }
    fun docFans(d: Long) = s.follows.count { it.type == 1 && it.followedId == d }
    fun hosCases(h: Long) = s.changeDiaries.count { it.hosId == h } + s.diaries.count { it.changeId == 0L && it.comId != 0L && s.com(it.comId)?.hosId == h }
    fun userDiaries(u: Long) = s.diaries.count { it.userId == u && it.changeId == 0L } + s.changeDiaries.count { it.userId == u }
    fun commentCount(diaryIds: List<Long>) = s.comments.count { it.diaryId in diaryIds }
    fun entries(cd: ChangeDiary) = s.diaries.filter { it.changeId == cd.id }.sortedBy { it.createTime }
    /** What is paid in advance: the whole price for payMethod "0,…" (full payment), else the deposit. */
    fun deposit(c: Commodity, unit: Double = s.price(c)) = if (c.payMethod.startsWith("0")) unit else min(c.prepayments, unit)
    fun balance(c: Commodity) = s.price(c) - deposit(c)
    fun bargainNow(b: Bargain) = (s.com(b.comId)?.currentPrice?.toInt() ?: 0) - b.cuts.sumOf { it.price }
    fun lowest(c: Commodity) = c.currentPrice.toInt() - c.bargainPrice * c.bargainCount

    /** Metres from the request's latitude/longitude to a hospital, or null when the request has none. */
    fun distance(r: Req, h: Hospital?): Double? {
        val lat = r.s("latitude").toDoubleOrNull() ?: return null
        val lon = r.s("longitude").toDoubleOrNull() ?: return null
        if (h == null) return null
        val dLat = Math.toRadians(h.lat - lat); val dLon = Math.toRadians(h.lon - lon)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(h.lat)) * sin(dLon / 2).pow(2)
        return 6371000 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // ---- users ----
    fun userInfo(u: User) = mapOf("age" to u.age, "gender" to u.gender, "headImage" to u.headImage, "name" to u.name, "phone" to u.phone, "remark" to u.remark)
    fun userRow(u: User) = mapOf("gender" to (u.gender.toIntOrNull() ?: 0), "headImage" to u.headImage, "name" to u.name,
        "userId" to "${u.id}", "remark" to u.remark)

    // ---- commodities ----
    fun comRow(c: Commodity, r: Req): Map<String, Any?> {
        val h = s.hos(c.hosId)
        return mapOf("balance" to money(balance(c)), "commodityImage" to c.images.firstOrNull().orEmpty(), "commodityImageList" to c.images.map(::img),
            "currentPrice" to money(s.price(c)), "diaryCount" to "${diaryCount(c)}", "distance" to (distance(r, h)?.toInt()?.toString() ?: ""),
            "docId" to "${c.docId}", "docName" to s.doc(c.docId)?.name.orEmpty(), "hosId" to "${c.hosId}", "hosName" to h?.name.orEmpty(),
            "id" to "${c.id}", "introduction" to c.intro, "itemId" to "${c.itemId}", "lookCount" to "${c.lookCount}", "modifiedTime" to "",
            "name" to c.name, "originalPrice" to money(c.originalPrice), "prepayments" to money(deposit(c)), "shelvesStatus" to "0")
    }

    fun hisDoctor(d: Doctor) = mapOf("appointmentNum" to docAppointments(d.id), "caseNum" to docCases(d.id), "createTime" to 0L, "docStatus" to 0,
        "goodProject" to d.goodProject, "headImage" to d.head, "hosId" to "${d.hosId}", "id" to "${d.id}", "introduction" to d.introduction,
        "level" to d.level, "loveCount" to docFans(d.id), "modifiedTime" to 0L, "name" to d.name, "qualificationNum" to d.qualificationNum)

    fun comDiaryVo(d: Diary, viewer: Long): Map<String, Any?> {
        val u = s.user(d.userId)
        return mapOf("diaryId" to "${d.id}", "userId" to "${d.userId}", "userName" to u?.name.orEmpty(), "userHeadImage" to u?.headImage.orEmpty(),
            "userHeadImageInfo" to u?.headImage.orEmpty(), "image" to d.images.firstOrNull().orEmpty(), "imageList" to d.images,
            "content" to d.content, "commentCount" to "${commentCount(listOf(d.id))}", "lookNum" to "${d.lookNum}", "love" to "${likes(d.id)}",
            "hasFollow" to follows(viewer, d.userId))
    }

    /** Open groups of a group-buy commodity, as the detail screen lists them. */
    fun openPieces(c: Commodity, r: Req) = s.pieces.filter { it.comId == c.id && it.status == 1 }.map { p ->
        val leader = s.user(p.members.first())
        mapOf("endTime" to p.endTime, "id" to "${p.id}", "image" to url(r, leader?.headImage.orEmpty()), "name" to leader?.name.orEmpty(),
            "peopleNum" to "${max(0, c.peopleCount - p.members.size)}", "userId" to "${leader?.id}")
    }

    fun comDetail(c: Commodity, viewer: Long, r: Req): Map<String, Any?> {
        val h = s.hos(c.hosId); val d = s.doc(c.docId) ?: s.doctors.first { it.hosId == c.hosId }
        val collect = s.collects.find { it.userId == viewer && it.comId == c.id }
        return mapOf("appointmentNum" to "${c.lookCount}", "areaSize" to h?.areaSize.orEmpty(), "balance" to balance(c),
            "bargainCount" to c.bargainCount, "bargainPrice" to c.bargainPrice, "bargainTime" to "${c.bargainHours}", "caseNum" to "${diaryCount(c)}",
            "collectId" to (collect?.id?.toString() ?: ""), "comDiaryVos" to s.diaries.filter { it.changeId == 0L && s.sameFamily(it.comId, c) }
                .sortedByDescending { it.createTime }.map { comDiaryVo(it, viewer) },
            "commodityImage" to c.images.firstOrNull().orEmpty(), "commodityImageList" to c.images.map(::img), "createTime" to "",
            "cureNum" to "${h?.cureNum}", "currentPrice" to money(c.currentPrice), "description" to c.description, "descriptionImage" to c.descImage,
            "descriptionImageInfo" to img(c.descImage), "diaryCount" to "${diaryCount(c)}", "docId" to "${d.id}", "docLevel" to d.level,
            "docName" to d.name, "established" to (h?.established ?: 0L), "hisDoctors" to listOf(hisDoctor(d)), "hosId" to "${c.hosId}",
            "hosIntroduction" to h?.introduction.orEmpty(), "hosName" to h?.name.orEmpty(), "id" to "${c.id}", "introduction" to c.intro,
            "isCollect" to (if (collect != null) 1 else 0), "itemId" to "${c.itemId}", "lookCount" to "${c.lookCount}", "modifiedTime" to 0L,
            "name" to c.name, "operatNum" to "${h?.operatNum}", "originalPrice" to money(c.originalPrice), "payMethod" to c.payMethod,
            "prepayments" to deposit(c), "qualification" to h?.qualification.orEmpty(), "recommend" to "0", "shelvesStatus" to 0,
            "type" to c.kind, "peopleCount" to "${c.peopleCount}", "piecePrice" to money(c.piecePrice),
            "pieceNum" to "${s.pieces.filter { it.comId == c.id }.sumOf { it.members.size }}", "pieceTime" to "${c.pieceHours}",
            "twoPiece" to openPieces(c, r), "pieceGoodsId" to (s.variant(c, 1)?.id ?: 0L), "bargainGoodsId" to (s.variant(c, 2)?.id ?: 0L))
    }

    fun hospCom(c: Commodity): Map<String, Any?> {
        val h = s.hos(c.hosId); val d = s.doc(c.docId)
        return mapOf("id" to "${c.id}", "name" to c.name, "introduction" to c.intro, "docId" to "${c.docId}", "docName" to d?.name.orEmpty(),
            "docLevel" to d?.level.orEmpty(), "hosId" to "${c.hosId}", "hosName" to h?.name.orEmpty(), "lookCount" to c.lookCount,
            "currentPrice" to money(s.price(c)), "originalPrice" to money(c.originalPrice), "prepayments" to money(deposit(c)),
            "balance" to money(balance(c)), "payMethod" to c.payMethod, "caseNum" to diaryCount(c), "commodityImageList" to c.images.map(::img),
            "commodityImage" to c.images.firstOrNull().orEmpty(), "hisDoctors" to listOf<Any>(), "comDiaryVos" to listOf<Any>(),
            "descriptionImageInfo" to img(c.descImage), "collectId" to "", "itemId" to "${c.itemId}", "type" to c.kind, "shelvesStatus" to 0,
            "cureNum" to (h?.cureNum ?: 0), "description" to c.description, "recommend" to false, "title" to c.name,
            "itemName" to s.categories.find { it.id == c.itemId }?.name.orEmpty(), "appointmentNum" to c.lookCount, "areaSize" to h?.areaSize.orEmpty(),
            "operatNum" to (h?.operatNum ?: 0), "established" to "${h?.established ?: 0}", "isCollect" to 0, "qualification" to h?.qualification.orEmpty(),
            "descriptionImage" to c.descImage, "hosIntroduction" to h?.introduction.orEmpty())
    }

    fun itemBase(c: Commodity?) = mapOf("image" to img(c?.images?.firstOrNull().orEmpty()), "name" to c?.name.orEmpty(),
        "currentPrice" to money(c?.let { s.price(it) } ?: 0.0), "id" to "${c?.id ?: 0}", "lookCount" to "${c?.lookCount ?: 0}")

    fun pieceRow(c: Commodity) = mapOf("comImage" to c.images.map(::img), "currentPrice" to c.currentPrice, "id" to "${c.id}",
        "lookCount" to "${c.lookCount}", "name" to c.name, "originalPrice" to money(c.originalPrice), "piecePrice" to money(c.piecePrice),
        "bargainCount" to c.bargainCount, "bargainPrice" to c.bargainPrice)

    // ---- hospitals and doctors ----
    fun busDetail(h: Hospital) = mapOf("caseCount" to "${hosCases(h.id)}", "description" to h.description, "id" to "${h.id}",
        "image" to img(h.logo), "name" to h.name, "recommend" to h.recommend, "reservationCount" to "${s.orders.count { it.hosId == h.id }}")

    fun docList(d: Doctor) = mapOf("image" to img(d.head), "loveCount" to "${docFans(d.id)}", "appointmentNum" to "${docAppointments(d.id)}",
        "level" to d.level, "name" to d.name, "caseNum" to "${docCases(d.id)}", "id" to "${d.id}")

    // ---- diaries ----
    fun lastTime(x: Any) = when (x) { is ChangeDiary -> entries(x).lastOrNull()?.createTime ?: x.createTime; else -> (x as Diary).createTime }

    /** Ordinary diaries and transformation diaries as one feed, newest activity first. */
    fun feed(keep: (author: Long, com: Commodity?, hosId: Long) -> Boolean): List<Any> =
        (s.diaries.filter { it.changeId == 0L && keep(it.userId, s.com(it.comId), s.com(it.comId)?.hosId ?: 0) } +
            s.changeDiaries.filter { keep(it.userId, s.com(it.comId), it.hosId) }).sortedByDescending { lastTime(it) }

    fun card(x: Any, viewer: Long): Map<String, Any?> {
        val d = x as? Diary; val cd = x as? ChangeDiary
        val id = d?.id ?: cd!!.id; val author = s.user(d?.userId ?: cd!!.userId); val com = s.com(d?.comId ?: cd!!.comId)
        val last = if (cd != null) entries(cd).lastOrNull() else d
        val images = last?.images?.ifEmpty { null } ?: listOf(cd?.front ?: "")
        return mapOf("comDiaryCount" to (com?.let { diaryCount(it) } ?: 0), "love" to likes(id), "image" to images,
            "createTime" to "${d?.createTime ?: cd!!.createTime}", "authorName" to author?.name.orEmpty(), "authorImage" to author?.headImage.orEmpty(),
            "hasLove" to liked(viewer, id), "comName" to com?.name, "id" to "$id", "authorId" to "${author?.id}",
            "type" to (if (cd != null) 1 else 0), "content" to last?.content.orEmpty())
    }

    fun stageName(id: Long) = s.stages.find { it.id == id }?.name.orEmpty()

    fun changeRow(cd: ChangeDiary) = mapOf("love" to "${likes(cd.id)}", "createTime" to cd.createTime, "itemBaseInfo" to itemBase(s.com(cd.comId)),
        "name" to (entries(cd).firstOrNull()?.title ?: ""), "id" to "${cd.id}", "commentCount" to "${commentCount(entries(cd).map { it.id })}",
        "lookNum" to "${cd.lookNum}")

    fun commentItem(c: Comment, viewer: Long): Map<String, Any?> {
        val u = s.user(c.userId); val p = s.comments.find { it.id == c.parentId }
        val pu = p?.let { s.user(it.userId) }
        return mapOf("love" to likes(c.id, 1), "targetId" to (p?.id?.toString() ?: ""), "createTime" to c.createTime,
            "headImage" to u?.headImage.orEmpty(), "comment" to c.content, "hasLove" to liked(viewer, c.id, 1), "id" to "${c.id}",
            "userName" to u?.name.orEmpty(), "userId" to "${c.userId}",
            "target" to p?.let { mapOf("headImage" to pu?.headImage.orEmpty(), "comment" to it.content, "id" to "${it.id}",
                "userName" to pu?.name.orEmpty(), "userId" to "${it.userId}") })
    }

    // ---- orders ----
    fun hasDiary(orderComId: Long) = s.changeDiaries.any { it.orderComId == orderComId }

    fun orderRow(o: Order): Map<String, Any?> {
        val first = o.items.firstOrNull(); val c = first?.let { s.com(it.comId) }
        return mapOf("image" to img(c?.images?.firstOrNull().orEmpty()), "createTime" to o.createTime, "totalPrice" to money(o.totalPrice),
            "name" to c?.name.orEmpty(), "comNum" to o.items.sumOf { it.count }, "endTime" to o.createTime + if (o.status == 1) 30 * 24 * HOUR else HOUR / 2, "id" to "${o.id}",
            "comPrice" to money(first?.price ?: 0.0), "tradeId" to o.tradeId, "status" to o.status)
    }

    fun orderItem(o: Order, line: OrderItem): Map<String, Any?> {
        val c = s.com(line.comId); val d = s.doc(c?.docId ?: 0); val h = s.hos(o.hosId)
        return mapOf("image" to img(c?.images?.firstOrNull().orEmpty()), "name" to c?.name.orEmpty(), "id" to "${line.comId}", "type" to (c?.kind ?: 0),
            "comPrice" to line.price, "docId" to "${d?.id}", "docName" to d?.name.orEmpty(), "hasDiary" to hasDiary(line.id), "hosId" to "${o.hosId}",
            "hosName" to h?.name.orEmpty(), "docLevel" to d?.level.orEmpty(), "lookCount" to "${c?.lookCount ?: 0}", "orderComId" to "${line.id}",
            "comNum" to line.count)
    }

    // ---- coupons ----
    fun expired(c: Coupon?) = c?.endTime?.let { it < System.currentTimeMillis() } ?: false
    fun ucStatus(uc: UserCoupon) = if (uc.status == 1 && expired(s.coupons.find { it.id == uc.couponId })) 3 else uc.status

    fun couponRow(c: Coupon, u: Long, status: Int = 1) = mapOf("amount" to money(c.amount), "couponName" to c.name,
        "endTime" to c.endTime?.toString(), "id" to "${c.id}", "isGet" to claimed(c, u), "minPoint" to money(c.minPoint), "receive" to claimed(c, u),
        "startTime" to "${c.startTime}", "type" to c.type, "useStatus" to status, "useType" to c.useType,
        "takeNum" to s.userCoupons.count { it.couponId == c.id }, "issueNum" to c.issueNum)

    fun claimed(c: Coupon, u: Long) = if (s.userCoupons.any { it.couponId == c.id && it.userId == u }) 1 else 0
}
