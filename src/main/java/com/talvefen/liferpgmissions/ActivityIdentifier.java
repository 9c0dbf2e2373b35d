/*
 * Constants naming activity kinds, plus callbacks to complete or edit a mission from a
 * notification.
 */
package com.talvefen.liferpgmissions;

public interface ActivityIdentifier
{
	int ACTIVITY_MAIN = 1;
	int ACTIVITY_EDIT = 2;
	int ACTIVITY_SETTINGS = 3;
	int ACTIVITY_BASE = 4;
	int ACTIVITY_OTHER = 5;
	int getActivityIdentifier();
	void onCompleteMissionFromNotification(long missionID);
	void onEditMissionFromNotification(long missionID);
}
