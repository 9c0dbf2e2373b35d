/*
 * Widget service that hands each request a SectionsListRemoteViewsFactory built on the application
 * context.
 */
package com.talvefen.liferpgmissions;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SectionsAccessListService extends RemoteViewsService{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SectionsListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
