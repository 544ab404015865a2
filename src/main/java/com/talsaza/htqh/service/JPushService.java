package com.talsaza.htqh.service;

import cn.jpush.android.service.JCommonService;

/**
 * 极光推送JPush服务
 */
public class JPushService extends JCommonService {
}
