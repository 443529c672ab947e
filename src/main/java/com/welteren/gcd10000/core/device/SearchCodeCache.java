/*
 * Keeps a boolean flag and a timestamp per did in a ConcurrentHashMap, stored in SharedPreferences
 * as "{did}_skip" -> "flag_timeMill". init must run first to set prefs and load stored entries,
 * and until then saveSkipCode and removeSearchCode leave storage untouched. shouldSkip reads the
 * flag, treating a true older than three hours as false, and creates a false entry for an unknown
 * did. saveSkipCode and updateOnTimeout need that entry, since both do nothing without one.
 * updateOnTimeout sets the flag in memory only, and saveSkipCode writes to storage only when the
 * value differs from the stored one.
 */
package com.welteren.gcd10000.core.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.welteren.gcd10000.core.entity.SearchCodeInfo;
import com.welteren.gcd10000.core.util.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备搜索码缓存：内存 ConcurrentHashMap，落盘到 SharedPreferences("search_skip")。
 */
public class SearchCodeCache {

    // SharedPreferences 键后缀
    private static final String SUFFIX_4G = "_4g";
    private static final String SUFFIX_WIFI = "_wifi";
    private static final String SUFFIX_SKIP = "_skip";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SearchCodeCache instance = null;

    // did -> [addMode, timeMill] 内存缓存。
    private ConcurrentHashMap<String, SearchCodeInfo> searchCodes = new ConcurrentHashMap<String, SearchCodeInfo>();

    // 落盘键值：{did}_skip -> "addMode_timeMill"，init() 时就绪。
    private Context context;
    private SharedPreferences prefs;

    private SearchCodeCache() {}

    public static SearchCodeCache getInstance() {
        if (instance == null) {
            synchronized (SearchCodeCache.class) {
                if (instance == null) {
                    instance = new SearchCodeCache();
                }
            }
        }
        return instance;
    }

    /**
     * 将落盘的 {did}_skip 记录读回内存缓存。
     */
    public void init(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("search_skip", Context.MODE_PRIVATE);
        // Each stored entry is split at underscores: "ABC_skip" -> "true_5000" gives did "ABC"
        // with addMode true and timeMill 5000. Boolean.parseBoolean yields true only for "true" in
        // any case, and a bad number makes parseLong throw, which is caught and logged so that
        // entry is skipped.
        Map<String, String> searchCode = (Map<String, String>) prefs.getAll();
        Iterator<?> iter = searchCode.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // 解析{did}_skip的did字段和value
                String[] keyData = key.split("_");
                String codeKey = "";
                // The did is the text before the first underscore of the key.
                if (keyData.length > 1) {
                    codeKey = keyData[0];
                }
                String[] data = value.split("_");
                if (data.length > 1) {
                    SearchCodeInfo info = new SearchCodeInfo();
                    info.addMode = Boolean.parseBoolean(data[0]);
                    info.timeMill = Long.parseLong(data[1]);
                    searchCodes.put(codeKey, info);
                }
            } catch (Exception e) {
                LogUtil.error("core_", "initSearchCode:exception");
            }
        }
    }

    /**
     * 连接前取搜索码：无缓存时以 false/当前时间建缓存；缓存为 true 但已超过 3 小时则视为 false。
     */
    public boolean shouldSkip(String did) {
        SearchCodeInfo info = searchCodes.get(did);
        boolean addMode = false;
        if (info != null) {
            addMode = info.addMode;
            // 缓存超过 3 小时失效
            if (addMode && (System.currentTimeMillis() - info.timeMill > 3 * 60 * 60 * 1000)) {
                addMode = false;
            }
        } else {
            // A new entry starts as false with the current time, giving saveSkipCode and
            // updateOnTimeout an entry to change.
            info = new SearchCodeInfo();
            info.addMode = false;
            info.timeMill = System.currentTimeMillis();
            searchCodes.put(did, info);
        }
        LogUtil.error("core_", "getSearchCodeBeforeConn:" + addMode);

        return addMode;
    }


    /**
     * 连接成功后更新缓存，值与落盘的不同时刷新时间并落盘
     */
    public void saveSkipCode(String did, boolean codeValue) {

        SearchCodeInfo info = searchCodes.get(did);
        if (info != null) {
            info.addMode = codeValue;
            boolean oldCode = false;
            if (null != prefs) {
                String key = did + SUFFIX_SKIP;
                // When the key is missing or its value has no underscore, oldCode stays false.
                String value = prefs.getString(key, "");
                String[] keyData = value.split("_");
                if (keyData.length > 1) {
                    oldCode = Boolean.parseBoolean(keyData[0]);
                }
                // Example: stored "true_..." and codeValue false differ, so timeMill is refreshed
                // and "false_<now>" is written; equal values leave timeMill and storage as they
                // were, though addMode was already set above.
                if (oldCode == codeValue) {
                    LogUtil.error("core_", "putSearchCodeWhenSucc:oldCode" + oldCode + " codeValue:" + codeValue);
                } else {
                    info.timeMill = System.currentTimeMillis();
                    value = info.addMode + "_" + info.timeMill;
                    prefs.edit().putString(key, value).apply();
                    LogUtil.error("core_", "putSearchCodeWhenSucc:oldCode" + oldCode + " codeValue:" + codeValue);
                }
            }

        }

    }

    /**
     * 连接超时后将内存缓存置为 true
     */
    public void updateOnTimeout(String did) {
        SearchCodeInfo info = searchCodes.get(did);
        if (info != null) {
            // An entry that is already true keeps its timeMill, so repeated timeouts do not extend
            // the three-hour window.
            if (!info.addMode) {
                // Only memory changes; timeMill is refreshed so the 3-hour window runs from this
                // timeout.
                info.addMode = true;
                info.timeMill = System.currentTimeMillis();
                LogUtil.error("core_", "updateSearchCodeWhenTimeout:true");
            }

        }
    }

    /**
     * 删除设备缓存
     */
    public void removeSearchCode(String did) {
        // Only the stored key is removed; the entry stays in searchCodes, so shouldSkip still
        // returns its flag.
        if (prefs != null) {
            prefs.edit().remove(did + SUFFIX_SKIP).apply();
            LogUtil.error("core_", "removeSearchCode:" + did);
        }
    }
}
