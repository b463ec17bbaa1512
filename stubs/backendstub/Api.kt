// Stand-in for the app's backend: one small handler per endpoint of http/ApiService.kt.
// Each returns the `data` of the reply; a business error throws Fail (HTTP 200, code != 200).
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class Api(s: Store, val log: (String) -> Unit) : Views(s) {
    private fun now() = System.currentTimeMillis()
    private fun hex(n: Int) = (1..n).joinToString("") { Random.nextInt(16).toString(16) }
    private fun md5(t: String) = MessageDigest.getInstance("MD5").digest(t.toByteArray()).joinToString("") { "%02X".format(it) }
    private fun userOf(id: Long) = s.user(id) ?: throw Fail("请先登录")
    private fun <T> page(list: List<T>, r: J): List<T> {
        val size = r.i("pageSize").takeIf { it > 0 } ?: 20
        return list.drop((max(1, r.i("pageNum")) - 1) * size).take(size)
    }
    /** One page of a list as {total, rows}, each row shaped by f. */
    private fun <T> rows(list: List<T>, r: J, f: (T) -> Any? = { it }) = mapOf("total" to list.size, "rows" to page(list, r).map(f))

    // ---------------- auth / user ----------------
    private fun sendCode(phone: String): String {
        if (phone.isBlank()) throw Fail("请输入手机号码")
        val code = Random.nextInt(100000, 1000000).toString()
        s.codes[phone] = code to now() + 10 * 60_000
        log("sms $phone $code")
        return ""
    }

    private fun useCode(phone: String, code: String) {
        val c = s.codes[phone]
        if (c == null || c.first != code.trim() || now() > c.second) throw Fail("验证码错误")
        s.codes.remove(phone)
    }

    private fun userByPhone(phone: String) = s.users.find { it.phone == phone }
        ?: User(s.nextId(), phone, "用户" + phone.takeLast(4)).also { s.users.add(it) }

    private fun session(u: User) = mapOf("userId" to "${u.id}", "token" to hex(32), "refreshToken" to hex(32))

    fun code(r: Req) = sendCode(r.p("phone"))
    fun login(r: Req): Any { useCode(r.s("mobile"), r.s("checkCode")); return session(userByPhone(r.s("mobile"))) }

    /** WeChat login: {openId} (or {code}, taken as "wx_<code>"). Not yet bound: code 201, data.token = the openId to bind. */
    fun loginWx(r: Req): Any {
        val openId = r.s("openId").ifEmpty { "wx_" + r.s("code") }
        val u = s.users.find { it.wxOpenId == openId } ?: throw Fail("请绑定手机号", 201, mapOf("userId" to "", "token" to openId, "refreshToken" to ""))
        return session(u)
    }

    fun bind(r: Req): Any {
        useCode(r.s("mobile"), r.s("checkCode"))
        return session(userByPhone(r.s("mobile")).also { it.wxOpenId = r.s("openId") })
    }

    fun phoneCode(r: Req): String {
        if (s.users.any { it.phone == r.p("mobile") }) throw Fail("该手机号已被使用")
        return sendCode(r.p("mobile"))
    }

    fun changePhone(r: Req): String {
        val u = userOf(r.pl("userId"))
        useCode(r.p("mobile"), r.p("code"))
        u.phone = r.p("mobile"); return ""
    }

    fun profile(r: Req) = userInfo(s.user(r.pl("id")) ?: throw Fail("用户不存在"))

    fun userData(r: Req): Any {
        val u = r.pl("id")
        val mine = s.diaries.filter { it.userId == u && it.changeId == 0L }.map { it.id } + s.changeDiaries.filter { it.userId == u }.map { it.id }
        return mapOf("couponCount" to "${s.userCoupons.count { it.userId == u && ucStatus(it) == 1 }}", "diaryCount" to "${userDiaries(u)}",
            "followCount" to "${s.follows.count { it.followerId == u }}", "followedCount" to "${s.follows.count { it.type == 0 && it.followedId == u }}",
            "diaryLoveCount" to "${s.likes.count { it.type == 0 && it.targetId in mine }}")
    }

    fun updateUser(r: Req): String {
        val u = userOf(r.l("id"))
        if (r.has("age")) u.age = r.s("age")
        if (r.has("gender")) u.gender = r.s("gender")
        if (r.has("headImage")) u.headImage = r.s("headImage")
        if (r.has("remark")) u.remark = r.s("remark")
        if (r.has("name")) u.name = r.s("name")
        return ""
    }

    fun position(r: Req): String {
        userOf(r.l("userId")).apply { lat = r.s("latitude"); lon = r.s("longitude") }
        return ""
    }

    // ---------------- upload ----------------
    fun token(r: Req) = ("up" + hex(24)).also { s.tokens.add(it) }
    fun addImages(r: Req) = ""

    // ---------------- home / catalogue ----------------
    fun banners(r: Req) = s.banners.map {
        mapOf("id" to "${it.id}", "image" to it.image, "isUp" to 1, "title" to it.title, "color" to it.color, "kind" to it.kind, "content" to it.content)
    }

    private fun banner(r: Req) = s.banners.find { it.id == r.pl("bannerId") } ?: throw Fail("专题不存在")
    private fun inCity(hosId: Long, city: String) = s.city(s.hos(hosId)) == city

    fun bannerComs(r: Req) = banner(r).sections.map { sec ->
        mapOf("title" to sec.title, "items" to sec.comIds.mapNotNull { s.com(it) }.filter { inCity(it.hosId, r.p("city")) }.map { c ->
            mapOf("bargainCount" to c.bargainCount, "distance" to "", "currentPrice" to s.price(c).toInt(), "type" to c.kind,
                "bargainPrice" to c.bargainPrice, "commodityImageList" to c.images.map(::img), "docName" to s.doc(c.docId)?.name.orEmpty(),
                "piecePrice" to money(c.piecePrice), "diaryCount" to diaryCount(c), "name" to c.name, "id" to "${c.id}",
                "hosName" to s.hos(c.hosId)?.name.orEmpty(), "introduction" to c.intro, "lookCount" to c.lookCount)
        })
    }

    fun bannerHos(r: Req) = banner(r).hosIds.mapNotNull { s.hos(it) }.filter { inCity(it.id, r.p("city")) }.map { h ->
        val dist = s.districts.find { it.id == h.districtId }
        mapOf("address" to h.address, "areaSize" to h.areaSize, "busId" to "${h.districtId}", "busName" to dist?.name.orEmpty(),
            "caseCount" to "${hosCases(h.id)}", "city" to dist?.city.orEmpty(), "cureNum" to h.cureNum, "description" to h.description,
            "established" to h.established, "hisDoctorDtos" to "", "hisHosCertificateDtos" to "", "hospitalLogo" to h.logo,
            "hospitalLogoInfo" to img(h.logo), "id" to "${h.id}", "introduction" to h.introduction, "ispart" to "0",
            "loveCount" to "${s.doctors.filter { it.hosId == h.id }.sumOf { docFans(it.id) }}", "name" to h.name, "operatNum" to "${h.operatNum}",
            "permission" to "", "qualification" to h.qualification, "reservationCount" to "${s.orders.count { it.hosId == h.id }}",
            "title" to h.name, "totalSale" to "${s.orders.count { it.hosId == h.id }}", "userId" to "")
    }

    fun homePiece(r: Req) = s.commodities.filter { it.kind == 1 && inCity(it.hosId, r.p("city")) }.take(10).map(::pieceRow)
    fun homeBargain(r: Req) = s.commodities.filter { it.kind == 2 && inCity(it.hosId, r.p("city")) }.take(10).map(::pieceRow)
    fun wxGroups(r: Req) = s.groups.map { mapOf("groupName" to it.name, "id" to "${it.id}", "image" to it.image) }

    private fun item(c: Category) = mapOf("createTime" to "", "id" to "${c.id}", "itemCode" to "${c.id}", "itemCodePath" to "${c.pid}/${c.id}",
        "itemImage" to c.image, "itemName" to c.name, "itemNamePath" to c.name, "pid" to "${c.pid}")
    fun itemsTop(r: Req) = s.categories.filter { it.top }.map(::item)
    fun itemsRoot(r: Req) = s.categories.filter { it.pid == 0L }.map(::item)
    fun itemsOf(r: Req) = s.categories.filter { it.pid == r.pl("pid") }.map(::item)
    fun linkData(r: Req): Any {
        fun kids(id: Long) = s.categories.filter { it.pid == id }
        return kids(0).map { a -> mapOf("id" to "${a.id}", "itemName" to a.name, "pid" to "0", "children" to kids(a.id).map { b ->
            mapOf("id" to "${b.id}", "itemName" to b.name, "pid" to "${a.id}", "children" to kids(b.id).map { c ->
                mapOf("id" to "${c.id}", "itemName" to c.name, "pid" to "${b.id}", "children" to "") }) }) }
    }

    /** Districts of the city, nearest first, each with its distance to the request's point. */
    private fun districts(r: Req) = s.districts.filter { it.city == r.s("city") || !r.has("city") }.map { d ->
        d to (distance(r, Hospital(lat = d.lat, lon = d.lon)) ?: 0.0)
    }.sortedBy { it.second }

    fun business(r: Req) = districts(r).map { (d, m) ->
        mapOf("adSlogan" to d.slogan, "distance" to m, "hospitals" to s.hospitals.filter { it.districtId == d.id }.map(::busDetail),
            "id" to "${d.id}", "name" to d.name)
    }
    fun businessList(r: Req) = districts(r).map { (d, m) ->
        mapOf("adSlogan" to d.slogan, "distance" to m.toInt(), "hospitals" to "", "id" to "${d.id}", "name" to d.name)
    }
    fun businessDetail(r: Req) = s.hospitals.filter { it.districtId == r.pl("districtId") }.map(::busDetail)

    /** The commodity-list body shared by the home grid, search, and the group-buy and bargain areas. */
    private fun comList(r: Req, kind: Int): List<Commodity> {
        var l = s.commodities.filter { it.kind == kind }
        if (!r.o.has("city")) { // "my items": what the user has bought (PurchasedActivity sends no city)
            val bought = s.orders.filter { it.userId == r.l("userId") && it.status in 1..2 }.flatMap { o -> o.items.map { it.comId } }
                .mapNotNull { s.com(it) }.map { if (it.baseId == 0L) it.id else it.baseId }
            return l.filter { it.id in bought }
        }
        l = l.filter { inCity(it.hosId, r.s("city")) }
        if (r.has("busId")) l = l.filter { s.hos(it.hosId)?.districtId == r.l("busId") }
        if (r.has("itemId")) {
            val want = r.l("itemId")
            fun under(id: Long): Boolean = id == want || s.categories.find { it.id == id }?.let { it.pid != 0L && under(it.pid) } ?: false
            l = l.filter { under(it.itemId) }
        }
        if (r.has("keyWord")) r.s("keyWord").let { k -> l = l.filter { k in it.name || k in it.intro || k in s.hos(it.hosId)?.name.orEmpty() } }
        return when {
            r.has("distance") -> l.sortedBy { distance(r, s.hos(it.hosId)) ?: 0.0 }
            r.has("priceAsc") -> l.sortedBy { s.price(it) }
            r.has("priceDesc") -> l.sortedByDescending { s.price(it) }
            r.has("lookCount") -> l.sortedByDescending { it.lookCount }
            r.has("diaryCount") -> l.sortedByDescending { diaryCount(it) }
            else -> l
        }
    }

    fun commodities(r: Req) = rows(comList(r, 0), r) { comRow(it, r) }
    fun pieceArea(r: Req) = rows(comList(r, 1), r) { comDetail(it, r.l("userId"), r) }
    fun bargainArea(r: Req) = rows(comList(r, 2), r) { comDetail(it, r.l("userId"), r) }

    // ---------------- commodity / hospital / doctor ----------------
    private fun comOf(id: Long) = s.com(id) ?: throw Fail("商品不存在")
    fun comDetail(r: Req) = comDetail(comOf(r.pl("comId")), r.pl("userId"), r)
    fun supplement(r: Req): Any {
        val sp = s.config.supplement; val id = "${comOf(r.pl("id")).id}"
        fun fill(l: List<Map<String, String>>) = l.mapIndexed { i, m -> m + mapOf("comId" to id, "displayStatus" to "1", "id" to "${i + 1}") }
        return mapOf("charges" to fill(sp.charges), "welfares" to fill(sp.welfares), "processes" to fill(sp.processes),
            "buyExplains" to fill(sp.buyExplains), "operationKnows" to fill(sp.operationKnows))
    }

    fun hospital(r: Req): Any {
        val h = s.hos(r.pl("id")) ?: throw Fail("医院不存在")
        val docs = s.doctors.filter { it.hosId == h.id }
        return mapOf("address" to h.address, "areaSize" to h.areaSize, "caseCount" to "${hosCases(h.id)}", "certificates" to h.certificates.map(::img),
            "cureNum" to "${h.cureNum}", "description" to h.description, "diaries" to feed { _, _, hos -> hos == h.id }.take(3).map { card(it, 0) },
            "doctorBaseInfos" to docs.map { mapOf("appointmentNum" to "${docAppointments(it.id)}", "id" to "${it.id}", "image" to img(it.head),
                "level" to it.level, "loveCount" to "${docFans(it.id)}", "name" to it.name) },
            "doctorCount" to "${docs.size}", "established" to h.established, "fansCount" to "${docs.sumOf { docFans(it.id) }}",
            "honours" to h.honours.map(::img), "hospitalLogo" to img(h.logo), "id" to "${h.id}", "introduction" to h.introduction, "name" to h.name,
            "operatNum" to "${h.operatNum}", "qualification" to h.qualification, "reservationCount" to "${s.orders.count { it.hosId == h.id }}",
            "scenes" to h.scenes.map(::img), "coms" to s.commodities.filter { it.hosId == h.id && it.kind == 0 }.take(3).map(::hospCom))
    }

    fun hospitalComs(r: Req) = rows(s.commodities.filter { it.hosId == r.l("userId") && it.kind == 0 }, r, ::hospCom)
    fun doctorComs(r: Req) = rows(s.commodities.filter { it.docId == r.l("userId") && it.kind == 0 }, r, ::hospCom)
    fun doctorList(r: Req) = s.doctors.filter { it.hosId == r.pl("hosId") }.map(::docList)

    fun doctor(r: Req): Any {
        val d = s.doc(r.l("cutId")) ?: throw Fail("医生不存在"); val h = s.hos(d.hosId)
        val coms = s.commodities.filter { it.docId == d.id && it.kind == 0 }
        return mapOf("certificates" to d.certificates.map { mapOf("certificateNo" to it.no, "id" to "${it.id}", "image" to img(it.image),
                "issueDate" to it.issueDate, "issueUnit" to it.issueUnit, "type" to it.type) },
            "follow" to follows(r.l("userId"), d.id, 1), "goodProject" to d.goodProject, "hospitalAddress" to h?.address.orEmpty(),
            "hospitalId" to "${d.hosId}", "hospitalName" to h?.name.orEmpty(), "id" to "${d.id}", "image" to img(d.head),
            "introduction" to d.introduction, "items" to coms.map { mapOf("currentPrice" to money(it.currentPrice), "id" to "${it.id}",
                "image" to img(it.images.firstOrNull().orEmpty()), "lookCount" to "${it.lookCount}", "name" to it.name) },
            "level" to d.level, "name" to d.name, "qualificationNum" to d.qualificationNum, "appointmentNum" to "${docAppointments(d.id)}",
            "caseNum" to "${docCases(d.id)}", "loveCount" to "${docFans(d.id)}", "comNum" to "${coms.size}")
    }

    // ---------------- collections ----------------
    fun collect(r: Req): String {
        val list = (r.body as? JsonArray)?.map { J(it.asJsonObject) } ?: listOf(r)
        var last = 0L
        for (j in list) {
            val u = userOf(j.l("userId")); val c = comOf(j.l("comId"))
            last = (s.collects.find { it.userId == u.id && it.comId == c.id }
                ?: Collect(s.nextId(), u.id, c.id, now()).also { s.collects.add(it) }).id
        }
        return "$last"
    }

    fun collects(r: Req) = s.collects.filter { it.userId == r.l("userId") && s.com(it.comId)?.kind == r.i("type") }.sortedByDescending { it.createTime }
        .map { k -> val c = s.com(k.comId)!!
            mapOf("comId" to "${c.id}", "comName" to c.name, "commodityImage" to c.images.firstOrNull().orEmpty(),
                "commodityImageInfo" to img(c.images.firstOrNull().orEmpty()), "createTime" to k.createTime, "currentPrice" to money(s.price(c)),
                "id" to "${k.id}", "lookCount" to "${c.lookCount}", "type" to "${c.kind}", "userId" to "${k.userId}", "shelvesStatus" to "0") }
        .let { rows(it, r) }

    // The detail screen keeps the reply's text "GenResult(code=200, data=<id>, …)" as the collect id, so take the number after "data=" too.
    fun uncollect(r: Req): String {
        val id = r.p("id").let { Regex("data=(\\d+)").find(it)?.groupValues?.get(1) ?: it }.toLongOrNull()
        if (!s.collects.removeIf { it.id == id }) throw Fail("收藏不存在")
        return ""
    }

    // ---------------- cart ----------------
    fun cartAdd(r: Req): String {
        val u = userOf(r.l("userId")); val c = comOf(r.l("comId"))
        val line = s.carts.find { it.userId == u.id && it.comId == c.id }
        if (line != null) line.count += max(1, r.i("comCount")) else s.carts.add(CartLine(s.nextId(), u.id, c.id, max(1, r.i("comCount")), now()))
        return ""
    }

    fun cart(r: Req) = s.carts.filter { it.userId == r.pl("userId") }.mapNotNull { line -> s.com(line.comId)?.let { c ->
        val d = s.doc(c.docId); val key = c.images.firstOrNull().orEmpty()
        mapOf("balance" to balance(c), "comCount" to line.count, "comId" to "${c.id}", "comName" to c.name, "commodityImage" to key,
            "commodityImageInfo" to img(key), "createTime" to "${line.createTime}", "docId" to "${c.docId}", "docLevel" to d?.level.orEmpty(),
            "docName" to d?.name.orEmpty(), "hosId" to "${c.hosId}", "hosName" to s.hos(c.hosId)?.name.orEmpty(), "id" to "${line.id}",
            "introduction" to c.intro, "prepayments" to deposit(c), "userId" to "${line.userId}",
            "collect" to (if (s.collects.any { it.userId == line.userId && it.comId == c.id }) "0" else "1"), "shelvesStatus" to "0",
            "titleSelect" to false, "contentSelect" to false, "payMethod" to c.payMethod, "extraId" to "", "orderType" to "0",
            "preCouponNum" to "", "afterCouponNum" to "", "preCouponId" to "", "afterCouponId" to "", "isShowTitle" to false)
    } }

    fun cartNum(r: Req) = "${s.carts.count { it.userId == r.pl("userId") }}"
    fun cartUpdate(r: Req): String {
        val line = s.carts.find { it.id == r.l("id") } ?: throw Fail("购物车中没有该商品")
        line.count = max(1, r.i("comCount")); return ""
    }
    fun cartRemove(r: Req): String { if (!s.carts.removeIf { it.id == r.pl("carId") }) throw Fail("购物车中没有该商品"); return "" }

    // ---------------- orders ----------------
    /**
     * What is bought and at what unit price: type "0" normal, "1" new group, "2" a bargain (id = bargain),
     * "3" join a group (id = group) or original price (id = commodity).
     */
    private class Pick(val com: Commodity, val unit: Double, val piece: PieceGroup? = null, val bargain: Bargain? = null)
    private fun pick(type: String, id: Long): Pick {
        if (type == "2") {
            val b = s.bargains.find { it.id == id } ?: throw Fail("砍价不存在")
            return Pick(comOf(b.comId), bargainNow(b).toDouble(), bargain = b)
        }
        if (type == "3") s.pieces.find { it.id == id }?.let { return Pick(comOf(it.comId), comOf(it.comId).piecePrice, piece = it) }
        val c = comOf(id)
        return Pick(c, if (type == "1") c.piecePrice else c.currentPrice)
    }

    fun settle(r: Req): Any {
        val p = pick(r.p("type"), r.pl("dataId")); val c = p.com; val d = s.doc(c.docId); val pre = deposit(c, p.unit)
        return mapOf("commodityImageInfo" to img(c.images.firstOrNull().orEmpty()), "docName" to d?.name.orEmpty(), "balance" to money(p.unit - pre),
            "docId" to "${c.docId}", "payMethod" to c.payMethod, "hosId" to "${c.hosId}", "comId" to "${c.id}", "comName" to c.name,
            "docLevel" to d?.level.orEmpty(), "hosName" to s.hos(c.hosId)?.name.orEmpty(), "prepayments" to money(pre), "introduction" to c.intro)
    }

    /**
     * Body: {userId, type?, extraId?, items: [{comId, comCount, id (cart line, removed), orderType, extraId, preCouponId, afterCouponId}]}
     * (also "coms"/"data" for items, a bare array, or one line's fields at the top). One order per hospital, one tradeId for all.
     */
    fun orderCreate(r: Req): Any {
        val top = r.o
        val lines = ((r.body as? JsonArray) ?: listOf("items", "coms", "data").firstNotNullOfOrNull { top.get(it) as? JsonArray })
            ?.map { J(it.asJsonObject) } ?: listOf(r)
        if (lines.isEmpty()) throw Fail("请选择商品")
        val u = userOf(r.l("userId").takeIf { it != 0L } ?: lines[0].l("userId"))
        val tradeId = "T${now()}${s.nextId()}"
        val made = ArrayList<Pair<Order, OrderItem>>()
        for (j in lines) {
            val type = j.s("orderType").ifEmpty { j.s("type") }.ifEmpty { r.s("type") }.ifEmpty { "0" }
            val extra = j.l("extraId").takeIf { it != 0L } ?: r.l("extraId").takeIf { it != 0L } ?: r.l("id")
            val p = pick(type, if (type == "0" || (type == "1" && j.l("comId") != 0L)) j.l("comId") else extra)
            val c = p.com
            val b = p.bargain; val g = p.piece
            when {
                b != null && (b.userId != u.id || b.status != 1) -> throw Fail("砍价已结束")
                g != null && u.id in g.members -> throw Fail("您已在该团中")
                g != null && (g.status != 1 || g.members.size >= c.peopleCount) -> throw Fail("该团已结束")
                type == "1" && c.kind != 1 -> throw Fail("该商品不支持拼团")
            }
            val count = if (type == "0") max(1, j.i("comCount")) else 1
            var pre = deposit(c, p.unit) * count; var after = p.unit * count - pre
            val used = ArrayList<Long>()
            for ((k, deposit) in listOf("preCouponId" to true, "afterCouponId" to false)) {
                val uc = s.userCoupons.find { it.id == j.l(k) && it.userId == u.id && ucStatus(it) == 1 } ?: continue
                val amount = s.coupons.find { it.id == uc.couponId }?.amount ?: 0.0
                if (deposit) pre = max(0.0, pre - amount) else after = max(0.0, after - amount)
                uc.status = 2; used += uc.id
            }
            val o = made.find { it.first.hosId == c.hosId }?.first
                ?: Order(s.nextId(), tradeId, u.id, c.hosId, type, 0, c.payMethod, createTime = now()).also { s.orders.add(it) }
            val item = OrderItem(s.nextId(), c.id, count, p.unit)
            o.items = o.items + item; o.prePrice += pre; o.afterPrice += after; o.totalPrice += pre + after; o.couponIds = o.couponIds + used
            used.forEach { id -> s.userCoupons.find { it.id == id }?.orderId = o.id }
            made += o to item
            // what the purchase does besides the order
            s.carts.removeIf { it.id == j.l("id") && it.userId == u.id }
            c.lookCount += count
            b?.status = 2
            g?.members?.add(u.id)
            if (g != null && g.members.size >= c.peopleCount) g.status = 2
            if (type == "1") s.pieces.add(PieceGroup(s.nextId(), c.id, mutableListOf(u.id), 1, now(), now() + c.pieceHours * HOUR))
        }
        log("order $tradeId user ${u.id}")
        return mapOf("price" to money(made.map { it.first }.distinct().sumOf { it.prePrice }), "tradeId" to tradeId)
    }

    fun orders(r: Req): Any {
        val want = when (r.s("type")) { "1" -> listOf(0, 7); "2" -> listOf(1); "3" -> listOf(2); else -> (0..7).toList() }
        return rows(s.orders.filter { it.userId == r.l("userId") && !it.deleted && it.status in want }.sortedByDescending { it.createTime }, r, ::orderRow)
    }

    private fun order(id: Long) = s.orders.find { it.id == id && !it.deleted } ?: throw Fail("订单不存在")
    fun orderDetail(r: Req): Any {
        val o = order(r.pl("orderId"))
        return mapOf("createTime" to o.createTime, "totalPrice" to money(o.totalPrice), "afterPrice" to money(o.afterPrice), "payMethod" to o.payMethod,
            "prePrice" to money(o.prePrice), "payTime" to (if (o.payTime > 0) "${o.payTime}" else ""), "payType" to o.payType, "id" to "${o.id}",
            "estimateTime" to java.text.SimpleDateFormat("yyyy-MM-dd").format(o.createTime + 7 * 24 * HOUR), "items" to o.items.map { orderItem(o, it) },
            "tradeId" to o.tradeId, "hosId" to "${o.hosId}", "hosName" to s.hos(o.hosId)?.name.orEmpty(), "status" to o.status)
    }

    /** Cancel: an unpaid order closes (coupons back), a paid one asks for a refund. */
    fun refund(r: Req): String {
        val o = order(r.l("orderId"))
        when (o.status) { 0, 7 -> s.closeOrder(o, 3); 1, 2 -> o.status = 4; else -> throw Fail("当前订单不能取消") }
        return ""
    }

    fun orderRemove(r: Req): String {
        val o = order(r.pl("orderId"))
        if (o.status !in listOf(2, 3, 6)) throw Fail("进行中的订单不能删除")
        o.deleted = true; return ""
    }

    private fun trade(t: String) = s.orders.filter { it.tradeId == t || "${it.id}" == t }.ifEmpty { throw Fail("订单不存在") }
    fun paySuccess(r: Req): Any {
        val l = trade(r.p("tradeId"))
        return mapOf("prePrice" to money(l.sumOf { it.prePrice }), "afterPrice" to money(l.sumOf { it.afterPrice }), "payMethod" to l[0].payMethod)
    }

    /** Pre-pay data for WeChat (payType 1: PayReq fields) or Alipay (2: order string). Nothing is marked paid. */
    private fun payInfo(orders: List<Order>, payType: Int): Any {
        val due = orders.sumOf { when (it.status) { 0, 7 -> it.prePrice; 1 -> it.afterPrice; else -> 0.0 } }
        if (orders.none { it.status in listOf(0, 1, 7) }) throw Fail("订单当前不需要支付")
        val t = orders[0].tradeId; val ts = "${now() / 1000}"
        log("pay $t ${money(due)} ${if (payType == 2) "alipay" else "wechat"}")
        // Alipay's real app-pay order string carries an RSA2 signature: SHA256withRSA over the
        // parameters sorted by name and URL-encoded, then Base64-encoded. This stub names
        // sign_type=RSA2 but appends an uppercase MD5 hex digest of the trade id followed by the
        // amount, and leaves the biz_content JSON unencoded. No Alipay client could verify it.
        if (payType == 2) return "app_id=2021000000000000&biz_content={\"out_trade_no\":\"$t\",\"total_amount\":\"${"%.2f".format(due)}\"," +
            "\"subject\":\"订单$t\"}&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=$ts&version=1.0&sign=${md5(t + due)}"
        val m = linkedMapOf("appid" to "wx0000000000000000", "noncestr" to hex(16), "packages" to "Sign=WXPay", "partnerid" to "1900000000",
            "prepayid" to "wx$ts${t.takeLast(8)}", "timestamp" to ts)
        // WeChat Pay signs an APP payment request differently from this stub. It sorts the
        // key=value pairs by name, appends "&key=" and the merchant's API key, and takes the
        // uppercase MD5 of that, over a field named "package". Here the pairs are joined in the
        // linked map's insertion order, which for these six keys is already alphabetical. No key
        // is appended, and the field is named "packages", so the sign would not pass WeChat's
        // check.
        return m + ("sign" to md5(m.entries.joinToString("&") { "${it.key}=${it.value}" }))
    }
    fun prePay(r: Req) = payInfo(trade(r.s("tradeId")), r.i("payType"))
    fun rePay(r: Req): Any { val l = trade(r.s("orderId")); return mapOf("tradeId" to l[0].tradeId, "tradeInfo" to payInfo(l, r.i("payType"))) }

    // ---------------- coupons ----------------
    fun couponBanner(r: Req) = s.config.couponBanner
    fun coupons(r: Req) = s.coupons.filter { "${it.type}" == r.p("type") && !expired(it) }.map { couponRow(it, r.pl("userId")) }

    fun claim(r: Req): String {
        val u = userOf(r.l("userId")); val c = s.coupons.find { it.id == r.l("couponId") } ?: throw Fail("优惠券不存在")
        when {
            claimed(c, u.id) == 1 -> throw Fail("您已经领取过了")
            expired(c) -> throw Fail("优惠券已过期")
            s.userCoupons.count { it.couponId == c.id } >= c.issueNum -> throw Fail("优惠券已领完")
        }
        s.userCoupons.add(UserCoupon(s.nextId(), u.id, c.id)); return ""
    }

    fun myCoupons(r: Req) = s.userCoupons.filter { it.userId == r.l("userId") && ucStatus(it) == r.i("useStatus") }
        .mapNotNull { uc -> s.coupons.find { it.id == uc.couponId }?.takeIf { !r.has("type") || "${it.type}" == r.s("type") }?.let {
            couponRow(it, uc.userId, ucStatus(uc)) + ("id" to "${uc.id}") } }

    /** The user's unused coupons that fit a purchase: {userId, comType (order type), couponType (0 deposit / 1 balance), price}. */
    private fun usable(r: Req) = s.userCoupons.filter { it.userId == r.l("userId") && ucStatus(it) == 1 }.mapNotNull { uc ->
        s.coupons.find { it.id == uc.couponId }?.takeIf { c ->
            "${c.type}" == r.s("couponType").ifEmpty { "0" } && c.minPoint <= (r.s("price").toDoubleOrNull() ?: 0.0) &&
                (c.useType == 0 || (c.useType == 1 && r.s("comType") == "2") || (c.useType == 2 && r.s("comType") in listOf("1", "3")))
        }?.let { uc to it }
    }
    fun couponNum(r: Req) = "${usable(r).size}"
    fun couponList(r: Req) = usable(r).map { (uc, c) ->
        mapOf("minPoint" to money(c.minPoint), "amount" to money(c.amount), "couponName" to c.name, "startTime" to "${c.startTime}",
            "endTime" to c.endTime?.toString(), "id" to "${c.id}", "userCouponId" to "${uc.id}", "type" to c.type, "useType" to c.type)
    }

    // ---------------- group-buy ----------------
    fun comPieces(r: Req): Any {
        val c = s.com(r.pl("comId")); val l = s.pieces.filter { it.comId == r.pl("comId") }
        return mapOf("failNum" to "${l.count { it.status == 3 }}", "nowPiecesNum" to "${l.count { it.status == 1 }}",
            "pieces" to (c?.let { openPieces(it, r) } ?: listOf<Any>()), "successNum" to "${l.count { it.status == 2 }}")
    }

    fun myPieces(r: Req) = page(s.pieces.filter { r.l("userId") in it.members && (!r.has("status") || "${it.status}" == r.s("status")) }
        .sortedByDescending { it.createTime }, r).map { p -> val c = comOf(p.comId)
            mapOf("comId" to "${c.id}", "createTime" to p.createTime, "currentPrice" to money(c.piecePrice), "expireTime" to "${p.endTime}",
                "id" to "${p.id}", "image" to img(c.images.firstOrNull().orEmpty()), "name" to c.name, "status" to p.status) }

    fun pieceDetail(r: Req): Any {
        val p = s.pieces.find { it.id == r.pl("pieceGroupId") } ?: throw Fail("拼团不存在")
        return mapOf("endTime" to p.endTime, "id" to "${p.id}", "comId" to "${p.comId}",
            "users" to p.members.mapNotNull { s.user(it) }.map { mapOf("image" to it.headImage, "name" to it.name, "userId" to "${it.id}") })
    }

    // ---------------- bargain ----------------
    /** Starts (or returns the running) bargain of a user on a commodity; data = its id. */
    fun bargainStart(r: Req): String {
        val u = userOf(r.l("userId")); val c0 = comOf(r.l("comId"))
        val c = if (c0.kind == 2) c0 else s.variant(c0, 2) ?: throw Fail("该商品不支持砍价")
        val b = s.bargains.find { it.userId == u.id && it.comId == c.id && it.status == 1 }
            ?: Bargain(s.nextId(), u.id, c.id, 1, now(), now() + c.bargainHours * HOUR).also { s.bargains.add(it) }
        return "${b.id}"
    }

    private fun bargain(id: Long) = s.bargains.find { it.id == id } ?: throw Fail("砍价不存在")
    fun bargainDetail(r: Req): Any {
        val b = bargain(r.pl("id")); val c = comOf(b.comId)
        return mapOf("alreadyCutPrice" to b.cuts.sumOf { it.price }, "currentNum" to b.cuts.size, "cutNum" to max(0, c.bargainCount - b.cuts.size),
            "itemResume" to mapOf("comId" to "${c.id}", "currentPrice" to c.currentPrice.toInt(), "expireTime" to b.expireTime,
                "image" to img(c.images.firstOrNull().orEmpty()), "lowestPrice" to lowest(c), "name" to c.name, "status" to b.status),
            "userCutRecords" to b.cuts.map { k -> val u = s.user(k.userId)
                mapOf("cutPrice" to k.price, "image" to u?.headImage.orEmpty(), "nickName" to u?.name.orEmpty()) },
            "id" to "${b.id}")
    }

    fun bargainRemove(r: Req): String { if (!s.bargains.removeIf { it.id == r.pl("id") }) throw Fail("砍价不存在"); return "" }

    /** One friend's cut: once per helper, at most bargainCount cuts, never below the floor price, not after expiry. */
    fun bargainCut(r: Req): String {
        val u = userOf(r.l("userId")); val b = bargain(r.l("cutId")); val c = comOf(b.comId)
        val cut = min(c.bargainPrice, bargainNow(b) - lowest(c))
        when {
            b.status != 1 -> throw Fail("砍价已结束")
            b.cuts.any { it.userId == u.id } -> throw Fail("您已经砍过一刀了")
            b.cuts.size >= c.bargainCount || cut <= 0 -> throw Fail("已经砍到最低价了")
        }
        b.cuts.add(Cut(u.id, cut, now()))
        return "$cut"
    }

    fun myBargains(r: Req) = s.bargains.filter { it.userId == r.l("userId") }.sortedByDescending { it.createTime }.map { b -> val c = comOf(b.comId)
        mapOf("comId" to "${c.id}", "currentPrice" to "${bargainNow(b)}", "expireTime" to b.expireTime, "id" to "${b.id}",
            "image" to img(c.images.firstOrNull().orEmpty()), "lowestPrice" to lowest(c), "name" to c.name, "status" to b.status)
    }

    // ---------------- diaries ----------------
    private fun circle(r: Req, keep: (Long, Commodity?, Long) -> Boolean) = rows(feed(keep), r) { card(it, r.l("userId")) }
    fun diaryCircle(r: Req) = r.l("userId").let { me -> circle(r) { a, _, _ -> a == me || follows(me, a) } }
    fun diaryByItem(r: Req) = circle(r) { _, c, _ -> c != null && s.sameFamily(r.l("userId"), c) }
    fun diaryByHos(r: Req) = circle(r) { _, _, h -> h == r.l("userId") }
    fun diaryByUser(r: Req) = circle(r) { a, _, _ -> a == r.l("targetId") }

    private fun images(t: String) = t.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    fun release(r: Req): String {
        val u = userOf(r.l("userId"))
        if (r.i("type") == 1) {
            val a = J(r.o.getAsJsonObject("appChangeDiary") ?: JsonObject())
            val line = s.orders.flatMap { it.items }.find { it.id == a.l("orderComId") }
            val cd = ChangeDiary(s.nextId(), u.id, a.l("orderComId"), line?.comId ?: r.l("comId"), a.l("hosId"), a.l("docId"),
                a.s("frontImage"), a.s("side45Image"), a.s("sideImage"), now())
            s.changeDiaries.add(cd)
            s.diaries.add(Diary(s.nextId(), u.id, r.s("title"), r.s("content"), images(r.s("image")), cd.comId, cd.id, r.l("changeStageId"), now()))
            return "${cd.id}"
        }
        val d = Diary(s.nextId(), u.id, r.s("title"), r.s("content"), images(r.s("image")), r.l("comId"), 0, r.l("changeStageId"), now())
        s.diaries.add(d); return "${d.id}"
    }

    /** A new entry of a transformation diary: {userId, changeDiaryId (or id), changeStageId, title, content, image: "k1,k2"}. */
    fun updateChange(r: Req): String {
        val cd = s.changeDiaries.find { it.id == (r.l("changeDiaryId").takeIf { it != 0L } ?: r.l("id")) } ?: throw Fail("日记不存在")
        val d = Diary(s.nextId(), cd.userId, r.s("title"), r.s("content"), images(r.s("image")), cd.comId, cd.id, r.l("changeStageId"), now())
        s.diaries.add(d); return "${d.id}"
    }

    fun stages(r: Req) = page(s.stages, r).let { l -> mapOf("total" to "${s.stages.size}", "rows" to l.map { mapOf("id" to "${it.id}", "name" to it.name) }) }

    fun diaryComs(r: Req) = s.orders.filter { it.userId == r.pl("userId") && !it.deleted && it.status in 1..2 }.flatMap { o -> o.items.map { o to it } }
        .map { (o, line) -> val c = s.com(line.comId); val d = s.doc(c?.docId ?: 0)
            mapOf("image" to img(c?.images?.firstOrNull().orEmpty()), "createTime" to "${o.createTime}", "orderComId" to "${line.id}",
                "hosId" to "${o.hosId}", "comName" to c?.name.orEmpty(), "productNum" to line.count, "docName" to d?.name.orEmpty(),
                "docLevel" to d?.level.orEmpty(), "lookCount" to "${c?.lookCount ?: 0}", "totals" to money(line.price * line.count),
                "hosName" to s.hos(o.hosId)?.name.orEmpty()) }

    fun diaryDetail(r: Req): Any {
        val d = s.diaries.find { it.id == r.l("id") } ?: throw Fail("日记不存在"); val me = r.l("userId"); val a = s.user(d.userId)
        d.lookNum++
        return mapOf("love" to likes(d.id), "images" to d.images, "comments" to s.comments.filter { it.diaryId == d.id }.sortedBy { it.createTime }
                .map { commentItem(it, me) }, "hasFollow" to follows(me, d.userId), "itemBaseInfo" to s.com(d.comId)?.let(::itemBase),
            "hasLove" to liked(me, d.id), "authorId" to "${d.userId}", "title" to d.title, "content" to d.content,
            "commentNum" to commentCount(listOf(d.id)), "authorSelf" to (me == d.userId), "createTime" to d.createTime, "authorName" to a?.name.orEmpty(),
            "authorDiaryCount" to userDiaries(d.userId), "authorImage" to a?.headImage.orEmpty(), "id" to "${d.id}")
    }

    fun changeDetail(r: Req): Any {
        val cd = s.changeDiaries.find { it.id == r.l("id") } ?: throw Fail("日记不存在"); val me = r.l("userId"); val a = s.user(cd.userId)
        cd.lookNum++
        return mapOf("changeProcesses" to entries(cd).map { e ->
                mapOf("love" to likes(e.id), "changeStageName" to stageName(e.stageId), "images" to e.images,
                    "dayNum" to ((e.createTime - cd.createTime) / (24 * HOUR)).toInt(), "hasLove" to liked(me, e.id), "id" to "${e.id}",
                    "content" to e.content, "commentCount" to commentCount(listOf(e.id)), "lookNum" to e.lookNum) },
            "authorSelf" to (me == cd.userId), "createTime" to cd.createTime, "authorName" to a?.name.orEmpty(), "hasFollow" to follows(me, cd.userId),
            "itemBaseInfo" to itemBase(s.com(cd.comId)), "authorDiaryCount" to userDiaries(cd.userId), "authorImage" to a?.headImage.orEmpty(),
            "id" to "${cd.id}", "onceLike" to mapOf("frontImage" to cd.front, "side45Image" to cd.side45, "sideImage" to cd.side), "authorId" to "${cd.userId}")
    }

    fun comment(r: Req): String {
        val u = userOf(r.l("userId")); if (r.s("content").isBlank()) throw Fail("请输入评论内容")
        val onComment = s.comments.find { it.id == r.l("diaryId") }   // a reply may name the comment instead of the diary
        val diaryId = onComment?.diaryId ?: s.diaries.find { it.id == r.l("diaryId") }?.id ?: throw Fail("日记不存在")
        val parent = if (r.s("type") == "1") r.l("commentId").takeIf { it != 0L } ?: onComment?.id ?: 0 else 0
        s.comments.add(Comment(s.nextId(), diaryId, u.id, parent, r.s("content"), now())); return ""
    }

    fun like(r: Req): String {
        val u = userOf(r.l("userId")); val type = r.i("type"); val id = r.l("diaryId")
        if (liked(u.id, id, type)) throw Fail("您已经点过赞了")
        s.likes.add(Like(u.id, type, id)); return ""
    }

    fun diaryRemove(r: Req): String {
        val id = r.l("id")
        if (r.s("type") == "1") {
            if (!s.changeDiaries.removeIf { it.id == id }) throw Fail("日记不存在")
            s.diaries.removeIf { it.changeId == id }
        } else if (!s.diaries.removeIf { it.id == id }) throw Fail("日记不存在")
        return ""
    }

    fun mySimple(r: Req) = s.diaries.filter { it.userId == r.l("userId") && it.changeId == 0L }.sortedByDescending { it.createTime }.let { l ->
        mapOf("rows" to page(l, r).map { mapOf("love" to "${likes(it.id)}", "images" to it.images, "createTime" to it.createTime, "name" to it.title,
            "id" to "${it.id}", "content" to it.content, "commentCount" to "${commentCount(listOf(it.id))}", "lookNum" to "${it.lookNum}") },
            "totle" to "${l.size}") }

    fun myChange(r: Req) = s.changeDiaries.filter { it.userId == r.l("userId") }.sortedByDescending { it.createTime }.let { l ->
        mapOf("rows" to page(l, r).map(::changeRow), "total" to "${l.size}") }

    /** Likes others gave to this user's diaries (of both kinds). */
    private fun likesOn(u: Long) = s.likes.filter { l -> l.type == 0 &&
        (s.diaries.any { it.id == l.targetId && it.userId == u } || s.changeDiaries.any { it.id == l.targetId && it.userId == u }) }.reversed()
    private fun kindOf(id: Long) = if (s.changeDiaries.any { it.id == id }) 1 else 0

    fun thumbs(r: Req) = likesOn(r.l("userId")).map { l -> val u = s.user(l.userId)
        mapOf("diaryId" to "${l.targetId}", "headImage" to u?.headImage.orEmpty(), "name" to u?.name.orEmpty(), "type" to kindOf(l.targetId),
            "userId" to "${l.userId}")
    }.let { rows(it, r) }

    fun dianZan(r: Req) = likesOn(r.l("followId")).map { l -> val u = s.user(l.userId)
        mapOf("diaryId" to "${l.targetId}", "userId" to "${l.userId}", "userName" to u?.name.orEmpty(), "type" to "${kindOf(l.targetId)}",
            "headImage" to mapOf("bucket" to "", "fsize" to 0, "createdTime" to "", "id" to 0, "hash" to u?.headImage.orEmpty(),
                "key" to u?.headImage.orEmpty()))
    }.let { rows(it, r) }

    fun ordinaryDiaries(r: Req) = s.diaries.filter { it.userId == r.l("id") && it.changeId == 0L }.map { d -> val c = s.com(d.comId)
        mapOf("love" to "${likes(d.id)}", "image" to d.images.joinToString(","), "commodityImage" to c?.images?.firstOrNull().orEmpty(), "changeId" to "",
            "changeLove" to "", "title" to d.title, "type" to "0", "userId" to "${d.userId}", "changelevelName" to stageName(d.stageId),
            "content" to d.content, "realImage" to "", "diaryImage" to d.images.firstOrNull().orEmpty(), "changeContent" to "", "diaryId" to "${d.id}",
            "price" to (c?.let { money(s.price(it)) } ?: ""), "createdTime" to "${d.createTime}", "comId" to "${d.comId}", "comName" to c?.name.orEmpty(),
            "lookCount" to "${d.lookNum}")
    }.let { rows(it, r) }

    // ---------------- follows ----------------
    fun follow(r: Req): String {
        val me = userOf(r.l("followId")).id; val t = r.l("followedId"); val type = r.i("type")
        if (type == 0 && t == me) throw Fail("不能关注自己")
        if (if (type == 1) s.doc(t) == null else s.user(t) == null) throw Fail("关注对象不存在")
        if (!follows(me, t, type)) s.follows.add(Follow(me, t, type))
        return ""
    }
    fun unfollow(r: Req): String {
        s.follows.removeIf { it.followerId == r.l("followId") && it.followedId == r.l("followedId") && it.type == r.i("type") }
        return ""
    }
    fun hasFollow(r: Req) = follows(r.l("followId"), r.l("followedId"), r.i("type"))
    private fun followed(r: Req, type: Int) = s.follows.filter { it.type == type && it.followerId == r.l("followId") }.map { it.followedId }
    fun followUsers(r: Req) = rows(followed(r, 0).mapNotNull { s.user(it) }, r, ::userRow)
    fun fans(r: Req) = rows(s.follows.filter { it.type == 0 && it.followedId == r.l("followId") }.mapNotNull { s.user(it.followerId) }, r, ::userRow)
    fun followDocs(r: Req) = rows(followed(r, 1).mapNotNull { s.doc(it) }, r) {
        mapOf("introduction" to it.introduction, "headImage" to img(it.head), "name" to it.name, "docId" to "${it.id}", "level" to it.level)
    }

    // ---------------- messages / chat ----------------
    fun messages(r: Req) = rows(s.messages.filter { it.userId == r.l("userId") }.sortedByDescending { it.createTime }.map {
        mapOf("creator" to "系统", "createdTime" to it.createTime, "id" to "${it.id}", "type" to false, "userId" to "${it.userId}",
            "content" to it.content, "status" to it.read) }, r)
    fun readMessages(r: Req): String {
        val ids = r.p("ids").split(",").mapNotNull { it.trim().toLongOrNull() }
        s.messages.filter { it.id in ids }.forEach { it.read = true }; return ""
    }

    /** Chat with a hospital (or "0", customer service): {userId, hosId (or id), content?}; a non-empty content is stored first. */
    fun chat(r: Req): Any {
        val u = userOf(r.l("userId")); val peer = r.s("hosId").ifEmpty { r.s("id") }.ifEmpty { "0" }
        if (r.s("content").isNotBlank()) s.chats.add(ChatLine(s.nextId(), u.id, peer, 1, r.s("content"), now()))
        return s.chats.filter { it.userId == u.id && it.peerId == peer }.map {
            mapOf("createTime" to it.createTime, "fromMe" to it.fromMe, "id" to "${it.id}", "content" to it.content) }
    }
    fun customer(r: Req) = r.p("hosId")

    // ---------------- misc ----------------
    fun feedbackPage(r: Req) = listOf("qq", "mail", "mobile", "wechat", "title", "content").associateWith { s.config.feedback[it].orEmpty() }
    fun feedback(r: Req): String {
        val u = userOf(r.l("userId")); if (r.s("content").isBlank()) throw Fail("请输入反馈内容")
        s.feedbacks.add(Feedback(s.nextId(), u.id, r.s("content").trim(), now())); return ""
    }
    fun rule(r: Req) = s.config.rule
}
