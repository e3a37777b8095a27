/*
 * Renders the sample print jobs under examples/printer through PrintUtil and checks the text sent
 * to the printer. It covers fixed titles, double-size blocks wrapped in DOUBLE and NORMAL, omitted
 * sections and column widths. Several tests alter a loaded JSONObject to reach other branches: a
 * second order shape, another kitchen printer, other label quantities. width and count measure the
 * output, and the last test applies width to BluetoothPrint's 32-column layouts.
 */
package com.brirevia.pos.app.xprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PrintUtilTest {
    /**
     * ESC/POS GS ! with 0x11 selects double width and height, and NORMAL's 0x00 returns to normal
     * size, so a block between the two prints large.
     */
    static final String DOUBLE = new String(new byte[]{0x1d, 0x21, 0x11});
    static final String NORMAL = new String(new byte[]{0x1d, 0x21, 0x00});

    static JSONObject sample(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("examples/printer/" + name)), StandardCharsets.UTF_8));
    }

    /** Printed width: ideographs, ￥ and 【】 take two columns. */
    static int width(String line) {
        // Each matched character becomes two asterisks, so it counts as two columns. For example,
        // the 9 characters of "合计:￥62.00" measure 12.
        return line.replaceAll("[\\u4E00-\\u9FBF\\uFFE5【】]", "**").length();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts.
        // Splitting "aXbX" on "X" gives 3 pieces, which means 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void orderReceiptWithDiscountsCardPointsAndPayments() throws Exception {
        String bill = PrintUtil.getPrintContent(sample("receipt-order.json"));
        assertTrue(bill.contains("结账明细单【堂吃】"));
        assertTrue(bill.contains(DOUBLE + "\n取餐号:018（堂食）\n桌号:A3\n" + NORMAL));
        assertTrue(bill.contains("牛肉面（注：少辣）\n"));
        assertTrue(bill.contains("打包费:￥1.00 快递费:￥0.00 合计总额:￥62.00\n"));
        assertTrue(bill.contains("折扣率:90% 优惠总额:￥6.20\n"));
        assertTrue(bill.contains("优惠券码:CP100 优惠券金额:￥5.00\n"));
        assertTrue(bill.contains("卡折扣率:95.0% 卡优惠金额:￥2.54\n"));
        assertTrue(bill.contains("使用卡积分额:200.00 积分抵扣金额:￥2.00\n"));
        // This line is right-aligned: 30 spaces, plus 应付金额 (8 columns), ":" (1), ￥ (2) and "46.26"
        // (5), make 46 columns.
        assertTrue(bill.contains("\n" + " ".repeat(30) + "应付金额:￥46.26\n"));
        assertTrue(bill.contains("累加积分:46.00 卡积分:1,246.00\n"));
        // 现金 takes 4 columns, followed by 26 and 9 spaces and then ￥46.26 (7 columns), for 46 in
        // all.
        assertTrue(bill.contains("现金" + " ".repeat(26) + " ".repeat(9) + "￥46.26\n"));
        assertFalse("a refunded payment is left out", bill.contains("微信"));
        assertTrue(bill.contains(DOUBLE + "\n请尽快上菜\n" + NORMAL));
        assertFalse(bill.contains("配送地址"));
        for (String line : bill.split("\n")) {
            if (line.startsWith(" ")) {
                // Every line padded from the left must fill 46 columns or fall one column short.
                assertTrue(line, width(line) == 46 || width(line) == 45);
            }
        }
    }

    @Test
    public void secondOrderShapeTakeOutWithoutDiscountsAndWithDelivery() throws Exception {
        JSONObject printInfo = sample("receipt-order.json");
        // With RestaurantIndustry set to 1 and this smaller order, the title loses its 【堂吃】 mark
        // and the discount, fee and card lines are absent. The delivery block appears instead, as
        // the checks below show.
        printInfo.getJSONObject("loginInfo").put("RestaurantIndustry", 1);
        JSONObject order = new JSONObject()
                .put("orderNumber", "N2").put("orderDate", 0L).put("mealNumberLabel", "7").put("orderSource", "APP")
                .put("saleshistorys", new JSONArray().put(new JSONObject().put("productName", "豆浆")
                        .put("realPrice", 4).put("num", 1.5).put("amount", 6)))
                .put("totalAmount", 6).put("discount", 100).put("discountTotalAmount", 0).put("isRepeatPrint", 1)
                .put("orderStatusId", 2).put("consignee", "李雷").put("consigneeAddress", "长江路1号").put("consigneePhone", "13800000000");
        printInfo.put("orderInfo", order);
        String bill = PrintUtil.getPrintContent(printInfo);
        // 18 spaces on each side of the 10-column title fill 46 columns.
        assertTrue(bill.contains(" ".repeat(18) + "结账明细单" + " ".repeat(18) + "\n"));
        assertTrue(bill.contains("订单号:N2\n下单时间:" + PrintUtil.formatDate(0) + "\n"));
        assertTrue(bill.contains("取单号:7【退货】【补打印】\n"));
        // Quantity 1.5 prints with three decimals as 1.500, and the item row uses the four-column
        // layout with an empty first column.
        assertTrue(bill.contains("豆浆\n" + PrintUtil.getStringByColumn("", "￥4.00", "1.500", "￥6.00") + "\n"));
        assertFalse(bill.contains("折扣率"));
        assertFalse(bill.contains("打包费"));
        assertFalse(bill.contains("会员卡"));
        assertTrue(bill.contains("应付金额:￥6.00\n"));
        assertTrue(bill.contains("已付金额:￥0.00\n"));
        assertTrue(bill.contains(DOUBLE + "\n配送地址:长江路1号\n姓名:李雷\n手机:13800000000\n" + NORMAL));
    }

    @Test
    public void memberCardSlip() throws Exception {
        String slip = PrintUtil.getPrintContentByCardTradeInfo(sample("receipt-card.json"));
        // 16 + 14 + 16 = 46 columns around the seven-ideograph title.
        assertTrue(slip.contains(" ".repeat(16) + "会员卡交易票据" + " ".repeat(16) + "\n"));
        assertTrue(slip.contains(PrintUtil.getStringByColumn2("交易类型:", "充值\n")));
        assertTrue(slip.contains(PrintUtil.getStringByColumn2("支付方式:", "现金\n")));
        assertTrue(slip.contains(PrintUtil.getStringByColumn2("卡余额:", "￥500.00\n")));
        assertTrue(slip.endsWith("谢谢惠顾，欢迎再来\n"));
    }

    @Test
    public void kitchenTicketsRoutedByPrinterInOneTicketOrOnePerItem() throws Exception {
        JSONObject printInfo = sample("kitchen-dyzd.json");
        List<String> one = PrintUtil.getPrintContentByKitchenBill(printInfo);
        assertEquals(1, one.size());
        String ticket = one.get(0);
        assertTrue(ticket.contains("点餐单【追加＋删单】"));
        // Items are grouped under their bag heading and numbered within it. A set meal lists its
        // contents on the following line.
        assertTrue(ticket.contains("-----1号口袋-----\n（1）宫保鸡丁*1（注：不要花生）\n（2）双人套餐*2\n（套餐包含：米饭*2,例汤*2）\n"));
        assertTrue(ticket.contains("\n\n-----2号口袋-----\n（1）鱼香肉丝*-1\n"));
        assertFalse("another printer's item", ticket.contains("酸梅汤"));

        // In YCYQ mode each item gets its own page, and the last line of each page reads
        // 序号:n/total.
        printInfo.put("printKitchenBillMode", "YCYQ");
        List<String> pages = PrintUtil.getPrintContentByKitchenBill(printInfo);
        assertEquals(3, pages.size());
        assertTrue(pages.get(0).contains("点餐单【追加】") && pages.get(0).contains("(追加)  宫保鸡丁 * 1\n注:不要花生\n"));
        assertTrue(pages.get(1).contains("（套餐包含：米饭*2,例汤*2）\n"));
        assertTrue(pages.get(2).contains("点餐单【删单】") && pages.get(2).endsWith("序号:3/3\n"));

        printInfo.getJSONObject("printer").put("printerName", "凉菜");
        printInfo.getJSONObject("orderInfo").getJSONArray("saleshistorys").remove(1);
        // With the printer renamed and the second item removed, nothing is left for this printer.
        // The per-item mode then returns null, while the single-ticket mode returns a list holding
        // null.
        assertNull(PrintUtil.getPrintContentByKitchenBill(printInfo));
        printInfo.put("printKitchenBillMode", "DYZD");
        assertNull(PrintUtil.getPrintContentByKitchenBill(printInfo).get(0));
    }

    @Test
    public void labelCountFollowsQuantities() throws Exception {
        JSONObject printInfo = sample("labels.json");
        String labels = PrintUtil.getPrintContentByLabelBill(printInfo);
        // Two PRINT 1 commands mean two labels from the sample's quantities, and 蛋挞 gets none.
        assertEquals(2, count(labels, "PRINT 1\n"));
        assertTrue(labels.contains("\"人民路店【外带】\""));
        assertTrue(labels.contains("TEXT 10,205,\"TSS24.BF2\",0,1,1,\"注:少冰\"\n"));
        assertFalse(labels.contains("蛋挞"));

        JSONObject item = printInfo.getJSONObject("orderInfo").getJSONArray("shopList").getJSONObject(0);
        printInfo.getJSONObject("orderInfo").put("orderOpType", "DEL");
        item.put("num", -3);
        labels = PrintUtil.getPrintContentByLabelBill(printInfo);
        // A quantity of -3 on a DEL order gives three labels, each marked 【删单】. A quantity of 1.5
        // gives one label, and 0 gives no output at all.
        assertEquals(3, count(labels, "【删单】珍珠奶茶"));
        item.put("num", 1.5);
        assertEquals(1, count(PrintUtil.getPrintContentByLabelBill(printInfo), "PRINT 1\n"));
        item.put("num", 0);
        assertNull(PrintUtil.getPrintContentByLabelBill(printInfo));
    }

    @Test
    public void shiftReportHasThePaymentHeaderRow() throws Exception {
        String report = PrintUtil.getPrintContentByShiftRecordsBill(sample("shift.json"));
        assertTrue(report.contains("开始时间:2026-12-18 08:00:00\n"));
        assertTrue(report.contains(DOUBLE + "\n营收净额:￥3,074.50\n" + NORMAL));
        assertTrue(report.contains("\n支付方式明细:\n" + PrintUtil.getStringByColumn("支付方式", "成交次数", "成交金额\n")
                + "----------------------------------------------\n"
                + PrintUtil.getStringByColumn("现金", "20", "￥980.50\n")));
    }

    @Test
    public void productSalesGroupsCategoriesAndTotalsProducts() throws Exception {
        String report = PrintUtil.getPrintProductSalesData(sample("product-sales.json"));
        // Products of one category merge into a single row, so 面食 appears exactly once.
        assertEquals(1, count(report, PrintUtil.getStringByColumn("面食", "42.000／￥1,140.00")));
        assertTrue(report.contains(PrintUtil.getStringByColumn("无商品分类", "25.000／￥150.00")));
        // The total row adds both groups: 42 + 25 = 67 pieces and 1,140.00 + 150.00 = 1,290.00.
        assertTrue(report.contains(PrintUtil.getStringByColumn("总计", "67.000／￥1,290.00")));
    }

    @Test
    public void bluetoothLayoutsMeasureChineseAsTwoColumns() {
        assertEquals(32, width(BluetoothPrint.getContentByAlign("合计:￥62.00", BluetoothPrint.ALIGN_RIGHT).replace("\n", "")));
        assertEquals(32, width(BluetoothPrint.getStringByColumn("品项", "单价", "数量", "小计")));
        assertEquals(32, width(BluetoothPrint.getStringByColumn("牛肉面", "￥28.00")));
        assertEquals(32, width(BluetoothPrint.getStringByColumn2("数量", "2")));
        // 13 spaces on each side of the 6-column 点餐单 make 32 columns.
        assertEquals(" ".repeat(13) + "点餐单" + " ".repeat(13) + "\n", BluetoothPrint.getContentByAlign("点餐单", BluetoothPrint.ALIGN_CENTER));
    }
}
