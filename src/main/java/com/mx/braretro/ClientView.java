/*
 * Declares the contract for a client view that also wraps a view and handles commands: teardown
 * and data clearing, back and forward navigation, saving and restoring state through a Bundle, and
 * a group id. It also receives activation, configuration, screen-size and activity-result
 * callbacks.
 */
package com.mx.braretro;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ClientView extends ViewWrapper, CommandHandler{
	public void destory();
	public void cleanData();
	
	public boolean canGoBack();
	public boolean canForward();
	public void goBack();
	public void goForward();
	
	public void saveState(Bundle outState);
	public boolean restore(Bundle savedState);
	
	public int getFlag();
	public void setGroupId(String groupId);
	public String getGroupId();
	public void onActive();
	public void afterActive();
	// 只返回客户端view的底层view,没有上层view时返回null,由于快照会占据内存,因此兼容处理返回object类型而不是bitmap
	public Object clientSnapshot(boolean isLandscape);
	public void onDeActive();
	public void onConfigurationChanged(Configuration newConfig);
	public void onScreenSizeChange();	
	public void onClientViewResult(Intent data, int requestCode, int resultCode);
}
