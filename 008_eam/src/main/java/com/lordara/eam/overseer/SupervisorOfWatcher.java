/*
 * Declares a supervisor's watch period, watched components and status-change hook.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfoList;

public interface SupervisorOfWatcher {
	
	int getWatchPeriod();
	ComponentInfoList getWatchedObjects();
	boolean fireWatchedObjectsStatusChanged();
}
