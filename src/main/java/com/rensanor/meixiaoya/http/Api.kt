/*
 * Top-level functions that wrap the shared network service: every one fetches the singleton
 * through NetWorkManager.getInstance(), calls a method on its apiService, and returns that
 * Flowable of GenResult as it is. None of them subscribes, maps or handles errors. The caller
 * therefore owns subscription, threading and the reading of each GenResult. Most functions forward
 * their parameters unchanged to a service method of the same name. The exceptions are getPiece and
 * getBargain, which supply MainActivity.chooseCity themselves, and upDate, which forwards to
 * updateUser. Nothing is cached between calls, so each call looks the singleton up again.
 */
package com.rensanor.meixiaoya.http

import com.rensanor.meixiaoya.MainActivity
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

import okhttp3.RequestBody

fun getCode(phone: String): Flowable<GenResult<String>> {
    // The phone number is passed on as a plain String with no format check, and the reply is a
    // GenResult with a String payload, returned untouched.
    return NetWorkManager.getInstance().apiService.getCode(phone)
}

/**
 * The caller must fully build the RequestBody, including its media type and content, because it is
 * forwarded unchanged. The LoginResult reaches only those who subscribe to the returned Flowable.
 */
fun doLogin(data: RequestBody): Flowable<GenResult<LoginResult>> {
    return NetWorkManager.getInstance().apiService.doLogin(data)
}

fun upDate(data: RequestBody): Flowable<GenResult<String>> {
    // The wrapper name differs from the service method: upDate forwards to apiService.updateUser,
    // so a search for one name will not turn up uses of the other.
    return NetWorkManager.getInstance().apiService.updateUser(data)
}

fun getUserInfo(id: String): Flowable<GenResult<UserInfoResult>> {
    // The id is not checked here, so an empty or outdated id reaches the service exactly as given.
    return NetWorkManager.getInstance().apiService.getUserInfo(id)
}

fun getUserFollowNo(id: String): Flowable<GenResult<UserFollowNo>> {
    return NetWorkManager.getInstance().apiService.getUserFollowNo(id)
}

fun getTordinaryDiary(data: RequestBody): Flowable<GenResult<DiaryListResult>> {
    // Like the other RequestBody calls, this adds no fields of its own; whatever filters the
    // request needs must already be in the body the caller built.
    return NetWorkManager.getInstance().apiService.getTordinaryDiary(data)
}

fun getFansUser(data: RequestBody): Flowable<GenResult<FansResult>> {
    // getFansUser and getFollowUser both yield FansResult, so code that consumes one payload can
    // consume the other; only the service method called differs.
    return NetWorkManager.getInstance().apiService.getFansUser(data)
}

fun getFollowUser(data: RequestBody): Flowable<GenResult<FansResult>> {
    return NetWorkManager.getInstance().apiService.getFollowUser(data)
}

fun getFollowDoc(data: RequestBody): Flowable<GenResult<FollowedDocResult>> {
    return NetWorkManager.getInstance().apiService.getFollowDoc(data)
}

fun getQNSecret(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getQNSecret(data)
}

fun getDianZan(data: RequestBody): Flowable<GenResult<DianZanResult>> {
    return NetWorkManager.getInstance().apiService.getDianZan(data)
}

fun getMyCoupon(data: RequestBody): Flowable<GenResult<ArrayList<MyCouponResult>>> {
    // Both this and getCoupon below yield a list of MyCouponResult, but this one is driven by a
    // RequestBody and getCoupon by two Strings.
    return NetWorkManager.getInstance().apiService.getMyCoupon(data)
}

fun getCoupon(type: String, id: String): Flowable<GenResult<ArrayList<MyCouponResult>>> {
    // The type and id are both Strings and are forwarded in that order, so swapping them at a call
    // site still compiles and sends the values in the wrong positions.
    return NetWorkManager.getInstance().apiService.getCoupon(type, id)
}

fun useCoupon(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.useCoupon(data)
}

fun freeBack(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.freeBack(data)
}

