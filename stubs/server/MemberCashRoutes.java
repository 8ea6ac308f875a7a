/*
 * Stand-in backend (see StandInServer): the paths of living expenses (clientapi/borrowing/...).
 * A loan takes the member's whole cash_limit and is recorded as its bills in cash_bills: one bill
 * due in 30 days (pay method 1, free) or three monthly instalments (2). The payment page stands in
 * for the billing service, which is not rebuilt: it always answers unpaid.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class MemberCashRoutes {

    static final int INSTALMENTS = 3;

    static void register() {
        // id, member_bank, member_account -> {rs: 1} with the card saved, or {rs: 0}
        StandInServer.route("clientapi/complete/bankinfo", r -> {
            JSONObject member = StandInServer.data.member(r.i("id"));
            if (member == null || r.s("member_bank").trim().isEmpty() || r.s("member_account").trim().isEmpty()) {
                return Data.obj("rs", 0).toString();
            }
            Data.put(member, "member_bank", r.s("member_bank").trim());
            Data.put(member, "member_account", r.s("member_account").trim());
            return Data.obj("rs", 1).toString();
        });
        StandInServer.route("clientapi/borrowing/apply", MemberCashRoutes::apply);
        // member_id, method 1 or 2 -> {has, bill: [bills of that pay method, newest first]}
        StandInServer.route("clientapi/borrowing/bill", r -> {
            List<JSONObject> bills = StandInServer.data.where("cash_bills", "member_id", r.i("member_id"));
            JSONArray list = new JSONArray();
            for (int i = bills.size() - 1; i >= 0; i--) {
                if (bills.get(i).optInt("member_bill_paymethod") == r.i("method")) {
                    list.put(view(bills.get(i)));
                }
            }
            return Data.obj("has", list.length() > 0 ? 1 : 0, "bill", list).toString();
        });
        // member_id, billid -> the bill, or {id: 0}
        StandInServer.route("clientapi/borrowing/billdetail", r -> {
            JSONObject bill = bill(r.i("billid"), r.i("member_id"));
            return (bill == null ? Data.obj("id", 0) : view(bill)).toString();
        });
        // member_id, bill_id -> the payment page of the bill; the billing service is not here, so it stays unpaid
        StandInServer.route("pay/membercash/cash", r -> {
            JSONObject bill = bill(r.i("bill_id"), r.i("member_id"));
            if (bill == null) {
                return WalletRoutes.page("<p>账单不存在</p>");
            }
            double left = Math.max(0, bill.optDouble("member_bill_cash") - bill.optDouble("member_bill_pay"));
            return WalletRoutes.page("<p>生活费账单 " + bill.optString("member_bill_month") + " 应还金额 ¥"
                    + String.format("%.2f", left) + "</p><p>未支付：在线支付服务暂不可用</p>");
        });
    }

    /**
     * member_id, pay_methd (1 free, 2 instalments) -> {rs: 1, info} with the loan's bills added
     * and cash_limit used up, or {rs: 0, info: why not}.
     */
    static Object apply(StandInServer.Request r) {
        JSONObject member = StandInServer.data.member(r.i("member_id"));
        int method = r.i("pay_methd");
        String error = member == null ? "用户不存在"
                : member.optInt("member_examine_status") != 1 ? "您的申请尚未通过审核"
                : member.optInt("cash_limit_islock") == 1 ? "您的预借金额账户目前不可用"
                : member.optString("member_account").isEmpty() ? "请先绑定银行卡"
                : method != 1 && method != 2 ? "请选择还款方式"
                : member.optDouble("cash_limit") <= 0 ? "您的预借额度不足" : "";
        if (!error.isEmpty()) {
            return Data.obj("rs", 0, "info", error).toString();
        }
        double amount = member.optDouble("cash_limit");
        int count = method == 1 ? 1 : INSTALMENTS;
        long now = Data.now();
        double billed = 0;
        for (int i = 1; i <= count; i++) {
            double cash = i < count ? Data.cents(amount / count) : Data.cents(amount - billed);
            billed += cash;
            String expiration = Data.time(now + i * 30 * 86400L).substring(0, 10);
            StandInServer.data.insert("cash_bills", "id", Data.obj("member_id", member.optInt("member_id"),
                    "member_bill_paymethod", method, "member_bill_month", expiration.substring(0, 7),
                    "member_bill_cash", cash, "member_bill_pay", 0.0, "member_bill_rate", 0.02,
                    "member_bill_create_time", Data.time(now), "member_bill_expiration", expiration));
        }
        Data.put(member, "cash_limit", 0.0);
        return Data.obj("rs", 1, "info", "借款 ¥" + String.format("%.2f", amount) + " 将转入您的银行卡").toString();
    }

    static JSONObject bill(int billId, int memberId) {
        JSONObject bill = StandInServer.data.find("cash_bills", "id", billId);
        return bill == null || bill.optInt("member_id") != memberId ? null : bill;
    }

    static JSONObject view(JSONObject bill) {
        return WalletRoutes.bill(bill, bill.optInt("member_bill_paymethod") == 1 ? "自由借" : "分期借");
    }
}
