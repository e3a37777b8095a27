/*
 * Stand-in for the terminal's cash drawer port. Each open and close is kept as a line in
 * standin.Kept's drawer.log.
 */
package com.telpo.tps550.api.moneybox;

import java.nio.charset.StandardCharsets;

import standin.Kept;

public class MoneyBox {
    public static void open() {
        keep("open\n");
    }

    public static void close() {
        keep("close\n");
    }

    private static void keep(String line) {
        byte[] bytes = line.getBytes(StandardCharsets.US_ASCII);
        Kept.append(Kept.DRAWER, bytes, 0, bytes.length);
    }
}
