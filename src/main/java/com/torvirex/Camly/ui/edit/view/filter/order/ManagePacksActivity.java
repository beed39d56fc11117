/*
 * Lets the user reorder filter packs by dragging and mark them removed by swiping, then persists
 * the result. On each resume the packs stored in SettingsApp are wrapped in ItemWrappers and shown
 * through FiltersAdapter in an ItemListViewOrder, and the same list is rebuilt whenever the pack
 * broadcast arrives. Root touch events are fed to JBHorizontalSwipe, whose callback flags a row
 * deleted, tracks one pending deleted row and removes it once another row is swiped away. On
 * pause, stored packs missing from the non-deleted rows are removed through FilterStorage, and the
 * new order is saved and broadcast only if it changed.
 */
package com.torvirex.Camly.ui.edit.view.filter.order;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;

import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ButtonBottomView;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemAdapter;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemListViewOrder;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemWrapper;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.JBHorizontalSwipe;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.camlypro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user reorder filter packs by dragging and remove them by swiping.
 */
public class ManagePacksActivity extends BaseActivity {
    private final String TAG_LOG = "MainActivity";
    private final String TAG_BOTTOM_VIEW = "BottomView";
    /**
     * One list instance shared with the list view and the adapter; updateFilterPacks refills it in
     * place and updateFiltersListInSettings reads its order and deleted flags.
     */
    private ArrayList<ItemWrapper> mItemWrappers;
    /**
     * Set when a different row is swiped away while mPrevDeletedItemWrapper is pending, telling
     * the end of the fade to remove that earlier row.
     */
    private boolean mRemovePrevDeleted;
    /**
     * The last row swiped into its deleted state that still shows its undo view; cleared on undo,
     * on swiping it back, or when removeUndoRow removes its view.
     */
    private ItemWrapper mPrevDeletedItemWrapper;
    private ItemListViewOrder mFiltersListView;
    private JBHorizontalSwipe mJBHorizontalSwipe;
    private ViewGroup mSwipedViewGroup;
    private ItemAdapter mFiltersAdapter;
    private Context mContext;

    public ManagePacksActivity() {
        mItemWrappers = new ArrayList<ItemWrapper>();
    }

