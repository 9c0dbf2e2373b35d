/*
 * Walks a mission tree in which each mission names its parent by parent id, using a list loaded
 * once from the database or supplied by the caller. It exports a mission and its subtree as
 * indented text or org-mode headings. It also collects descendants, copies a branch into new
 * database rows and builds a slash-separated path of ancestor titles. Export, descendant
 * collection and branch copying all recurse on parent id. getDescendants needs the list sorted by
 * parent id, removes the missions it finds, and adds them to a field that only clearDescendants
 * empties.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class MissionTraverser {

	public static final int INDENTED = 0;
	public static final int ORG_MODE = 1;
	int mExportFormat;
	ArrayList<Mission> mAllMissions;
	private StringBuilder mExportedMissionsBuilder;
	private ArrayList<Mission> mDescendants = new ArrayList<>();
	Context mContext;
	DatabaseAdapter mDatabaseAdapter;
	ArrayList<String> mAncestorChain;

	public MissionTraverser(Context context) {

		mContext = context;
		mDatabaseAdapter = new DatabaseAdapter(mContext);
		mDatabaseAdapter.open();
		mAllMissions = mDatabaseAdapter.getMissions(null, 0L, true, "All", true, false, false, false);
		// Sorting by parent id is what lets getDescendants use a binary search.
		sortByParentId(mAllMissions);
	}

	public MissionTraverser(Context context, boolean sortByParentId) {

		mContext = context;
		mDatabaseAdapter = new DatabaseAdapter(mContext);
		mDatabaseAdapter.open();
		final ArrayList<Mission> allMissions = mDatabaseAdapter.getMissions(null, 0L, true, "All", true, false, false, false);
		mAllMissions = allMissions;
		if (sortByParentId)
			sortByParentId(allMissions);
	}

	/**
	 * A caller's list is sorted in place and is shrunk later by getDescendants.
	 */
	public MissionTraverser(Context context, ArrayList<Mission> missions, boolean sortByParentId) {

		mContext = context;
		mAllMissions = missions;
		if (sortByParentId)
			sortByParentId(missions);
		mDatabaseAdapter = new DatabaseAdapter(mContext);
		mDatabaseAdapter.open();
	}

	private ArrayList<Mission> sortByParentId(ArrayList<Mission> missions) {
		Collections.sort(missions, new Comparator<Mission>() {
			public int compare(Mission m1, Mission m2) {
				return (m1.getParentId()).compareTo(m2.getParentId());
			}
		});

		return missions;
	}

	public void setExportFormat(int exportFormat) {
		mExportFormat = exportFormat;
	}

	public String exportMission(long missionId) {
		mExportedMissionsBuilder = new StringBuilder();

		final Mission mission = mDatabaseAdapter.getMission(missionId);
		final StringBuilder rootMissionDescription = formatMission(mission, 0);
		mExportedMissionsBuilder.append(rootMissionDescription.toString());

		formatMissions(missionId, 1);

		return mExportedMissionsBuilder.toString();
	}

	private StringBuilder formatMission(Mission mission, int depth) {

		// Depth 2 gives "   Title" in INDENTED mode and "** Title" in ORG_MODE. Depth 0 has no
		// marker, completed missions get "DONE " before the title, and every entry ends with a
		// blank line.
		final String startMark = (mExportFormat == INDENTED) ? " " : "*";
		final String prefix = (StringUtils.repeat(startMark, depth));
		final StringBuilder sb = new StringBuilder();
		sb.append((depth != 0) ? prefix + " " : "");
		final boolean completed = mission.isCompleted() == 1;
		if (completed)
			sb.append("DONE ");
		sb.append(mission.getTitle());

		final String missionDescription = mission.getDescription();
		if (StringUtils.isNotBlank(missionDescription)) {
			sb.append("\n");

			if (mExportFormat != ORG_MODE)
				sb.append(prefix);

			sb.append(missionDescription);
		}
		sb.append("\n\n");
		return sb;
	}

	private void formatMissions(long parentId, int depth) {

		for (final Mission mission : mAllMissions) {
			final long missionParentId = mission.getParentId();

			if (missionParentId == parentId) {

				final StringBuilder sb = formatMission(mission, depth);
				mExportedMissionsBuilder.append(sb.toString());
				// Pre-order: each child is written with its whole subtree before the next sibling.
				// The depth is restored afterwards, so siblings share one level.
				formatMissions(mission.getId(), ++depth);
				--depth;
			}
		}
	}

	public ArrayList<Mission> getDescendants(long parentId) {

		// Only the parent id matters, since the search comparator compares nothing else.
		Mission dummyMission = new Mission(0L, 0L, false, null, null, 0, 0, 0, 0L, 0L, 0L, 0, null, null, null);
		dummyMission.setParentId(parentId);

		int index = 0;

		while (index >= 0) {
			// Finds any mission with this parent id, moves it to mDescendants, then recurses into
			// its children. The loop ends when the search returns a negative index. Removing an
			// element keeps the list sorted, so later searches stay valid.
			index = Collections.binarySearch(mAllMissions, dummyMission, new Comparator<Mission>() {
				public int compare(Mission m1, Mission m2) {
					return (m1.getParentId()).compareTo(m2.getParentId());
				}
			});

			if (index >= 0) {
				Mission mission = mAllMissions.get(index);

				mDescendants.add(mission);
				mAllMissions.remove(index);

				getDescendants(mission.getId());
			}
		}

		return mDescendants;
	}

	public void clearDescendants() {
		mDescendants.clear();
	}

	public void duplicateBranch(final Context context, final long rootId, final long parentMissionId, boolean shiftRecurringDueDate) {
		// Holds ids of children that have series id 0. A later child whose series id is one of
		// these is skipped; for example, child 5 is copied and a later child with series id 5 is
		// not.
		ArrayList<Long> seriesMissionIds = new ArrayList<>();

		for (Mission mission : mAllMissions) {
			final long missionParentId = mission.getParentId();

			if (missionParentId == rootId) { // Is a child of root

				if (mission.getSeriesId() == 0)
					seriesMissionIds.add(mission.getId());
				else {
					if (seriesMissionIds.contains(mission.getSeriesId()))
						continue;
				}

				// The copy is reloaded, moved under parentMissionId and written back with
				// editMission.
				long duplicateMissionId = mDatabaseAdapter.duplicateMission(context, mission.getId());
				final Mission duplicateMission = mDatabaseAdapter.getMission(duplicateMissionId);
				duplicateMission.setParentId(parentMissionId);

				// Moves the copy's due time forward one day when Utils.isBeforeToday reports it as
				// past.
				if (shiftRecurringDueDate && Utils.isBeforeToday(duplicateMission.getTimeDue())) {
					final long timeDue = duplicateMission.getTimeDue();
					final long newDueDate = new DateTime(timeDue).plusDays(1).getMillis();
					duplicateMission.setTimeDue(newDueDate);
				}
				mDatabaseAdapter.editMission(duplicateMission);

				// Copies the original's children under the new copy. The copies are never added to
				// mAllMissions, so this loop does not revisit them.
				duplicateBranch(context, mission.getId(), duplicateMissionId, shiftRecurringDueDate);
			}
		}
	}

	public String getAncestorPath(Mission m){
		// getAncestorId prepends titles, so the root comes first: for Clean under Kitchen under
		// Home, the path is "Home/Kitchen", without the mission's own title.
		mAncestorChain = new ArrayList<>();
		getAncestorId(m);
		final StringBuilder sb = new StringBuilder();
		if (mAncestorChain != null) {
			for (int i = 0; i < mAncestorChain.size(); i++) {
				sb.append(mAncestorChain.get(i));
				if (i != mAncestorChain.size() - 1)
					sb.append("/");
			}
		}

		return sb.toString();
	}

	private void getAncestorId(Mission m) {
		// A parent id of 0 or below ends the walk; the parent is found by a linear search because
		// the list is sorted by parent id, not by id. A parent missing from the list also stops
		// the chain.
		if (m.getParentId() > 0) {
			final Mission dummyMission = new Mission();
			dummyMission.setId(m.getParentId());

			int index = -1;
			if (mAllMissions != null)
				for (int i = 0; i < mAllMissions.size(); i++) {
					if (dummyMission.getId().equals(mAllMissions.get(i).getId())) {
						index = i;
						break;
					}
				}

			if (index > -1) {
				Mission mission = mAllMissions.get(index);

				mAncestorChain.add(0, mission.getTitle());

				if (mission.getParentId() > 0)
					getAncestorId(mission);
			}
		}
	}
}
