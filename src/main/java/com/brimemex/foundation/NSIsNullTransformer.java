package com.brimemex.foundation;

/**
 * 오브젝트를 Boolean으로 변환합니다. boolean은 대상값의 "nullness"를 반영합니다. 반전변환은 지원하지 않습니다.
 */
public class NSIsNullTransformer extends NSValueTransformer {

    public NSIsNullTransformer() {
    }

    @Override
    public boolean allowsReverseTransformation() {
        return false;
    }

    @Override
    public Class<?> transformedValueClass() {
        return Boolean.class;
    }

    @Override
    public Object transformedValue(Object value) {
        // Any non-null value, including Boolean.TRUE, gives FALSE; only null gives TRUE.
        return (value == null) ? Boolean.TRUE : Boolean.FALSE;
    }
}
