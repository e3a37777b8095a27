/*
 * Turns JSON order, member-card, shift and sales data into plain receipt text for a 46-column
 * thermal printer, and into TSPL commands for label printers. Each builder pulls nested objects
 * such as loginInfo and orderInfo out of printInfo and formats money, quantities and dates with
 * the helpers at the top. Rows are laid out with getContentByAlign and the getStringByColumn
 * family, which pad by display width so that mixed Chinese and ASCII text lines up. Size changes
 * are written inline as ESC/POS GS ! byte sequences, and each enlarged block is followed by a
 * switch back to normal size. The class holds no state: every method is static, builds its output
 * from its arguments alone, and throws a JSONException when a required key is missing.
 */
package com.brirevia.pos.app.xprinter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintUtil {
    /**
     * Alignment codes for getContentByAlign; any other value, ALIGN_LEFT included, leaves the text
     * unpadded.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Rounds to two decimals in two stages. The first stage snaps the value to eight decimals,
     * which strips the tiny binary error left by earlier subtraction or multiplication. A null
     * argument fails on unboxing.
     */
    public static Double roundNumber(Double doubleValue) {
        // Math.round(double) saturates at Long.MAX_VALUE, so only magnitudes below about 9.2e10
        // survive this scaling.
        Long yuanfenL = Math.round((doubleValue * 100000000));
        double yuanfen1 = yuanfenL / 100000000.00;
        // Example: 12.345678 becomes 1234567800, then 12.345678, then 1234.5678, which rounds to
        // 1235 and returns 12.35.
        return Math.round(yuanfen1 * 100.00) / 100.00;
    }

    /**
     * Formats with the default-locale NumberFormat and exactly two decimals, so grouping
     * separators follow the device locale. For example, 1234.5 prints as ￥1,234.50 under a
     * comma-grouping locale. Digits beyond the second place are rounded half-even, the
     * NumberFormat default.
     */
    public static String formatCurrency(Double i) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return "￥"+nf.format(i);
    }

    /**
     * Same two-decimal, locale-grouped format as formatCurrency but without the ￥ sign; used for
     * points and discounts shown as plain numbers.
     */
    public static String formatNumber(Double i) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return nf.format(i);
    }

    /**
     * Quantities always show three decimals, so 2 prints as 2.000 and 1.5 as 1.500.
     */
    public static String formatProductNum(Double i) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        return nf.format(i);
    }

    /**
     * Takes epoch milliseconds and renders them in the device's default time zone. A new
     * SimpleDateFormat is built on every call, so no formatter is shared between threads.
     */
    public static String formatDate(long dateLong) {
        SimpleDateFormat orderDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date orderDateTime = new Date(dateLong);
        return orderDateFormat.format(orderDateTime);
    }

    // Pads a line to 46 columns; CJK and full-width characters count as two columns.
    public static String getContentByAlign(String col1, int align){
        // Total printable width in columns. Every padded line in this class is sized against this
        // same 46, matching the dash separator lines.
        int collen1 = 46;
        // Width is measured on a copy in which each ideograph, ￥, 【 or 】 is replaced by two
        // asterisks. Only the copy's length is used; the original text is what gets printed.
        String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5|【|】]", "**");
        String content = col1;
        String space = "";
        if(PrintUtil.ALIGN_CENTER == align) {
            // Integer division splits the spare columns. Example: 会员卡交易票据 is 7 ideographs, 14
            // columns wide, so (46 - 14) / 2 = 16 spaces go on each side, for 46 columns in all.
            int len1 = (collen1 - col1Str.length()) / 2;
            for(int i=0; i<len1; i++) {
                space += " ";
            }
            // The same padding goes on both sides, so an odd number of spare columns leaves the
            // line one column short of 46. Text wider than 46 gives a negative count, the loop
            // never runs, and the text passes through unpadded.
            content = space + col1 + space;
        } else if(PrintUtil.ALIGN_RIGHT == align) {
            // Right alignment puts all the spare columns in front. Example: a 20-column total line
            // gets 26 leading spaces.
            int len1 = collen1 - col1Str.length();
            for(int i=0; i<len1; i++) {
                space += " ";
            }
            content = space + col1;
        }
        // Every result ends in a newline, including the unpadded left-aligned case, so callers
        // append these lines directly.
        return content+"\n";
    }

    /**
     * Lays out one four-column row with widths 10, 14, 10 and 12, which sum to the 46-column line.
     * It returns no trailing newline.
     */
    public static String getStringByColumn(String col1, String col2, String col3, String col4) {
        int collen1 = 10, collen2 = 14, collen3 = 10, collen4 = 12;
        // This pattern lacks 【 and 】, and like the one above it covers no full-width character
        // except ￥. Characters such as ／ or ： therefore count as one column here.
        String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col3Str = col3.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col4Str = col4.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String content = "";
        String space = "";
        int len = col1Str.length();
        for(int i=0; i<(collen1-len); i++) {
            space += " ";
        }
        // The first column is left-aligned, with its padding after the text. A value wider than
        // its column gets no padding and pushes every later column to the right.
        content = content + col1+space;

        len = col2Str.length();
        space = "";
        for(int i=0; i<(collen2-len); i++) {
            space += " ";
        }
        // The remaining columns are right-aligned, with padding before the text. Example: the
        // header 品项/单价/数量/小计 gives 品项 plus 6 spaces, then 10 spaces plus 单价, 6 spaces plus 数量, and
        // 8 spaces plus 小计.
        content = content + space+col2;

        len = col3Str.length();
        space = "";
        for(int i=0; i<(collen3-len); i++) {
            space += " ";
        }
        content = content + space+col3;

        len = col4Str.length();
        space = "";
        for(int i=0; i<(collen4-len); i++) {
            space += " ";
        }
        // Callers add the newline themselves, or pass a last value that already ends in one.
        return content + space+col4;
    }

    /**
     * Three-column row with widths 20, 10 and 16, again summing to 46. The first column is
     * left-aligned and the others right-aligned.
     */
    public static String getStringByColumn(String col1, String col2, String col3) {
        int collen1 = 20, collen2 = 10, collen3 = 16;
        String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col3Str = col3.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String content = "";
        String space = "";
        int len = col1Str.length();
        for(int i=0; i<(collen1-len); i++) {
            space += " ";
        }
        content = content + col1+space;

        len = col2Str.length();
        space = "";
        for(int i=0; i<(collen2-len); i++) {
            space += " ";
        }
        content = content + space+col2;

        // When the last value carries its own trailing newline, as the shift-report rows do, the
        // newline counts as one column. The visible text then ends at column 45 and the newline
        // completes the row.
        len = col3Str.length();
        space = "";
        for(int i=0; i<(collen3-len); i++) {
            space += " ";
        }
        return content + space+col3;
    }

    /**
     * Two-column row with a 30-column left cell and a 16-column right-aligned cell. Example: 微信 (4
     * columns) gets 26 trailing spaces, and ￥87.50 (6 columns, since ￥ counts as two) gets 10
     * leading spaces.
     */
    public static String getStringByColumn(String col1, String col2) {
        int collen1 = 30, collen2 = 16;
        String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String content = "";
        String space = "";
        int len = col1Str.length();
        for(int i=0; i<(collen1-len); i++) {
            space += " ";
        }
        content = content + col1+space;

        len = col2Str.length();
        space = "";
        for(int i=0; i<(collen2-len); i++) {
            space += " ";
        }
        return content + space+col2;
    }

    /**
     * Label and value row: a 16-column left cell and a 30-column right-aligned value. Callers
     * append \n to the value, so the value ends at column 45 and the newline fills column 46.
     */
    public static String getStringByColumn2(String col1, String col2) {
        int collen1 = 16, collen2 = 30;
        String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
        String content = "";
        String space = "";
        int len = col1Str.length();
        for(int i=0; i<(collen1-len); i++) {
            space += " ";
        }
        content = content + col1+space;

        len = col2Str.length();
        space = "";
        for(int i=0; i<(collen2-len); i++) {
            space += " ";
        }
        return content + space+col2;
    }

    /**
     * Builds the member-card transaction slip: a centered organisation name and title, the shop
     * block, label and value rows for the trade fields, and the footer text from loginInfo.
     */
    public static String getPrintContentByCardTradeInfo(JSONObject printInfo) throws Exception {
        StringBuffer content = new StringBuffer();
        printInfo.getJSONObject("printer");
        JSONObject cardTradeInfo = printInfo.getJSONObject("cardTradeInfo");
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");

        // Center alignment measures width, so the organisation name sits mid-line whatever its mix
        // of Chinese and ASCII characters.
        content.append(getContentByAlign(loginInfo.getString("OrganShortCnName"), PrintUtil.ALIGN_CENTER));
        content.append(getContentByAlign("会员卡交易票据", PrintUtil.ALIGN_CENTER));
        content.append("----------------------------------------------\n");
        content.append("店铺名称:"+loginInfo.getString("ShopName")+"\n");
        content.append("店铺地址:"+loginInfo.getString("ShopAddress")+"\n");
        content.append("联系电话:"+loginInfo.getString("ShopTel")+"  操作员:"+loginInfo.getString("account")+"\n");
        // Each value gets its own \n before padding, so getStringByColumn2 counts the newline as
        // part of the 30-column value cell.
        content.append(getStringByColumn2("流水号:", cardTradeInfo.getString("Stance")+"\n"));
        // TradeDate is read as epoch milliseconds, so a string date here would throw.
        String orderDate = formatDate(cardTradeInfo.getLong("TradeDate"));
        content.append(getStringByColumn2("会员名称:", cardTradeInfo.getString("MemberName")+"\n"));
        content.append(getStringByColumn2("交易卡号:", cardTradeInfo.getString("CardNo")+"\n"));
        content.append(getStringByColumn2("交易时间:", orderDate+"\n"));
        content.append(getStringByColumn2("交易类型:", cardTradeInfo.getString("TradeCodeName")+"\n"));
        // 支付方式 is optional and its row is printed only when the key exists. Every other trade
        // field is required.
        if (cardTradeInfo.has("paymentTypeName")) {
            content.append(getStringByColumn2("支付方式:", cardTradeInfo.getString("paymentTypeName")+"\n"));
        }
        content.append(getStringByColumn2("交易金额:", formatCurrency(cardTradeInfo.getDouble("TradeAmount"))+"\n"));
        content.append(getStringByColumn2("实际交易金额:", formatCurrency(cardTradeInfo.getDouble("RealTradeAmount"))+"\n"));
        content.append(getStringByColumn2("交易积分:", formatNumber(cardTradeInfo.getDouble("TradePoints"))+"\n"));
        // The 卡余额 row prints the Integral field as currency, while the 卡积分 row below prints Points
        // as a plain two-decimal number.
        content.append(getStringByColumn2("卡余额:", formatCurrency(cardTradeInfo.getDouble("Integral"))+"\n"));
        content.append(getStringByColumn2("卡积分:", formatNumber(cardTradeInfo.getDouble("Points"))+"\n"));
        content.append("----------------------------------------------\n");
        // OrganHeaderInfo is printed verbatim as the last line, after the separator.
        content.append(loginInfo.getString("OrganHeaderInfo")+"\n");
        return content.toString();
    }

    /**
     * Builds the checkout receipt for one order. It prints a header and shop block, an enlarged
     * meal-number section, the item rows, then a cascade of totals: list total, discounts, coupon,
     * card discount, points, payable and paid. Payment records, a delivery block and the buyer
     * memo follow when present. Two JSON shapes of order are accepted, told apart by which keys
     * exist.
     */
    public static String getPrintContent(JSONObject printInfo) throws Exception {
        StringBuffer content = new StringBuffer();
        printInfo.getJSONObject("printer");
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
        JSONObject orderInfo = printInfo.getJSONObject("orderInfo");

        content.append(getContentByAlign(loginInfo.getString("OrganShortCnName"), PrintUtil.ALIGN_CENTER));
        // Defaults to 0 when loginInfo lacks the flag. Only the value 1 changes the title and the
        // meal-number label below.
        int restaurantIndustry = 0;
        String deskName = orderInfo.has("deskName") ? orderInfo.getString("deskName") : "";
        if (loginInfo.has("RestaurantIndustry")) {
            restaurantIndustry = loginInfo.getInt("RestaurantIndustry");
        }
        // With the flag at 1 the title has no dine-in or take-out tag. Otherwise an empty or
        // missing deskName means take-out (外带) and any desk name means dine-in (堂吃).
        if (restaurantIndustry == 1) {
            content.append(getContentByAlign("结账明细单", PrintUtil.ALIGN_CENTER));
        } else {
            if ("".equals(deskName)) {
                content.append(getContentByAlign("结账明细单【外带】", PrintUtil.ALIGN_CENTER));
            } else {
                content.append(getContentByAlign("结账明细单【堂吃】", PrintUtil.ALIGN_CENTER));
            }
        }
        // The presence of orderNo marks the first shape. In that shape orderDate is already a
        // formatted string, while the orderNumber shape stores orderDate as epoch milliseconds.
        String orderNo = orderInfo.has("orderNo") ? orderInfo.getString("orderNo") : orderInfo.getString("orderNumber");
        content.append("----------------------------------------------\n");
        content.append("店铺名称:"+loginInfo.getString("ShopName")+"\n");
        content.append("店铺地址:"+loginInfo.getString("ShopAddress")+"\n");
        content.append("联系电话:"+loginInfo.getString("ShopTel")+"  操作员:"+loginInfo.getString("account")+"\n");
        content.append("订单号:"+orderNo+"\n");
        String orderDate = orderInfo.has("orderNo") ? orderInfo.getString("orderDate") : formatDate(orderInfo.getLong("orderDate"));
        content.append("下单时间:"+orderDate+"\n");
        String deliveryMode = "";
        // The delivery tag is added only when orderSource exists and is not APP. LOCALE maps to 堂食
        // and SELF to 打包; any other mode leaves it empty.
        if(orderInfo.has("orderSource") && !("APP".equals(orderInfo.getString("orderSource")))) {
            if(orderInfo.has("deliveryMode") && "LOCALE".equals(orderInfo.getString("deliveryMode"))) {
                deliveryMode = "（堂食）";
            } else if(orderInfo.has("deliveryMode") && "SELF".equals(orderInfo.getString("deliveryMode"))) {
                deliveryMode = "（打包）";
            }
        }
        String cancelOrderText = "";
        // Status 2 adds a 退货 tag to the meal-number line.
        if(orderInfo.has("orderStatusId") && orderInfo.getInt("orderStatusId") == 2) {
            cancelOrderText = "【退货】";
        }
        String repeatPrintText = "";
        // isNull is true both for a missing key and for JSON null, so getInt runs only on a real
        // value. A value of 1 marks a reprint and adds 补打印.
        if(!orderInfo.isNull("isRepeatPrint") && orderInfo.getInt("isRepeatPrint") == 1) {
            repeatPrintText = "【补打印】";
        }

        // ESC/POS GS ! 0x11: double width and height
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;
        cmd[2] = 0x11;
        // new String uses the platform charset. These three bytes are ASCII, so they pass through
        // unchanged under any ASCII-compatible charset.
        String cmdStr = new String(cmd);
        content.append(cmdStr+"\n");
        // The meal-number line carries all three tags in order: delivery mode, then return, then
        // reprint. Only the label wording depends on the industry flag.
        if (restaurantIndustry == 1) {
            content.append("取单号:"+orderInfo.getString("mealNumberLabel") + deliveryMode + cancelOrderText + repeatPrintText +"\n");
        } else {
            content.append("取餐号:"+orderInfo.getString("mealNumberLabel") + deliveryMode +cancelOrderText+repeatPrintText+"\n");
        }
        // The desk line stays inside the double-size block, so it prints as large as the meal
        // number.
        if (!"".equals(deskName)) {
            content.append("桌号:"+deskName+"\n");
        }

        // ESC/POS GS ! 0x00: back to normal size
        cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;
        cmd[2] = 0x00;
        cmdStr = new String(cmd);
        content.append(cmdStr+"\n");

        // The column header returns no newline, so the separator string starts with one.
        content.append(getStringByColumn("品项", "单价", "数量", "小计"));
        content.append("\n----------------------------------------------\n");
        // Items come from shopList in one shape and saleshistorys in the other. The same fallback
        // is repeated in every builder below.
        JSONArray orderItems = orderInfo.has("shopList") ? orderInfo.getJSONArray("shopList") : orderInfo.getJSONArray("saleshistorys");
        for(int i=0; i<orderItems.length(); i++) {
            JSONObject orderItem = (JSONObject)orderItems.get(i);
            // Unit price falls back to realPrice when price is absent.
            Double price = orderItem.has("price") ? orderItem.getDouble("price") : orderItem.getDouble("realPrice");
            String productName = orderItem.getString("productName");
            // A memo counts only when it is non-blank after trimming. It is appended in
            // parentheses to the name line, not to the figures row.
            if (orderItem.has("memo") && orderItem.getString("memo") != null &&
                    !"".equals(orderItem.getString("memo").trim())) {
                productName += "（注："+orderItem.getString("memo")+"）";
            }
            content.append(productName);
            content.append("\n");
            // Each item takes two lines: its name alone, then a four-column row whose empty first
            // cell indents price, quantity and subtotal by 10 columns.
            content.append(getStringByColumn(
                    "",
                    formatCurrency(price),
                    formatProductNum(orderItem.getDouble("num")),
                    formatCurrency(orderItem.getDouble("amount"))
            ));
            content.append("\n");
        }
        content.append("----------------------------------------------\n");
        String otherFee = "";
        // Packing and shipping fees are shown only for orders whose orderSource is present and not
        // APP. A missing or null fee prints as ￥0.00 rather than failing.
        if (!orderInfo.isNull("orderSource") && !("APP".equals(orderInfo.getString("orderSource")))) {
            otherFee = "打包费:" + (orderInfo.isNull("packingFee") ? "￥0.00" : formatCurrency(orderInfo.getDouble("packingFee")))+" 快递费:"+(orderInfo.isNull("shippingFee") ? "￥0.00" : formatCurrency(orderInfo.getDouble("shippingFee")))+" ";
        }
        // Fees and total share one right-aligned line. When the combined text is wider than 46
        // columns it is printed unpadded.
        content.append(getContentByAlign(otherFee+"合计总额:"+formatCurrency(orderInfo.getDouble("totalAmount")), PrintUtil.ALIGN_RIGHT));
        // The discount amount falls back to discountTotalAmount, mirroring the two order shapes.
        Double discountAmount = orderInfo.has("discountAmount") ? orderInfo.getDouble("discountAmount") : orderInfo.getDouble("discountTotalAmount");
        // discount is a percentage, so 100 means no discount and the line is omitted. Below 100
        // the raw string is printed, for example 折扣率:90%.
        if(orderInfo.getDouble("discount") < 100.0) {
            content.append(getContentByAlign("折扣率:"+orderInfo.getString("discount")+"% 优惠总额:"+formatCurrency(discountAmount), PrintUtil.ALIGN_RIGHT));
        }
        Double couponAmount = 0.0;
        // couponAmount is read only when its string form is non-empty. Otherwise it stays 0.0 and
        // the coupon line is skipped.
        if (orderInfo.has("couponAmount") && !"".equals(orderInfo.getString("couponAmount"))) {
            couponAmount = orderInfo.getDouble("couponAmount");
        }
        String couponNumber = "";
        if (orderInfo.has("couponNumber") && !"".equals(orderInfo.getString("couponNumber"))) {
            couponNumber = orderInfo.getString("couponNumber");
        }
        if (couponAmount > 0) {
            content.append(getContentByAlign("优惠券码:"+couponNumber+" 优惠券金额:"+formatCurrency(couponAmount), PrintUtil.ALIGN_RIGHT));
        }
        // Points redeemed as money default to 0.0 and are subtracted from the payable amount
        // below.
        Double cardPointsToMoney = 0.0;
        if (orderInfo.has("cardPointsToMoney")) {
            cardPointsToMoney = orderInfo.getDouble("cardPointsToMoney");
        }
        Double cardDiscountAmount = 0.0;
        // Subtotal after order discount and coupon, rounded before the card discount is applied.
        // Example: total 120, discount 20, coupon 0 gives 100.00.
        Double realTotalAmount = roundNumber(orderInfo.getDouble("totalAmount") - discountAmount - couponAmount);
        // cardDiscount is a fraction rather than a percentage. The literal string null is excluded
        // before getDouble is called, and only values below 1.0 produce a discount.
        if(orderInfo.has("cardDiscount") && !"null".equals(orderInfo.getString("cardDiscount")) && orderInfo.getDouble("cardDiscount") < 1.0) {
            // The discount is what the rounded discounted price saves. Example: 100.00 at 0.8
            // gives 80.00, so the card discount is 20.00.
            cardDiscountAmount = roundNumber(realTotalAmount-roundNumber(realTotalAmount*orderInfo.getDouble("cardDiscount")));
        }
        // The card number line is printed whenever a non-empty cardNo exists, even when no card
        // discount applies.
        if (orderInfo.has("cardNo") && orderInfo.getString("cardNo") != null && orderInfo.getString("cardNo").length()>0) {
            content.append(getContentByAlign("会员卡:"+orderInfo.getString("cardNo"), PrintUtil.ALIGN_RIGHT));
        }
        if(cardDiscountAmount > 0) {
            // The rate is printed as fraction times 100, with Java's default double text, so 0.8
            // appears as 80.0%.
            content.append(getContentByAlign("卡折扣率:"+orderInfo.getDouble("cardDiscount")*100.0+"% 卡优惠金额:"+formatCurrency(cardDiscountAmount), PrintUtil.ALIGN_RIGHT));
        }
        if(cardPointsToMoney > 0) {
            content.append(getContentByAlign("使用卡积分额:"+formatNumber(orderInfo.getDouble("useCardPoints"))+" 积分抵扣金额:"+formatCurrency(orderInfo.getDouble("cardPointsToMoney")), PrintUtil.ALIGN_RIGHT));
        }
        // Continuing the example: 100.00 minus a 20.00 card discount minus 5.00 of points gives a
        // payable amount of 75.00.
        realTotalAmount = roundNumber(realTotalAmount - cardDiscountAmount - cardPointsToMoney);
        content.append(getContentByAlign("应付金额:"+formatCurrency(realTotalAmount), PrintUtil.ALIGN_RIGHT));
        // The paid amount defaults to 0.0, so 已付金额 is always printed, as ￥0.00 when absent.
        Double actuallyAmount = 0.0;
        if (orderInfo.has("actuallyAmount")) {
            actuallyAmount = orderInfo.getDouble("actuallyAmount");
        }
        content.append(getContentByAlign("已付金额:"+formatCurrency(actuallyAmount), PrintUtil.ALIGN_RIGHT));
        // Points earned, points balance and card balance are printed only when a cardTradeNo
        // exists. All three fields are then required.
        if (orderInfo.has("cardTradeNo")) {
            content.append(getContentByAlign("累加积分:"+formatNumber(orderInfo.getDouble("cardTradePoints"))+" 卡积分:"+formatNumber(orderInfo.getDouble("cardPointsBalance")), PrintUtil.ALIGN_RIGHT));
            content.append(getContentByAlign("卡余额:"+formatCurrency(orderInfo.getDouble("cardBalance")), PrintUtil.ALIGN_RIGHT));
        }

        if(orderInfo.has("paymentRecords")) {
            JSONArray paymentRecords = orderInfo.getJSONArray("paymentRecords");
            content.append("支付记录：\n");
            for(int i=0; i<paymentRecords.length(); i++) {
                JSONObject paymentRecord = (JSONObject)paymentRecords.get(i);
                // Records with refundStatus above 0 are left off the receipt. A missing
                // refundStatus counts as not refunded.
                if(paymentRecord.has("refundStatus") && paymentRecord.getInt("refundStatus") > 0) {
                    continue;
                }
                // Each record shows the amount net of change. Example: 100.00 paid with 12.50
                // change prints ￥87.50.
                Double paymentActuallyAmount = roundNumber(paymentRecord.getDouble("actuallyAmount")-paymentRecord.getDouble("change"));
                String paymentTypeName = paymentRecord.getString("paymentTypeName");
                content.append(getStringByColumn(
                        paymentTypeName,
                        formatCurrency(paymentActuallyAmount)
                ));
                content.append("\n");
            }
        }

        // The delivery block is printed double size and is triggered by the consignee key alone.
        // Address and phone are then required.
        if(orderInfo.has("consignee")) {
            content.append("----------------------------------------------\n");
            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x11;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");
            content.append("配送地址:"+orderInfo.getString("consigneeAddress")+"\n");
            content.append("姓名:"+orderInfo.getString("consignee")+"\n");
            content.append("手机:"+orderInfo.getString("consigneePhone")+"\n");

            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x00;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");
        }
        // The buyer memo is printed double size only when it is non-null and non-empty. Unlike
        // item memos, whitespace alone still prints.
        if (!orderInfo.isNull("buyerMemo") && orderInfo.getString("buyerMemo").length()>0) {
            content.append("----------------------------------------------\n");
            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x11;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");

            content.append(orderInfo.getString("buyerMemo")+"\n");

            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x00;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");
        }

        // Receipt ends with a separator and the OrganHeaderInfo text.
        content.append("----------------------------------------------\n");
        content.append(loginInfo.getString("OrganHeaderInfo")+"\n");
        return content.toString();
    }

    /**
     * Chooses the kitchen-ticket layout from printKitchenBillMode. DYZD gives one combined ticket
     * and any other value gives one page per item. When no item qualifies, DYZD mode returns a
     * list holding a single null, while the other mode returns null itself.
     */
    public static List<String> getPrintContentByKitchenBill(JSONObject printInfo) throws Exception {
        String printKitchenBillMode = printInfo.getString("printKitchenBillMode");
        List<String> result = null;
        if("DYZD".equals(printKitchenBillMode)) {
            result = new ArrayList<String>();
            result.add(getPrintContentByKitchenBill_DYZD(printInfo));
        } else {
            result = getPrintContentByKitchenBill_YCYQ(printInfo);
        }
        return result;
    }

    /**
     * Builds one kitchen ticket listing every item routed to this printer, grouped by pocketId. It
     * returns null when no item qualifies. The item list is built first because the title depends
     * on whether any items were added or removed.
     */
    public static String getPrintContentByKitchenBill_DYZD(JSONObject printInfo) throws Exception {
        StringBuffer content = new StringBuffer();
        JSONObject printer = printInfo.getJSONObject("printer");
        String printerName = printer.getString("printerName");
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
        JSONObject orderInfo = printInfo.getJSONObject("orderInfo");

        JSONArray orderItems = orderInfo.has("shopList") ? orderInfo.getJSONArray("shopList") : orderInfo.getJSONArray("saleshistorys");
        String itemstr = "";
        boolean isAddProduct = false;
        boolean isDelProduct = false;
        // -9999 stands for no pocket. Items without a pocketId share this value, so a run of them
        // gets no pocket header.
        int pocketId = -9999;
        int pIndex = 1;

        for(int i=0; i<orderItems.length(); i++) {
            JSONObject orderItem = (JSONObject)orderItems.get(i);
            // An item qualifies when it names no printer or names this one, and its isPrintKitchen
            // string is exactly 1. The same filter is used in the per-item layout below.
            if((!orderItem.has("printerName") || printerName.equals(orderItem.getString("printerName"))) &&
                    orderItem.has("isPrintKitchen") && "1".equals(orderItem.getString("isPrintKitchen"))) {
                String productName = orderItem.getString("productName");
                Double num = orderItem.getDouble("num");
                // Whole quantities drop the .0, so 2.0 prints as 2, while 1.5 keeps its decimal.
                String numStr = String.valueOf(num);
                if(num == num.longValue()) {
                    numStr = String.valueOf(num.longValue());
                }
                int tempPocketId = -9999;
                if(orderItem.has("pocketId") && orderItem.getString("pocketId") != null) {
                    tempPocketId = orderItem.getInt("pocketId");
                }
                // Only consecutive items are grouped. A header is written each time pocketId
                // changes to a pocket, with a blank gap after every pocket group, and numbering
                // restarts at 1 for each group.
                if(pocketId != tempPocketId) {
                    if(pocketId != -9999) itemstr = itemstr+"\n\n";
                    pocketId = tempPocketId;
                    if(pocketId != -9999) itemstr = itemstr+"-----"+pocketId+"号口袋-----\n";
                    pIndex = 1;
                }
                itemstr = itemstr+"（"+pIndex+"）"+productName+"*"+numStr;
                if (orderItem.has("memo") && orderItem.getString("memo") != null &&
                        !"".equals(orderItem.getString("memo").trim())) {
                    itemstr += "（注："+orderItem.getString("memo")+"）";
                }
                pIndex++;
                if (orderItem.has("saleshistoryCombinationProducts")) {
                    JSONArray saleshistoryCombinationProducts = orderItem.getJSONArray("saleshistoryCombinationProducts");
                    String combinationSubProduct = "";
                    for(int j = 0; j < saleshistoryCombinationProducts.length(); j++) {
                        JSONObject saleshistoryCombinationProduct = (JSONObject)saleshistoryCombinationProducts.get(j);
                        Double subNum = saleshistoryCombinationProduct.getDouble("num");
                        // Component quantity is parent quantity times component quantity. Both
                        // whole: 2 × 3 prints 6. Otherwise the double product is printed, so 1.5 ×
                        // 2 gives 3.0.
                        String subNumStr = String.valueOf(num*subNum);
                        if(num == num.longValue() && subNum == subNum.longValue()) {
                            subNumStr = String.valueOf(num.longValue()*subNum.longValue());
                        }
                        if(j == 0) {
                            combinationSubProduct += "套餐包含："+saleshistoryCombinationProduct.getString("productName")+"*"+subNumStr;
                        } else {
                            combinationSubProduct += ","+saleshistoryCombinationProduct.getString("productName")+"*"+subNumStr;
                        }
                    }
                    if(!"".equals(combinationSubProduct)) {
                        itemstr += "\n（"+combinationSubProduct+"）\n";
                    }
                }
                itemstr += "\n";
                // Any item whose quantity is below zero marks a deletion. Every other qualifying
                // item marks an addition.
                if(num < 0) {
                    isDelProduct = true;
                } else {
                    isAddProduct = true;
                }
            }
        }
        // Nothing routed to this printer means no ticket at all.
        if("".equals(itemstr)) return null;

        String deliveryMode = "";
        if(orderInfo.has("orderSource") && !("APP".equals(orderInfo.getString("orderSource")))) {
            if(orderInfo.has("deliveryMode") && "LOCALE".equals(orderInfo.getString("deliveryMode"))) {
                deliveryMode = "（堂食）";
            } else if(orderInfo.has("deliveryMode") && "SELF".equals(orderInfo.getString("deliveryMode"))) {
                deliveryMode = "（打包）";
            }
        }

        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;
        cmd[2] = 0x11;
        String cmdStr = new String(cmd);
        content.append(cmdStr+"\n");
        content.append("取餐号:"+orderInfo.getString("mealNumberLabel") + deliveryMode+"\n");

        cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;
        cmd[2] = 0x00;
        cmdStr = new String(cmd);
        content.append(cmdStr+"\n");

        // Add and delete tags appear only when orderOpType exists. That key's presence, together
        // with the two flags, picks one of four titles.
        if(orderInfo.has("orderOpType") && isAddProduct && isDelProduct) {
            content.append(getContentByAlign("点餐单【追加＋删单】", PrintUtil.ALIGN_CENTER));
        } else if(orderInfo.has("orderOpType") && isAddProduct && !isDelProduct) {
            content.append(getContentByAlign("点餐单【追加】", PrintUtil.ALIGN_CENTER));
        } else if(orderInfo.has("orderOpType") && !isAddProduct && isDelProduct) {
            content.append(getContentByAlign("点餐单【删单】", PrintUtil.ALIGN_CENTER));
        } else {
            content.append(getContentByAlign("点餐单", PrintUtil.ALIGN_CENTER));
        }
        // The dine-in or take-out tag follows deskName alone here; the industry flag used on the
        // checkout receipt plays no part.
        String deskName = orderInfo.has("deskName") ? orderInfo.getString("deskName") : "";
        if ("".equals(deskName)) {
            content.append(getContentByAlign("【外带】", PrintUtil.ALIGN_CENTER));
        } else {
            content.append(getContentByAlign("【堂吃】", PrintUtil.ALIGN_CENTER));
        }
        content.append("----------------------------------------------\n");
        content.append("店铺名称:"+loginInfo.getString("ShopName")+"\n");
        content.append("操作员:"+loginInfo.getString("account")+"\n");
        String orderNo = orderInfo.has("orderNo") ? orderInfo.getString("orderNo") : orderInfo.getString("orderNumber");
        content.append("订单号:"+orderNo+"\n");
        String orderDate = orderInfo.has("orderNo") ? orderInfo.getString("orderDate") : formatDate(orderInfo.getLong("orderDate"));
        content.append("下单时间:"+orderDate+"\n");
        if (!"".equals(deskName)) {
            content.append("桌号:" + orderInfo.getString("deskName")+"\n");
        }

        // The whole item list prints double size, between a separator and a reset to normal size.
        content.append("\n----------------------------------------------\n");
        cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;
        cmd[2] = 0x11;
        cmdStr = new String(cmd);
        content.append(cmdStr+"\n");

        content.append(itemstr);

        cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;
        cmd[2] = 0x00;
        cmdStr = new String(cmd);
        content.append(cmdStr+"\n");

        content.append("----------------------------------------------\n");
        return content.toString();
    }

    /**
     * Builds one kitchen page per qualifying item, each repeating the order header and ending with
     * a page counter. Items are collected first so every page knows the total page count. It
     * returns null when nothing qualifies.
     */
    public static List<String> getPrintContentByKitchenBill_YCYQ(JSONObject printInfo) throws Exception {
        JSONObject printer = printInfo.getJSONObject("printer");
        String printerName = printer.getString("printerName");
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
        JSONObject orderInfo = printInfo.getJSONObject("orderInfo");
        printInfo.getString("printKitchenBillMode");

        JSONArray orderItems = orderInfo.has("shopList") ? orderInfo.getJSONArray("shopList") : orderInfo.getJSONArray("saleshistorys");
        // Each entry holds, in this order, name, add or delete flag, memo, quantity text and combo
        // text. The page loop reads them back by these indexes.
        List<String[]> productItems = new ArrayList<String[]>();
        for(int i=0; i<orderItems.length(); i++) {
            JSONObject orderItem = (JSONObject)orderItems.get(i);
            if((!orderItem.has("printerName") || printerName.equals(orderItem.getString("printerName"))) &&
                    orderItem.has("isPrintKitchen") && "1".equals(orderItem.getString("isPrintKitchen"))) {
                String productName = orderItem.getString("productName");
                String memo = "";
                String combinationSubProduct = "";
                Double num = orderItem.getDouble("num");
                if (orderItem.has("memo") && orderItem.getString("memo") != null &&
                        !"".equals(orderItem.getString("memo").trim())) {
                    memo = orderItem.getString("memo");
                }
                if (orderItem.has("saleshistoryCombinationProducts")) {
                    JSONArray saleshistoryCombinationProducts = orderItem.getJSONArray("saleshistoryCombinationProducts");
                    for(int j = 0; j < saleshistoryCombinationProducts.length(); j++) {
                        JSONObject saleshistoryCombinationProduct = (JSONObject)saleshistoryCombinationProducts.get(j);
                        Double subNum = saleshistoryCombinationProduct.getDouble("num");
                        String subNumStr = String.valueOf(num*subNum);
                        if(num == num.longValue() && subNum == subNum.longValue()) {
                            subNumStr = String.valueOf(num.longValue()*subNum.longValue());
                        }
                        if(j == 0) {
                            combinationSubProduct += "套餐包含："+saleshistoryCombinationProduct.getString("productName")+"*"+subNumStr;
                        } else {
                            combinationSubProduct += ","+saleshistoryCombinationProduct.getString("productName")+"*"+subNumStr;
                        }
                    }
                }
                String addOrDelFlag = "";
                // The flag comes from the double quantity, so any negative amount, fractional ones
                // included, marks a deletion.
                if (num<0) {
                    addOrDelFlag = "删单";
                } else {
                    addOrDelFlag = "追加";
                }
                String numStr = String.valueOf(num);
                if(num == num.longValue()) {
                    numStr = String.valueOf(num.longValue());
                }
                productItems.add(new String[] {productName, addOrDelFlag, memo, numStr, combinationSubProduct});
            }
        }

        if(productItems.size() == 0) return null;

        List<String> pages = new ArrayList<String>();
        String deliveryMode = "";
        if(orderInfo.has("orderSource") && !("APP".equals(orderInfo.getString("orderSource")))) {
            if(orderInfo.has("deliveryMode") && "LOCALE".equals(orderInfo.getString("deliveryMode"))) {
                deliveryMode = "（堂食）";
            } else if(orderInfo.has("deliveryMode") && "SELF".equals(orderInfo.getString("deliveryMode"))) {
                deliveryMode = "（打包）";
            }
        }
        // Pages are built in item order and independently. The delivery tag is worked out once
        // above and shared by every page.
        for(int i=0; i<productItems.size(); i++) {
            String productName = productItems.get(i)[0];
            String addOrDelFlag = productItems.get(i)[1];
            String memo = productItems.get(i)[2];
            String num = productItems.get(i)[3];
            String combinationSubProduct = productItems.get(i)[4];
            StringBuffer content = new StringBuffer();

            byte[] cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x11;
            String cmdStr = new String(cmd);
            content.append(cmdStr+"\n");
            content.append("取餐号:"+orderInfo.getString("mealNumberLabel") + deliveryMode+"\n");

            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x00;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");

            // With orderOpType present the title carries the item's own flag, for example 点餐单【追加】.
            // Without it the title is untagged.
            if(orderInfo.has("orderOpType")) {
                content.append(getContentByAlign("点餐单【"+addOrDelFlag+"】", PrintUtil.ALIGN_CENTER));
            } else {
                content.append(getContentByAlign("点餐单", PrintUtil.ALIGN_CENTER));
            }
            String deskName = orderInfo.has("deskName") ? orderInfo.getString("deskName") : "";
            if ("".equals(deskName)) {
                content.append(getContentByAlign("【外带】", PrintUtil.ALIGN_CENTER));
            } else {
                content.append(getContentByAlign("【堂吃】", PrintUtil.ALIGN_CENTER));
            }
            content.append("----------------------------------------------\n");
            content.append("店铺名称:"+loginInfo.getString("ShopName")+"\n");
            content.append("操作员:"+loginInfo.getString("account")+"\n");
            String orderNo = orderInfo.has("orderNo") ? orderInfo.getString("orderNo") : orderInfo.getString("orderNumber");
            content.append("订单号:"+orderNo+"\n");
            String orderDate = orderInfo.has("orderNo") ? orderInfo.getString("orderDate") : formatDate(orderInfo.getLong("orderDate"));
            content.append("下单时间:"+orderDate+"\n");

            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x11;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");

            if (!"".equals(deskName)) {
                content.append("桌号:" + orderInfo.getString("deskName")+"\n");
            }
            // The desk, item, memo and combo lines all sit inside one double-size block that is
            // reset before the counter.
            if(orderInfo.has("orderOpType")) {
                content.append("("+addOrDelFlag+")  "+productName+" * "+num+"\n");
            } else {
                content.append(productName+" * "+num+"\n");
            }
            if (!"".equals(memo)) {
                content.append("注:"+memo+"\n");
            }
            if (!"".equals(combinationSubProduct)) {
                content.append("（"+combinationSubProduct+"）\n");
            }

            cmd = new byte[3];
            cmd[0] = 0x1d;
            cmd[1] = 0x21;
            cmd[2] = 0x00;
            cmdStr = new String(cmd);
            content.append(cmdStr+"\n");

            // Counter in n/total form. Example: the second of five items prints 序号:2/5.
            content.append("序号:"+(i+1)+"/"+productItems.size()+"\n");
            pages.add(content.toString());
        }
        return pages;
    }

    // Builds TSPL label commands, one label per unit of each labelled item.
    public static String getPrintContentByLabelBill(JSONObject printInfo) throws Exception {
        printInfo.getJSONObject("printer");
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
        JSONObject orderInfo = printInfo.getJSONObject("orderInfo");

        // Items here are filtered only by isPrintLabel. printer routing plays no part in labels.
        JSONArray orderItems = orderInfo.has("shopList") ? orderInfo.getJSONArray("shopList") : orderInfo.getJSONArray("saleshistorys");
        String deskName = orderInfo.has("deskName") ? orderInfo.getString("deskName") : "";
        // Each label's first line is the shop name tagged 堂吃 or, with no desk, 外带.
        String shopName = loginInfo.getString("ShopName") + "【堂吃】";
        if ("".equals(deskName)) {
            shopName = loginInfo.getString("ShopName") + "【外带】";
        }
        String itemstr = "";
        for(int i=0; i<orderItems.length(); i++) {
            JSONObject orderItem = (JSONObject)orderItems.get(i);
            if(orderItem.has("isPrintLabel") && "1".equals(orderItem.getString("isPrintLabel"))) {
                Double num = orderItem.getDouble("num");
                // A whole quantity prints one label per unit, using its absolute value, so 3.0 and
                // -3.0 both give three labels. A fractional quantity gives one label, and 0 gives
                // none.
                long printCount = 1;
                if(num == num.longValue()) {
                    printCount = Math.abs(num.longValue());
                }
                for(int j=0; j<printCount; j++) {
                   // Each label is a self-contained job: 40 x 30 mm size, buffer clear, text lines
                   // placed at fixed y offsets, then PRINT 1.
                   itemstr += "SIZE 40 mm,30mm\n";
                   itemstr += "CLS\n";
                   itemstr += "TEXT 10,10,\"TSS24.BF2\",0,1,1,\""+shopName+"\"\n";
                   // The meal number uses a 1.5 scale so it stands out from the other lines, which
                   // use scale 1.
                   itemstr += "TEXT 10,60,\"TSS24.BF2\",0,1.5,1.5,\"取餐号:"+orderInfo.getString("mealNumberLabel")+"\"\n";
                   // Delete and add prefixes need orderOpType plus a negative or positive
                   // quantity.
                   if(orderInfo.has("orderOpType") && num < 0) {
                       itemstr += "TEXT 10,110,\"TSS24.BF2\",0,1,1,\"【删单】" + orderItem.getString("productName") + "\"\n";
                   } else if(orderInfo.has("orderOpType") && num > 0) {
                       itemstr += "TEXT 10,110,\"TSS24.BF2\",0,1,1,\"【追加】" + orderItem.getString("productName") + "\"\n";
                   } else {
                       itemstr += "TEXT 10,110,\"TSS24.BF2\",0,1,1,\"" + orderItem.getString("productName") + "\"\n";
                   }
                   Double price = orderItem.has("price") ? orderItem.getDouble("price") : orderItem.getDouble("realPrice");
                   String priceStr = formatCurrency(price);
                   // The date follows the same two-shape rule as the receipts: a string when
                   // orderNo exists, otherwise epoch milliseconds.
                   String orderDate = orderInfo.has("orderNo") ? orderInfo.getString("orderDate") : formatDate(orderInfo.getLong("orderDate"));
                   itemstr += "TEXT 10,135,\"TSS24.BF2\",0,1,1,\""+priceStr+"\"\n";
                   itemstr += "TEXT 10,170,\"TSS24.BF2\",0,1,1,\""+orderDate+"\"\n";
                   // The memo line at y=205 is added only for a non-blank memo. Otherwise the
                   // label ends after the date.
                   if (orderItem.has("memo") && orderItem.getString("memo") != null &&
                        !"".equals(orderItem.getString("memo").trim())) {
                       itemstr += "TEXT 10,205,\"TSS24.BF2\",0,1,1,\"注:" + orderItem.getString("memo")+"\"\n";
                   }
                   itemstr += "PRINT 1\n";
                   itemstr += "\r\n";
                }
            }
        }
        // Null signals that no item in the order asked for a label.
        if("".equals(itemstr)) return null;
        return itemstr;
    }

    /**
     * Builds the shift handover report: terminal and operator, shift start and end, sales counters
     * with amounts, the net revenue in double size, then a three-column table of payment methods.
     */
    public static String getPrintContentByShiftRecordsBill(JSONObject printInfo) throws Exception {
        StringBuffer content = new StringBuffer();
        printInfo.getJSONObject("printer");
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
        JSONObject shiftRecordsInfo = printInfo.getJSONObject("shiftRecordsInfo");
        content.append(getContentByAlign(shiftRecordsInfo.getString("shopName"), PrintUtil.ALIGN_CENTER));
        content.append(getContentByAlign("交班明细", PrintUtil.ALIGN_CENTER));
        content.append("----------------------------------------------\n");
        content.append("终端编号:"+shiftRecordsInfo.getString("terminalNo")+"\n");
        content.append("操作员:"+shiftRecordsInfo.getString("shiftPerson")+"\n");
        // The id key marks records whose dates are epoch milliseconds. Records without it carry
        // preformatted date strings.
        String shiftStartDate = shiftRecordsInfo.has("id") ? formatDate(shiftRecordsInfo.getLong("shiftStartDate")) : shiftRecordsInfo.getString("shiftStartDate");
        String shiftEndDate = shiftRecordsInfo.has("id") ? formatDate(shiftRecordsInfo.getLong("shiftEndDate")) : shiftRecordsInfo.getString("shiftEndDate");
        content.append("开始时间:"+shiftStartDate+"\n");
        content.append("交班时间:"+shiftEndDate+"\n");

        content.append("\n营业销售明细:\n");
        // Counts are printed as raw strings and amounts through formatCurrency, two figures per
        // line.
        content.append("成交次数:"+shiftRecordsInfo.getString("totalSalesCount")+"  营收总额:"+formatCurrency(shiftRecordsInfo.getDouble("totalSalesAmount"))+"\n");
        content.append("折扣次数:"+shiftRecordsInfo.getString("totalDiscountCount")+"  折扣金额:"+formatCurrency(shiftRecordsInfo.getDouble("totalDiscountAmount"))+"\n");
        content.append("代金券使用数:"+shiftRecordsInfo.getString("totalCouponCount")+"  代金券金额:"+formatCurrency(shiftRecordsInfo.getDouble("totalCouponAmount"))+"\n");
        content.append("兑换券使用数:"+shiftRecordsInfo.getString("totalExchangeCount")+"\n");
        content.append("积分抵扣次数:"+shiftRecordsInfo.getString("totalCardPointsToMoneyCount")+"  积分抵扣金额:"+formatCurrency(shiftRecordsInfo.getDouble("totalCardPointsToMoney"))+"\n");
        content.append("撤销次数:"+shiftRecordsInfo.getString("totalCancelSalesCount")+"  撤销金额:"+formatCurrency(shiftRecordsInfo.getDouble("totalCancelSalesAmount"))+"\n");
        content.append("会员充值:"+formatCurrency(shiftRecordsInfo.getDouble("totalChargeAmount"))+"  实际充值金额:"+formatCurrency(shiftRecordsInfo.getDouble("totalRealChargeAmount"))+"\n");
        // Only the net revenue line is enlarged, so the normal-size reset follows it directly.
        String cmdStr = new String(new byte[] {0x1d, 0x21, 0x11});
        content.append(cmdStr+"\n");
        content.append("营收净额:"+formatCurrency(shiftRecordsInfo.getDouble("totalRealSalesAmount"))+"\n");
        cmdStr = new String(new byte[] {0x1d, 0x21, 0x00});
        content.append(cmdStr+"\n");

        content.append("\n支付方式明细:\n");
        // The payment breakdown comes from paymentTypeList or, failing that, shiftRecordsItem.
        JSONArray paymentTypeList = shiftRecordsInfo.has("paymentTypeList") ? shiftRecordsInfo.getJSONArray("paymentTypeList") : shiftRecordsInfo.getJSONArray("shiftRecordsItem");
        content.append(getStringByColumn("支付方式", "成交次数", "成交金额\n"));
        content.append("----------------------------------------------\n");
        for(int i=0; i<paymentTypeList.length(); i++) {
            JSONObject paymentType = (JSONObject)paymentTypeList.get(i);
            String paymentTypeName = paymentType.getString("paymentTypeName");
            String payCount = paymentType.getString("payCount");
            // The amount carries the row's newline. getStringByColumn counts it in the 16-column
            // cell, so each row ends at column 46.
            String payAmount = formatCurrency(paymentType.getDouble("payAmount"))+"\n";
            content.append(getStringByColumn(paymentTypeName, payCount, payAmount));
        }
        content.append("----------------------------------------------\n");
        content.append(loginInfo.getString("OrganHeaderInfo")+"\n");
        return content.toString();
    }

    /**
     * Builds the product sales report: a heading with the date range and print time, one row per
     * product under category rows, and a grand total. Products are expected to arrive with each
     * category's items adjacent, since only consecutive items are grouped.
     */
    public static String getPrintProductSalesData(JSONObject printInfo) throws Exception {
        StringBuffer content = new StringBuffer();
        JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
        JSONObject orderInfo = printInfo.getJSONObject("productSalesData");

        JSONArray orderItems = orderInfo.getJSONArray("products");
        content.append(getContentByAlign("商品统计单", PrintUtil.ALIGN_CENTER));
        content.append(getContentByAlign(loginInfo.getString("ShopName"), PrintUtil.ALIGN_CENTER));
        content.append("\n");
        content.append("开始时间:"+orderInfo.getString("startDate")+"\n");
        content.append("结束时间:"+orderInfo.getString("endDate")+"\n");
        // The print time is the device's current time, not a value from the input.
        content.append("打印时间:"+formatDate(new Date().getTime())+"\n");
        content.append("\n----------------------------------------------\n");
        content.append(getStringByColumn("名称", "销量／金额"));
        content.append("\n----------------------------------------------\n");

        // Tracks the category of the previous product. Totals accumulate the unrounded doubles and
        // are rounded only when formatted.
        String typeName = "";
        Double totalCount = 0.0;
        Double totalAmount = 0.0;
        for(int i=0; i<orderItems.length(); i++) {
            JSONObject orderItem = (JSONObject)orderItems.get(i);
            Double productCount = orderItem.getDouble("ProductCount");
            Double productAmount = orderItem.getDouble("ProductAmount");
            String productName = "  " + orderItem.getString("ProductName");
            String tmpTypeName = orderItem.getString("TypeName");
            Double typeCount = orderItem.getDouble("TypeCount");
            Double typeAmount = orderItem.getDouble("TypeAmount");
            // A category row is written when the category differs from the previous product's. The
            // i > 0 check makes the first product always get one, even if its TypeName is empty
            // and so equals the initial value.
            if(i > 0 && typeName.equals(tmpTypeName)) {
                content.append(getStringByColumn(productName, formatProductNum(productCount)+"／"+formatCurrency(productAmount)));
                content.append("\n");
            } else {
                typeName = tmpTypeName;
                // Category rows use the TypeCount and TypeAmount carried on the product record
                // itself. A blank category name prints as 无商品分类.
                content.append(getStringByColumn(typeName.trim().equals("")?"无商品分类":typeName, formatProductNum(typeCount)+"／"+formatCurrency(typeAmount)));
                content.append("\n");
                content.append(getStringByColumn(productName, formatProductNum(productCount)+"／"+formatCurrency(productAmount)));
                content.append("\n");
            }
            // The grand total sums product rows only, so category figures never count twice.
            totalCount += productCount;
            totalAmount += productAmount;
        }
        content.append("----------------------------------------------\n");
        content.append(getStringByColumn("总计", formatProductNum(totalCount)+"／"+formatCurrency(totalAmount)));
        content.append("\n\n");
        content.append(loginInfo.getString("OrganHeaderInfo")+"\n");
        return content.toString();
    }
}
