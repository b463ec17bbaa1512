// Stand-in for the app's backend server (the API of http/ApiService.kt, the Qiniu upload and the image host).
// A small JDK HttpServer on 127.0.0.1; data lives in memory, seeded from seed.json beside this file.
// Replies use the app's envelope {code, data, msg}: code 200 is success, business errors are HTTP 200 with another code.
package backendstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** A business error: answered as HTTP 200 with this code and msg (and data, for callers that read it regardless). */
class Fail(msg: String, val code: Int = 500, val data: Any? = null) : RuntimeException(msg)

/** A JSON object body read leniently: numbers sent as text and as numbers both work. */
open class J(val o: JsonObject) {
    fun s(k: String): String {
        val e = o.get(k) ?: return ""
        return if (e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString else e.toString()
    }
    fun l(k: String) = s(k).trim().toDoubleOrNull()?.toLong() ?: 0L
    fun i(k: String) = l(k).toInt()
    fun has(k: String) = s(k).isNotEmpty()
}

/** One API call: the body, the path parameters, and the Host it was sent to (for full image URLs). */
class Req(val body: JsonElement, private val params: Map<String, String>, val host: String) : J(body as? JsonObject ?: JsonObject()) {
    fun p(k: String) = params[k] ?: ""
    fun pl(k: String) = p(k).toLongOrNull() ?: 0L
}

class BackendServer {
    val store = Store.load()
    private val lines = Collections.synchronizedList(ArrayList<String>())
    /** Every line logged (also printed), e.g. "sms 13800000000 123456". */
    val log: List<String> get() = synchronized(lines) { lines.toList() }
    private val api = Api(store) { log(it) }
    // nulls are sent: a class with defaults on every field would otherwise keep its default where the app wants null
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    private fun log(line: String) { lines.add(line); println("[backend] $line") }

    /** The last SMS code logged for a phone. */
    fun smsCode(phone: String) = log.lastOrNull { it.startsWith("sms $phone ") }?.substringAfterLast(' ')

