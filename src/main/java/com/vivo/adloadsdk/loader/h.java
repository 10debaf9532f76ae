package com.vivo.adloadsdk.loader;

/**
 * 插件的 activity 信息
 */
public class h {
}
