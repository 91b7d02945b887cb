// Stand-in for the Qiyu customer-service SDK: the user data handed to the chat (a JSON array text).
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String data;
}
