/*
 * Builds a two-tab dialog that creates a new reward or edits a stored one, saves it through
 * DatabaseAdapter and reports the result to a listener. onCreate reads the reward id and starting
 * category from the arguments and restores the target request code. onCreateDialog then inflates
 * one layout holding both pages, which RewardEditorPagerAdapter hands to the ViewPager by looking
 * them up in mView. It also wires the quantity, cost, icon and category controls, and fills them
 * from the database when the id is positive. Icon picks arrive either by fragment result or by
 * onIconSelected, and both end in loadIcon. The OK button builds a Reward from the fields, updates
 * or inserts it, and passes it with the earlier category to the target fragment or to the
 * activity.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Implements the icon listener so a picked icon can also arrive by direct callback, in addition to
 * the fragment result registered in onCreateDialog.
 */
public class RewardEditorDialogFragment extends DialogFragment implements IconSelectDialogFragment.OnIconSelectedListener {
    /**
     * When this is the target request code, the saved reward goes to the target fragment instead
     * of the activity; it is also put into the icon picker's arguments under "request".
     */
    public static final int REQUEST_REWARD = 1;

    /**
     * Keys for the target request code and the current icon string, which are kept across
     * recreation by onSaveInstanceState.
     */
    private static final String STATE_REQUEST_CODE = "state_request_code";
    private static final String STATE_ICON = "state_icon";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_REWARD_ID = "rewardId";
    private static final String ARG_CATEGORY = "arg_category";

    /**
     * Page positions shared by instantiateItem and getPageTitle in RewardEditorPagerAdapter;
     * TAB_COUNT must equal the number of positions those switches handle.
     */
    private static final int TAB_DETAILS = 0;
    private static final int TAB_OPTIONS = 1;

    private static final int TAB_COUNT = 2;

    /**
     * Current icon filename, with empty meaning no icon; only loadIcon and the clear button write
     * it, and its value is stored in the reward on save.
     */
    private String mRewardIcon = "";

    /**
     * Zero or negative means a new reward is being added; a positive id loads that reward from the
     * database.
     */
    private long mRewardId;

    private TabLayout mTabLayout;
    private ViewPager mRewardEditorViewPager;

    private EditText mRewardNameEditText;
    private EditText mRewardDescriptionEditText;
    private EditText mRewardCostEditText;
    private CheckBox mRewardUnlimitedCheckbox;
    private EditText mRewardQuantityEditText;
    private ImageButton mIncreaseRewardQuantityImageButton;
    private ImageButton mDecreaseRewardQuantityImageButton;
    private CheckBox mAddsToInventoryCheckBox;
    private CheckBox mIncreaseRewardCostCheckBox;
    private EditText mRewardCostIncreaseEditText;
    private ImageView mRewardIconImageView;
    private ImageView mRewardIconClearImageView;

    private AutoCompleteTextView mCategoryAutoCompleteTextView;
    private ImageButton mCategoryClearButton;

    /**
     * Root of the inflated layout; both pager pages are found inside it rather than inflated by
     * the adapter.
     */
    private View mView;

    /**
     * Non-null after an existing reward loads; the OK handler uses this to choose update over
     * insert, and sets it to the new reward when adding so the listener always receives one.
     */
    private Reward mReward;
    private DatabaseAdapter mDatabaseAdapter;

    /**
     * Category before editing, handed to the listener; it stays null when adding unless a starting
     * category was applied, in which case it is empty.
     */
    private String mOldCategory;
    private String mCategory;
    /**
     * Non-blank category names from the database, shared by every adapter that getCategoryAdapter
     * builds.
     */
    private ArrayList<String> mCategories;
    private ArrayAdapter<String> mCategoryAdapter;


    private String TAG = "RewardEditDialogFragment";

    public RewardEditorDialogFragment() {
        //required empty constructor
    }

