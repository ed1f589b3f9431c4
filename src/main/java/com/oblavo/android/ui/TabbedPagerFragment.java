package com.oblavo.android.ui;

import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.oblavo.android.R;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Enables paging with an action bar tab navigator.
 *
 * Inheriting from this class assumes a layout containing a ViewPager with id pager.
 */
public class TabbedPagerFragment extends ActionBarBaseActivity2 {

    @Inject
    public PreferenceService settings;

    @InjectView(R.id.pager)
    protected ViewPager pager;

    /**
     * Starts at 0, so selectPage(0) does nothing until another page has been chosen.
     */
    protected int currentPage;

    private PagesAdapter pagesAdapter;
    private final TabListener tabListener = new TabListener(this);
    private final PageChangeListener pageChangeListener = new PageChangeListener(this);
    private final TabHost.OnTabChangeListener tabChangeListener = new TabChangeListener(this);

    /**
     * Main entry point into this class
     *
     * @param adapter the PagerAdapter to connect the pager and tabs
     */
    protected void setPagesAdapter(PagesAdapter adapter) {
        // Can be called again with a new adapter; the tabs are rebuilt from scratch each time.
        pagesAdapter = adapter;

        // Standard Android way of adding tabs
        tabListener.suppressSelection = true; // Necessary to prevent onTabSelected when add tabs
        ActionBar bar = getSupportActionBar();
        if (bar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        // Clears earlier tabs so repeated calls don't duplicate them. Tabs are added in adapter
        // order, so tab i always maps to page i.
        bar.removeAllTabs();
        for (int i = 0; i < pagesAdapter.getCount(); i++) {
            addTab(pagesAdapter.getPageIconId(i), pagesAdapter.getPageTitle(i));
        }
        tabListener.suppressSelection = false;

        // Initialize pager
        pager.setAdapter(pagesAdapter);
        // The pager is wired only after the tabs exist and suppression is lifted, so page changes
        // always find a matching tab.
        pager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Points the shared currentPage variable and updates the ui page chooser
     * to match.
     *
     * @param page index of the currently selected
     * @param sync syncronize pager to match the new page number
     */
    protected void selectPage(int page, boolean sync) {
        // Returns early when the page is already current. This stops the tab and pager callbacks
        // from endlessly calling back into each other.
        if (page != currentPage) {
            currentPage = page;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                // The tab is reselected only when it differs, so a tab-driven call does not select
                // the same tab twice.
                if (page != actionBar.getSelectedNavigationIndex()) {
                    actionBar.setSelectedNavigationItem(page);
                }
            }

            if (sync) {
                syncPager();
            }
        }
    }

    /**
     * Synchronizes the pager with the shared currentPage variable and updates
     * the options menu to match.
     */
    protected void syncPager() {
        // Animates only when the pager is on another page. The options menu is refreshed either
        // way, so page-specific items update.
        if (pager.getCurrentItem() != currentPage) {
            pager.setCurrentItem(currentPage, true);
        }
        invalidateOptionsMenu();
    }

    private ActionBar.Tab addTab(int iconId, CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        ActionBar.Tab tab = actionBar.newTab();
        tab.setTabListener(tabListener);
        tab.setIcon(iconId);
        tab.setContentDescription(title);
        actionBar.addTab(tab);

        return tab;
    }

}
