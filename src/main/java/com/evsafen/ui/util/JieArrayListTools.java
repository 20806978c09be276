/*
 * Sorts and searches lists of value objects by naming a public field. The field is read by
 * reflection on each object's runtime class.
 */
package com.evsafen.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * 陣列列表工具；以物件的公開欄位名稱取值
 */
public class JieArrayListTools {
    private static Object getFieldValue(Object object, String fieldName) {
        try {
            // getField finds only public fields, inherited ones included. An unknown name becomes
            // an unchecked IllegalArgumentException.
            return object.getClass().getField(fieldName).get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 取得第一個欄位值等於 value 的物件，找不到時回傳 null
     */
    public static Object getObjectByKey(String fieldName, Object value, List<?> list) {
        for (Object object : list) {
            // Objects.equals lets a null field match a null value.
            if (Objects.equals(getFieldValue(object, fieldName), value)) {
                return object;
            }
        }
        return null;
    }

    /**
     * 依數值欄位遞增排序
     */
    public static <T> ArrayList<T> orderByKeyList(String fieldName, ArrayList<T> list) {
        return orderByKeyList(fieldName, list, true);
    }

    /**
     * 依數值欄位排序；ascending 為 true 時由小到大
     */
    public static <T> ArrayList<T> orderByKeyList(String fieldName, ArrayList<T> list, boolean ascending) {
        Comparator<T> comparator = Comparator.comparingDouble(
                object -> ((Number) getFieldValue(object, fieldName)).doubleValue());
        ArrayList<T> ordered = new ArrayList<>(list);
        // Sorting a copy leaves the caller's list untouched. ArrayList.sort is stable, so equal
        // keys keep their input order.
        ordered.sort(ascending ? comparator : comparator.reversed());
        return ordered;
    }

    public static ArrayList<String> arrayToStringList(String[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    public static <T> List<T> arrayToList(T[] array) {
        // Unlike arrayToStringList, this returns a fixed-size view backed by the array.
        return Arrays.asList(array);
    }
}
