/*
 * Widget service that hands each request a SectionsRemoteViewsFactory built on the application
 * context.
 */
package com.talvefen.liferpgmissions;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SectionsAccessService extends RemoteViewsService{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SectionsRemoteViewsFactory(getApplicationContext(), intent);
    }
}
