/*
 * Pairs a header object with a list of child items of the same type; the list starts empty and
 * setList replaces it with the given list.
 */
package com.jalrarix.szbbs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组：组头对象及其子项列表
 */
public class Group<T> {

	private T object;
	private List<T> list = new ArrayList<T>();

	public Group(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
