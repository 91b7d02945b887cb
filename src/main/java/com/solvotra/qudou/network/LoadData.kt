/*
 * Wraps one POST endpoint for one screen and turns its JSON answer into listener callbacks. Every
 * public load call goes through request, which records the call for repeats, cancels any running
 * call, builds the url and form fields, and enqueues the call on Retrofits.service. Only the
 * answer to the latest call is delivered, because each callback checks that its call is still the
 * current one. dataType picks the Gson target class for each Api, and currentPage moves forward
 * only on a status 1 answer.
 */
package com.solvotra.qudou.network

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solvotra.qudou.entity.AudioEntity
import com.solvotra.qudou.entity.CouponListEntity
import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.entity.CourseEntity
import com.solvotra.qudou.entity.HomeEntity
import com.solvotra.qudou.entity.HomeMoreEntity
import com.solvotra.qudou.entity.HomeTabEntity
import com.solvotra.qudou.entity.LecturerDetailEntity
import com.solvotra.qudou.entity.LecturerMoreEntity
import com.solvotra.qudou.entity.LecturersAskEntity
import com.solvotra.qudou.entity.LecturersEntity
import com.solvotra.qudou.entity.OrderListEntity
import com.solvotra.qudou.entity.PayEntity
import com.solvotra.qudou.entity.PayInfoEntity
import com.solvotra.qudou.entity.SearchEntity
import com.solvotra.qudou.entity.TokenEntity
import com.solvotra.qudou.entity.UserEntity
import com.solvotra.qudou.entity.WeiXinEntity
import com.zhusx.core.interfaces.IExe
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URLEncoder

/**
 * One request kind (an Api) of one screen: POSTs to BASE_HOST + "api/" + api.name, plain args as
 * path segments and `"k" to v` pairs as form fields, plus the page. The answer
 * {"status", "message", "data"} reaches the listener on the main thread; status 1 is success.
 * A newer call replaces a running one; an answer for a closed screen is dropped.
 */
class LoadData<T> private constructor(private val api: Api, private val activity: Activity?, private val fragment: Fragment?) {

    /**
     * With this constructor, isClosed checks the activity.
     */
    constructor(api: Api, activity: Activity) : this(api, activity, null)

    constructor(api: Api, fragment: Fragment) : this(api, null, fragment)

    /**
     * With no listener the answer is still parsed, and exe still runs on success.
     */
    private var listener: OnHttpLoadingListener<Api, IHttpResult<T>>? = null
    /**
     * Not null from enqueue until the current call's answer or failure arrives.
     */
    private var call: Call<ResponseBody>? = null
    // The page of the last answer; a screen's first page comes from elsewhere, so the next is 2.
    private var currentPage = 1
    /**
     * The call is recorded before it is sent, so _reLoadData can repeat a call that failed.
     */
    private var lastRequest: HttpRequest? = null
    private var lastExe: IExe<T>? = null
    /**
     * Readable from outside, as SimpleListRequestListener does when it passes it back to
     * _refreshData, but only request sets it.
     */
    internal var lastArgs: Array<out Any?> = emptyArray()
        private set

    fun _setOnLoadingListener(l: OnHttpLoadingListener<Api, IHttpResult<T>>) {
        listener = l
    }

    /** Loads page 1. */
    fun _refreshData(vararg args: Any?) {
        request(HttpRequest(1, true), null, args)
    }

    /** Loads page 1; on success exe runs after the listener. */
    fun _refreshDataWithExtra(exe: IExe<T>, vararg args: Any?) {
        request(HttpRequest(1, true), exe, args)
    }

    /** Loads the next page, with the last call's args when none are given; ignored while loading. */
    fun _loadData(vararg args: Any?) {
        if (_isLoading()) return
        // After page 2 has loaded, currentPage is 2, so this asks for page 3 with isRefresh false.
        // Empty args reuse lastArgs, so a load-more cannot clear them.
        request(HttpRequest(_getNextPage(), false), null, if (args.isEmpty()) lastArgs else args)
    }

    /** Makes the last call again. */
    fun _reLoadData() {
        val last = lastRequest ?: return
        // Repeats the same page, refresh flag, exe and args.
        request(HttpRequest(last.currentPage, last.isRefresh), lastExe, lastArgs)
    }

    fun _getNextPage(): Int = currentPage + 1

    /**
     * Stays true when a newer request cancels the old one, because call then points to the new
     * call.
     */
    fun _isLoading(): Boolean = call != null

