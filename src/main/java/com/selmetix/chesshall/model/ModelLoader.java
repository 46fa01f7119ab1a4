/*
 * Process-wide singleton that owns one local loader and one network loader, both created with the
 * Context first passed to getInstance. Later contexts are ignored until dispose clears the static
 * reference; the next getInstance then builds new loaders. The managers reach stored data through
 * getLocalLoader.
 */
package com.selmetix.chesshall.model;

import android.content.Context;

/**
 * 数据加载器，主要负责：本地数据加载，网络数据请求
 */
public class ModelLoader {
	private static final String TAG = ModelLoader.class.getSimpleName();
	private Context mContext;
	private ModelLoaderLocal mLoaderLocal;
	private ModelLoaderNetwork mLoaderNetwork;
	private static ModelLoader sInstance;

	/**
	 * 返回数据加载器的单例对象
	 * 
	 * @param context
	 *            上下文
	 * @return {@link ModelLoader}
	 */
	public synchronized static ModelLoader getInstance(Context context) {
		// The context argument is used only when this creates the instance.
		if (sInstance == null) {
			sInstance = new ModelLoader(context);
		}
		return sInstance;
	}

	/**
	 * 创建ModelLoader的单例对象
	 * 
	 * @param context
	 *            上下文
	 */
	private ModelLoader(Context context) {
		mContext = context;
		mLoaderLocal = new ModelLoaderLocal();
		mLoaderNetwork = new ModelLoaderNetwork(context);
	}

	/**
	 * 注销单例对象
	 */
	public void dispose() {
		// Only clears the static reference; callers still holding this object keep using its
		// loaders.
		sInstance = null;
	}

	/**
	 * 返回网络数据加载器
	 * 
	 * @return {@link ModelLoaderNetwork}
	 */
	public ModelLoaderNetwork getNetworkLoader() {
		// The lock covers only the return, not the caller's later use of the loader.
		synchronized (mLoaderNetwork) {
			return mLoaderNetwork;
		}
	}

	/**
	 * 返回本地数据加载器
	 * 
	 * @return {@link ModelLoaderLocal}
	 */
	public ModelLoaderLocal getLocalLoader() {
		synchronized (mLoaderLocal) {
			return mLoaderLocal;
		}
	}

	/**
	 * @return 上下文
	 */
	public Context getContext() {
		return mContext;
	}
}
