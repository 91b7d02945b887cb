package com.solvotra.qudou.network

/**
 * Each constant names one request that LoadData and the listeners are keyed by; the splash screen,
 * for example, loads Api.Token before opening the main screen.
 */
enum class Api {
    // Other
    /** Test */
    Test,
    /** 获取全局TOKEN */
    Token,

    // User
    /** 获取用户信息 */
    UserInfo,
    /** 修改用户信息 */
    ModifyUser,
    /** 登录 */
    Login,
    /** 第三方登录 */
    ThreeLogin,
    Logout,

    OrderList,
    OrderCancel,
    CouponList,
    CourseList,
    CourseInfo,
    CourseSixInfo,

    // Home
    Home,
    HomeMore,
    HomeTab,
    Search,
    SendCode,   //发送验证码

    // Lecturer
    LecturerInfo,   //讲师介绍
    LecturerInfoMore,
    LecturerList,   //讲师列表
    LecturerAskList,  //讲师问答列表
    SubmitLecturerAsk,
    //收藏视频
    Collect,
    //收藏60秒
    CollectSixtySeconds,
    //取消收藏/收藏
    Follow,
    BindPhone,  //绑定手机
    Feedback,       //问题反馈
    //根据期号获取排行表 获取排行表 Ranking
    Ranking,
    //获取评论 Comment
    Comment,
    //获取视频信息
    Audio,

    //获取支付信息
    PayInfo,
    Pay,
    RePay,
    //兑换课程
    BuyCourse,
    AccessToken,
    //账户注销
    AcountDestruc,

    //调用实时播放接口
    SendPlayInfo,


}
