package com.lordara.eam.base;

import com.lordara.util.Base64Util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Overseer 와 웹 계층(Receiver, Watcher) 사이에서 주고받는 텍스트 형식의 Properties.
 * 값은 문자열로 저장된다. List 값 v 는 키 k.0, k.1, ... 으로 펼쳐 저장하고
 * getEnumeratedProperties(k) 로 다시 읽는다. byte[] 값은 Base64 문자열이 된다.
 */
public class AdvancedProperties extends Properties {

	public AdvancedProperties() {
		super();
	}

	public synchronized Object setProperty(String key, Object value) {
		return put(key, toText(value));
	}

	private static String toText(Object value) {
		if (value instanceof byte[]) {
			try {
				return new String(Base64Util.encode((byte[]) value));
			} catch (IOException e) {
				throw new IllegalArgumentException("Base64 encoding failed: " + e.getMessage());
			}
		}
		return String.valueOf(value);
	}

	/**
	 * Map 의 내용을 옮겨 담는다. null 값은 건너뛴다.
	 */
	public void convertMapToProperties(Map map) {
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = String.valueOf(entry.getKey());
			Object value = entry.getValue();
			if (value instanceof List) {
				List list = (List) value;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) != null) {
						setProperty(key + "." + i, list.get(i));
					}
				}
			} else if (value != null) {
				setProperty(key, value);
			}
		}
	}

	/**
	 * prefix.0, prefix.1, ... 의 값들을 차례로 돌려준다.
	 */
	public List getEnumeratedProperties(String prefix) {
		List values = new ArrayList();
		for (int i = 0; getProperty(prefix + "." + i) != null; i++) {
			values.add(getProperty(prefix + "." + i));
		}
		return values;
	}

	public void store(Writer writer) throws IOException {
		store(writer, null);
		writer.flush();
	}
}
