/*
 * Reads a payment SDK auth result map: resultStatus is copied as is, and the "result" string is
 * split on '&' into name=value pairs, of which only result_code and auth_code are kept.
 */
package com.rensanor.meixiaoya.utils;

import java.util.Map;

/**
 * 支付宝授权结果：resultStatus，以及 result 串（a=b&c=d）里的 result_code 和 auth_code。
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) return;
        for (String pair : result.split("&")) {
            // Splits at the first '=', so a value may itself contain '='; a pair without one is
            // skipped.
            int i = pair.indexOf('=');
            if (i < 0) continue;
            String value = pair.substring(i + 1);
            // One pair of surrounding double quotes is stripped. The length check stops a lone
            // quote character from reaching substring(1, 0), which would throw.
            if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            String name = pair.substring(0, i);
            if (name.equals("result_code")) resultCode = value;
            else if (name.equals("auth_code")) authCode = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
