package com.selmetix.chesshall.model;

/**
 * 本地加载器
 */
public interface ILocalLoader {

	/**
	 * 根据指定的类型，从本地加载数据
	 * 
	 * @param type
	 *            要加载的本地数据类型
	 * @param myDataClass
	 *            目标类类型
	 * @return 对应的本地数据
	 */
	<T extends Models.Model> T get(int type, Class<T> myDataClass);

	/**
	 * 根据指定的类型，删除本地的数据
	 * 
	 * @param type
	 *            要删除的数据的类型
	 */
	void delete(int type);

	/**
	 * 根据指定的类型，将数据保存到本地
	 * 
	 * @param type
	 *            要保存的本地数据类型
	 * @param data
	 *            要保存的数据源
	 */
	void save(int type, Models.Model data);
	/**
	 * Uses the same type keys as get and save. ActivityManager uses ACTIVITIES and FeedbackManager
	 * uses FEEBACKS.
	 */
	void update(int type,Models.Model data);
}
