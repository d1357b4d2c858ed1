package com.brimemex.foundation;

/**
 * 오브젝트를 Boolean으로 변환합니다. boolean은 대상값의 "nullness"를 반영합니다. 역변환은 지원하지 않습니다.
 */
public class NSIsNotNullTransformer extends NSValueTransformer {

    public NSIsNotNullTransformer() {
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
        // Any non-null value, including Boolean.FALSE, gives TRUE; only null gives FALSE.
        return (value != null) ? Boolean.TRUE : Boolean.FALSE;
    }
}
