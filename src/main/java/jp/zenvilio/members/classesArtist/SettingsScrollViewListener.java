/*
 * Callback receiving a SettingsCustomScrollView's new and previous scroll offsets.
 */
package jp.zenvilio.members.classesArtist;

public interface SettingsScrollViewListener {
	void onScrollChanged(SettingsCustomScrollView sv, int x, int y, int oldX, int oldY);
}
