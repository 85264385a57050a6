/*
 * Converts between JSON text and Java objects by reflection over declared fields, using org.json.
 * Writing starts in toJson, which passes each field value to toJsonValue; that helper recurses
 * through listToJson, mapToJson or toJson for nested data. Reading starts in fromJson, which
 * builds the object with its no-argument constructor and sends arrays to listFromJson and objects
 * to mapFromJson or a nested fromJson. Both directions resolve keys through getJsonKey, and every
 * failure surfaces as JsonException.
 */
package com.uc.videomaker.utils.json;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前支持类型：String、基本类型、List、Map(Key为String)、自定义Bean
 *
 * 注意：
 * (1) 对象必须实现默认无参构造器
 * (2) 不支持二维及以上集合类型（例如List<List<Double>>）：当遇到泛型为List类型时，无法获取其泛型的具体类型
 */
public class ReflectJson {

    /**
     * 获取类的全部字段，包含父类的
     */
    private static List<Field> getAllFields(Class clazz) {
        // Walks from the class up through each superclass, stopping before Object, and keeps every
        // declared field, static ones included; subclass fields come first.
        List<Field> fields = new ArrayList<Field>();
        do {
            Field[] currentfields = clazz.getDeclaredFields();
            for (int i = 0; i < currentfields.length; i++) {
                fields.add(currentfields[i]);
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null && !clazz.equals(Object.class));
        return fields;
    }

    //======================序列化===============================================

    /**
     * 对象序列化
     */
    public static String toJson(Object obj) {
        JSONObject jsonObject = new JSONObject();
        try {
            List<Field> fields = getAllFields(obj.getClass());
            for (Field field : fields) {
                // A null value makes org.json drop the key, so null fields are absent from the
                // output; a null obj fails at getClass and becomes a JsonException.
                field.setAccessible(true);
                // The key is the annotation's jsonKey when the field has @JsonField with a
                // non-empty jsonKey, otherwise the field name.
                jsonObject.put(getJsonKey(field), toJsonValue(field.get(obj)));
            }
        } catch (Exception e) {
            throw new JsonException(e);
        }
        return jsonObject.toString();
    }

    //======================反序列化===============================================

    /**
     * 获取对象
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Empty text or the literal null gives null; a nested JSON null reaches here as the text
        // null through the bean branch below, so such a field is set to null.
        if (TextUtils.isEmpty(json) || "null".equals(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Without a no-argument constructor, of any visibility, this throws and the call
            // fails.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            List<Field> fields = getAllFields(clazz);
            for (Field field : fields) {
                field.setAccessible(true);
                // A missing key gives null, so the field keeps the value the constructor left.
                Object saveJsonValue = jsonObject.opt(getJsonKey(field));
                if (saveJsonValue == null) {
                    continue;
                }
                // A JSON array is only accepted for a List field. A simple value is set as parsed
                // (numbers are narrowed for float fields),
                // so its boxed type must fit the field type, otherwise set throws and the whole
                // call fails.
                if (saveJsonValue instanceof JSONArray) {
                    //能到这里需要判断是否是集合类型
                    Class<?> elementType = getListElementType(field);
                    // Example: a List<Item> field and [{"id":1}] give an ArrayList holding one
                    // Item built by fromJson.
                    field.set(obj, listFromJson(saveJsonValue.toString(), elementType));
                } else if (isSimpleValue(saveJsonValue)) {
                    //简单类型直接赋值
                    if ((field.getType() == float.class || field.getType() == Float.class)
                            && saveJsonValue instanceof Number) {
                        saveJsonValue = ((Number) saveJsonValue).floatValue();
                    }
                    // Field.set unboxes and widens for primitive fields, so an Integer 3 fits a
                    // long field, while 2.5 parses as a Double and throws on an int field.
                    field.set(obj, saveJsonValue);
                }else{
                    //其它类型按Map或自定义Bean处理
                    Class<?> type = field.getType();
                    // Only a field declared exactly as Map takes this path; a HashMap field is
                    // parsed as a bean.
                    if(Map.class == type){
                        Class<?>[] kvTypes = getMapTypes(field);
                        checkMapTypes(kvTypes);
                        field.set(obj, mapFromJson(saveJsonValue.toString(), kvTypes[1]));
                    }else{
                        field.set(obj, fromJson(saveJsonValue.toString(), field.getType()));
                    }
                }
            }
            return obj;
        } catch (Exception e) {
            throw new JsonException(e);
        }
    }

    /**
     * Accepts only a two-entry key/value pair whose key class is String, since JSON object keys
     * are strings.
     */
    private static void checkMapTypes(Class<?>[] kvTypes) throws Exception{
        if( kvTypes == null || kvTypes.length != 2){
            throw new Exception("invalid map k-v type: " + Arrays.toString(kvTypes));
        }
        if(!kvTypes[0].equals(String.class)){
            throw new Exception("invalid map key type: " + kvTypes[0]);
        }
    }

    /**
     * List转JSON
     */
    public static String listToJson(List list) {
        // Each element goes through toJsonValue, so nested lists, maps and beans are written
        // recursively; a null list becomes a JsonException.
        JSONArray jsonArr = new JSONArray();
        try {
            for (Object obj : list) {
                jsonArr.put(toJsonValue(obj));
            }
        } catch (Exception e) {
           throw new JsonException(e);
        }
        return jsonArr.toString();
    }

    /**
     * Map转JSON
     *
     * @param bigMap k-v表
     */
    public static String mapToJson(Map<String, ?> bigMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            Iterator<? extends Map.Entry<String, ?>> it = bigMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ?> entry = it.next();
                Object obj = entry.getValue();
                obj = toJsonValue(obj);
                // A non-String key fails the String cast for getKey and ends as a JsonException.
                jsonObject.put(entry.getKey(), obj);
            }
        } catch (Exception e) {
            throw new JsonException(e);
        }
        return jsonObject.toString();
    }

    /**
     * 将JSON转为Map
     *
     * @param json
     * @param vClass value的类型
     */
    public static <T> Map<String, T> mapFromJson(String json, Class<T> vClass) {
        // The result is a HashMap, so key order is not kept. JSON objects become vClass instances
        // via fromJson; strings, numbers and booleans are stored as parsed, since the cast
        // converts nothing. Arrays and JSON null throw.
        Map<String, T> result = new HashMap<String, T>();
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = root.get(key);
                T v;
                //对JSONObject类型的Value进一步额外处理
                if (obj instanceof JSONObject) {
                    v = fromJson(obj.toString(), vClass);
                } else if(isSimpleValue(obj)){
                    v = (T)obj;
                }else{
                     throw new Exception("toList Exception : unSupportType");
                }
                result.put(key, v);
            }
        } catch (Exception e) {
            throw new JsonException(e);
        }
        return result;
    }

    /**
     * 将JSON数组转为List，元素为简单类型或自定义Bean
     */
    public static <T> List<T> listFromJson(String json, Class<T> vClass) {
        // Same element rules as mapFromJson; a nested array throws, which is why two-level lists
        // are unsupported.
        List sList = new ArrayList();
        try {
            JSONArray jsonArry = new JSONArray(json);
            for (int i = 0; i < jsonArry.length(); i++) {
                Object obj = jsonArry.get(i);
                //对JSONObject类型的Value进一步额外处理
                if (obj instanceof JSONObject) {
                    sList.add(fromJson(obj.toString(), vClass));
                }else if(isSimpleValue(obj)){
                    sList.add(obj);
                }else{
                    throw new Exception("toList Exception : unSupportType");
                }
            }
        } catch (Exception e) {
            throw new JsonException(e);
        }
        return sList;
    }

    /**
     * 获取List类型
     */
    private static Class<?> getListElementType(Field field) throws Exception {
        Class type = field.getType();
        if (List.class == type || List.class.isAssignableFrom(field.getType())) { //实现了List，ArrayList
            //取@JsonField的valueClass
            Class componentClass = getJsonClass(field);
            // A JsonField valueClass other than Object wins; the default Object is used only for a
            // field without type arguments. Example: List<Item> without annotation gives Item from
            // its type argument, while a raw List with neither annotation nor type argument throws
            // at the cast below.
            if (componentClass != null && (componentClass != Object.class
                    || !(field.getGenericType() instanceof ParameterizedType))) {
                return componentClass;
            }
            //取原有的
            ParameterizedType aType = (ParameterizedType) field.getGenericType();
            return (Class<?>) aType.getActualTypeArguments()[0];
        }else{
            throw new Exception("not a List,ArrayList Field@" + field);
        }
    }

    /**
     * 获取Map的k-v的类型
     */
    private static Class<?>[] getMapTypes(Field field) throws Exception {
        Class type = field.getType();
        if (Map.class == type) {
            // A wildcard or nested generic argument such as Map<String, List<X>> is not a Class,
            // so these casts throw.
            ParameterizedType aType = (ParameterizedType) field.getGenericType();
            Type keyType = aType.getActualTypeArguments()[0];
            Type valueType = aType.getActualTypeArguments()[1];
            return new Class<?>[]{(Class<?>) keyType, (Class<?>) valueType};
        } else {
            throw new Exception("not a Map Field");
        }
    }

    /**
     * 获取JSON的key名称
     */
    private static String getJsonKey(Field field) {
        JsonField ano = field.getAnnotation(JsonField.class);
        // An empty jsonKey, the default, falls back to the field name.
        if (ano == null || TextUtils.isEmpty(ano.jsonKey())) {
            return field.getName();
        } else {
            return ano.jsonKey();
        }
    }

    /**
     * 获取集合类型
     */
    private static Class getJsonClass(Field field) {
        JsonField ano = field.getAnnotation(JsonField.class);
        if (ano == null) {
            return null;
        } else {
            return ano.valueClass();
        }
    }

    /**
     * 是否是简单类型
     */
    private static boolean isSimpleValue(Object saveJsonValue){
        // Only String and boxed Integer, Boolean, Double, Long and Float count; a Short or
        // Character value goes to the bean branch of toJsonValue.
        return (saveJsonValue instanceof String || saveJsonValue instanceof Integer
                || saveJsonValue instanceof Boolean || saveJsonValue instanceof Double
                || saveJsonValue instanceof Long || saveJsonValue instanceof Float);
    }

    /**
     * null stays null; lists and maps are written to text and parsed back as JSONArray or
     * JSONObject; simple values pass through; byte arrays and Bitmaps become an empty object, so
     * their content is not written; anything else is serialized as a bean.
     */
    private static Object toJsonValue(Object obj) throws JSONException {
        Object jsonValue;
        if (obj == null) {
            jsonValue = null;
        } else if (obj instanceof List) {
            String v = listToJson((List) obj);
            JSONArray jsonArray = new JSONArray(v);
            jsonValue = jsonArray;
        } else if (obj instanceof Map) {
            String v = mapToJson((Map<String, ?>) obj);
            JSONObject subJObj = new JSONObject(v);
            jsonValue = subJObj;
        } else if (isSimpleValue(obj)) { //是否是简单类型
            jsonValue = obj;
        } else if(isBinaryValue(obj)){
            jsonValue = new JSONObject();
        }else {//自定义的复杂类型
            String v = toJson(obj);
            JSONObject subJObj = new JSONObject(v);
            jsonValue = subJObj;
        }
        return jsonValue;
    }
    
    private static boolean isBinaryValue(Object obj){
        return (obj instanceof byte[]||obj instanceof Bitmap );
    }
}