fun getComitem(): Flowable<GenResult<ArrayList<ComitemResult>>> {
    // Takes no arguments, so every call asks the service for the same request; getComitemTop and
    // getChildComitem share its ComitemResult element type.
    return NetWorkManager.getInstance().apiService.getComitem()
}

fun getBusiness(data: RequestBody): Flowable<GenResult<ArrayList<BusinessResult>>> {
    return NetWorkManager.getInstance().apiService.getBusiness(data)
}

fun getPiece(): Flowable<GenResult<ArrayList<PieceResult>>> {
    // MainActivity.chooseCity is read when this function runs, not when the Flowable is
    // subscribed. It must hold the wanted city before the call, and a later change to it does not
    // alter a Flowable already created.
    return NetWorkManager.getInstance().apiService.getPiece(MainActivity.chooseCity)
}

fun getBargain(): Flowable<GenResult<ArrayList<PieceResult>>> {
    // Yields the same PieceResult list type as getPiece and also takes its city from
    // MainActivity.chooseCity, so both lists follow whichever city was last stored there.
    return NetWorkManager.getInstance().apiService.getBargain(MainActivity.chooseCity)
}

fun getBusinessDetails(
    comid: String,
    type: String,
    userid: String
): Flowable<GenResult<CommodityDetailResult>> {
    // Three String parameters are forwarded positionally as comid, type and userid, and the
    // compiler cannot catch them being passed in the wrong order.
    return NetWorkManager.getInstance().apiService.getBusinessDetails(comid, type, userid)
}

fun getBanner(): Flowable<GenResult<ArrayList<BannerResult>>> {
    return NetWorkManager.getInstance().apiService.getBanner()
}

fun getCreateCollect(data: RequestBody): Flowable<GenResult<String>> {
    // Creating a collect entry takes a RequestBody, while deleteCollect takes only an id; neither
    // call re-requests the collect list afterwards.
    return NetWorkManager.getInstance().apiService.getCreateCollect(data)
}

fun deleteCollect(id: String): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.deleteCollect(id)
}

fun getCommodity(data: RequestBody): Flowable<GenResult<CommodityResult>> {
    return NetWorkManager.getInstance().apiService.getCommodity(data)
}

fun getBusinessList(data: RequestBody): Flowable<GenResult<ArrayList<BusinessListResult>>> {
    return NetWorkManager.getInstance().apiService.getBusinessList(data)
}

fun getComitemTop(): Flowable<GenResult<ArrayList<ComitemResult>>> {
    return NetWorkManager.getInstance().apiService.getComitemTop()
}

fun getChildComitem(pid: String): Flowable<GenResult<ArrayList<ComitemResult>>> {
    // The pid is forwarded as given, so the parent whose children are returned depends entirely on
    // the caller's value.
    return NetWorkManager.getInstance().apiService.getChildComitem(pid)
}

fun getLinkData(): Flowable<GenResult<ArrayList<LinkData>>> {
    return NetWorkManager.getInstance().apiService.getLinkData()
}

fun updataPosition(data: RequestBody): Flowable<GenResult<String>> {
    // The payload is only a String, so the outcome has to be read from the GenResult by the
    // subscriber.
    return NetWorkManager.getInstance().apiService.updataPosition(data)
}

fun getDetailLinkData(id: String): Flowable<GenResult<CommodLinkData>> {
    return NetWorkManager.getInstance().apiService.getDetailLinkData(id)
}

fun getUserBuyCar(id: String): Flowable<GenResult<ArrayList<BuyCarResult>>> {
    // The list is fetched by id, while addCombutCar and updataBuyCar take RequestBodies and
    // removeCommod takes an id. None of these calls re-requests the list after a change.
    return NetWorkManager.getInstance().apiService.getUserBuyCar(id)
}

fun addCombutCar(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.addCombutCar(data)
}

fun removeCommod(id: String): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.removeCommod(id)
}

fun updataBuyCar(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.updataBuyCar(data)
}

fun getCollectList(data: RequestBody): Flowable<GenResult<CollectListResult>> {
    return NetWorkManager.getInstance().apiService.getCollectList(data)
}

