/*
 * Callback through which the host receives the account-opening flow's integer status codes.
 */
package com.beldavia.app.cfmmckh.handle;

/**
 * 宿主接收开户流程状态的接口（如-9：用户退出开户流程）
 */
public interface ActivityHandle {
    void notifyStatus(int status);
}
