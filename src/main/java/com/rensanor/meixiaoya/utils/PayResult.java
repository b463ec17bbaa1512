/*
 * Keeps only the resultStatus entry of a payment result map; a null map gives a null status.
 */
package com.rensanor.meixiaoya.utils;

import java.util.Map;

/**
 * 支付宝支付结果，resultStatus 为 "9000" 表示成功。
 */
public class PayResult {
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
