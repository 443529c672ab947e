/*
 * Turns JSON text into a new instance of the given class with fastjson, matching its keys to
 * property names.
 */
package com.welteren.core.utils;

import com.alibaba.fastjson.JSON;

/**
 * Fills a bean from JSON whose keys are the bean's property names.
 */
public class FieldUtils {

    public static <T> T convertBeanByJson(Class<T> clazz, String json) {
        return JSON.parseObject(json, clazz);
    }
}