    // The routing table. Paths with and without the leading slash are the same here.
    private val routes: List<Pair<String, (Req) -> Any?>> = listOf(
        "GET /app/auth/code/{phone}" to api::code,
        "POST /app/auth/login" to api::login,
        "POST /app/auth/login/wx" to api::loginWx,
        "POST /app/auth/login/bonding" to api::bind,
        "GET /app/auth/update/mobile/{mobile}" to api::phoneCode,
        "GET /app/auth/update/mobile/{userId}/{mobile}/{code}" to api::changePhone,
        "POST /app/user/userInfo/{id}" to api::profile,
        "POST /app/user/userdata/{id}" to api::userData,
        "PUT /app/user/update" to api::updateUser,
        "POST /app/user/position" to api::position,
        "POST /app/image/token" to api::token,
        "POST /app/image/add" to api::addImages,
        "GET /app/configuration/get" to api::banners,
        "GET /app/configuration/getcom/{bannerId}/{city}" to api::bannerComs,
        "GET /app/configuration/gethos/{bannerId}/{city}" to api::bannerHos,
        "GET /app/home/getpiece/{city}" to api::homePiece,
        "GET /app/home/getbargain/{city}" to api::homeBargain,
        "GET /app/home/group" to api::wxGroups,
        "GET /app/comitem/top" to api::itemsTop,
        "GET /app/comitem/comitem" to api::itemsRoot,
        "GET /app/comitem/linkData" to api::linkData,
        "GET /app/comitem/item/{pid}" to api::itemsOf,
        "POST /app/business/getbusiness" to api::business,
        "POST /app/business/getList" to api::businessList,
        "GET /app/business/detail/{districtId}" to api::businessDetail,
        "POST /app/com/get" to api::commodities,
        "POST /app/com/piece/get" to api::pieceArea,
        "POST /app/com/bargain/get" to api::bargainArea,
        "POST /app/com/hospital/coms" to api::hospitalComs,
        "POST /app/com/doctor/coms" to api::doctorComs,
        "POST /app/com/detail/supplement/{id}" to api::supplement,
        "GET /app/com/{comId}/{type}/{userId}" to api::comDetail,
        "GET /app/hd/hospital/detail/{id}" to api::hospital,
        "POST /app/hd/doctor/detail" to api::doctor,
        "GET /app/hd/doctor/list/{hosId}" to api::doctorList,
        "GET /app/hd/customer/{hosId}" to api::customer,
        "POST /app/collect/create" to api::collect,
        "POST /app/collect/get" to api::collects,
        "DELETE /app/collect/remove/{id}" to api::uncollect,
        "POST /app/car/create" to api::cartAdd,
        "GET /app/car/get/num/{userId}" to api::cartNum,
        "GET /app/car/get/{userId}" to api::cart,
        "POST /app/car/update" to api::cartUpdate,
        "DELETE /app/car/remove/{carId}" to api::cartRemove,
        "GET /app/car/settle/detail/{dataId}/{type}" to api::settle,
        "POST /app/car/coupon/num" to api::couponNum,
        "POST /app/car/coupon/list" to api::couponList,
        "POST /app/order/create" to api::orderCreate,
        "POST /app/order/list" to api::orders,
        "GET /app/order/detail/{orderId}" to api::orderDetail,
        "POST /app/order/refund" to api::refund,
        "DELETE /app/order/remove/{orderId}" to api::orderRemove,
        "GET /app/order/success/info/{tradeId}" to api::paySuccess,
        "POST /api/pay/prePay" to api::prePay,
        "POST /api/pay/rePay" to api::rePay,
        "GET /app/coupon/banners" to api::couponBanner,
        "POST /app/coupon/use" to api::claim,
        "POST /app/coupon/getmy" to api::myCoupons,
        "GET /app/coupon/{type}/{userId}" to api::coupons,
        "GET /app/piece/datas/byCom/{comId}" to api::comPieces,
        "POST /app/piece/datas" to api::myPieces,
        "GET /app/piece/detail/{pieceGroupId}" to api::pieceDetail,
        "POST /app/bargain/data" to api::bargainStart,
        "GET /app/bargain/data/{id}" to api::bargainDetail,
        "DELETE /app/bargain/data/{id}" to api::bargainRemove,
        "POST /app/bargain/one" to api::bargainCut,
        "POST /app/bargain/datas" to api::myBargains,
        "POST /app/diary/circle" to api::diaryCircle,
        "POST /app/diary/byItem" to api::diaryByItem,
        "POST /app/diary/byHos" to api::diaryByHos,
        "POST /app/diary/byUser" to api::diaryByUser,
        "POST /app/diary/ordinary" to api::release,
        "POST /app/diary/update/change" to api::updateChange,
        "POST /app/diary/change/stages" to api::stages,
        "GET /app/diary/orderCom/{userId}" to api::diaryComs,
        "POST /app/diary/simple/detail" to api::diaryDetail,
        "POST /app/diary/change/detail" to api::changeDetail,
        "POST /app/diary/comment" to api::comment,
        "POST /app/diary/inLove" to api::like,
        "DELETE /app/diary/diary" to api::diaryRemove,
        "POST /app/diary/my/simple/list" to api::mySimple,
        "POST /app/diary/my/change/list" to api::myChange,
        "POST /app/diary/my/thumbs" to api::thumbs,
        "POST /app/diary/love" to api::dianZan,
        "POST /app/diary/getordinarydiary" to api::ordinaryDiaries,
        "POST /app/follow/createfollow" to api::follow,
        "DELETE /app/follow/removefollow" to api::unfollow,
        "POST /app/follow/hasFollow" to api::hasFollow,
        "POST /app/follow/getfollowuser" to api::followUsers,
        "POST /app/follow/getfolloweduser" to api::fans,
        "POST /app/follow/getfollowdoc" to api::followDocs,
        "POST /app/message/list" to api::messages,
        "POST /app/message/read/{ids}" to api::readMessages,
        "POST /api/chat/records" to api::chat,
        "GET /api/setting/feedback/page" to api::feedbackPage,
        "POST /app/other/add" to api::feedback,
        "GET /sys/other/getrule" to api::rule,
    )

