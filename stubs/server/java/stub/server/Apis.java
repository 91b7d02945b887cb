// Stand-in for the app's backend: computes the answer of each Api request (and the web pages) from the Store.
package stub.server;

import stub.server.Store.Chapter;
import stub.server.Store.Coupon;
import stub.server.Store.Course;
import stub.server.Store.Fail;
import stub.server.Store.Lecturer;
import stub.server.Store.Order;
import stub.server.Store.Six;
import stub.server.Store.User;
import stub.server.Store.Vip;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Stands in for the app's backend, answering each named request from the in-memory Store, and
 * renders small HTML pages whose buttons call the app's JS bridge "zt". answer and page are
 * synchronized, so requests run one at a time against the shared Store. answer first expires stale
 * orders, then dispatches through call, and any Fail thrown on the way becomes status 0 with its
 * message. Handlers read and change Store collections (sessions, codes, orders, comments, plays)
 * directly, and long lists are cut into pages of PAGE rows by slice, pages and paged.
 */
final class Apis {
    static final int PAGE = 10;
    private final Store s;
    private final Random random = new Random();

    Apis(Store s) {
        this.s = s;
    }

    /** One request: {"status", "message", "data"}; a Fail answers status 0 with its message. */
    synchronized Map<String, Object> answer(String api, List<String> a, Map<String, String> f, String auth) {
        s.expireOrders();
        try {
            Object[] r = call(api, a, f, auth == null ? "" : auth.trim());
            return m("status", 1, "message", r[0], "data", r[1]);
        } catch (Fail e) {
            return m("status", 0, "message", e.getMessage(), "data", null);
        }
    }

    /**
     * Exposes the last code sent to a mobile. lastCodes keeps it even after checkCode removes it
     * from codes, so it can still be read back here, which a real SMS flow does not allow.
     */
    synchronized String codeFor(String mobile) {
        return s.lastCodes.get(mobile);
    }

    private Object[] call(String api, List<String> a, Map<String, String> f, String auth) {
        User u = s.userOf(auth);
        switch (api) {
            case "Token": return token(auth);
            case "UserInfo": return ok("", m("user_data", userData(need(u))));
            case "SendCode": return sendCode(f(f, "mobile"));
            case "Login": return login(auth, f(f, "mobile"), f(f, "captcha"));
            case "AccessToken": return accessToken(f(f, "code"));
            case "ThreeLogin": return threeLogin(auth, f(f, "access_token"), f(f, "openid"));
            case "BindPhone": return bindPhone(need(u), f(f, "mobile"), f.containsKey("captcha") ? f(f, "captcha") : f(f, "code"));
            case "ModifyUser": return modifyUser(need(u), f);
            case "Logout": need(u); s.sessions.put(auth, null); return ok("已退出登录", null);
            case "AcountDestruc": s.deleteUser(need(u)); return ok("账号已注销", null);
            case "Home": return home();
            case "HomeMore": return ok("", m("recommend", items(slice(s.recommend(), page(f)), (page(f) - 1) * PAGE)));
            case "HomeTab": return homeTab(arg(a, 0), arg(a, 1), page(f));
            case "Search": return search(u, a.isEmpty() ? f(f, "keyword") : arg(a, 0));
            case "CourseInfo": return courseInfo(u, arg(a, 0), arg(a, 1));
            case "CourseSixInfo": return sixInfo(u, arg(a, 0));
            case "CourseList": return ok("", m("course_list", paged(s.myCourses(need(u)), page(f))));
            case "Ranking": return ranking(u, arg(a, 0), f);
            case "Audio": return audio(arg(a, 0), page(f));
            case "Collect": return toggle(need(u).collects, s.course(arg(a, 0)).id, f(f, "status"), "收藏成功", "已取消收藏");
            case "CollectSixtySeconds": return toggle(need(u).sixCollects, s.six(arg(a, 0)).id, f(f, "status"), "收藏成功", "已取消收藏");
            case "Follow": return toggle(need(u).follows, s.lecturer(arg(a, 0)).id, f(f, "status"), "关注成功", "已取消关注");
            case "Comment": return comment(need(u), arg(a, 0), f(f, "content"));
            case "LecturerList": return lecturerList(u, f(f, "is_follow"), page(f));
            case "LecturerInfo": return lecturerInfo(arg(a, 0));
            case "LecturerInfoMore": return ok("", m("list", items(slice(lecturerCourses(s.lecturer(arg(a, 0)).id), page(f)), (page(f) - 1) * PAGE)));
            case "LecturerAskList": return askList();
            case "SubmitLecturerAsk": return submitAsk(u, arg(a, 0), arg(a, 1), f(f, "content"), f(f, "mobile"));
            case "Feedback": return feedback(u, arg(a, 0), f(f, "content"), f(f, "contact_code"));
            case "CouponList": return coupons(need(u));
            case "OrderList": return orderList(need(u), page(f));
            case "OrderCancel": return orderCancel(need(u), f(f, "id"));
            case "BuyCourse": return buyCourse(need(u), arg(a, 0), arg(a, 1), f);
            case "PayInfo": return payInfo(need(u), arg(a, 0));
            case "Pay": return pay(need(u), arg(a, 0), f);
            case "RePay": return rePay(need(u), arg(a, 0), f);
            case "SendPlayInfo": return sendPlayInfo(u, a.isEmpty() ? f(f, "id") : arg(a, 0), a.size() < 2 ? f(f, "zid") : arg(a, 1));
            default: throw new Fail("Unknown api: " + api);
        }
    }

