/*
 * Plain local listener for a scale reading of net, tare and status.
 */
package com.sunmi.test.sunmijspresentation.present;

public interface ScaleCallback {

    void getData(int net, int tare, int status); // 读取的数据
}
