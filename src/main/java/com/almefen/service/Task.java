/*
 * Pairs an integer task id with an untyped parameter map; both are set once and only read
 * afterward.
 */
package com.almefen.service;

import java.util.Map;

/**
 * 交给MainService执行的任务
 */
public class Task {
	private int taskID;// 任务编号
	private Map taskParam;// 任务参数

	public Task(int taskID, Map taskParam) {
		this.taskID = taskID;
		this.taskParam = taskParam;
	}

	public int getTaskID() {
		return taskID;
	}

	public Map getTaskParam() {
		return taskParam;
	}
}
