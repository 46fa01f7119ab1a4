package com.selmetix.chesshall.model;

import com.selmetix.chesshall.protocol.Protocols;

/**
 * 网络加载器，主要负责根据业务协议的处理
 */
public interface INetworkLoader {
	
	<T extends Protocols.ResponseProtocol> void get(
			Protocols.RequestProtocol p, Class<T> rspClass,
			LoaderCallback<T> l);
	
	<T extends Protocols.ResponseProtocol> T get(Protocols.RequestProtocol p,
			Class<T> rspClass);
	/**
	 * 加载器过程回调
	 */
	interface LoaderCallback<T extends Protocols.ResponseProtocol> {
		/**
		 * 加载完成，激活该回调
		 */
		void onLoadCompleted(T data);

		/**
		 * 出错，激活该回调
		 */
		void onError(T data);
	}
}
