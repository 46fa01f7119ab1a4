// Stand-in for the ShareSDK framework: the share-result listener type. The hall only passes it
// through (always null), and this stand-in never reports platform results, so it has no members.
package cn.sharesdk.framework;

public interface PlatformActionListener {
}
