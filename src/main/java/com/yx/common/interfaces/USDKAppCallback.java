package com.yx.common.interfaces;

/**
 * 应用回调，由接入方设置
 */
public interface USDKAppCallback {
}
