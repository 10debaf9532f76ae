/*
 * Plain holder of public fields with no behavior. PluginProviderClientTest shows which query
 * values parseToPlugin copies into which of these fields.
 */
package com.vivo.adloadsdk.manager.entity;

import com.vivo.adloadsdk.loader.h;
import com.vivo.adloadsdk.loader.k;

import java.util.List;

/**
 * 插件实体，由 PluginProviderClient.QueryResult.parseToPlugin 填充
 */
public class f {
    public long s;
    public int g;
    public int a_4;
    public int d;
    public int i;
    public int b_3;
    public String c;
    public String h_3;
    public String m;
    public String o;
    public String k_2;
    public List<h> p;
    public List<k> q;
}
