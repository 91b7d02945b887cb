// Stand-in for the app's backend: the in-memory store of StubServer, loaded from seed.json; its state changes with what the app does.
package stub.server;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class Store {

    /** An answer with status 0; its message is what the app shows. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message, null, false, false);
        }
    }

    // ---- the shapes of seed.json ----
    static final class Seed {
        String placeholder, pop_ad;
        int order_expire_minutes;
        List<String> hot_keywords;
        Map<String, String> update;
        List<Cat> categories;
        List<Lecturer> lecturers;
        List<Course> courses;
        List<Six> sixty_seconds;
        List<Link> banners, four_block_ad, three_block_ad;
        Link ht_ad, follow_box, hb_fc, desc_ad, course_follow_box;
        List<Section> home_sections;
        List<Protocol> protocol;
        List<Named> ask_categories;
        List<Vip> vip_offers;
        List<Coupon> new_user_coupons;
        List<User> users;
        List<Order> orders;
        List<Comment> comments;
        List<Article> articles;
        List<Faq> faq;
    }

    static final class Link {
        String img_url, link, title, type;
    }

    static final class Cat {
        String cat_id, cat_name;
        List<Named> subs;
        Link ad;
    }

    static final class Named {
        String id, name;
    }

    static final class Lecturer {
        String id, name, description;
        List<String> labels;
        boolean material;
    }

    static final class Course {
        String id, title, cat, sub, lecturer = "", medium, price, label, group = "";
        boolean free, vip_free, on_sale = true;
        int sale, hot, content, ppt;
        List<String> flags = new ArrayList<>();
        List<Chapter> chapters = new ArrayList<>();
    }

    static final class Chapter {
        String zid, title, medium, time, price;
        boolean free;
        int sale;
    }

    static final class Six {
        String id, title, subtitle, lecturer, cat, sub;
        int sale;
    }

    static final class Section {
        String title, flag;
    }

    static final class Protocol {
        String name, link;
    }

    static final class Vip {
        String id, name, price, unit, desc;
        int days;
        List<Gift> gifts = new ArrayList<>();
    }

    static final class Gift {
        String goods_sn, goods_name;
    }

    static final class Coupon {
        String bonus_id, type_name, type_money, min_goods_amount, jump_type = "0", jump_link = "", type_desc = "";
        int days;
        boolean used;
        transient String start, end;
    }

    static final class User {
        String id, mobile = "", openid = "", other_name, avatar, sex = "9", birthday = "";
        int vip_days;
        boolean bought_vip;
        List<String> collect = new ArrayList<>(), follow = new ArrayList<>(), played = new ArrayList<>();
        transient String vipEnd = "";
        transient List<Coupon> coupons = new ArrayList<>();
        transient LinkedHashSet<String> collects = new LinkedHashSet<>(), sixCollects = new LinkedHashSet<>(), follows = new LinkedHashSet<>();
    }

    static final class Order {
        String order_id, user, kind, item, zid = "0", status, pay_id = "4", bonus, spm, position, address, gift;
        int minutes;
        transient double amount, pay;
        transient long expire;
    }

    static final class Comment {
        String course, name, avatar, content, time, is_paid, user_type, reply_name, reply_content;
    }

    static final class Article {
        String id, title, body;
    }

    static final class Faq {
        String q, a;
    }

    static final class Play {
        final String user, course, zid;

        Play(String user, String course, String zid) {
            this.user = user;
            this.course = course;
            this.zid = zid;
        }
    }

    // ---- state ----
    final String url;
    final Seed seed;
    final Map<String, User> users = new LinkedHashMap<>();
    /** token -> user id (null while nobody is logged in on that token) */
    final Map<String, String> sessions = new HashMap<>();
    /** codes waiting to be used, and the last code sent to each phone */
    final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>();
    /** WeChat access_token -> openid */
    final Map<String, String> wxTokens = new HashMap<>();
    final List<Comment> comments;
    final List<Order> orders;
    final List<Play> plays = new ArrayList<>();
    final List<Map<String, String>> asks = new ArrayList<>(), feedbacks = new ArrayList<>();
    private int userSeq, orderSeq, couponSeq;

    Store(String seedText, String url) {
        this.url = url;
        seed = new Gson().fromJson(seedText.replace("@/", url), Seed.class);
        comments = new ArrayList<>(seed.comments);
        for (User u : seed.users) {
            u.avatar = url + "img/avatar-" + u.id + ".png";
            u.vipEnd = u.vip_days == 0 ? "" : LocalDate.now().plusDays(u.vip_days).toString();
            u.collects.addAll(u.collect);
            u.follows.addAll(u.follow);
            for (String c : u.played) plays.add(new Play(u.id, c, "0"));
            giveCoupons(u);
            users.put(u.id, u);
            userSeq++;
        }
        orders = new ArrayList<>(seed.orders);
        for (Order o : orders) {
            o.amount = o.kind.equals("vip") ? num(vip(o.item).price) : amountOf(course(o.item), o.zid);
            o.pay = o.amount;
            o.expire = o.status.equals("2") ? System.currentTimeMillis() / 1000 + o.minutes * 60L : 0;
        }
        orderSeq = orders.size();
    }

    // ---- look-ups (an unknown id is an error the app shows) ----
    Course course(String id) {
        Course c = courseOrNull(id);
        if (c == null) throw new Fail("课程不存在");
        return c;
    }

    Course courseOrNull(String id) {
        for (Course c : seed.courses) if (c.id.equals(id)) return c;
        return null;
    }

    Six six(String id) {
        Six s = sixOrNull(id);
        if (s == null) throw new Fail("音频不存在");
        return s;
    }

    Six sixOrNull(String id) {
        for (Six s : seed.sixty_seconds) if (s.id.equals(id)) return s;
        return null;
    }

    Lecturer lecturer(String id) {
        Lecturer l = lecturerOrNull(id);
        if (l == null) throw new Fail("讲师不存在");
        return l;
    }

    Lecturer lecturerOrNull(String id) {
        for (Lecturer l : seed.lecturers) if (l.id.equals(id)) return l;
        return null;
    }

    Cat cat(String id) {
        for (Cat c : seed.categories) if (c.cat_id.equals(id)) return c;
        throw new Fail("分类不存在");
    }

    Vip vip(String id) {
        for (Vip v : seed.vip_offers) if (v.id.equals(id)) return v;
        throw new Fail("会员类型不存在");
    }

    Chapter chapter(Course c, String zid) {
        for (Chapter ch : c.chapters) if (ch.zid.equals(zid)) return ch;
        throw new Fail("章节不存在");
    }

    User userOf(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User userByOpenid(String openid) {
        for (User u : users.values()) if (u.openid.equals(openid)) return u;
        return null;
    }

    String newToken() {
        String t = UUID.randomUUID().toString().replace("-", "");
        sessions.put(t, null);
        return t;
    }

    User newUser(String mobile, String openid) {
        User u = new User();
        u.id = "u" + (++userSeq);
        u.mobile = mobile;
        u.openid = openid;
        u.other_name = mobile.isEmpty() ? "微信用户" + userSeq : "用户" + mobile.substring(mobile.length() - 4);
        u.avatar = url + "img/avatar-" + u.id + ".png";
        giveCoupons(u);
        users.put(u.id, u);
        return u;
    }

    void deleteUser(User u) {
        users.remove(u.id);
        sessions.replaceAll((t, id) -> u.id.equals(id) ? null : id);
        orders.removeIf(o -> o.user.equals(u.id));
        plays.removeIf(p -> p.user.equals(u.id));
    }

    /** The welcome coupons, dated from today: a negative day count makes one already overdue. */
    private void giveCoupons(User u) {
        LocalDate today = LocalDate.now();
        for (Coupon t : seed.new_user_coupons) {
            Coupon c = new Coupon();
            c.bonus_id = "B" + (++couponSeq);
            c.type_name = t.type_name;
            c.type_money = t.type_money;
            c.min_goods_amount = t.min_goods_amount;
            c.jump_type = t.jump_type;
            c.jump_link = t.jump_link;
            c.type_desc = t.type_desc;
            c.used = t.used;
            c.start = (t.days < 0 ? today.plusDays(t.days - 30) : today).toString();
            c.end = today.plusDays(t.days).toString();
            u.coupons.add(c);
        }
    }

    // ---- derived values ----
    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String money(double d) {
        return String.format("%.2f", d);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    String img(String name) {
        return url + "img/" + name + ".png";
    }

    String media(String name) {
        return url + "media/" + name + ".wav";
    }

    String price(Course c) {
        return c.label != null ? c.label : c.free ? "免费" : "¥" + c.price;
    }

    String price(Chapter ch) {
        return ch.free ? "免费" : "¥" + ch.price;
    }

    double amountOf(Course c, String zid) {
        return zid == null || zid.isEmpty() || zid.equals("0") ? num(c.price) : num(chapter(c, zid).price);
    }

    int sale(Course c) {
        return c.sale + (int) plays.stream().filter(p -> p.course.equals(c.id)).count();
    }

    int sale(Chapter ch, Course c) {
        return ch.sale + (int) plays.stream().filter(p -> p.course.equals(c.id) && p.zid.equals(ch.zid)).count();
    }

    boolean isVip(User u) {
        return u != null && !u.vipEnd.isEmpty() && !LocalDate.parse(u.vipEnd).isBefore(LocalDate.now());
    }

    /** A paid order for the whole course (zid "0") or for one chapter. */
    boolean bought(User u, String courseId, String zid) {
        if (u == null) return false;
        for (Order o : orders)
            if (o.user.equals(u.id) && o.kind.equals("course") && o.status.equals("1") && o.item.equals(courseId) && o.zid.equals(zid)) return true;
        return false;
    }

    /** What the user may learn in full: a free course, a bought one, or a VIP-free one while VIP. */
    boolean holds(User u, Course c) {
        return c.free || bought(u, c.id, "0") || isVip(u) && c.vip_free;
    }

    /** Courses the user paid for (whole or a chapter), newest order first. */
    List<Course> myCourses(User u) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.user.equals(u.id) && o.kind.equals("course") && o.status.equals("1")) ids.add(o.item);
        }
        return ids.stream().map(this::course).collect(Collectors.toList());
    }

    List<Course> onSale() {
        return seed.courses.stream().filter(c -> c.on_sale).collect(Collectors.toList());
    }

    /** The home page's recommended grid: every course on sale, hottest first. */
    List<Course> recommend() {
        List<Course> l = onSale();
        l.sort((a, b) -> b.hot - a.hot);
        return l;
    }

    List<Course> newestFirst(LinkedHashSet<String> ids) {
        List<Course> l = ids.stream().map(this::course).collect(Collectors.toList());
        Collections.reverse(l);
        return l;
    }

    List<Course> played(User u) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (int i = plays.size() - 1; i >= 0; i--) if (plays.get(i).user.equals(u.id)) ids.add(plays.get(i).course);
        return ids.stream().map(this::course).collect(Collectors.toList());
    }

    boolean overdue(Coupon c) {
        return LocalDate.parse(c.end).isBefore(LocalDate.now());
    }

    List<Coupon> usableCoupons(User u, double amount) {
        if (u == null) return new ArrayList<>();
        return u.coupons.stream().filter(c -> !c.used && !overdue(c) && num(c.min_goods_amount) <= amount).collect(Collectors.toList());
    }

    /** Unpaid orders past their time close (status "3"). */
    void expireOrders() {
        long now = System.currentTimeMillis() / 1000;
        for (Order o : orders) if (o.status.equals("2") && o.expire <= now) o.status = "3";
    }

    Order newOrder(User u, String kind, String item, String zid, double amount, Coupon bonus, String payId) {
        Order o = new Order();
        o.order_id = "Q" + (100000 + (++orderSeq));
        o.user = u.id;
        o.kind = kind;
        o.item = item;
        o.zid = zid;
        o.status = "2";
        o.pay_id = payId;
        o.amount = amount;
        o.bonus = bonus == null ? null : bonus.bonus_id;
        o.pay = Math.max(0.01, amount - (bonus == null ? 0 : num(bonus.type_money)));
        o.expire = System.currentTimeMillis() / 1000 + seed.order_expire_minutes * 60L;
        orders.add(o);
        return o;
    }

    Order order(User u, String id) {
        for (Order o : orders) if (o.order_id.equals(id) && o.user.equals(u.id)) return o;
        throw new Fail("订单不存在");
    }
}
