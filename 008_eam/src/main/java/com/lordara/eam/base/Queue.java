package com.lordara.eam.base;

/**
 * FIFO 큐.
 */
public interface Queue {
	/** 맨 앞 원소 (꺼내지 않는다) */
	public Object front();

	/** 맨 뒤 원소 (꺼내지 않는다) */
	public Object back();

	/** 맨 앞 원소를 꺼낸다 */
	public Object pop();

	/** 맨 뒤에 넣는다 */
	public void push(Object element);

	public int size();

	public boolean empty();
}