   /**
    * Stores the id and starting category in the arguments so they survive recreation; pass 0 to
    * add a reward, and the category is used only in that case.
    */
   public static RewardEditorDialogFragment newInstance(long rewardId, String category) {
       RewardEditorDialogFragment rewardEditDialogFragment = new RewardEditorDialogFragment();
       Bundle bundle = new Bundle();
       bundle.putLong(ARG_REWARD_ID, rewardId);
       bundle.putString(ARG_CATEGORY, category);
       rewardEditDialogFragment.setArguments(bundle);
       return rewardEditDialogFragment;
   }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read before the target is cleared below, because clearing passes -1 as the request code.
        outState.putInt(STATE_REQUEST_CODE, getTargetRequestCode());
        outState.putString(STATE_ICON, mRewardIcon);
        //detach from the target fragment; the request code is restored in onCreate
        setTargetFragment(null, -1);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            mRewardId = getArguments().getLong(ARG_REWARD_ID);
            mCategory = getArguments().getString(ARG_CATEGORY);
        }
        // With saved state, the request code comes back with a null target fragment, so
        // getTargetRequestCode still picks the same reply branch in the OK handler.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_REQUEST_CODE)) {
            int requestCode = savedInstanceState.getInt(STATE_REQUEST_CODE);
            setTargetFragment(null, requestCode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Listens on the activity's fragment manager, the same one the icon picker is shown on;
        // passing this as lifecycle owner removes the listener when this fragment is destroyed.
        fragmentManager.setFragmentResultListener(
                "setIconFromEditor",
                this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        // The result carries the icon id under "id" and the filename under "icon";
                        // it is rebuilt into a MissionIcon so it takes the same path as a direct
                        // onIconSelected call.
                        long iconId = result.getLong("id");
                        MissionIcon missionIcon = new MissionIcon(result.getString("icon"));
                        onIconSelected(iconId,missionIcon);
                    }
                }
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // Opened once here and used both for the category list now and for saving from the OK
        // button later.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        mView = layoutInflater.inflate(R.layout.fragment_dialog_reward_edit,null);

        mTabLayout = mView.findViewById(R.id.rewardEditorTabsLayout);
        mRewardEditorViewPager = mView.findViewById(R.id.rewardEditorViewPager);
        mRewardEditorViewPager.setAdapter(new RewardEditorPagerAdapter());

        mTabLayout.setupWithViewPager(mRewardEditorViewPager);
        mTabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));

        // Posted so it runs after layout, when the pager has created its first page; the pager's
        // height is then fixed to that page measured with unspecified specs, and the options page
        // shares that height.
        mRewardEditorViewPager.post(new Runnable() {
            @Override
            public void run() {
                View view = mRewardEditorViewPager.getChildAt(0);
                if(view != null) {
                    int widthMeasureSpec = View.MeasureSpec.UNSPECIFIED;
                    int heightMeasureSpec = View.MeasureSpec.UNSPECIFIED;
                    view.measure(widthMeasureSpec,heightMeasureSpec);
                    int height = view.getMeasuredHeight();
                    ViewGroup.LayoutParams layoutParams = mRewardEditorViewPager.getLayoutParams();
                    layoutParams.height = height;

                    mRewardEditorViewPager.setLayoutParams(layoutParams);
                }
            }
        });

        mRewardNameEditText = mView.findViewById(R.id.rewardTitleEditText);
        mRewardDescriptionEditText = mView.findViewById(R.id.rewardDescriptionEditText);
        mRewardDescriptionEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mRewardCostEditText = mView.findViewById(R.id.rewardCostEditText);
        // Starts the cost at 0 using append, so the cursor sits after the digit; when editing, it
        // is replaced below.
        mRewardCostEditText.append(String.valueOf(0));
        // Clearing and then requesting focus on every tap makes the field go through focus again
        // even when it already has focus.
        mRewardCostEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
                v.requestFocus();
            }
        });
        mRewardCostEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mRewardQuantityEditText = mView.findViewById(R.id.rewardQuantityEditText);
        // New rewards start with a quantity of 1.
        mRewardQuantityEditText.append((String.valueOf(1)));
        mRewardQuantityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
                v.requestFocus();
            }
        });
        mRewardQuantityEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mIncreaseRewardQuantityImageButton = mView.findViewById(R.id.increaseRewardQuantityImageButton);
        mIncreaseRewardQuantityImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantityText = mRewardQuantityEditText.getText().toString();
                // An empty field counts as 0, so the first tap on an empty field gives 1; the text
                // is cleared and appended so the cursor ends after the number.
                int rewardQuantity = Integer.valueOf(quantityText.isEmpty() ? "0" : quantityText);
                mRewardQuantityEditText.setText("");
                mRewardQuantityEditText.append(String.valueOf(rewardQuantity + 1));
            }
        });

        mDecreaseRewardQuantityImageButton = mView.findViewById(R.id.decreaseRewardQuantityImageButton);
        mDecreaseRewardQuantityImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantityText = mRewardQuantityEditText.getText().toString();
                int rewardQuantity = Integer.valueOf(quantityText.isEmpty() ? "0" : quantityText);
                // The count stops at 0: 1 becomes 0, and a further tap on 0 or on an empty field
                // changes nothing.
                if(rewardQuantity > 0) {
                    mRewardQuantityEditText.setText("");
                    mRewardQuantityEditText.append(String.valueOf(rewardQuantity - 1));
                }
            }
        });

        mRewardUnlimitedCheckbox = mView.findViewById(R.id.rewardUnlimitedCheckBox);
        // Ticking unlimited disables the quantity field and both buttons while keeping the typed
        // number, which the OK handler then ignores.
        mRewardUnlimitedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRewardQuantityEditText.setEnabled(!isChecked);
                mIncreaseRewardQuantityImageButton.setEnabled(!isChecked);
                mDecreaseRewardQuantityImageButton.setEnabled(!isChecked);

                if(!isChecked) {
                    String quantityText = mRewardQuantityEditText.getText().toString();
                    int quantity = Integer.valueOf(quantityText.isEmpty() ? "0" : quantityText);

                    // On unticking, an empty or zero quantity is rewritten as "0", so an empty
                    // field shows "0" and "5" is left as it is.
                    if(quantity == 0) {
                        mRewardQuantityEditText.setText("");
                        mRewardQuantityEditText.append(String.valueOf(quantity));
                    }
                }
            }
        });

        mRewardIconImageView = mView.findViewById(R.id.shopItemIconImageView);

        mRewardIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch icon select dialog fragment
                String rewardName = mRewardNameEditText.getText().toString();
                // The picker is titled with the typed name, or with a default string when the name
                // is blank, and it always gets reward id 0.
                if(rewardName.trim().isEmpty()) {
                    rewardName = getString(R.string.select_reward_icon);
                }

                long rewardId = 0;
                IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment.newInstance(
                                                                    rewardId,
                                                                    rewardName);
                // Adds "request" and "source" to the bundle newInstance already set, so the id and
                // name given there are kept.
                Bundle args = iconSelectDialogFragment.getArguments();
                args.putInt("request", REQUEST_REWARD);
                args.putString("source", "editor");
                iconSelectDialogFragment.setArguments(args);
                // Shown on the activity's fragment manager, where the "setIconFromEditor" listener
                // above waits for its result.
                iconSelectDialogFragment.show(getActivity().getSupportFragmentManager(),
                        "select_reward_icon_dialog");
            }
        });

        mRewardIconClearImageView = mView.findViewById(R.id.rewardIconClearImageView);
        mRewardIconClearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes each step of loadIcon: empties the icon, hides this button and shows the
                // placeholder at 0.54 alpha.
                mRewardIcon = "";
                mRewardIconClearImageView.setVisibility(View.GONE);
                mRewardIconImageView.setImageResource(R.drawable.ic_collections_white_36dp);
                mRewardIconImageView.setAlpha(0.54f);
            }
        });

        // Hidden at start; only loadIcon shows it, so it appears only while an icon is set.
        mRewardIconClearImageView.setVisibility(View.GONE);

        mAddsToInventoryCheckBox = mView.findViewById(R.id.addsToInventoryCheckBox);

        mIncreaseRewardCostCheckBox = mView.findViewById(R.id.increaseRewardCostCheckBox);
        mRewardCostIncreaseEditText = mView.findViewById(R.id.rewardCostIncreaseEditText);
        // The increase field is off until the checkbox is ticked; when editing, both are set again
        // from the stored reward.
        mIncreaseRewardCostCheckBox.setChecked(false);
        mRewardCostIncreaseEditText.setEnabled(false);
        mRewardCostIncreaseEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
                v.requestFocus();
            }
        });
        mRewardCostIncreaseEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mIncreaseRewardCostCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRewardCostIncreaseEditText.setEnabled(isChecked);
                // When ticked, focus moves into the increase field and the soft keyboard is
                // requested for it, so the value can be typed at once.
                if (isChecked && mRewardCostIncreaseEditText.isEnabled()) {
                    mRewardCostIncreaseEditText.clearFocus();
                    mRewardCostIncreaseEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mRewardCostIncreaseEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        mCategoryAutoCompleteTextView = mView.findViewById(R.id.rewardCategoryInput);
        mCategoryAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ArrayList<String> databaseRewardCategories = mDatabaseAdapter.getRewardCategories();
        mCategories = new ArrayList<>();
        for(String s : databaseRewardCategories) {
            // Null and blank names are dropped, so suggestions show only real category names.
            if(s != null && !s.trim().equals("")) {
                mCategories.add(s);
            }
        }
        mCategoryAdapter = getCategoryAdapter();
        // Suggestions start after the first typed character.
        mCategoryAutoCompleteTextView.setThreshold(1);
        mCategoryAutoCompleteTextView.setAdapter(mCategoryAdapter);

        ImageButton showCategoriesButton = mView.findViewById(R.id.showCategoriesButton);
        showCategoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh adapter over the same list is set before showDropDown, so the dropdown
                // starts from the unfiltered list rather than what earlier typing left.
                mCategoryAdapter = getCategoryAdapter();
                mCategoryAutoCompleteTextView.setAdapter(mCategoryAdapter);
                mCategoryAutoCompleteTextView.showDropDown();
            }
        });

        mCategoryClearButton = mView.findViewById(R.id.clearCategoryButton);
        mCategoryClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCategoryAutoCompleteTextView.setText("");
                // Tells the current adapter to refresh its list after the text is cleared.
                mCategoryAdapter.notifyDataSetChanged();
            }
        });
        // Tints the clear icon white against the bar colour.
        mCategoryClearButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        if (mRewardId > 0) {
            //editing an existing reward
            String dialogTitle = getString(R.string.edit_reward);

            // If getReward returns null, the fields keep their new-reward defaults and mReward
            // stays null, so OK will insert a new reward.
            mReward = mDatabaseAdapter.getReward(mRewardId);
            if (mReward != null) {
                mRewardNameEditText.append(mReward.getName());
                mRewardDescriptionEditText.append(mReward.getDescription().trim());

                // The quantity is cleared first; an UNLIMITED reward leaves it empty and ticks the
                // checkbox, whose listener disables the quantity controls.
                mRewardQuantityEditText.setText("");
                if(mReward.getQuantityAvailable() == Reward.UNLIMITED) {
                    //unlimited quantity
                    mRewardUnlimitedCheckbox.setChecked(true);
                } else {
                    mRewardQuantityEditText.append(String.valueOf(mReward.getQuantityAvailable()));
                }

                mRewardCostEditText.setText("");
                mRewardCostEditText.setText(String.valueOf(mReward.getCost()));

                // With no stored icon, the placeholder and hidden clear button stay as set above.
                if(!mReward.getIcon().isEmpty()) {
                    loadIcon(mReward.getIcon());
                }

                mIncreaseRewardCostCheckBox.setChecked(mReward.isCostIncrementing());
                mRewardCostIncreaseEditText.setEnabled(mIncreaseRewardCostCheckBox.isChecked());
                // The increase text is filled only when the reward increments and its increment is
                // not negative; otherwise the field stays empty, which saves as 0.
                if(mReward.isCostIncrementing() && mReward.getCostIncrement() >= 0) {
                    mRewardCostIncreaseEditText.setText(String.valueOf(mReward.getCostIncrement()));
                }

                mAddsToInventoryCheckBox.setChecked(mReward.addsToInventory());

                mCategoryAutoCompleteTextView.setText(mReward.getCategory());
                // Remembered so the listener can be given the category the reward had before this
                // edit.
                mOldCategory = mReward.getCategory();
            }
        } else {
            //adding a new reward
            String dialogTitle = getString(R.string.add_reward);

            // A starting category is applied only if it is not the localized or English "all" or
            // "none", compared ignoring case; for example "None" is skipped and "Health" is filled
            // in.
            if (mCategory != null && !mCategory.equalsIgnoreCase(getActivity().getString(R.string.all))
                    && !mCategory.equalsIgnoreCase(getActivity().getString(R.string.none))
                    && !mCategory.equalsIgnoreCase("all")
                    && !mCategory.equalsIgnoreCase("none")) {
                mCategoryAutoCompleteTextView.setText(mCategory);
                mOldCategory = "";
            }
        }

        // The icon picked before the dialog was recreated replaces the stored one.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ICON)) {
            // Saved state wins over what was loaded: an empty saved icon is cleared through the
            // clear button's handler, otherwise the saved filename is loaded.
            if (savedInstanceState.getString(STATE_ICON).isEmpty()) mRewardIconClearImageView.performClick();
            else loadIcon(savedInstanceState.getString(STATE_ICON));
        }

        builder.setView(mView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String rewardName = mRewardNameEditText.getText().toString();
                String rewardDescription = mRewardDescriptionEditText.getText().toString();
                String rewardQuantityText = mRewardQuantityEditText.getText().toString();
                // A blank quantity saves as 0, and unlimited overrides any typed number with
                // Reward.UNLIMITED.
                int rewardQuantity = rewardQuantityText.trim().isEmpty() ? 0 : Integer.valueOf(rewardQuantityText);

                if(mRewardUnlimitedCheckbox.isChecked()) {
                    rewardQuantity = Reward.UNLIMITED;
                }

                String rewardCostText = mRewardCostEditText.getText().toString();
                // A blank cost saves as 0 and a negative cost is raised to 0, so "-5" is saved as
                // 0.
                int rewardCost = rewardCostText.trim().isEmpty() ? 0 : Integer.valueOf(rewardCostText);
                if(rewardCost < 0) {
                    rewardCost = 0;
                }

                boolean rewardCostIncreases = mIncreaseRewardCostCheckBox.isChecked();
                String rewardCostIncreaseText = mRewardCostIncreaseEditText.getText().toString();
                // The increase is read only while the checkbox is ticked; unticked, any text left
                // in the field saves as 0.
                int rewardCostIncrease = rewardCostIncreases && !rewardCostIncreaseText.trim().isEmpty() ? Integer.valueOf(rewardCostIncreaseText) : 0;

                boolean rewardAddsToInventory = mAddsToInventoryCheckBox.isChecked();

                String category = mCategoryAutoCompleteTextView.getText().toString();

                // Built on every save but stored only in the add branch; when editing, the loaded
                // mReward is changed field by field and that object is passed to editReward.
                Reward newReward = new Reward(rewardName,
                                     rewardDescription.trim(),
                                     rewardCost,
                                     rewardQuantity,
                                     mRewardIcon,
                                     rewardCostIncreases,
                                     rewardCostIncrease,
                                     rewardAddsToInventory);

                newReward.setCategory(getActivity(),category);

                //an existing reward was loaded when editing

                if(mReward != null) {
                    //update existing reward
                    //set values from editText if reward not null

                    mReward.setName(rewardName);
                    mReward.setDescription(rewardDescription);
                    mReward.setCost(rewardCost);
                    mReward.setQuantityAvailable(rewardQuantity);
                    mReward.setIcon(mRewardIcon);
                    // Only the edit branch stamps the update time.
                    mReward.setTimeUpdated(System.currentTimeMillis());
                    mReward.setIsCostIncrementing(rewardCostIncreases);
                    mReward.setCostIncrement(rewardCostIncrease);
                    mReward.setAddsToInventory(rewardAddsToInventory);
                    mReward.setCategory(getActivity(),category);

                    mDatabaseAdapter.editReward(mReward);
                    Toast.makeText(getActivity(), R.string.reward_updated,Toast.LENGTH_SHORT).show();

                } else {
                    //add new reward
                    mReward = newReward;
                    mDatabaseAdapter.addReward(newReward);
                    Toast.makeText(getActivity(), R.string.reward_added,Toast.LENGTH_SHORT).show();
                }

                // REQUEST_REWARD sends the result to the target fragment; any other code,
                // including 0 when none was set, sends it to the activity, which must then
                // implement OnRewardSavedListener.
                if(getTargetRequestCode() == REQUEST_REWARD) {
                    //return value to fragment
                    ((OnRewardSavedListener) getTargetFragment()).onRewardSaved(mReward,mOldCategory);
                } else {
                    //return dialog to activity
                    ((OnRewardSavedListener) getActivity()).onRewardSaved(mReward,mOldCategory);
                }

            }
        }).setNegativeButton(R.string.cancel,null);

        Dialog dialog = builder.create();
        // Only for a new reward, the window asks for the soft keyboard to be visible and the name
        // field requests it.
        if(mRewardId <= 0) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mRewardNameEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        return dialog;
    }

    /**
     * Each call wraps mCategories in a new plain ArrayAdapter using the platform single-line item
     * layout.
     */
    private ArrayAdapter<String> getCategoryAdapter() {
        return new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                mCategories);
    }

    /**
     * Filters by prefix, ignoring case, and falls back to every item when nothing matches, so the
     * dropdown is not empty for a non-empty list.
     */
    public class ShowAllArrayAdapter extends ArrayAdapter<String> implements Filterable {

        /**
         * mItems is what the list shows and stays empty until a filter runs; mOriginals is a copy
         * made once in the constructor, so later changes to the passed list are not seen.
         */
        ArrayList<String> mItems;
        ArrayList<String> mOriginals;

        public ShowAllArrayAdapter(@NonNull Context context, int resource, @NonNull ArrayList<String> objects) {
            super(context, resource, objects);

            this.mItems = new ArrayList<>();
            this.mOriginals = new ArrayList<>(objects);
        }

        @Override
        public int getCount() {
            if(mItems != null) {
                return mItems.size();
            }
            return 0;
        }

        @Override
        public String getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public Filter getFilter() {
            // performFiltering rewrites mItems directly, for example "he" keeps "Health" but not
            // "The Gym"; publishResults only notifies the list to redraw.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    int matchCount = 0 ;

                    mItems.clear();

                    if(mOriginals != null) {
                        if(mOriginals.size() > 0) {
                            for(int i = 0; i < mOriginals.size(); i++) {
                                String s = mOriginals.get(i);
                                if(s.toLowerCase()
                                        .startsWith(constraint.toString().toLowerCase())) {
                                    mItems.add(mOriginals.get(i));
                                    matchCount++;
                                }
                            }
                        }
                        //no match shows every category
                        if(matchCount == 0) {
                            mItems.clear();
                            mItems.addAll(mOriginals);
                        }
                        filterResults.values = mItems;
                        filterResults.count = mItems.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }
    }

    private void loadIcon(String icon) {
        // Full alpha replaces the 0.54 placeholder alpha set by the clear button.
        mRewardIconImageView.setAlpha(1.0f);

        MissionIcon.loadObjectIcon(getActivity(), new MissionIcon(icon),mRewardIconImageView,"");

        // Keeps the filename in mRewardIcon for saving and shows the clear button, the reverse of
        // the clear handler.
        mRewardIcon = icon;
        mRewardIconClearImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIconSelected(long id, MissionIcon icon) {
        //load icon
        loadIcon(icon.getFilename());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * categoryOld is the category before editing: empty or null when adding.
     */
    public interface OnRewardSavedListener {
        void onRewardSaved(Reward reward, String categoryOld);
    }

    /**
     * Returns pages that already exist inside mView instead of creating them, and instantiateItem
     * does not add them to the container.
     */
    public class RewardEditorPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem, so identity is
            // the match.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            int pageId = 0;

            switch (position) {
                case TAB_DETAILS:
                    pageId = R.id.rewardDetailsDialogPage;
                    break;
                case TAB_OPTIONS:
                    pageId = R.id.rewardOptionsDialogPage;
                    break;
            }

            View pageView = mView.findViewById(pageId);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            // Removes the page from the container the pager holds it in.
            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Positions beyond the two tabs get an empty title.
            String title = "";
            switch(position) {
                case TAB_DETAILS:
                    title = getActivity().getResources().getString(R.string.details);
                    break;
                case TAB_OPTIONS:
                    title = getActivity().getResources().getString(R.string.options);
                    break;
            }
            return title;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
