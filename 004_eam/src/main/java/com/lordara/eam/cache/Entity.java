package com.lordara.eam.cache;

/**
 * 저장소(RM)에서 읽어 캐시에 두는 값 객체.
 * 각 엔터티 클래스는 인자 없는 "원형" 생성자와, 캐시 미스 때 한 개를 읽는 Fetcher,
 * 시작할 때 여러 개를 한꺼번에 읽는 Preloader 를 준다.
 */
public interface Entity {
    Preloader getPreloader();

    Fetcher getFetcher();
}
