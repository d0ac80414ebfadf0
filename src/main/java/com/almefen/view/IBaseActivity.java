package com.almefen.view;

/**
 * 基于Activity-Based的原则
 * 
 */
public interface IBaseActivity {
	/**
	 * 初始化
	 */
	public void init();

	/**
	 * 刷新
	 * 
	 * @param param
	 *            参数
	 */
	public void refresh(Object... param);

}
