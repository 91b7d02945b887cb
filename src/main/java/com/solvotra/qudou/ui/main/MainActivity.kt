/*
 * Runs the app's main screen, where four bottom tabs switch between fragments that share one
 * content container. The home fragment exists from construction, while the plan, VIP and mine
 * fragments are created on first selection and then kept, shown and hidden. The field
 * currentFragment records which fragment is visible, and onClick needs it set before any non-home
 * tab is chosen; initView meets this by selecting home first. onCreate also fetches user info into
 * UserInfoManager, and switchTab and onNewIntent route outside requests to a tab or to a home
 * category.
 */
package com.solvotra.qudou.ui.main

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.UserEntity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleRequestListener
import com.qiyukf.unicorn.api.Unicorn
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.manager.SystemExitManager
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._RadioButton
import com.zhusx.core.widget.view._ViewPager

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Built with the activity and never replaced, so goCategory and onNewIntent always have an
     * instance to call moveToCategory on.
     */
    private val homeFragment = HomeFragment()
    /**
     * Null until its tab is first chosen in onClick; after that the same instance is reused.
     */
    private var vipFragment: VipFragment? = null
    private var planFragment: PlanFragment? = null
    private var mineFragment: MineFragment? = null
    /**
     * Compared by reference in onClick to ignore a tap on the tab that is already showing, and
     * hidden when another tab is chosen.
     */
    private var currentFragment: Fragment? = null
    /**
     * Time in milliseconds of the last back press that showed the toast; it starts at 0, so the
     * first press always shows it.
     */
    private var exitTime = 0L
    private lateinit var loadData: LoadData<UserEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23, the status bar gets dark icons and goes transparent, and content is laid
        // out behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
        setContentView(R.layout.activity_main)
        // Sets currentFragment to home, which onClick needs before it can hide a fragment for any
        // other tab.
        initView()
        initRequest()
        Unicorn.initSdk()
    }



    // State is not saved, so fragments are not restored on recreation
    override fun onSaveInstanceState(outState: Bundle) {
    }

    private fun initRequest() {
        // Requests user info, and the listener stores the returned user_data in UserInfoManager
        // when the load completes.
        loadData = LoadData(Api.UserInfo, this)
        loadData._setOnLoadingListener(object : SimpleRequestListener<UserEntity>() {
            override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<UserEntity>) {
               UserInfoManager.user=result.data.user_data
            }
        })
        loadData._refreshData()
    }
    private fun initView() {
        findViewById<_RadioButton>(R.id.tab_home).setOnClickListener(this)
        findViewById<_RadioButton>(R.id.tab_plan).setOnClickListener(this)
        findViewById<_RadioButton>(R.id.tab_vip).setOnClickListener(this)
        findViewById<_RadioButton>(R.id.tab_mine).setOnClickListener(this)
        // The VIP tab stays hidden when there is no token or its vip_url is null or empty.
        if (UserInfoManager.token?.vip_url.isNullOrEmpty()){
            findViewById<_RadioButton>(R.id.tab_vip).visibility=View.GONE
        }
        // Goes through onClick, so on this first call currentFragment is null and home is put into
        // the container with replace.
        findViewById<_RadioButton>(R.id.tab_home).performClick()
    }

    /**
     * Indexes 0 to 3 select the home, plan, VIP and mine tabs; any other index opens home and then
     * that category, for example switchTab(7) leads to goCategory("7","0").
     */
    fun switchTab(index:Int) {
        when(index) {
            0->{
                onClick(findViewById<_RadioButton>(R.id.tab_home))
                findViewById<_RadioButton>(R.id.tab_home).performClick()

            }
            1->{
                onClick(findViewById<_RadioButton>(R.id.tab_plan))
                findViewById<_RadioButton>(R.id.tab_plan).performClick()

            }
            2->{
                onClick(findViewById<_RadioButton>(R.id.tab_vip))
                findViewById<_RadioButton>(R.id.tab_vip).performClick()

            }
            3->{
                onClick(findViewById<_RadioButton>(R.id.tab_mine))
                findViewById<_RadioButton>(R.id.tab_mine).performClick()
            }
            else->{
                // Other indexes are category ids: show home first, then move to the category shortly after
                Thread(Runnable {
                    try {
                        // The wait runs on a separate thread, so the home switch below runs at
                        // once, and goCategory is posted back to the UI thread about 100 ms later.
                        Thread.sleep(100)
                        runOnUiThread(Runnable { goCategory("${index}","0") })
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }).start()
                onClick(findViewById<_RadioButton>(R.id.tab_home))
                findViewById<_RadioButton>(R.id.tab_home).performClick()
            }
        }
    }

    fun goCategory(id:String,sid:String) {
        homeFragment.moveToCategory(id,sid)
    }
    /**
     * Each tab first checks whether its fragment is already current. If nothing is shown yet and a
     * lazy fragment is still null, the two nulls compare equal and the click does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tab_home -> {
                if (currentFragment == homeFragment){
                    return
                }
                supportFragmentManager.beginTransaction().apply {
                    // Home is only put in with replace when nothing is showing yet; after that it
                    // is shown and the current fragment is hidden.
                    if (currentFragment != null) {
                        show(homeFragment)
                        hide(currentFragment!!)
                    } else {
                        replace(R.id.layout_content, homeFragment)
                    }
                }.commitAllowingStateLoss()
                currentFragment = homeFragment
            }
            R.id.tab_vip -> {
                if (currentFragment == vipFragment){
                    return
                }
                // On first selection the fragment is added next to the others and the current one
                // is hidden; later selections only swap visibility.
                if ( vipFragment == null) {
                    vipFragment = VipFragment()
                    supportFragmentManager.beginTransaction().add(R.id.layout_content, vipFragment!!)
                        .hide(currentFragment!!)
                        .commitAllowingStateLoss()
                } else {
                    supportFragmentManager.beginTransaction().show(vipFragment!!)
                        .hide(currentFragment!!)
                        .commitAllowingStateLoss()
                }
                currentFragment = vipFragment
            }
            R.id.tab_plan -> {
                if (currentFragment == planFragment){
                    return
                }

                if ( planFragment == null) {
                    planFragment = PlanFragment()
                    supportFragmentManager.beginTransaction().add(R.id.layout_content, planFragment!!)
                        .hide(currentFragment!!)
                        .commitAllowingStateLoss()
                } else {
                    supportFragmentManager.beginTransaction().show(planFragment!!)
                        .hide(currentFragment!!)
                        .commitAllowingStateLoss()
                }
                currentFragment = planFragment
            }
            R.id.tab_mine -> {
                if (currentFragment == mineFragment){
                    return
                }
                if ( mineFragment == null) {
                    mineFragment = MineFragment()
                    supportFragmentManager.beginTransaction().add(R.id.layout_content, mineFragment!!)
                        .hide(currentFragment!!)
                        .commitAllowingStateLoss()
                } else {
                    supportFragmentManager.beginTransaction().show(mineFragment!!)
                        .hide(currentFragment!!)
                        .commitAllowingStateLoss()
                }
                currentFragment = mineFragment
            }
        }
    }
    /**
     * The int extra "DATA" picks the tab: 1 is plan, 2 is VIP, 3 is mine. Any other value, a
     * missing extra (which reads as 0) or a null intent leads to home.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val tab=intent?.getIntExtra("DATA",0)
        if (tab == 1){
            findViewById<_RadioButton>(R.id.tab_plan).performClick()
        }else if (tab == 2){
            findViewById<_RadioButton>(R.id.tab_vip).performClick()

        }else if (tab == 3){
            findViewById<_RadioButton>(R.id.tab_mine).performClick()
        }else{
            findViewById<_RadioButton>(R.id.tab_home).performClick()
            // With an "id" extra, home moves to that category, and "zid" is passed as it is, even
            // when it is null.
            val id=intent?.getStringExtra("id")
            if (id != null) {
                var zid=intent?.getStringExtra("zid")
                homeFragment.moveToCategory(id,zid)
            }else{

                // Without an id, the home pager goes back to its first page, but only if the home
                // view already exists.
                homeFragment.view?.findViewById<_ViewPager>(R.id.viewPager)?.setCurrentItem(0)
            }
        }
    }
    /**
     * A second press within 2000 ms exits. For example, a press at t shows the toast and stores t;
     * a press at t+1500 exits, while a press at t+2500 shows the toast again and stores the new
     * time.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            exitTime=System.currentTimeMillis()
            showToast("再次点击退出")
        }else{
            SystemExitManager.exitSystem(false)
        }
    }
}
