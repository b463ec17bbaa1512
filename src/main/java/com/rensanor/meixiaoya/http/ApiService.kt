/*
 * Declares the server endpoints as a Retrofit interface: each method maps to one request, @Path
 * arguments are substituted into the URL template by name, and @Body RequestBody objects are sent
 * unchanged, already encoded by the caller. Every method returns a Flowable of GenResult around
 * the parsed payload, so no request is sent until subscription and each subscription issues its
 * own call. Method names carry no meaning to the server; several methods share one path and differ
 * only in the type Gson parses the reply into. Paths starting with '/' resolve from the host root,
 * the others relative to the base URL's path.
 */
package com.rensanor.meixiaoya.http

import com.rensanor.meixiaoya.data.BannerComResult
import com.rensanor.meixiaoya.data.BannerHosDetails
import com.rensanor.meixiaoya.data.BannerResult
import com.rensanor.meixiaoya.data.BargainAreaResult
import com.rensanor.meixiaoya.data.BargainDetailsResult
import com.rensanor.meixiaoya.data.BusDetailResult
import com.rensanor.meixiaoya.data.BusinessListResult
import com.rensanor.meixiaoya.data.BusinessResult
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.ChangeDetails
import com.rensanor.meixiaoya.data.ChangeDiaryResult
import com.rensanor.meixiaoya.data.ChangeStageResult
import com.rensanor.meixiaoya.data.Chat
import com.rensanor.meixiaoya.data.CollectListResult
import com.rensanor.meixiaoya.data.ComPieceResult
import com.rensanor.meixiaoya.data.ComitemResult
import com.rensanor.meixiaoya.data.CommodLinkData
import com.rensanor.meixiaoya.data.CommodityDetailResult
import com.rensanor.meixiaoya.data.CommodityResult
import com.rensanor.meixiaoya.data.ConOrder
import com.rensanor.meixiaoya.data.CouponList
import com.rensanor.meixiaoya.data.CreateOrderResult
import com.rensanor.meixiaoya.data.DianZanResult
import com.rensanor.meixiaoya.data.DiaryCircle
import com.rensanor.meixiaoya.data.DiaryCom
import com.rensanor.meixiaoya.data.DiaryListResult
import com.rensanor.meixiaoya.data.DocList
import com.rensanor.meixiaoya.data.DoctorResult
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.FeedBackInfo
import com.rensanor.meixiaoya.data.FollowedDocResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.GroupResult
import com.rensanor.meixiaoya.data.HospComResult
import com.rensanor.meixiaoya.data.HospitalDetailResult
import com.rensanor.meixiaoya.data.LinkData
import com.rensanor.meixiaoya.data.LoginResult
import com.rensanor.meixiaoya.data.MyCouponResult
import com.rensanor.meixiaoya.data.OrderDetails
import com.rensanor.meixiaoya.data.OrderList
import com.rensanor.meixiaoya.data.PayID
import com.rensanor.meixiaoya.data.PaySucInfo
import com.rensanor.meixiaoya.data.PieceDetailResult
import com.rensanor.meixiaoya.data.PieceResult
import com.rensanor.meixiaoya.data.RepayInfo
import com.rensanor.meixiaoya.data.RepayInfoAl
import com.rensanor.meixiaoya.data.SimpleDiaryDetail
import com.rensanor.meixiaoya.data.SimpleDirayResult
import com.rensanor.meixiaoya.data.SysMessage
import com.rensanor.meixiaoya.data.Thumbs
import com.rensanor.meixiaoya.data.UserBargainResult
import com.rensanor.meixiaoya.data.UserFollowNo
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.data.UserPieceResult
import com.rensanor.meixiaoya.data.WXLogin