    private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    /** The first route whose method and segments fit, with its {parameters}. */
    private fun match(method: String, path: String): Pair<(Req) -> Any?, Map<String, String>>? {
        val got = segments(path)
        for ((spec, fn) in routes) {
            val (m, pattern) = spec.split(' ')
            val want = segments(pattern)
            if (m != method || want.size != got.size) continue
            val params = HashMap<String, String>()
            val fits = want.indices.all { i ->
                if (want[i].startsWith("{")) { params[want[i].trim('{', '}')] = got[i]; true } else want[i] == got[i]
            }
            if (fits) return fn to params
        }
        return null
    }

    fun start(port: Int = 0): Int {
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        srv.createContext("/") { ex ->
            try { handle(ex) }
            catch (e: Exception) { log("error ${e.message}"); reply(ex, 500, gson.toJson(mapOf("error" to "${e.message}"))) }
            finally { ex.close() }
        }
        srv.start()
        server = srv
        log("backend on 127.0.0.1:${srv.address.port}")
        return srv.address.port
    }

    fun stop() { server?.stop(0); server = null }

    private fun reply(ex: HttpExchange, status: Int, json: String) = reply(ex, status, json.toByteArray(), "application/json; charset=utf-8")
    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod; val path = ex.requestURI.path
        val bytes = ex.requestBody.readBytes()
        if (method == "GET" && path.startsWith("/img/")) return image(ex, path.removePrefix("/img/"))
        if (method == "POST" && path.trimEnd('/') == "/upload") return upload(ex, bytes)
        val (fn, params) = match(method, path) ?: run {
            log("$method $path -> no route")
            return reply(ex, 404, gson.toJson(mapOf("code" to 404, "msg" to "no such endpoint")))
        }
        val body = runCatching { JsonParser().parse(String(bytes, Charsets.UTF_8)) }.getOrNull()?.takeIf { !it.isJsonNull } ?: JsonObject()
        val req = Req(body, params, ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
        val out = synchronized(store) {
            store.expire()
            try { mapOf("code" to 200, "data" to fn(req), "msg" to "success") }
            catch (f: Fail) { mapOf("code" to f.code, "data" to f.data, "msg" to (f.message ?: "error")) }
        }
        log("$method $path -> ${out["code"]}")
        reply(ex, 200, gson.toJson(out))
    }

    /** The Qiniu stand-in: POST /upload?token=… with the file bytes; stored under their sha1. */
    private fun upload(ex: HttpExchange, bytes: ByteArray) {
        val token = (ex.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
            .find { it[0] == "token" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        if (token == null || token !in store.tokens) return reply(ex, 401, gson.toJson(mapOf("error" to "bad token")))
        // The key is the lowercase hex SHA-1 of the whole request body, and any key the client
        // asks for is ignored. Qiniu itself stores a file under a requested key, and the hash it
        // reports is its own etag, a URL-safe Base64 value rather than a hex SHA-1.
        val hash = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        synchronized(store) { store.files[hash] = bytes }
        log("upload $hash ${bytes.size}")
        reply(ex, 200, gson.toJson(mapOf("hash" to hash, "key" to hash)))
    }

    /** An uploaded file, or a solid-colour PNG for any other key (the seed's images are such keys). */
    private fun image(ex: HttpExchange, key: String) {
        val stored = synchronized(store) { store.files[key] }
        if (stored == null) return reply(ex, 200, png(key.hashCode()), "image/png")
        val type = when (stored.firstOrNull()) { 0x89.toByte() -> "image/png"; 0xFF.toByte() -> "image/jpeg"; else -> "application/octet-stream" }
        reply(ex, 200, stored, type)
    }

    private fun png(rgb: Int, w: Int = 64, h: Int = 64): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z -> repeat(h) { z.write(0); repeat(w) { z.write(rgb shr 16); z.write(rgb shr 8); z.write(rgb) } } }
        val out = ByteArrayOutputStream(); val d = DataOutputStream(out)
        d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}

/** Runs the stand-in alone: the port in args[0] (default 28093). */
fun main(args: Array<String>) {
    BackendServer().start(args.getOrNull(0)?.toIntOrNull() ?: 28093)
}
