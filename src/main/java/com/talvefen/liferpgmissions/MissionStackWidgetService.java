/*
 * Hands each widget's intent, with its id extra, to a new factory built on the application
 * context.
 */
package com.talvefen.liferpgmissions;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MissionStackWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MissionStackWidgetRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
