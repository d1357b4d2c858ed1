package com.brimemex.foundation;

/**
 * 키 path 인터페이스입니다.
 * <p>
 * 기본 구조중에서 키 path는 한 객체에서 다른 객체에 이르기 까지의  path에 지정된 키로된 values를 유도할 수 있습니다.<br>
 * 이러한 관점에 대한 예제는 다른 객체로부터 값을 객체로 reading및 write를 할 수 있는 것입니다.
 *
 * @param <T> 값의 타입
 */
public interface NSKeyPath<T> {
    /**
     * 키를 반환합니다.
     *
     * @return
     *      키
     */
    String key();

    /**
     * 키 path인지 여부를 반환합니다.
     *
     * @return
     *      isKeyPath
     */
    boolean isKeyPath();

    /**
     * receiver가 object에 대한 관한 필드 value를 검색합니다.<br>
     * receiver path가 단일 key이면 키와 연결된 값은 value가 반환됩니다.<br>
     * receiver가 하나이상의 키를 포함하고 있다면 NSKeyPath receiver가 동일한 값을 객체에 대한  receiver로 설명할 수 있습니다.<br>
     * key path 구분자가 포함될 수 있습니다.<br>
     * 구체적인 sbuclasses는 적절한 방법으로 구현해야 합니다.<br>
     *
     * @param object - 값을 읽을 객체
     *
     * @return
     *          T valueInObject
     */
    T valueInObject(Object object);

    /**
     * @param value - 설정할 값
     *
     * @param object - 값을 설정할 객체
     */
    void takeValueInObject(T value, Object object);
}