    /**
     * Reloads the list when the pack broadcast arrives; registered only between onResume and
     * onPause.
     */
    private BroadcastReceiver filterUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFilterPacks();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering throws if onResume failed before registering, hence the catch; doing
            // it before saving keeps this activity from receiving the broadcast that
            // updateFiltersListInSettings sends.
            unregisterReceiver(filterUpdate);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        updateFiltersListInSettings();
        super.onPause();
    }

    private void updateFiltersListInSettings() {
        ArrayList<FilterPack> filterPacks = new ArrayList<>();
        if (mItemWrappers != null) {
            // mContext is assigned in onCreate, which runs before any onPause.
            SettingsApp app = new SettingsApp(mContext);
            List<FilterPack> oldPacks = app.getFilterPacks();
            // Example with stored [A, B, C] and rows A, B flagged deleted, C: isPackExist is false
            // only for B, so B is passed to FilterStorage.removeFilter. An empty row list makes
            // every stored pack count as missing.
            for (FilterPack packOld : oldPacks) {
                boolean isExistFilterPack = isPackExist(mItemWrappers, packOld);
                if (!isExistFilterPack) {
                    deletePack(packOld);
                }
            }
            // Non-deleted packs are collected in mItemWrappers order, which carries any
            // reordering.
            for (ItemWrapper item : mItemWrappers) {
                if ((item != null) && (item.object instanceof FilterPack)) {
                    FilterPack pack = (FilterPack) item.object;
                    if (!item.deleted) {
                        filterPacks.add(pack);
                    }
                }
            }
            // Writes and broadcasts only on a change: stored [A, B, C] against [B, A, C] differs
            // at index 0 and is saved, while identical id sequences skip both steps.
            if (!isPacksEquals(oldPacks, filterPacks)) {
                app.setFilterPacks(filterPacks);
                sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
            }
        }
    }

    private boolean isPackExist(ArrayList<ItemWrapper> mItemWrappers, FilterPack pack) {
        if ((mItemWrappers == null) || (mItemWrappers.size() <= 0) || (pack == null)) {
            return false;
        }
        for (ItemWrapper item : mItemWrappers) {
            if (item.object instanceof FilterPack) {
                FilterPack itemFilterPack = (FilterPack) item.object;
                // Ids match ignoring case; a matching row flagged deleted does not count, so a
                // swiped-away pack is treated as gone.
                if (itemFilterPack.getId().equalsIgnoreCase(pack.getId())) {
                    if (!item.deleted) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isPacksEquals(List<FilterPack> oldPacks, ArrayList<FilterPack> filterPacks) {
        if ((oldPacks == null) || (filterPacks == null) || (filterPacks.size() != oldPacks.size())) {
            return false;
        }
        for (int i = 0; i < oldPacks.size(); i++) {
            FilterPack packOld = oldPacks.get(i);
            FilterPack packNew = filterPacks.get(i);

            // A null id on either side is treated as a match for that position.
            if ((packOld.getId() != null) && (packNew.getId() != null) && !packOld.getId().equalsIgnoreCase(packNew.getId())) {
                return false;
            }
        }
        return true;
    }

    private void deletePack(final FilterPack pack) {
        new FilterStorage().removeFilter(pack, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the swipe detector except move events while isHoverCellEnable() is
        // true, so a dragged row is not also swiped; normal dispatch always follows.
        // mFiltersListView is assigned in updateFilterPacks, run from onResume.
        if (!mFiltersListView.isHoverCellEnable() || (ev.getAction() != MotionEvent.ACTION_MOVE)) {
            if (mJBHorizontalSwipe != null) {
                mJBHorizontalSwipe.onRootDispatchTouchEventListener(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public static void show(Context context) {
        Intent intent = new Intent(context, ManagePacksActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_manage);

        mContext = this;

        // The ijbHorizontalSwipe field is already set here because field initializers run at
        // construction, before onCreate.
        mJBHorizontalSwipe = new JBHorizontalSwipe(ijbHorizontalSwipe);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.ManagePacks");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If updateFilterPacks throws, the receiver is never registered and the catch in onPause
        // absorbs the failed unregister.
        try {
            updateFilterPacks();

            registerReceiver(filterUpdate, new IntentFilter("com.torvirex.Camly.ui.edit.PACK_BY"));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void updateFilterPacks() {
        // Clearing in place keeps the same list object that the view and earlier adapters were
        // given.
        mItemWrappers.clear();
        SettingsApp app = new SettingsApp(this);
        List<FilterPack> filters = app.getFilterPacks();

        if ((filters != null) && (filters.size() > 0)) {
            for (int i = 0; i < filters.size(); i++) {
                FilterPack filterPack = filters.get(i);
                if (filterPack != null) {
                    // The wrapper index is the position in the stored list, so skipped null
                    // entries leave gaps: [A, null, C] yields indexes 0 and 2.
                    mItemWrappers.add(new ItemWrapper(i, filterPack, isPackDeletable(filterPack)));
                }
            }
        }
        mFiltersListView = (ItemListViewOrder) findViewById(R.id.lvPersons);
        mFiltersListView.setItemList(mItemWrappers);

        // The list is bound to a fresh adapter on every reload.
        mFiltersAdapter = new FiltersAdapter(this, mItemWrappers, mJBHorizontalSwipe, mFiltersListView, new ItemAdapter.IListItemControls() {
            @Override
            public void onUndoClicked(View viewBottomPrev) {
                // After undo nothing is pending removal, so both trackers are reset.
                mRemovePrevDeleted = false;
                mPrevDeletedItemWrapper = null;
            }
        });
        mFiltersListView.setAdapter(mFiltersAdapter);

        mFiltersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ItemWrapper item = (ItemWrapper) view.getTag();
            }
        });
        mFiltersListView.setVerticalScrollCallback(new ItemListViewOrder.IVerticalScrollCallback() {
            @Override
            public void onVerticalScroll() {
            }
        });
        mFiltersListView.setDragListener(new ItemListViewOrder.onDragListener() {
            @Override
            public void onDradCellStart() {
                // Starting a drag removes any row still showing undo before the order changes.
                removeUndoRow();
            }

            @Override
            public void onDradCellEnd() {

            }
        });
    }

    private void removeUndoRow() {
        if (mPrevDeletedItemWrapper != null) {
            // The adapter position becomes a child index relative to the first visible row, for
            // example position 7 with first visible 5 gives child 2; getChildAt returns null when
            // that row is off screen, and the pending state is then kept.
            int index = mFiltersAdapter.getPosition(mPrevDeletedItemWrapper);
            View viewPrevDeleted = mFiltersListView.getChildAt(index - mFiltersListView.getFirstVisiblePosition());
            if (viewPrevDeleted != null) {
                mFiltersAdapter.animateRemoval(viewPrevDeleted);
                mRemovePrevDeleted = false;
                mPrevDeletedItemWrapper = null;
            }
            mFiltersListView.externalUpdate();
        }
    }

    private JBHorizontalSwipe.IJBHorizontalSwipe ijbHorizontalSwipe = new JBHorizontalSwipe.IJBHorizontalSwipe() {
        @Override
        public void onReposition(float deltaX, boolean isPause, float totalDeltaX) {
        }

        @Override
        public void onTopViewVisibilityChange(View vVisible, boolean isTopViewVisible) {
            // The swiped view's parent is the row, whose tag holds its ItemWrapper; a hidden top
            // view means the row is now deleted.
            mSwipedViewGroup = (ViewGroup) vVisible.getParent();
            final ItemWrapper item = (ItemWrapper) mSwipedViewGroup.getTag();

            // for model change for persistence
            item.deleted = !isTopViewVisible;

            // Reset on every swipe so only the current swipe can request removal of the previous
            // row.
            mRemovePrevDeleted = false;
            vVisible.setPressed(false);
            mFiltersListView.setPressed(false);
            if ((item == mPrevDeletedItemWrapper) && !item.deleted) {
                mPrevDeletedItemWrapper = null;
            }
            if (item.deleted) {
                // Example: A is pending and B is swiped away, so the flag is set; after the fade A
                // is removed and B becomes pending.
                if ((mPrevDeletedItemWrapper != null) && (item != mPrevDeletedItemWrapper)) {
                    mRemovePrevDeleted = true;
                }
            }
            final View viewBottom = mSwipedViewGroup.findViewWithTag(TAG_BOTTOM_VIEW);

            ButtonBottomView btnUndo = (ButtonBottomView) viewBottom.findViewById(R.id.btnUndo);
            mFiltersAdapter.onItemSwiped(item, btnUndo);

            // Animations

            if (Build.VERSION.SDK_INT >= 11) {
                // The bottom view fades in over 300 ms on delete and out on restore, and the
                // pending-row bookkeeping runs only when the fade ends.
                PropertyValuesHolder pvhAlphaCurrent;

                if (item.deleted) {
                    pvhAlphaCurrent = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
                } else {
                    pvhAlphaCurrent = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
                }
                // creating  animator
                ObjectAnimator animatorView = ObjectAnimator.ofPropertyValuesHolder(viewBottom, pvhAlphaCurrent);
                animatorView.setInterpolator(new LinearInterpolator());
                animatorView.setDuration(300);
                animatorView.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mRemovePrevDeleted) {
                            int index = mFiltersAdapter.getPosition(mPrevDeletedItemWrapper);
                            // A previous row outside the visible range has no child view, so it is
                            // removed from the adapter directly; a visible one is removed with its
                            // animation.
                            boolean fvp = (index >= mFiltersListView.getFirstVisiblePosition());
                            boolean lvp = (index <= mFiltersListView.getLastVisiblePosition());

                            if (!(fvp && lvp)) {
                                mFiltersAdapter.remove(mPrevDeletedItemWrapper);
                            } else {
                                View viewPrevDeleted = mFiltersListView.getChildAt(index - mFiltersListView.getFirstVisiblePosition());
                                if (viewPrevDeleted != null) {
                                    mFiltersAdapter.animateRemoval(viewPrevDeleted);
                                }
                            }
                        }
                        if (item.deleted) {
                            mPrevDeletedItemWrapper = item;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animatorView.start();

            } else {

                // Without animation support the same bookkeeping runs at once.
                if (mRemovePrevDeleted) {
                    int index = mFiltersAdapter.getPosition(mPrevDeletedItemWrapper);
                    boolean fvp = (index >= mFiltersListView.getFirstVisiblePosition());
                    boolean lvp = (index <= mFiltersListView.getLastVisiblePosition());
                    if (!(fvp && lvp)) {
                        mFiltersAdapter.remove(mPrevDeletedItemWrapper);
                    } else {
                        View viewPrevDeleted = mFiltersListView.getChildAt(index - mFiltersListView.getFirstVisiblePosition());
                        if (viewPrevDeleted != null) {
                            mFiltersAdapter.animateRemoval(viewPrevDeleted);
                        }
                    }
                }
                if (item.deleted) {
                    mPrevDeletedItemWrapper = item;
                }
            }
        }
    };

    /**
     * Packs with id exactly "0" or "1" get false; any other id, a null id or a null pack gets
     * true. contains compares with equals, so this check is case sensitive, unlike the id matching
     * elsewhere.
     */
    private boolean isPackDeletable(FilterPack filterPack) {
        List<String> ids = new ArrayList<>();
        ids.add("0");
        ids.add("1");
        if (filterPack == null) {
            return true;
        }
        if (filterPack.getId() == null) {
            return true;
        }
        boolean state = ids.contains(filterPack.getId());

        return state ? false : true;
    }
}