    private fun request(request: HttpRequest, exe: IExe<T>?, args: Array<out Any?>) {
        // The cancelled call's callback then fails the identity check and is dropped.
        call?.cancel()
        lastRequest = request
        lastExe = exe
        lastArgs = args
        val url = StringBuilder("api/").append(api.name)
        val fields = HashMap<String, String>()
        for (arg in args) {
            if (arg is Pair<*, *>) {
                // A pair whose value is null is left out. The key is turned into a string.
                if (arg.second != null) fields[arg.first.toString()] = arg.second.toString()
            } else {
                url.append('/')
                // Args ("a b", null, "x") give "api/<name>/a%20b//x". URLEncoder writes a space as
                // "+", which becomes %20 for a path, and null leaves an empty segment.
                if (arg != null) url.append(URLEncoder.encode(arg.toString(), "UTF-8").replace("+", "%20"))
            }
        }
        // The page field is set last, so it overwrites any "page" pair in args.
        fields["page"] = request.currentPage.toString()
        val c = Retrofits.service.post(url.toString(), fields)
        call = c
        // call is already set, so _isLoading returns true inside onLoadStart.
        listener?.onLoadStart(api, request)
        c.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Drops the answer to a call that a newer request has replaced.
                if (this@LoadData.call !== c) return
                this@LoadData.call = null
                // call is cleared before the closed check, so a closed screen does not leave the
                // loader stuck in loading.
                if (isClosed()) return
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // An HTTP error or an empty body is a non-API error whose message shows the
                    // HTTP code, for example 500.
                    listener?.onLoadError(api, request, null, false, "服务器错误(${response.code()})")
                    return
                }
                val status: Int
                val result: HttpResult<T>
                try {
                    // string() reads and closes the body. A missing "status" throws, and the catch
                    // below reports that as a parse error.
                    val json = gson.fromJson(body.string(), JsonObject::class.java)
                    status = json.get("status").asInt
                    val message = json.get("message")?.takeIf { !it.isJsonNull }?.asString
                    val data = json.get("data")
                    val type = dataType(api)
                    // With a Void type, a missing data field or a JSON null, value is null, and
                    // status 1 still counts as success.
                    val value: T? = if (type == Void::class.java || data == null || data.isJsonNull) null else gson.fromJson<T>(data, type)
                    result = HttpResult(value, message)
                } catch (e: Exception) {
                    listener?.onLoadError(api, request, null, false, "数据解析错误")
                    return
                }
                if (status == 1) {
                    // currentPage only moves on success, so a failed load-more asks for the same
                    // next page again.
                    currentPage = request.currentPage
                    listener?.onLoadComplete(api, request, result)
                    exe?.success(result)
                } else {
                    // A status other than 1 is an API error. The result is passed along for its
                    // data, and a null message becomes "".
                    listener?.onLoadError(api, request, result, true, result.message ?: "")
                }
            }

            // A superseded call that was cancelled also ends up here, and the identity check drops
            // it.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (this@LoadData.call !== c) return
                this@LoadData.call = null
                if (isClosed()) return
                listener?.onLoadError(api, request, null, false, "网络连接失败,请稍后重试")
            }
        })
    }

    /**
     * A fragment counts as closed when it is detached or has no view. Without a fragment the
     * activity is used, and the public constructors always supply one of the two.
     */
    private fun isClosed(): Boolean =
        if (fragment != null) !fragment.isAdded || fragment.view == null
        else activity!!.isFinishing || activity.isDestroyed

    private class HttpResult<T>(private val data: T?, private val message: String?) : IHttpResult<T> {
        override fun getData(): T? = data
        override fun getMessage(): String? = message
    }

    companion object {
        /**
         * One Gson instance is shared by every LoadData.
         */
        private val gson = Gson()

        /** The entity each Api answers with; Void for the calls that answer only status and message. */
        private fun dataType(api: Api): Class<*> = when (api) {
            Api.Token -> TokenEntity::class.java
            Api.UserInfo, Api.Login, Api.ThreeLogin -> UserEntity::class.java
            Api.AccessToken -> WeiXinEntity::class.java
            Api.Home -> HomeEntity::class.java
            Api.HomeMore -> HomeMoreEntity::class.java
            Api.HomeTab -> HomeTabEntity::class.java
            Api.Search -> SearchEntity::class.java
            Api.CourseInfo, Api.CourseSixInfo -> CourseDetailEntity::class.java
            Api.CourseList, Api.Ranking -> CourseEntity::class.java
            Api.Audio -> AudioEntity::class.java
            Api.LecturerList -> LecturersEntity::class.java
            Api.LecturerInfo -> LecturerDetailEntity::class.java
            Api.LecturerInfoMore -> LecturerMoreEntity::class.java
            Api.LecturerAskList -> LecturersAskEntity::class.java
            Api.CouponList -> CouponListEntity::class.java
            Api.OrderList -> OrderListEntity::class.java
            Api.PayInfo -> PayInfoEntity::class.java
            Api.Pay, Api.RePay, Api.BuyCourse -> PayEntity::class.java
            else -> Void::class.java
        }
    }
}
