package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a request
 * sharing one item.
 */
public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