fun getBannerCom(bannerid: String, city: String): Flowable<GenResult<ArrayList<BannerComResult>>> {
    // Unlike getPiece, the city here comes in as an explicit argument after bannerid, so it can
    // differ from MainActivity.chooseCity.
    return NetWorkManager.getInstance().apiService.getBannerCom(bannerid, city)
}

fun getBannerHos(bannerid: String, city: String): Flowable<GenResult<ArrayList<BannerHosDetails>>> {
    // Same argument order as getBannerCom, but the result is typed as a list of BannerHosDetails.
    return NetWorkManager.getInstance().apiService.getBannerHos(bannerid, city)
}

fun getBargainArea(data: RequestBody): Flowable<GenResult<BargainAreaResult>> {
    // getBargainArea and getPieceArea both yield BargainAreaResult and differ only in the service
    // method called.
    return NetWorkManager.getInstance().apiService.getBargainArea(data)
}

fun getPieceArea(data: RequestBody): Flowable<GenResult<BargainAreaResult>> {
    return NetWorkManager.getInstance().apiService.getPieceArea(data)
}

fun getRule(): Flowable<GenResult<String>> {
    // Takes no arguments, and the payload arrives as a single String.
    return NetWorkManager.getInstance().apiService.getRule()
}

fun getRecords(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getRecords(data)
}

fun getBargainDetail(id: String): Flowable<GenResult<BargainDetailsResult>> {
    // Takes a bare id, while the related bargain calls below take RequestBodies, except
    // deleteBargainData, which also takes an id.
    return NetWorkManager.getInstance().apiService.getBargainDetail(id)
}

fun getBargainData(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getBargainData(data)
}

fun getUserBraginData(data: RequestBody): Flowable<GenResult<ArrayList<UserBargainResult>>> {
    // The result is a list of UserBargainResult wrapped in GenResult, so the caller sees an empty
    // list or a missing payload according to what the service returns.
    return NetWorkManager.getInstance().apiService.getUserBraginData(data)
}

fun getDocDetail(data: RequestBody): Flowable<GenResult<DoctorResult>> {
    return NetWorkManager.getInstance().apiService.getDocDetail(data)
}

fun getBusDetail(id: String): Flowable<GenResult<ArrayList<BusDetailResult>>> {
    // Although the name is singular, the payload is typed as an ArrayList of BusDetailResult.
    return NetWorkManager.getInstance().apiService.getBusDetail(id)
}

fun getHomeGroup(): Flowable<GenResult<ArrayList<GroupResult>>> {
    return NetWorkManager.getInstance().apiService.getHomeGroup()
}

fun getHospitalDetail(id: String): Flowable<GenResult<HospitalDetailResult>> {
    return NetWorkManager.getInstance().apiService.getHospitalDetail(id)
}

fun deleteBargainData(id: String): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.deleteBargainData(id)
}

fun createOrder(data: RequestBody): Flowable<GenResult<CreateOrderResult>> {
    // Order creation returns a structured CreateOrderResult rather than a String, unlike most of
    // the write calls here.
    return NetWorkManager.getInstance().apiService.createOrder(data)
}

fun getComPieceData(id: String): Flowable<GenResult<ComPieceResult>> {
    return NetWorkManager.getInstance().apiService.getComPieceData(id)
}

fun getUserPiceData(data: RequestBody): Flowable<GenResult<ArrayList<UserPieceResult>>> {
    return NetWorkManager.getInstance().apiService.getUserPiceData(data)
}

fun getMySimpleList(data: RequestBody): Flowable<GenResult<SimpleDirayResult>> {
    // getMySimpleList and getMyChangeList take the same kind of argument but yield different
    // result types, SimpleDirayResult and ChangeDiaryResult.
    return NetWorkManager.getInstance().apiService.getMySimpleList(data)
}

fun getMyChangeList(data: RequestBody): Flowable<GenResult<ChangeDiaryResult>> {
    return NetWorkManager.getInstance().apiService.getMyChangeList(data)
}

fun releaseDiary(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.releaseDiary(data)
}

