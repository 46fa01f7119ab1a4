/*
 * Parses property-list bytes with dd-plist's PropertyListParser and wraps the root in a PLObject
 * node. Dictionaries, arrays and strings get typed wrappers. Their lookups wrap each child again
 * only when it is asked for, so the tree is built as it is walked. Any other value becomes a plain
 * PLObject, and a null child becomes null.
 */
package com.selmetix.chesshall.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

/**
 * Reads property lists (XML, binary or ASCII) into a small tree of PLObjects. The as* casts throw
 * ClassCastException when the node is of another kind.
 */
public class PlistUtils {

	public static PLObject parse(byte[] data) throws Exception {
		return wrap(PropertyListParser.parse(data));
	}

	private static PLObject wrap(NSObject object) {
		if (object instanceof NSDictionary) {
			return new PLDict((NSDictionary) object);
		} else if (object instanceof NSArray) {
			return new PLArray((NSArray) object);
		} else if (object instanceof NSString) {
			return new PLString((NSString) object);
		} else if (object == null) {
			return null;
		}
		// Numbers, dates, data and any other kind end here, so asDict, asArray or asString on them
		// throws ClassCastException.
		return new PLObject(object);
	}

	public static class PLObject {
		protected final NSObject mObject;

		PLObject(NSObject object) {
			mObject = object;
		}

		public PLDict asDict() {
			return (PLDict) this;
		}

		public PLArray asArray() {
			return (PLArray) this;
		}

		public PLString asString() {
			return (PLString) this;
		}
	}

	public static class PLDict extends PLObject {
		PLDict(NSDictionary dict) {
			super(dict);
		}

		/**
		 * null when the key is absent.
		 */
		public PLObject get(String key) {
			return wrap(((NSDictionary) mObject).objectForKey(key));
		}
	}

	public static class PLArray extends PLObject {
		PLArray(NSArray array) {
			super(array);
		}

		public int size() {
			return ((NSArray) mObject).count();
		}

		public PLObject get(int index) {
			// Each call builds a new wrapper, so two calls for the same index return different
			// objects over the same node.
			return wrap(((NSArray) mObject).objectAtIndex(index));
		}
	}

	public static class PLString extends PLObject {
		PLString(NSString string) {
			super(string);
		}

		public String getValue() {
			return ((NSString) mObject).getContent();
		}
	}
}
