/*
 * Stand-in backend (see StandInServer): the paths of stores, goods, orders and the online pay page.
 * The online pay page stands in for the billing service, which is not rebuilt: it always answers
 * unpaid.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ShopRoutes {

    static final String[] STATUS_NAMES = {"已取消", "已提交", "已接单", "配送中", "已送达", "已完成"};

    static void register() {
        // storeid -> store row with rs 1, or rs 0
        StandInServer.route("shop/member/store", r -> {
            JSONObject store = StandInServer.data.find("stores", "store_id", r.i("storeid"));
            if (store == null) {
                return Data.obj("rs", 0).toString();
            }
            return Data.put(Data.copy(store), "rs", 1).toString();
        });
        // all stores / the in-store ones (is_online_shop 0 or 5): {storelist: [...]}
        StandInServer.route("shop/member/storelist", r -> Data.obj("storelist",
                Data.array(StandInServer.data.rows("stores"))).toString());
        StandInServer.route("shop/member/offlinelist", r -> {
            List<JSONObject> stores = new ArrayList<JSONObject>();
            for (JSONObject store : StandInServer.data.rows("stores")) {
                int kind = store.optInt("is_online_shop");
                if (kind == 0 || kind == 5) {
                    stores.add(store);
                }
            }
            return Data.obj("storelist", Data.array(stores)).toString();
        });
        // store_id -> {goods: [goods on sale], goodstype: [types of the store]}
        StandInServer.route("shop/member/goodslist", r -> {
            List<JSONObject> goods = new ArrayList<JSONObject>();
            for (JSONObject row : StandInServer.data.where("goods", "goods_store", r.i("store_id"))) {
                if (row.optInt("goods_status") == 1) {
                    goods.add(row);
                }
            }
            return Data.obj("goods", Data.array(goods), "goodstype",
                    Data.array(StandInServer.data.where("goods_types", "goods_type_store", r.i("store_id")))).toString();
        });
        StandInServer.route("shop/member/create", ShopRoutes::create);
        // member_id, book_id -> booking with rs 1 and its goods, or rs 0
        StandInServer.route("shop/member/bookinfo", r -> {
            JSONObject booking = booking(r.i("book_id"), r.i("member_id"));
            if (booking == null) {
                return Data.obj("rs", 0).toString();
            }
            return Data.put(view(booking), "goods", Data.array(StandInServer.data.where("booking_goods",
                    "booking_goods_booking", booking.optInt("booking_id")))).toString();
        });
        // member_id -> [bookings, newest first]
        StandInServer.route("shop/member/booklist", r -> {
            JSONArray list = new JSONArray();
            List<JSONObject> bookings = StandInServer.data.where("bookings", "booking_member_id", r.i("member_id"));
            for (int i = bookings.size() - 1; i >= 0; i--) {
                list.put(view(bookings.get(i)));
            }
            return list.toString();
        });
        StandInServer.route("shop/member/bookstatus", ShopRoutes::status);
        // member_id, bookid -> the pay page of the member's order; the billing service is not
        // here, so the order stays unpaid
        StandInServer.route("pay/onlinepay/alipay", r -> {
            JSONObject booking = booking(r.i("bookid"), r.i("member_id"));
            if (booking == null) {
                return WalletRoutes.page("<p>订单不存在</p>");
            }
            return WalletRoutes.page("<p>订单号 " + booking.optInt("booking_id")
                    + "</p><p>应付金额 ¥" + pay(booking) + "</p><p>未支付：在线支付服务暂不可用</p>");
        });
    }

    /**
     * Places an order; answers the new booking id, or -20 no such member, -45 store missing or
     * resting, -10 bad goods or pay method, -25 wrong pay password, -35 card balance too low.
     * Card orders (1) are paid at once from cash_member_cash, then limit_cash; red cash
     * (red_cash_pay 1, card or online) is taken at once, up to the total.
     */
    static Object create(StandInServer.Request r) {
        Data data = StandInServer.data;
        JSONObject member = data.member(r.i("member_id"));
        if (member == null) {
            return "-20";
        }
        JSONObject store = data.find("stores", "store_id", r.i("store_id"));
        if (store == null || store.optInt("opening_status") != 1) {
            return "-45";
        }
        String[] ids = r.s("goods_string").split(",");
        String[] nums = r.s("goods_num_string").split(",");
        int method = r.i("booking_pay_method");
        if (ids.length != nums.length || ids[0].isEmpty() || (method != 0 && method != 1 && method != 3)) {
            return "-10";
        }
        List<JSONObject> lines = new ArrayList<JSONObject>();
        double total = 0;
        for (int i = 0; i < ids.length; i++) {
            JSONObject goods = data.find("goods", "goods_id", ids[i].trim());
            int num = number(nums[i]);
            if (goods == null || goods.optInt("goods_store") != store.optInt("store_id") || num <= 0) {
                return "-10";
            }
            total += goods.optDouble("goods_price") * num;
            lines.add(Data.obj("booking_goods_store", goods.optInt("goods_store"), "booking_goods_goods",
                    goods.optInt("goods_id"), "booking_goods_name", goods.optString("goods_name"),
                    "booking_goods_price", goods.optDouble("goods_price"), "booking_goods_num", num));
        }
        total = Data.cents(total);
        double red = method != 0 && r.i("red_cash_pay") == 1 ? Math.min(member.optDouble("red_cash"), total) : 0;
        double due = Data.cents(total - red);
        double fromCash = 0, fromLimit = 0;
        if (method == 1) {
            if (!member.optString("pay_password").equals(r.s("pay_password"))) {
                return "-25";
            }
            fromCash = Data.charge(member, due);
            if (fromCash < 0) {
                return "-35";
            }
            fromLimit = Data.cents(due - fromCash);
        }
        Data.add(member, "red_cash", -red);
        boolean active = r.i("active_id") > 0 && r.i("active_id") == store.optInt("active_id")
                && store.optInt("active_method") == 1 && total >= store.optDouble("active_min_cash") && method != 0;
        String now = Data.time(Data.now());
        JSONObject booking = data.insert("bookings", "booking_id", Data.obj("booking_member_id", member.optInt("member_id"),
                "booking_link_name", r.s("booking_link_name"), "booking_phone", r.s("booking_phone"),
                "booking_address", r.s("booking_address"), "booking_price", total, "booking_pay_method", method,
                "booking_pay_status", method == 1 ? 1 : 0, "booking_status", 0, "booking_create_time", now,
                "booking_update_time", now, "booking_store_id", store.optInt("store_id"), "booking_red_cash", red,
                "booking_member_cash", fromCash, "booking_limit_cash", fromLimit,
                "booking_active_red", active ? store.optDouble("active_rate") : 0));
        for (JSONObject line : lines) {
            Data.put(line, "booking_goods_booking", booking.optInt("booking_id"));
            data.insert("booking_goods", "booking_goods_id", line);
        }
        return String.valueOf(booking.optInt("booking_id"));
    }

    /**
     * The member cancels a new order (-1: card money and red cash go back) or confirms receipt of
     * one on its way or delivered (4: the store's red cash reward is given). {rs: 1} or {rs: 0}.
     */
    static Object status(StandInServer.Request r) {
        JSONObject booking = booking(r.i("book_id"), r.i("member_id"));
        int status = r.i("status");
        int old = booking == null ? -2 : booking.optInt("booking_status");
        if (!(status == -1 && old == 0) && !(status == 4 && (old == 2 || old == 3))) {
            return Data.obj("rs", 0).toString();
        }
        JSONObject member = StandInServer.data.member(booking.optInt("booking_member_id"));
        if (status == -1) {
            Data.add(member, "cash_member_cash", booking.optDouble("booking_member_cash"));
            Data.add(member, "limit_cash", booking.optDouble("booking_limit_cash"));
            Data.add(member, "red_cash", booking.optDouble("booking_red_cash"));
        } else {
            Data.add(member, "red_cash", booking.optDouble("booking_active_red"));
        }
        Data.put(booking, "booking_status", status);
        Data.put(booking, "booking_update_time", Data.time(Data.now()));
        return Data.obj("rs", 1).toString();
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JSONObject booking(int bookingId, int memberId) {
        JSONObject booking = StandInServer.data.find("bookings", "booking_id", bookingId);
        return booking == null || booking.optInt("booking_member_id") != memberId ? null : booking;
    }

    static double pay(JSONObject booking) {
        return Data.cents(booking.optDouble("booking_price") - booking.optDouble("booking_red_cash"));
    }

    /** A booking as the app reads it: with rs 1, its store and the names of its states. */
    static JSONObject view(JSONObject booking) {
        JSONObject view = Data.copy(booking);
        JSONObject store = StandInServer.data.find("stores", "store_id", booking.optInt("booking_store_id"));
        int method = booking.optInt("booking_pay_method");
        double red = booking.optDouble("booking_red_cash");
        Data.put(view, "rs", 1);
        Data.put(view, "store_name", store == null ? "" : store.optString("store_name"));
        Data.put(view, "store_image", store == null ? "" : store.optString("store_icon"));
        Data.put(view, "store_address", store == null ? "" : store.optString("store_address"));
        Data.put(view, "status_name", STATUS_NAMES[Math.max(0, Math.min(5, booking.optInt("booking_status") + 1))]);
        Data.put(view, "pay_method_name", method == 0 ? "现金支付" : method == 1 ? "饭卡支付" : "在线支付");
        Data.put(view, "pay_status_name", booking.optInt("booking_pay_status") == 1 ? "已支付"
                : method == 0 ? "货到付款" : "未支付");
        Data.put(view, "payinfo", red > 0 ? "红包抵扣 ¥" + red + "，实付 ¥" + pay(booking) : "");
        return view;
    }
}
