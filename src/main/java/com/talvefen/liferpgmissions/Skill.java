/*
 * Holds one skill's name, level, XP, notes, icon, description and category, and derives progress
 * figures in which reaching level L + 1 needs L * 500 * (L + 1) total XP.
 */
package com.talvefen.liferpgmissions;

public class Skill {

    private String mSkill;
    private int mLevel;
    private int mXP;
    private String mNotes;

    public boolean mIsCategory = false;
    private MissionIcon mIcon = new MissionIcon("");
    private String mDescription = "";
    public String mCategory = "";

    public Long mTimeLastWorkedOn = 0L;

    public Skill(String title) {
        mSkill = title;
        mLevel = 0;
        mXP = 0;
        mNotes = "";
    }

    public Skill(String skill, int level, int xp) {
        mSkill = skill;
        mLevel = level;
        mXP = xp;
        mNotes = "";
    }

    @Override
    public String toString() {
        return mSkill;
    }

    public String getName() {
        return mSkill;
    }

    public Integer getLevel() {
        return mLevel;
    }

    public Integer getXP() {
        return mXP;
    }

    public Integer getPercentageProgressToNextLevel() {
        // Progress is measured from baseXP, the total XP for the current level, across a span that
        // reduces to mLevel * 1000. Example: level 2 with 1500 XP gives baseXP 1000 and span 2000,
        // so 500 / 2000 rounds to 25.
        int baseXP = mLevel * 500 * (mLevel - 1);
        int xpToLevelUp = mLevel * 500;
        int xpToGo = mXP - baseXP;
        int nextLevel = xpToLevelUp * (mLevel + 1) - baseXP;

        return Math.round(((float)xpToGo / nextLevel) * 100);
    }

    public Integer getNextLevelXP() {
        return mLevel * 500 * (mLevel + 1);
    }

    public Integer getXPToGoUntilNextLevel() {
        // Example: level 2 with 1500 XP needs 2 * 500 * 3 = 3000, so 1500 XP remain.
        return getNextLevelXP() - mXP;
    }

    public void setIcon(String iconFileName) {
        mIcon = new MissionIcon(iconFileName);
    }

    public MissionIcon getIcon() {
        return mIcon;
    }

    public String getIconFileName() {
        return mIcon.getFilename();
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean hasNotes() {
        // Notes made only of whitespace count as no notes.
        return mNotes != null && !mNotes.trim().matches("");
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public void setName(String name) {
        mSkill = name;
    }

    public void setCategory(String category) {
        // A null category leaves the previous value. Commas are stripped, so "Arts, Music" becomes
        // "Arts Music".
        if (category != null) {
            mCategory = category.replaceAll(",", ""); // Remove commas when adding category
        }
    }
}