fun changeStages(data: RequestBody): Flowable<GenResult<ChangeStageResult>> {
    // Returns a typed ChangeStageResult, so the subscriber gets data back, not just a String
    // payload.
    return NetWorkManager.getInstance().apiService.changeStages(data)
}

fun getDiaryCom(id: String): Flowable<GenResult<ArrayList<DiaryCom>>> {
    return NetWorkManager.getInstance().apiService.getDiaryCom(id)
}

fun addImages(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.addImages(data)
}

fun getDocList(id: String): Flowable<GenResult<ArrayList<DocList>>> {
    return NetWorkManager.getInstance().apiService.getDocList(id)
}

fun getOrderList(data: RequestBody): Flowable<GenResult<OrderList>> {
    // The OrderList result type is a single object rather than an ArrayList, unlike several other
    // list calls here.
    return NetWorkManager.getInstance().apiService.getOrderList(data)
}

fun orderRefund(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.orderRefund(data)
}

fun getOrderDetail(id: String): Flowable<GenResult<OrderDetails>> {
    return NetWorkManager.getInstance().apiService.getOrderDetail(id)
}

fun getPieceDetail(id: String): Flowable<GenResult<PieceDetailResult>> {
    return NetWorkManager.getInstance().apiService.getPieceDetail(id)
}

fun getOtherCom(id: String, type: String): Flowable<GenResult<ConOrder>> {
    // Both parameters are Strings forwarded in the order id then type, so their positions matter
    // at every call site.
    return NetWorkManager.getInstance().apiService.getOtherCom(id, type)
}

fun getCouponNum(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getCouponNum(data)
}

fun deleteOrder(id: String): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.deleteOrder(id)
}

fun getSimpleDiaryDetail(data: RequestBody): Flowable<GenResult<SimpleDiaryDetail>> {
    return NetWorkManager.getInstance().apiService.getSimpleDiaryDetail(data)
}

fun upDataChangeDiary(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.upDataChangeDiary(data)
}

fun diaryInLove(data: RequestBody): Flowable<GenResult<String>> {
    // diaryInLove, createFollow, removeFollow and diaryComment all take a RequestBody and yield a
    // String payload.
    return NetWorkManager.getInstance().apiService.diaryInLove(data)
}

fun createFollow(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.createFollow(data)
}

fun removeFollow(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.removeFollow(data)
}

fun diaryComment(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.diaryComment(data)
}

fun getChangeDetail(data: RequestBody): Flowable<GenResult<ChangeDetails>> {
    return NetWorkManager.getInstance().apiService.getChangeDetail(data)
}

fun deleteDiarys(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.deleteDiarys(data)
}

fun getDiaryCircle(data: RequestBody): Flowable<GenResult<DiaryCircle>> {
    // getDiaryCircle, diaryByUser, diaryByItem and getDiaryByHos all yield DiaryCircle. What
    // varies is only the service method and the body the caller supplies.
    return NetWorkManager.getInstance().apiService.getDiaryCircle(data)
}

fun getMyThumbs(data: RequestBody): Flowable<GenResult<Thumbs>> {
    return NetWorkManager.getInstance().apiService.getMyThumbs(data)
}

fun hasFollow(data: RequestBody): Flowable<GenResult<Boolean>> {
    // The payload is typed Boolean, so a subscriber can read the follow state directly from the
    // GenResult.
    return NetWorkManager.getInstance().apiService.hasFollow(data)
}

fun diaryByUser(data: RequestBody): Flowable<GenResult<DiaryCircle>> {
    return NetWorkManager.getInstance().apiService.diaryByUser(data)
}

fun diaryByItem(data: RequestBody): Flowable<GenResult<DiaryCircle>> {
    return NetWorkManager.getInstance().apiService.diaryByItem(data)
}

fun getMessageList(data: RequestBody): Flowable<GenResult<SysMessage>> {
    return NetWorkManager.getInstance().apiService.getMessageList(data)
}

fun getDiaryByHos(data: RequestBody): Flowable<GenResult<DiaryCircle>> {
    return NetWorkManager.getInstance().apiService.getDiaryByHos(data)
}

