package com.uc.videomaker.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * javabean的json映射字段对象，主要的作用是便于修改json字段名称
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonField {

    /**
     * 对应Json普通类型的Key名
     */
    String jsonKey() default "";

    /**
     * 集合的值类型
     */
    Class valueClass() default Object.class;
}