import io.reactivex.Flowable

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiService {

    /**
     * The phone number is a path segment, so it appears in the request URL itself; the reply
     * payload is only a String.
     */
    @GET("app/auth/code/{phone}")
    fun getCode(@Path("phone") phone: String): Flowable<GenResult<String>>

    /**
     * For a RequestBody parameter Retrofit skips the Gson converter, so the caller decides both
     * the content and the media type sent.
     */
    @POST("app/auth/login")
    fun doLogin(@Body info: RequestBody): Flowable<GenResult<LoginResult>>

    /**
     * Pairs with getUpDataPhone below: this call takes only the new number, and the second repeats
     * that number together with the user id and the code, all as path segments.
     */
    @GET("/app/auth/update/mobile/{mobile}")
    fun getUpDataPhoneCode(@Path("mobile") phone: String): Flowable<GenResult<String>>

    @GET("/app/auth/update/mobile/{userId}/{mobile}/{code}")
    fun getUpDataPhone(@Path("userId") userId: String, @Path("mobile") phone: String, @Path("code") code: String): Flowable<GenResult<String>>

    @POST("app/user/userInfo/{id}")
    fun getUserInfo(@Path("id") userId: String): Flowable<GenResult<UserInfoResult>>

    @POST("/app/user/userdata/{id}")
    fun getUserFollowNo(@Path("id") userId: String): Flowable<GenResult<UserFollowNo>>

    @POST("/app/image/add")
    fun addImages(@Body info: RequestBody): Flowable<GenResult<String>>

    @POST("app/image/token")
    fun getQNSecret(@Body info: RequestBody): Flowable<GenResult<String>>

    @GET("/app/home/group")
    fun getHomeGroup(): Flowable<GenResult<ArrayList<GroupResult>>>

    @GET("/app/configuration/get")
    fun getBanner(): Flowable<GenResult<ArrayList<BannerResult>>>

    /**
     * Both segments are filled from non-null Strings; an empty bannerId or city would leave an
     * empty segment, producing a double slash in the URL.
     */
    @GET("/app/configuration/getcom/{bannerId}/{city}")
    fun getBannerCom(@Path("bannerId")bannerId:String,@Path("city")city:String):Flowable<GenResult<ArrayList<BannerComResult>>>

    @GET("/app/configuration/gethos/{bannerId}/{city}")
    fun getBannerHos(@Path("bannerId")bannerId:String,@Path("city")city:String):Flowable<GenResult<ArrayList<BannerHosDetails>>>

    /**
     * getBargain and getPiece take the same city segment and parse into the same PieceResult list;
     * only the path word differs.
     */
    @GET("/app/home/getbargain/{city}")
    fun getBargain(@Path("city") cityCode: String): Flowable<GenResult<ArrayList<PieceResult>>>

    @GET("/app/home/getpiece/{city}")
    fun getPiece(@Path("city") cityCode: String): Flowable<GenResult<ArrayList<PieceResult>>>

    @GET("/app/comitem/linkData")
    fun getLinkData(): Flowable<GenResult<ArrayList<LinkData>>>

    @GET("app/comitem/comitem")
    fun getComitem(): Flowable<GenResult<ArrayList<ComitemResult>>>

    /**
     * Takes a parent id as {pid} and parses into the same ComitemResult list type as getComitem
     * and getComitemTop.
     */
    @GET("/app/comitem/item/{pid}")
    fun getChildComitem(@Path("pid") id: String): Flowable<GenResult<ArrayList<ComitemResult>>>

    @POST("/app/business/getbusiness")
    fun getBusiness(@Body info: RequestBody): Flowable<GenResult<ArrayList<BusinessResult>>>

    @POST("/app/business/getList")
    fun getBusinessList(@Body info: RequestBody): Flowable<GenResult<ArrayList<BusinessListResult>>>

    @GET("/app/business/detail/{districtId}")
    fun getBusDetail(@Path("districtId") districtId: String): Flowable<GenResult<ArrayList<BusDetailResult>>>

    @GET("/app/hd/hospital/detail/{id}")
    fun getHospitalDetail(@Path("id") hosId: String): Flowable<GenResult<HospitalDetailResult>>

    /**
     * Unlike getHospitalDetail and getDocList, which put the id in the path, the doctor id here
     * goes in the POST body.
     */
    @POST("/app/hd/doctor/detail")
    fun getDocDetail(@Body id: RequestBody): Flowable<GenResult<DoctorResult>>

    @GET("/app/hd/doctor/list/{hosId}")
    fun getDocList(@Path("hosId") id: String): Flowable<GenResult<ArrayList<DocList>>>

    @GET("/app/hd/customer/{hosId}")
    fun getCustomer(@Path("hosId") id: String): Flowable<GenResult<String>>

    @POST("/app/follow/getfollowdoc")
    fun getFollowDoc(@Body info: RequestBody): Flowable<GenResult<FollowedDocResult>>


    // 获取收藏列表
    @POST("/app/collect/get")
    fun getCollectList(@Body info: RequestBody): Flowable<GenResult<CollectListResult>>

    // 查询经销商砍价的列表
    @POST("/app/com/bargain/get")
    fun getBargainArea(@Body info: RequestBody): Flowable<GenResult<BargainAreaResult>>

    // 查询经销商拼团列表
    @POST("/app/com/piece/get")
    fun getPieceArea(@Body info: RequestBody): Flowable<GenResult<BargainAreaResult>>

    // 查询经销商砍价的所有数据
    @POST("/app/bargain/datas")
    fun getUserBraginData(@Body info: RequestBody): Flowable<GenResult<ArrayList<UserBargainResult>>>

    // 添加砍价收藏
    @POST("/app/bargain/data")
    fun getBargainData(@Body info: RequestBody): Flowable<GenResult<String>>

    // 取消砍价收藏
    @DELETE("/app/bargain/data/{id}")
    fun deleteBargainData(@Path("id") dataId: String): Flowable<GenResult<String>>

    // 砍一刀
    @POST("/app/bargain/one")
    fun bragainOne(@Body info: RequestBody): Flowable<GenResult<String>>

    // 删除收藏
    @DELETE("/app/collect/remove/{id}")
    fun deleteCollect(@Path("id") dataId: String): Flowable<GenResult<String>>

    // 删除订单
    @DELETE("/app/order/remove/{orderId}")
    fun deleteOrder(@Path("orderId") orderId: String): Flowable<GenResult<String>>

    /**
     * Reads group-buy data by commodity id in the path, while getUserPiceData below posts a body
     * to the shorter sibling path without the byCom segment.
     */
    @GET("/app/piece/datas/byCom/{comId}")
    fun getComPieceData(@Path("comId") comId: String): Flowable<GenResult<ComPieceResult>>

    @POST("/app/piece/datas")
    fun getUserPiceData(@Body info: RequestBody): Flowable<GenResult<ArrayList<UserPieceResult>>>

    // 添加收藏
    @POST("/app/collect/create")
    fun getCreateCollect(@Body info: RequestBody): Flowable<GenResult<String>>

    /**
     * Same path template as deleteBargainData above; only the HTTP method decides whether the
     * entry is read or removed.
     */
    @GET("/app/bargain/data/{id}")
    fun getBargainDetail(@Path("id") dataId: String): Flowable<GenResult<BargainDetailsResult>>

    @GET("/app/piece/detail/{pieceGroupId}")
    fun getPieceDetail(@Path("pieceGroupId") pieceGroupId: String): Flowable<GenResult<PieceDetailResult>>

    // 获取我的优惠券
    @GET("/app/coupon/{type}/{userId}")
    fun getCoupon(@Path("type") type: String, @Path("userId") userId: String): Flowable<GenResult<ArrayList<MyCouponResult>>>

 /**
  * The order contents come entirely from the caller's body; the reply is the only one parsed into
  * CreateOrderResult.
  */
 @POST("/app/order/create")
    fun createOrder(@Body info: RequestBody): Flowable<GenResult<CreateOrderResult>>


    @POST("/app/car/create")
    fun addCombutCar(@Body info: RequestBody): Flowable<GenResult<String>>

    /**
     * Three segments in the order comId, type, userId; the parameter named uid still fills
     * {userId} because binding uses the annotation name.
     */
    @GET("/app/com/{comId}/{type}/{userId}")
    fun getBusinessDetails(@Path("comId")comId:String , @Path("type")type:String,@Path("userId")uid:String):Flowable<GenResult<CommodityDetailResult>>

    @POST("/app/com/get")
    fun getCommodity(@Body info: RequestBody):Flowable<GenResult<CommodityResult>>

    @GET("/app/car/get/{userId}")
    fun getUserBuyCar(@Path("userId")userId:String):Flowable<GenResult<ArrayList<BuyCarResult>>>

    @GET("/app/comitem/top")
    fun getComitemTop() :Flowable<GenResult<ArrayList<ComitemResult>>>

    @HTTP(method = "DELETE", path = "/app/diary/diary", hasBody = true)
    fun deleteDiarys(@Body info: RequestBody): Flowable<GenResult<String>>

    @POST("/app/other/add")
    fun freeBack(@Body info: RequestBody): Flowable<GenResult<String>>

    @GET("/app/coupon/banners")
    fun getCouponBanner(): Flowable<GenResult<String>>

    @DELETE("/app/car/remove/{carId}")
    fun removeCommod(@Path("carId") id:String):Flowable<GenResult<String>>

    /**
     * The only PUT here; its path has no leading '/', so like getCode and doLogin it resolves
     * relative to the base URL.
     */
    @PUT("app/user/update")
    fun updateUser(@Body info: RequestBody): Flowable<GenResult<String>>

    /**
     * Besides /app, paths here also start with /sys and /api, all resolved from the same host
     * root.
     */
    @GET("/sys/other/getrule")
    fun getRule(): Flowable<GenResult<String>>

    @POST("/app/diary/my/thumbs")
    fun getMyThumbs(@Body info: RequestBody):Flowable<GenResult<Thumbs>>

    @POST("/app/diary/my/simple/list")
    fun getMySimpleList(@Body info: RequestBody):Flowable<GenResult<SimpleDirayResult>>

    @POST("/app/diary/my/change/list")
    fun getMyChangeList(@Body info: RequestBody):Flowable<GenResult<ChangeDiaryResult>>

    @GET("/app/diary/orderCom/{userId}")
    fun getDiaryCom(@Path("userId") userId:String):Flowable<GenResult<ArrayList<DiaryCom>>>

    @POST("/app/diary/update/change")
    fun upDataChangeDiary(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/app/diary/change/stages")
    fun changeStages(@Body info: RequestBody):Flowable<GenResult<ChangeStageResult>>

    @POST("/app/diary/simple/detail")
    fun getSimpleDiaryDetail(@Body info: RequestBody):Flowable<GenResult<SimpleDiaryDetail>>

    @POST("/app/diary/change/detail")
    fun getChangeDetail(@Body info: RequestBody):Flowable<GenResult<ChangeDetails>>

    @GET("/api/setting/feedback/page")
    fun getFeedBackPageInfo():Flowable<GenResult<FeedBackInfo>>

    @POST("/app/car/coupon/list")
    fun getCarComponList(@Body info: RequestBody):Flowable<GenResult<ArrayList<CouponList>>>

    @POST("/app/order/refund")
    fun orderRefund(@Body info: RequestBody):Flowable<GenResult<String>>

    @GET("/app/car/settle/detail/{dataId}/{type}")
    fun getOtherCom(@Path("dataId")dataId:String,@Path("type")type:String):Flowable<GenResult<ConOrder>>

    @POST("/app/follow/createfollow")
    fun createFollow(@Body info: RequestBody):Flowable<GenResult<String>>

    @GET("/app/order/success/info/{tradeId}")
    fun getPaySucInfo(@Path("tradeId")tradeId:String):Flowable<GenResult<PaySucInfo>>

    @POST("/app/order/list")
    fun getOrderList(@Body info: RequestBody):Flowable<GenResult<OrderList>>

    @GET("/app/order/detail/{orderId}")
    fun getOrderDetail(@Path("orderId")id:String):Flowable<GenResult<OrderDetails>>

    @POST("/app/diary/circle")
    fun getDiaryCircle(@Body info: RequestBody):Flowable<GenResult<DiaryCircle>>

    @POST("/app/diary/byItem")
    fun diaryByItem(@Body info: RequestBody):Flowable<GenResult<DiaryCircle>>

    @POST("/app/diary/byHos")
    fun getDiaryByHos(@Body info: RequestBody):Flowable<GenResult<DiaryCircle>>

    @POST("/app/diary/ordinary")
    fun releaseDiary(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/app/diary/byUser")
    fun diaryByUser(@Body info: RequestBody):Flowable<GenResult<DiaryCircle>>

    /**
     * getRecords and getChatRecords post to the same path: the first keeps the payload as a
     * String, the second has Gson parse it into a list of Chat.
     */
    @POST("/api/chat/records")
    fun getRecords(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/api/chat/records")
    fun getChatRecords(@Body info: RequestBody):Flowable<GenResult<ArrayList<Chat>>>

    @POST("/app/diary/comment")
    fun diaryComment(@Body info: RequestBody):Flowable<GenResult<String>>

    /**
     * Same path and String reply as getCouponNum further down.
     */
    @POST("/app/car/coupon/num")
    fun getCarCouponNum(@Body info: RequestBody):Flowable<GenResult<String>>

    /**
     * Shares the rePay path with getRePayInfoAl; the two differ only in whether the reply parses
     * into RepayInfo or RepayInfoAl.
     */
    @POST("/api/pay/rePay")
    fun getRePayInfo(@Body info: RequestBody):Flowable<GenResult<RepayInfo>>

    @POST("/api/pay/rePay")
    fun getRePayInfoAl(@Body info: RequestBody):Flowable<GenResult<RepayInfoAl>>

    @POST("/app/user/position")
    fun updataPosition(@Body info: RequestBody):Flowable<GenResult<String>>

    /**
     * The prePay path is shared with getAlPay: this variant parses the payload into PayID, while
     * getAlPay keeps it as a String.
     */
    @POST("/api/pay/prePay")
    fun getPrePay(@Body info: RequestBody):Flowable<GenResult<PayID>>

    @GET("/app/car/get/num/{userId}")
    fun getCarNum(@Path("userId")userId: String):Flowable<GenResult<String>>

    @POST("/app/diary/love")
    fun getDianZan(@Body info: RequestBody):Flowable<GenResult<DianZanResult>>

    @POST("/api/pay/prePay")
    fun getAlPay(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/app/car/update")
    fun updataBuyCar(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/app/auth/login/wx")
    fun loginWx(@Body info: RequestBody):Flowable<GenResult<WXLogin>>

    @POST("/app/auth/login/bonding")
    fun bindingPhone(@Body info: RequestBody):Flowable<GenResult<WXLogin>>


    @HTTP(method = "DELETE", path ="/app/follow/removefollow" , hasBody = true)
    fun removeFollow(@Body info: RequestBody):Flowable<GenResult<String>>

    /**
     * The payload parses to a Boolean, unlike the String replies of createFollow and removeFollow.
     */
    @POST("/app/follow/hasFollow")
    fun hasFollow(@Body info: RequestBody):Flowable<GenResult<Boolean>>

    @POST("/app/car/coupon/num")
    fun getCouponNum(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/app/diary/getordinarydiary")
    fun getTordinaryDiary(@Body info: RequestBody):Flowable<GenResult<DiaryListResult>>

    /**
     * POST with a path id and no body, so Retrofit sends an empty request body.
     */
    @POST("/app/com/detail/supplement/{id}")
    fun getDetailLinkData(@Path("id")id:String):Flowable<GenResult<CommodLinkData>>

    @POST("/app/follow/getfollowuser")
    fun getFollowUser(@Body info: RequestBody):Flowable<GenResult<FansResult>>

    @POST("/app/follow/getfolloweduser")
    fun getFansUser(@Body info: RequestBody):Flowable<GenResult<FansResult>>

    @POST("/app/com/doctor/coms")
    fun getDoctorCom(@Body info: RequestBody):Flowable<GenResult<HospComResult>>

    @POST("/app/coupon/use")
    fun useCoupon(@Body info: RequestBody):Flowable<GenResult<String>>

    @POST("/app/coupon/getmy")
    fun getMyCoupon(@Body info: RequestBody):Flowable<GenResult<ArrayList<MyCouponResult>>>

    @POST("/app/com/hospital/coms")
    fun getHospitalCom(@Body info: RequestBody):Flowable<GenResult<HospComResult>>

    @POST("/app/diary/inLove")
    fun diaryInLove(@Body info: RequestBody):Flowable<GenResult<String>>

    /**
     * Several ids travel in one path segment; Retrofit percent-encodes a '/' in the value, so it
     * cannot split into extra segments, and the joining format is up to the caller.
     */
    @POST("/app/message/read/{ids}")
    fun readMessages(@Path("ids") ids: String): Flowable<GenResult<String>>

    @POST("/app/message/list")
    fun getMessageList(@Body info: RequestBody): Flowable<GenResult<SysMessage>>

}