fun getHospitalCom(data: RequestBody): Flowable<GenResult<HospComResult>> {
    // getHospitalCom and getDoctorCom share the HospComResult type and differ only in the service
    // method called.
    return NetWorkManager.getInstance().apiService.getHospitalCom(data)
}

fun getDoctorCom(data: RequestBody): Flowable<GenResult<HospComResult>> {
    return NetWorkManager.getInstance().apiService.getDoctorCom(data)
}

fun readMessages(id: String): Flowable<GenResult<String>> {
    // Only the id is sent, and the reply carries a String payload with no message data.
    return NetWorkManager.getInstance().apiService.readMessages(id)
}

fun getCarCouponNum(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getCarCouponNum(data)
}

fun getCarComponList(data: RequestBody): Flowable<GenResult<ArrayList<CouponList>>> {
    // Pairs with getCarCouponNum above: both take a RequestBody, but this one yields a list of
    // CouponList.
    return NetWorkManager.getInstance().apiService.getCarComponList(data)
}

//预支付
fun getPrePay(data: RequestBody): Flowable<GenResult<PayID>> {
    // The payload here is a PayID object, while getAlPay below yields a plain String, so callers
    // handle the two results differently.
    return NetWorkManager.getInstance().apiService.getPrePay(data)
}

fun getAlPay(data: RequestBody): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getAlPay(data)
}

fun getChatRecords(data: RequestBody): Flowable<GenResult<ArrayList<Chat>>> {
    return NetWorkManager.getInstance().apiService.getChatRecords(data)
}

fun loginWx(data: RequestBody): Flowable<GenResult<WXLogin>> {
    // loginWx and bindingPhone both yield WXLogin, so the same result-handling code can follow
    // either call.
    return NetWorkManager.getInstance().apiService.loginWx(data)
}

fun bindingPhone(data: RequestBody): Flowable<GenResult<WXLogin>> {
    return NetWorkManager.getInstance().apiService.bindingPhone(data)
}

fun getPaySucInfo(id: String): Flowable<GenResult<PaySucInfo>> {
    return NetWorkManager.getInstance().apiService.getPaySucInfo(id)
}

fun getRePayInfo(data: RequestBody): Flowable<GenResult<RepayInfo>> {
    // getRePayInfo and getRePayInfoAl take the same kind of body but yield different types,
    // RepayInfo and RepayInfoAl.
    return NetWorkManager.getInstance().apiService.getRePayInfo(data)
}

fun getRePayInfoAl(data: RequestBody): Flowable<GenResult<RepayInfoAl>> {
    return NetWorkManager.getInstance().apiService.getRePayInfoAl(data)
}

fun getCouponBanner(): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getCouponBanner()
}

fun getCustomer(id: String): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getCustomer(id)
}

fun getCarNum(id: String): Flowable<GenResult<String>> {
    return NetWorkManager.getInstance().apiService.getCarNum(id)
}

fun getUpDataPhoneCode(id: String): Flowable<GenResult<String>> {
    // Sends only the id; getUpDataPhone below takes that id together with a phone and a code.
    return NetWorkManager.getInstance().apiService.getUpDataPhoneCode(id)
}

fun getUpDataPhone(
    id: String,
    phone: String,
    code: String
): Flowable<GenResult<String>> {
    // The three Strings go through positionally as id, phone and code, so the compiler cannot
    // catch them being passed in the wrong order.
    return NetWorkManager.getInstance().apiService.getUpDataPhone(id, phone, code)
}

//砍价
fun bragainOne(data: RequestBody): Flowable<GenResult<String>> {
    // The body is forwarded unchanged, and the result is a String payload in GenResult, like the
    // other write calls here.
    return NetWorkManager.getInstance().apiService.bragainOne(data)
}

fun getFeedBackPageInfo(): Flowable<GenResult<FeedBackInfo>> {
    // Takes no arguments and yields a single FeedBackPageInfo object, unlike freeBack, which takes
    // a RequestBody.
    return NetWorkManager.getInstance().apiService.getFeedBackPageInfo()
}
