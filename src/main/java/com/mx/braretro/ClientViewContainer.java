/*
 * Contract for a view wrapper that adds and removes ClientView instances and exposes its
 * ViewGroup.
 */
package com.mx.braretro;

import android.view.ViewGroup;

public interface ClientViewContainer extends ViewWrapper{
	public void addClientView(ClientView clientView);
	public void removeClientView(ClientView clientView);
	public ViewGroup getViewGroup();
}
