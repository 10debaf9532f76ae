package com.vivo.adloadsdk.loader;

/**
 * 插件的 receiver 信息
 */
public class k {
}
