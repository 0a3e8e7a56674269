package com.lordara.eam.seadmin;

import java.util.List;
import java.util.Vector;

/**
 * SmartEnforcer 에 알려줄 서버 목록에 선택 확률을 정하는 방법.
 */
public interface SmartSelectAlgorithm {

	/**
	 * @param urls 서버 URL 들
	 * @return url 마다 Hashtable {"url" -> String, "probability" -> Integer(%)} 의 Vector
	 */
	Vector makeServerVector(List urls);
}