    // ---- user ----
    private Object[] token(String auth) {
        String t = auth.isEmpty() || !s.sessions.containsKey(auth) ? s.newToken() : auth;
        User u = s.userOf(t);
        return ok("", m("kefu_url", s.url + "web/kefu", "plan_url", s.url + "web/plan", "status", "1", "token", t, "url", s.url,
                "user_data", u == null ? null : userData(u), "ask_url", s.url + "web/ask", "vip_url", s.url + "web/vip", "update", s.seed.update));
    }

    private Map<String, Object> userData(User u) {
        return m("avatar", u.avatar, "birthday", u.birthday, "is_vip", s.isVip(u) ? "1" : "0", "mobile_phone", u.mobile,
                "other_name", u.other_name, "sex", u.sex, "vip_end_date", u.vipEnd, "is_bought_vip", u.bought_vip ? "1" : "0");
    }

    private static void checkMobile(String mobile) {
        if (mobile.isEmpty()) throw new Fail("请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty()) throw new Fail("请输入验证码");
        String sent = s.codes.get(mobile);
        if (sent == null) throw new Fail("请先获取验证码");
        if (!sent.equals(code)) throw new Fail("验证码错误");
        s.codes.remove(mobile);
    }

    /** The SMS gateway's stand-in: keeps a fresh code and writes it to the server log. */
    private Object[] sendCode(String mobile) {
        checkMobile(mobile);
        String code = String.format("%06d", random.nextInt(1000000));
        s.codes.put(mobile, code);
        s.lastCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return ok("验证码已发送", null);
    }

    private Object[] login(String auth, String mobile, String code) {
        checkMobile(mobile);
        checkCode(mobile, code);
        if (!s.sessions.containsKey(auth)) throw new Fail("登录已失效，请重新打开应用");
        User u = s.userByMobile(mobile);
        if (u == null) u = s.newUser(mobile, "");
        s.sessions.put(auth, u.id);
        return ok("登录成功", m("user_data", userData(u)));
    }

    /** WeChat's half: a code becomes an access token for one openid (the same code gives the same openid). */
    private Object[] accessToken(String code) {
        if (code.isEmpty()) throw new Fail("微信授权失败");
        // Unlike WeChat's authorization, any non-empty code is accepted here: the openid comes
        // from the code's hash and the access token is random. threeLogin later accepts only a
        // pair stored in wxTokens.
        String openid = "o" + Integer.toHexString(code.hashCode());
        String at = "wx" + Long.toHexString(random.nextLong());
        s.wxTokens.put(at, openid);
        return ok("", m("access_token", at, "openid", openid));
    }

    private Object[] threeLogin(String auth, String accessToken, String openid) {
        if (!openid.equals(s.wxTokens.get(accessToken))) throw new Fail("微信授权已失效，请重试");
        if (!s.sessions.containsKey(auth)) throw new Fail("登录已失效，请重新打开应用");
        User u = s.userByOpenid(openid);
        if (u == null) u = s.newUser("", openid);
        s.sessions.put(auth, u.id);
        return ok("登录成功", m("user_data", userData(u)));
    }

    private Object[] bindPhone(User u, String mobile, String code) {
        if (!u.mobile.isEmpty()) throw new Fail("已绑定手机号");
        checkMobile(mobile);
        if (s.userByMobile(mobile) != null) throw new Fail("该手机号已绑定其他账号");
        checkCode(mobile, code);
        u.mobile = mobile;
        return ok("绑定成功", null);
    }

    private Object[] modifyUser(User u, Map<String, String> f) {
        if (f.containsKey("other_name")) {
            String name = f.get("other_name");
            if (name.isBlank()) throw new Fail("请输入昵称");
            if (name.length() > 20) throw new Fail("昵称不能超过20个字");
            u.other_name = name;
        } else if (f.containsKey("sex")) {
            if (!f.get("sex").matches("[129]")) throw new Fail("性别不正确");
            u.sex = f.get("sex");
        } else if (f.containsKey("birthday")) {
            if (!f.get("birthday").matches("\\d{4}-\\d{1,2}-\\d{1,2}")) throw new Fail("生日格式不正确");
            u.birthday = f.get("birthday");
        } else throw new Fail("没有要修改的资料");
        return ok("修改成功", null);
    }

    // ---- home ----
    private Object[] home() {
        Store.Seed d = s.seed;
        List<Object> sections = new ArrayList<>();
        for (Store.Section sec : d.home_sections) {
            List<Course> l = s.onSale().stream().filter(c -> c.flags.contains(sec.flag)).sorted(bySale()).limit(4).collect(Collectors.toList());
            sections.add(m("list", items(l, 0), "title", sec.title));
        }
        List<Object> lecturers = new ArrayList<>();
        for (int i = 0; i < d.lecturers.size(); i += 2) {
            List<Object> pair = new ArrayList<>();
            for (Lecturer l : d.lecturers.subList(i, Math.min(i + 2, d.lecturers.size())))
                pair.add(m("id", l.id, "other_name", l.name, "index_img", s.img("lecturer-" + l.id), "popularity", "" + popularity(l),
                        "course_count", "" + lecturerCourses(l.id).size(), "labels", l.labels));
            lecturers.add(pair);
        }
        Six six = d.sixty_seconds.get(0);
        return ok("", m("banner", d.banners, "cat_list", d.categories.stream().map(c -> m("cat_id", c.cat_id, "cat_name", c.cat_name)).collect(Collectors.toList()),
                "course_list", sections, "follow_box", d.follow_box, "four_block_ad", d.four_block_ad, "hot_keywords", d.hot_keywords,
                "ht_ad", d.ht_ad, "lecturers", lecturers, "placeholder", d.placeholder, "pop_ad", s.url + "web/popad/" + d.pop_ad,
                "hb_fc", d.hb_fc, "recommend", paged(s.recommend(), 1),
                "sixty_seconds", m("index_cover", s.img("six-" + six.id), "material", s.media("six-" + six.id), "subtitle", six.subtitle, "title", six.title),
                "three_block_ad", d.three_block_ad, "protocol", d.protocol));
    }

    /** One category page: sub-tab sid ("0" or empty = all), is_on marking the chosen category and sub-tab. */
    private Object[] homeTab(String catId, String sid, int page) {
        Store.Cat cat = s.cat(catId);
        String on = cat.subs.stream().anyMatch(x -> x.id.equals(sid)) ? sid : "0";
        List<Course> l = s.onSale().stream().filter(c -> c.cat.equals(cat.cat_id) && (on.equals("0") || c.sub.equals(on)))
                .sorted((x, y) -> y.hot - x.hot).collect(Collectors.toList());
        List<Object> tabs = new ArrayList<>();
        tabs.add(m("id", "0", "is_on", on.equals("0") ? "1" : "0", "name", "全部"));
        for (Store.Named x : cat.subs) tabs.add(m("id", x.id, "is_on", x.id.equals(on) ? "1" : "0", "name", x.name));
        return ok("", m("cat_list", s.seed.categories.stream().map(c -> m("cat_id", c.cat_id, "cat_name", c.cat_name, "is_on", c == cat ? "1" : "0")).collect(Collectors.toList()),
                "course_list", paged(l, page), "ht_ad", cat.ad, "sxlist", tabs));
    }

    private Object[] search(User u, String keyword) {
        String k = keyword.trim().toLowerCase();
        if (k.isEmpty()) throw new Fail("请输入搜索内容");
        List<Course> hits = s.onSale().stream().filter(c -> c.title.toLowerCase().contains(k)).sorted(bySale()).collect(Collectors.toList());
        List<Course> mine = u == null ? new ArrayList<>() : s.myCourses(u);
        return ok("", m("bothsexes_course", items(hits.stream().filter(c -> !c.group.equals("classroom")).collect(Collectors.toList()), 0),
                "classroom_course", items(hits.stream().filter(c -> c.group.equals("classroom")).collect(Collectors.toList()), 0),
                "my_course", items(hits.stream().filter(mine::contains).collect(Collectors.toList()), 0), "total", hits.size()));
    }

    // ---- courses ----
    /**
     * zid "0" or empty: the course's home (style "1" with chapters, "2" without); a chapter's zid: that chapter
     * (style "3", autoplay). can_play: the user holds the course, bought the chapter, or the chapter is free.
     */
    private Object[] courseInfo(User u, String id, String zid) {
        // History opens a 60-second item through course detail: an id that names no course but such an item gets that item.
        if (s.courseOrNull(id) == null && s.sixOrNull(id) != null) return sixInfo(u, id);
        Course c = s.course(id);
        Chapter ch = c.chapters.isEmpty() || zid.isEmpty() || zid.equals("0") ? null : s.chapter(c, zid);
        boolean holds = s.holds(u, c), buy = holds || ch != null && s.bought(u, c.id, ch.zid), play = buy || ch != null && ch.free;
        String style = c.chapters.isEmpty() ? "2" : ch == null ? "1" : "3";
        Map<String, Object> course = m("can_play", play ? "1" : "0", "chapter_count", "" + Math.max(1, c.chapters.size()),
                "course_img", s.img("course-" + c.id), "web_url", s.url + "web/course/" + c.id, "course_sale", "" + s.sale(c),
                "course_title", ch == null ? c.title : ch.title, "id", c.id, "is_buy", buy ? 1 : 0,
                "is_free", (ch == null ? c.free : ch.free) ? "1" : "0", "is_on_sale", c.on_sale ? 1 : 0,
                "medium_type", ch == null ? c.medium : ch.medium, "play_url", play && !style.equals("1") ? s.media(ch == null ? c.id : ch.zid) : "",
                "price", ch == null ? s.price(c) : s.price(ch), "vip_is_free", c.vip_free ? 1 : 0, "zid", ch == null ? "0" : ch.zid,
                "extend_info", extendInfo(c.cat, c.sub));
        List<Object> tree = c.chapters.stream().map(x -> m("zid", x.zid, "id", c.id, "medium_type", x.medium, "course_title", x.title,
                "course_img", s.img("chapter-" + x.zid), "is_free", x.free ? "1" : "0", "course_sale", "" + s.sale(x, c),
                "course_time", x.time, "price", s.price(x))).collect(Collectors.toList());
        List<Object> projects = new ArrayList<>();
        if (!holds && !c.free)
            projects.add(m("desc", "永久学习全部" + Math.max(1, c.chapters.size()) + "节", "name", "购买整套课程", "price", s.price(c), "type", "1", "id", c.id, "label", null));
        if (!buy && ch != null && !ch.free) projects.add(m("desc", "只购买本节", "name", ch.title, "price", s.price(ch), "type", "2", "id", ch.zid, "label", null));
        if (c.vip_free && !s.isVip(u)) for (Vip v : s.seed.vip_offers)
            projects.add(m("desc", v.desc, "name", v.name, "price", "¥" + v.price + "/" + v.unit, "type", "3", "id", v.id, "label", v == s.seed.vip_offers.get(0) ? "推荐" : null));
        List<Object> bonus = s.usableCoupons(u, Store.num(c.price)).stream().map(b -> m("type_money", "减" + b.type_money + "元", "bonus_id", b.bonus_id)).collect(Collectors.toList());
        List<Object> comments = new ArrayList<>();
        for (int i = s.comments.size() - 1; i >= 0; i--) {
            Store.Comment x = s.comments.get(i);
            if (x.course.equals(c.id)) comments.add(m("add_time", x.time, "avatar", x.avatar, "content", x.content, "is_paid", x.is_paid,
                    "name", x.name, "reply", m("content", x.reply_content, "name", x.reply_name), "user_type", x.user_type));
        }
        Lecturer l = s.lecturerOrNull(c.lecturer);
        List<String> content = new ArrayList<>(), ppt = new ArrayList<>();
        for (int i = 1; i <= c.content; i++) content.add(s.img("desc-" + c.id + "-" + i));
        for (int i = 1; i <= c.ppt; i++) ppt.add(s.img("ppt-" + c.id + "-" + i));
        return ok("", m("comments", comments, "course", course, "course_tree", tree,
                "course_desc", m("content", content, "follow_box", s.seed.course_follow_box, "lecturer", lecturerBox(u, l), "ppt", ppt.isEmpty() ? null : ppt, "desc_ad", s.seed.desc_ad),
                "is_collection", u != null && u.collects.contains(c.id) ? 1 : 0, "is_login", u != null ? 1 : 0, "is_vip", s.isVip(u) ? 1 : 0,
                "pay_settings", m("payments", payments(false), "project", projects, "bonus", bonus.isEmpty() ? null : bonus),
                "recommend_tree", items(s.onSale().stream().filter(x -> x.cat.equals(c.cat) && x != c).sorted((x, y) -> y.hot - x.hot).limit(4).collect(Collectors.toList()), 0),
                "style", style, "spm", "course_" + c.id));
    }

    /** A 60-second item: free to all; its list is the same lecturer's items. */
    private Object[] sixInfo(User u, String id) {
        Six six = s.six(id);
        Lecturer l = s.lecturerOrNull(six.lecturer);
        Map<String, Object> course = m("can_play", "1", "chapter_count", "1", "course_img", s.img("six-" + six.id), "web_url", s.url + "web/six/" + six.id,
                "course_sale", "" + six.sale, "course_title", six.title, "id", six.id, "is_buy", 1, "is_free", "1", "is_on_sale", 1,
                "medium_type", "1", "play_url", s.media("six-" + six.id), "price", "免费", "vip_is_free", 0, "zid", "0", "extend_info", extendInfo(six.cat, six.sub));
        List<Object> tree = s.seed.sixty_seconds.stream().filter(x -> x.lecturer.equals(six.lecturer)).map(x -> m("zid", "0", "id", x.id, "medium_type", "1",
                "course_title", x.title, "course_img", s.img("six-" + x.id), "is_free", "1", "course_sale", "" + x.sale, "course_time", "01:00", "price", "免费")).collect(Collectors.toList());
        return ok("", m("comments", new ArrayList<>(), "course", course, "course_tree", tree,
                "course_desc", m("content", List.of(s.img("six-desc-" + six.id)), "follow_box", s.seed.course_follow_box, "lecturer", lecturerBox(u, l), "ppt", null, "desc_ad", s.seed.desc_ad),
                "is_collection", u != null && u.sixCollects.contains(six.id) ? 1 : 0, "is_login", u != null ? 1 : 0, "is_vip", s.isVip(u) ? 1 : 0,
                "pay_settings", m("payments", new ArrayList<>(), "project", new ArrayList<>(), "bonus", null),
                "recommend_tree", items(lecturerCourses(six.lecturer).stream().limit(4).collect(Collectors.toList()), 0), "style", "2", "spm", "six_" + six.id));
    }

    private Map<String, Object> lecturerBox(User u, Lecturer l) {
        return l == null ? null : m("id", l.id, "info_img", s.img("lecturer-" + l.id), "is_follow", u != null && u.follows.contains(l.id) ? 1 : 0, "labels", l.labels, "other_name", l.name);
    }

    private List<Object> extendInfo(String catId, String sub) {
        Store.Cat cat = s.cat(catId);
        List<Object> l = new ArrayList<>();
        l.add(m("extend_id", "0", "name", cat.cat_name, "category_id", cat.cat_id));
        for (Store.Named x : cat.subs) if (x.id.equals(sub)) l.add(m("extend_id", x.id, "name", x.name, "category_id", cat.cat_id));
        return l;
    }

    /** Lists 1 to 7 as RankingActivity titles them. */
    private Object[] ranking(User u, String id, Map<String, String> f) {
        List<Course> l;
        switch (id) {
            case "1":
                l = s.onSale();
                String rtype = f.containsKey("rtype") ? f.get("rtype") : "3";
                if (rtype.equals("1")) l.sort((x, y) -> y.hot - x.hot);
                else if (rtype.equals("2")) {
                    Comparator<Course> byPrice = Comparator.comparingDouble(c -> c.free ? 0 : Store.num(c.price));
                    l.sort("price_up".equals(f.get("by")) ? byPrice : byPrice.reversed());
                } else l.sort(bySale());
                break;
            case "2": l = s.played(need(u)); break;
            case "3": l = s.newestFirst(need(u).collects); break;
            case "4": l = filter(c -> c.free); break;
            case "5": l = filter(c -> c.vip_free); break;
            case "6":
                String group = "1".equals(f.get("btype")) ? "theater" : "room";
                l = filter(c -> c.group.equals(group));
                break;
            case "7": l = filter(c -> c.group.equals("classroom")); break;
            default: throw new Fail("榜单不存在");
        }
        return ok("", m("course_list", paged(l, page(f))));
    }

    private List<Course> filter(java.util.function.Predicate<Course> p) {
        return s.onSale().stream().filter(p).sorted(bySale()).collect(Collectors.toList());
    }

    /** The 60-second audio list, all ("0") or one lecturer's. */
    private Object[] audio(String lecturerId, int page) {
        boolean all = lecturerId.isEmpty() || lecturerId.equals("0");
        if (!all) s.lecturer(lecturerId);
        List<Six> l = s.seed.sixty_seconds.stream().filter(x -> all || x.lecturer.equals(lecturerId)).collect(Collectors.toList());
        List<Object> xs = slice(l, page).stream().map(x -> m("list_cover", s.img("six-" + x.id), "material", s.media("six-" + x.id),
                "subtitle", x.subtitle, "title", x.title, "id", x.id)).collect(Collectors.toList());
        List<Object> lecturers = new ArrayList<>();
        lecturers.add(m("id", "0", "other_name", "全部"));
        for (Lecturer x : s.seed.lecturers)
            if (s.seed.sixty_seconds.stream().anyMatch(y -> y.lecturer.equals(x.id))) lecturers.add(m("id", x.id, "other_name", x.name));
        return ok("", m("course_list", m("list", xs, "pages", pages(l.size(), page)), "lecturer_list", lecturers, "list", xs));
    }

    private Object[] toggle(java.util.Set<String> set, String id, String status, String added, String removed) {
        if (status.equals("1")) {
            set.remove(id);
            set.add(id);
            return ok(added, null);
        }
        if (status.equals("0")) {
            set.remove(id);
            return ok(removed, null);
        }
        throw new Fail("参数错误");
    }

    private Object[] comment(User u, String id, String content) {
        Course c = s.course(id);
        if (content.isBlank()) throw new Fail("请输入评价内容");
        Store.Comment x = new Store.Comment();
        x.course = c.id;
        x.name = u.other_name;
        x.avatar = u.avatar;
        x.content = content;
        x.time = Store.now();
        x.is_paid = s.holds(u, c) ? "1" : "0";
        x.user_type = "1";
        s.comments.add(x);
        return ok("评论成功", null);
    }

    private Object[] sendPlayInfo(User u, String id, String zid) {
        Course c = s.course(id);
        String z = zid.isEmpty() ? "0" : zid;
        if (!z.equals("0")) s.chapter(c, z);
        if (u == null) return ok("未登录，不记录学习记录", null);
        s.plays.add(new Store.Play(u.id, c.id, z));
        return ok("已记录", null);
    }

    // ---- lecturers ----
    private List<Course> lecturerCourses(String id) {
        return s.onSale().stream().filter(c -> c.lecturer.equals(id)).sorted((x, y) -> y.hot - x.hot).collect(Collectors.toList());
    }

    private int popularity(Lecturer l) {
        return lecturerCourses(l.id).stream().mapToInt(s::sale).sum();
    }

    private Object[] lecturerList(User u, String isFollow, int page) {
        List<Lecturer> l = isFollow.equals("1") ? need(u).follows.stream().map(s::lecturer).collect(Collectors.toList()) : s.seed.lecturers;
        List<Object> xs = page > 1 ? new ArrayList<>() : l.stream().map(x -> m("course_count", "" + lecturerCourses(x.id).size(), "id", x.id,
                "index_img", s.img("lecturer-" + x.id), "labels", x.labels, "other_name", x.name, "popularity", "" + popularity(x))).collect(Collectors.toList());
        return ok("", m("lecturers", xs));
    }

    private Object[] lecturerInfo(String id) {
        Lecturer l = s.lecturer(id);
        return ok("", m("course_list", paged(lecturerCourses(l.id), 1), "lecturer", m("description", l.description, "id", l.id,
                "main_img", s.img("lecturer-main-" + l.id), "material", l.material ? s.media("lecturer-" + l.id) : "", "other_name", l.name)));
    }

    private Object[] askList() {
        return ok("", m("lecturers", s.seed.lecturers.stream().map(x -> m("id", x.id, "index_img", s.img("lecturer-" + x.id),
                "labels", String.join(",", x.labels), "other_name", x.name)).collect(Collectors.toList()), "cat_list", s.seed.ask_categories));
    }

    private Object[] submitAsk(User u, String tid, String cid, String content, String mobile) {
        Lecturer l = s.lecturer(tid);
        if (s.seed.ask_categories.stream().noneMatch(x -> x.id.equals(cid))) throw new Fail("请选择问题分类");
        if (content.isBlank()) throw new Fail("请详细描述您的问题、困惑");
        if (!mobile.isEmpty() && !mobile.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        s.asks.add(Map.of("user", u == null ? "" : u.id, "lecturer", l.id, "cat", cid, "content", content, "mobile", mobile, "time", Store.now()));
        return ok("提问已提交，" + l.name + "老师会尽快回复您", null);
    }

    private Object[] feedback(User u, String type, String content, String contact) {
        if (!type.matches("[1-4]")) throw new Fail("请选择原因");
        if (content.isEmpty()) throw new Fail("请输入反馈内容");
        s.feedbacks.add(Map.of("user", u == null ? "" : u.id, "type", type, "content", content, "contact_code", contact, "time", Store.now()));
        return ok("感谢您的反馈", null);
    }

    // ---- coupons, orders, payment ----
    private Object[] coupons(User u) {
        List<Object> normal = new ArrayList<>(), overdue = new ArrayList<>(), used = new ArrayList<>();
        for (Coupon c : u.coupons) {
            Map<String, Object> x = m("bonus_id", c.bonus_id, "jump_info", m("link_url", c.jump_link, "type", c.jump_type, "type_desc", c.type_desc),
                    "min_goods_amount", c.min_goods_amount, "type_money", c.type_money, "type_name", c.type_name, "use_date", c.start + " 至 " + c.end);
            (c.used ? used : s.overdue(c) ? overdue : normal).add(x);
        }
        return ok("", m("normal", normal, "overdue", overdue, "used", used));
    }

    /** Status "2" unpaid (counting down to expire_at, epoch seconds), "1" paid, "3" expired, "4" cancelled. */
    private Object[] orderList(User u, int page) {
        List<Order> l = new ArrayList<>();
        for (int i = s.orders.size() - 1; i >= 0; i--) if (s.orders.get(i).user.equals(u.id)) l.add(s.orders.get(i));
        List<Object> xs = new ArrayList<>();
        for (Order o : slice(l, page)) {
            String img, sale, title, id, medium;
            if (o.kind.equals("vip")) {
                Vip v = s.vip(o.item);
                img = s.img("vip-" + v.id);
                sale = "" + s.orders.stream().filter(x -> x.kind.equals("vip") && x.item.equals(v.id)).count();
                title = v.name;
                id = "";
                medium = "";
            } else {
                Course c = s.course(o.item);
                Chapter ch = o.zid.equals("0") ? null : s.chapter(c, o.zid);
                img = s.img("course-" + c.id);
                sale = "" + s.sale(c);
                title = ch == null ? c.title : c.title + " " + ch.title;
                id = c.id;
                medium = c.medium;
            }
            xs.add(m("course_img", img, "course_sale", sale, "course_title", title, "id", id, "is_can_pay", o.status.equals("2") ? "1" : "0",
                    "medium_type", medium, "order_id", o.order_id, "expire_at", o.status.equals("2") ? o.expire : 0L, "status", o.status,
                    "price", "¥" + Store.money(o.amount), "show_price", "¥" + Store.money(o.pay), "pay_id", o.pay_id));
        }
        return ok("", m("course_list", m("list", xs, "pages", pages(l.size(), page))));
    }

    private Object[] orderCancel(User u, String id) {
        Order o = s.order(u, id);
        if (!o.status.equals("2")) throw new Fail("订单已失效，无法取消");
        o.status = "4";
        return ok("订单已取消", null);
    }

    private static String payId(String id) {
        if (!"4".equals(id) && !"12".equals(id)) throw new Fail("请选择支付方式");
        return id;
    }

    private Coupon coupon(User u, String id, double amount) {
        if (id == null || id.isEmpty()) return null;
        for (Coupon c : u.coupons)
            if (c.bonus_id.equals(id)) {
                if (c.used || s.overdue(c)) throw new Fail("优惠券已失效");
                if (Store.num(c.min_goods_amount) > amount) throw new Fail("未满足优惠券使用条件");
                return c;
            }
        throw new Fail("优惠券不存在");
    }

    /** Orders the whole course (zid 0) or one chapter; the order stays unpaid until paid, cancelled or expired. */
    private Object[] buyCourse(User u, String id, String zid, Map<String, String> f) {
        Course c = s.course(id);
        if (!c.on_sale) throw new Fail("课程已下架");
        String z = zid.isEmpty() ? "0" : zid;
        Chapter ch = z.equals("0") ? null : s.chapter(c, z);
        if (s.holds(u, c) || ch != null && s.bought(u, c.id, ch.zid)) throw new Fail("您已拥有该课程，无需购买");
        if (ch != null && ch.free) throw new Fail("本节免费，无需购买");
        double amount = s.amountOf(c, z);
        String pay = payId(f.get("pay_id"));
        Order o = s.newOrder(u, "course", c.id, z, amount, coupon(u, f.get("bonus_code"), amount), pay);
        o.position = f.get("position");
        return ok("下单成功", payEntity(o, ch == null ? c.title : c.title + " " + ch.title));
    }

    private Object[] payInfo(User u, String id) {
        Vip v = s.vip(id);
        return ok("", m("goods_data", v.gifts.stream().map(g -> m("goods_img", s.img("gift-" + g.goods_sn), "goods_name", g.goods_name, "goods_sn", g.goods_sn)).collect(Collectors.toList()),
                "payments", payments(true),
                "bonus_list", s.usableCoupons(u, Store.num(v.price)).stream()
                        .map(b -> m("bonus_id", b.bonus_id, "type_name", b.type_name, "type_money", b.type_money + "元")).collect(Collectors.toList()),
                "vip_price", "¥" + v.price, "vip_types", v.unit));
    }

    private Object[] pay(User u, String id, Map<String, String> f) {
        Vip v = s.vip(id);
        String pay = payId(f.get("pay_id"));
        String address = null, gift = null;
        if (!v.gifts.isEmpty()) {
            if (f(f, "consignee").isBlank()) throw new Fail("请输入收货人");
            if (f(f, "mobile").isBlank()) throw new Fail("请输入收货人电话");
            if (f(f, "district").isEmpty() || f(f, "district").equals("-1") || f(f, "province").isEmpty()) throw new Fail("请选择配送区域");
            if (f(f, "address").isBlank()) throw new Fail("请输入收货地址");
            gift = f(f, "pro_goods_sn");
            String sn = gift;
            if (v.gifts.stream().noneMatch(g -> g.goods_sn.equals(sn))) throw new Fail("请选择礼品");
            address = f(f, "consignee") + " " + f(f, "mobile") + " " + f(f, "province") + "/" + f(f, "city") + "/" + f(f, "district") + " " + f(f, "address");
        }
        Order o = s.newOrder(u, "vip", v.id, "0", Store.num(v.price), coupon(u, f.get("bonus_id"), Store.num(v.price)), pay);
        o.spm = f.get("spm");
        o.address = address;
        o.gift = gift;
        return ok("下单成功", payEntity(o, v.name));
    }

    private Object[] rePay(User u, String id, Map<String, String> f) {
        Order o = s.order(u, id);
        if (!o.status.equals("2")) throw new Fail("订单已失效");
        if (f.containsKey("pay_id")) o.pay_id = payId(f.get("pay_id"));
        return ok("", payEntity(o, o.kind.equals("vip") ? s.vip(o.item).name : s.course(o.item).title));
    }

    /** What the billing SDKs are handed; their stand-ins answer unpaid, so the order stays unpaid. */
    private Map<String, Object> payEntity(Order o, String subject) {
        String nonce = Long.toHexString(random.nextLong());
        String ts = "" + System.currentTimeMillis() / 1000;
        // Unlike a real Alipay app-pay order string, this one has a fixed app_id and no sign or
        // sign_type field, and only the subject is URL-encoded.
        String alipay = "app_id=stub&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + o.order_id + "&total_amount=" + Store.money(o.pay)
                + "&subject=" + URLEncoder.encode(subject, StandardCharsets.UTF_8) + "&timestamp=" + ts;
        // The prepayid is built from the order id rather than issued by WeChat Pay, and the sign
        // is a Java hashCode of order id, nonce and timestamp, not WeChat Pay's keyed signature
        // over the parameters.
        return m("alipay_string", alipay, "pay_id", Integer.parseInt(o.pay_id),
                "wxpay_string", m("appid", "YOUR_WEIXIN_APP_ID", "noncestr", nonce, "partnerid", "stub", "prepayid", "wx" + o.order_id,
                        "sign", Integer.toHexString((o.order_id + nonce + ts).hashCode()), "timestamp", ts, "wxpackage", "Sign=WXPay"));
    }

    /** Course purchase keys its payments by pay_id "4" (Alipay) and "12" (WeChat); VIP purchase by pay_code. */
    private static List<Object> payments(boolean intIds) {
        List<Object> l = new ArrayList<>();
        l.add(m("pay_code", "alipay", "pay_id", intIds ? (Object) 4 : "4", "pay_name", "支付宝"));
        l.add(m("pay_code", "wxpay", "pay_id", intIds ? (Object) 12 : "12", "pay_name", "微信支付"));
        return l;
    }

    // ---- web pages (kefu, plan, vip, ask, popad, article, course, six, update); JS calls go to the app's bridge "zt" ----
    synchronized String page(String name, String id, String token) {
        User u = s.userOf(token);
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "kefu":
                b.append("<h2>在线客服</h2><p>").append(u == null ? "您好" : esc(u.other_name) + "，您好").append("！请问有什么可以帮您？</p>");
                for (Store.Faq q : s.seed.faq) b.append("<h4>").append(esc(q.q)).append("</h4><p>").append(esc(q.a)).append("</p>");
                b.append(js("联系专家", "clickGoAsk", m())).append(js("打开微信", "clickOpenWx", m()));
                break;
            case "plan":
                b.append("<h2>学习计划</h2>");
                if (u == null) b.append("<p>登录后记录你的学习进度</p>").append(js("去登录", "clickGoLogin", m()));
                else b.append("<p>").append(esc(u.other_name)).append("，你已学习 ").append(s.played(u).size()).append(" 门课程，收藏 ").append(u.collects.size()).append(" 门</p>");
                String[] lists = {"课程排行榜", "已学", "收藏", "免费", "vip免费", "乐果直播", "乐果教室"};
                for (int i = 0; i < lists.length; i++) b.append(js(lists[i], "clickGoTab", m("id", "" + (i + 1))));
                b.append("<h3>分类</h3>");
                for (Store.Cat c : s.seed.categories) b.append(js(c.cat_name, "clickOnCategory", m("cat_id", Integer.parseInt(c.cat_id), "cat_name", c.cat_name)));
                b.append("<h3>推荐课程</h3>");
                for (Course c : s.recommend().stream().limit(5).collect(Collectors.toList())) b.append(js(c.title, "clickGoCourse", m("id", c.id)));
                b.append("<h3>导师</h3>");
                for (Lecturer l : s.seed.lecturers) b.append(js(l.name, "clickGoLecDetails", m("tid", l.id)));
                b.append(js("全部导师", "clickGoTutorList", m("is_follow", "0"))).append(js("我关注的导师", "clickGoTutorList", m("is_follow", "1")))
                        .append(js("专家关注", "clickGoFollow", m())).append(js("我要提问", "clickGoAskLecturer", m()))
                        .append(js("我的优惠券", "clickGoBonus", m())).append(js("回到首页", "clickOnHome", null));
                break;
            case "vip":
                b.append("<h2>VIP会员</h2><p>");
                if (s.isVip(u)) b.append("VIP有效期至 ").append(u.vipEnd);
                else if (u != null && u.bought_vip) b.append("您的VIP已到期");
                else b.append("开通VIP，").append(s.seed.courses.stream().filter(c -> c.vip_free).count()).append("门课程免费学");
                b.append("</p>");
                for (Vip v : s.seed.vip_offers)
                    b.append("<h3>").append(esc(v.name)).append(" ¥").append(v.price).append("/").append(v.unit).append("</h3><p>").append(esc(v.desc))
                            .append(v.gifts.isEmpty() ? "" : "，赠送礼品" + v.gifts.size() + "选1").append("</p>")
                            .append(js("立即开通", "clickGoVipSale", m("id", v.id, "spm", "vip_page")));
                b.append("<h3>VIP免费课程</h3>");
                for (Course c : filter(c -> c.vip_free).stream().limit(4).collect(Collectors.toList())) b.append(js(c.title, "clickGoCourse", m("id", c.id)));
                b.append(js("我的优惠券", "clickGoBonus", m()));
                break;
            case "ask":
                b.append("<h2>专家咨询</h2><p>选择导师，向TA提问</p>");
                for (Lecturer l : s.seed.lecturers)
                    b.append("<h4>").append(esc(l.name)).append(" · ").append(esc(String.join(",", l.labels))).append("</h4>").append(js("导师详情", "clickGoLecDetails", m("tid", l.id)));
                b.append(js("我要提问", "clickGoAskLecturer", m())).append(js("打开微信咨询", "clickOpenWx", m()));
                break;
            case "popad":
                b.append("<script>window.onload=function(){if(window.zt)zt.clickPopShow('{}')}</script><h2>新人福利</h2><p>注册即送")
                        .append(s.seed.new_user_coupons.size()).append("张优惠券</p>").append(js("我知道了", "clickPopCloses", m())).append(js("关闭", "clickPopClose", m()));
                break;
            case "article":
                Store.Article art = s.seed.articles.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                if (art == null) return null;
                b.append("<h2>").append(esc(art.title)).append("</h2><p>").append(esc(art.body)).append("</p>");
                break;
            case "course":
                Course c = s.courseOrNull(id);
                if (c == null) return null;
                b.append("<h2>").append(esc(c.title)).append("</h2><p>").append(s.price(c)).append(" · ").append(s.sale(c)).append("人学习</p>")
                        .append(js("查看课程", "clickGoCourse", m("id", c.id)));
                break;
            case "six":
                Six x = s.sixOrNull(id);
                if (x == null) return null;
                b.append("<h2>").append(esc(x.title)).append("</h2><p>").append(esc(x.subtitle)).append(" · 免费</p>");
                break;
            case "update":
                b.append("<h2>新版本 ").append(esc(s.seed.update.get("version"))).append("</h2><p>").append(esc(s.seed.update.get("update_desc")).replace("\n", "<br>")).append("</p>");
                break;
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + name
                + "</title></head><body>" + b + "</body></html>";
    }

    /** A button calling the app's JS bridge: zt.method('{json}'), or zt.method() when args is null. */
    private static String js(String label, String method, Map<String, Object> args) {
        String call = args == null ? "" : "'" + esc(new com.google.gson.Gson().toJson(args)) + "'";
        return "<p><button onclick=\"if(window.zt)zt." + method + "(" + call + ")\">" + esc(label) + "</button></p>";
    }

    private static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers ----
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Object[] ok(String message, Object data) {
        return new Object[]{message, data};
    }

    private static User need(User u) {
        if (u == null) throw new Fail("请先登录");
        return u;
    }

    private static String arg(List<String> a, int i) {
        return i < a.size() ? a.get(i) : "";
    }

    private static String f(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static int page(Map<String, String> f) {
        try {
            return Math.max(1, Integer.parseInt(f(f, "page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private Comparator<Course> bySale() {
        return (x, y) -> s.sale(y) - s.sale(x);
    }

    private static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    /** Paging: count = items, total = pages, page = this page, next = the next page or 0. */
    private static Map<String, Object> pages(int count, int page) {
        int total = Math.max(1, (count + PAGE - 1) / PAGE);
        return m("count", count, "next", page < total ? page + 1 : 0, "page", page, "size", PAGE, "start", (page - 1) * PAGE, "total", total);
    }

    private Map<String, Object> paged(List<Course> all, int page) {
        return m("list", items(slice(all, page), (page - 1) * PAGE), "pages", pages(all.size(), page));
    }

    /** Course rows; position is the 1-based place in the whole list. */
    private List<Object> items(List<Course> l, int offset) {
        List<Object> xs = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            Course c = l.get(i);
            xs.add(m("chapter_count", "" + Math.max(1, c.chapters.size()), "course_img", s.img("course-" + c.id), "course_sale", "" + s.sale(c),
                    "course_title", c.title, "id", c.id, "is_hot", c.flags.contains("hot") ? "1" : "0", "is_new", c.flags.contains("new") ? "1" : "0",
                    "is_pro", c.flags.contains("pro") ? "1" : "0", "medium_type", c.medium, "position", "" + (offset + i + 1), "price", s.price(c)));
        }
        return xs;
    }
}
