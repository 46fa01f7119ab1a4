// Stand-in for the mellario pay server's codec (native in the real library, over libmylib/liblocal,
// which cannot be had; wire format unknown): here the wire form is the plain JSON itself, which the
// prepay server's stand-in (stubs/hallserver/PayServer) reads and answers. a() encodes the order
// request that HttpUtils posts, b() decodes the server's reply into the ResponseInfos JSON.
package com.mellario.payment.android.util;

public class DataProcess {

	public static String a(String json) {
		return json;
	}

	public static String b(String body) {
		return body;
	}
}
