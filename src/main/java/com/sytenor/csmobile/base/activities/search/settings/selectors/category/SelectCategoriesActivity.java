/*
 * Lets the user pick categories from a tree, one level at a time, and returns the picked ids.
 * Check state lives on the Category objects in the shared repository. start() clears every mark
 * and pre-checks the given categories, row taps toggle them, and Done or Back at the root collects
 * the checked ids into "resultObjectIds" with RESULT_OK. currentCategory holds the level shown,
 * with null meaning the root list. Only navigateTo changes it, and it keeps the title, the adapter
 * items and the scroll position in step.
 */
package com.sytenor.csmobile.base.activities.search.settings.selectors.category;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenor.csmobile.base.core.Category;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewResIds;
import app.resources.CsMobileApp;

import app.billing.BillingActivity;

import app.data.CheckState;

import selection.SelectionAdapter;
import places.PlaceSuggestAdapter;
import ui.UiHelper;

public class SelectCategoriesActivity extends BillingActivity {

    /**
     * The marks are set here on shared objects before launch, so callers use this rather than a
     * bare intent. The same ids also go into the "preCheckedCategories" extra.
     */
    public static void start(Activity activity, int requestCode, List<Category> preChecked) {
        CsMobileApp.getInstance().getCategoryRepository().uncheckAll();

        int[] ids = new int[preChecked.size()];
        for (int i = 0; i < preChecked.size(); i++) {
            ids[i] = preChecked.get(i).getId();
            preChecked.get(i).setCheckedState(CheckState.CHECKED, true);
        }

        Intent intent = new Intent(activity, SelectCategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("preCheckedCategories", ids);
        activity.startActivityForResult(intent, requestCode);
    }

    private Category currentCategory;

    private SelectionAdapter adapter;
    private TextView titleView;
    private ListView listView;

    /**
     * Depth-first. A CHECKED node adds only its own id and is not descended, so a fully checked
     * parent with three children yields one id. SEMI_CHECKED descends into the children, and any
     * other state adds nothing.
     */
    private static void collectCheckedIds(Category category, List<Integer> out) {
        if (category.getCheckState().equals(CheckState.CHECKED)) {
            out.add(category.getId());
        } else if (category.getCheckState().equals(CheckState.SEMI_CHECKED)) {
            for (Category cat : category.getChildren()) {
                collectCheckedIds(cat, out);
            }
        }
    }

    /**
     * Walks the roots in order and returns an empty array when nothing is checked.
     */
    private int[] getCheckedIds() {
        List<Integer> checked = new ArrayList<>();
        List<Category> top = CsMobileApp.getInstance().getCategoryRepository().getRootCategories();

        for (Category category : top) {
            collectCheckedIds(category, checked);
        }

        int[] ints = new int[checked.size()];
        for (int i = 0; i < checked.size(); i++) {
            ints[i] = checked.get(i);
        }
        return ints;
    }

    /**
     * Toggles the Category held in the tapped row's tag and redraws the list so the new marks
     * show.
     */
    public void OnToggleCheckedState(View view) {
        Category item = (Category)view.getTag();
        item.toggleChecked();
        adapter.notifyDataSetChanged();
    }

    /**
     * Back climbs one level and scrolls to the category just left. At the root it finishes with
     * the result, the same as Done.
     */
    @Override
    public void onBackPressed() {
        if (currentCategory != null) {
            navigateTo(currentCategory.getParent(), currentCategory);
        } else {
            onDoneClick(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.SELECT_CATEGORIES);
        // Asks for the soft keyboard to show when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        PlaceSuggestAdapter<Category> suggestAdapter = new PlaceSuggestAdapter<>(this,
                CsMobileApp.getInstance().getCategoryRepository().getAllCategories());

        adapter = new SelectionAdapter(this, CsMobileApp.getInstance().getCategoryRepository().getRootCategories());

        titleView = findViewById(ViewResIds.TITLE);
        listView = findViewById(ViewResIds.LIST);
        listView.setAdapter(adapter);

        // Every session starts at the root list.
        currentCategory = null;
        navigateTo(null, null);

        UiHelper.initialize(this);
    }

    public void onDoneClick(View view) {
        // view may be null because onBackPressed calls this directly.
        Intent intent = new Intent();
        intent.putExtra("resultObjectIds", getCheckedIds());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * selected is the row to scroll to. If it is not among the items, indexOf yields -1.
     */
    private void navigateTo(Category category, Category selected) {
        currentCategory = category;

        List<Category> items;
        if (currentCategory != null) {
            items = category.getChildren();
            adapter.setItems(items);
            titleView.setText(currentCategory.getName());

        } else {
            items = CsMobileApp.getInstance().getCategoryRepository().getRootCategories();
            adapter.setItems(items);
            titleView.setText("Top level categories");
        }
        adapter.notifyDataSetChanged();

        // A null selected, as on first load, leaves the scroll position alone.
        if (selected != null) {
            int position = items.indexOf(selected);
            listView.setSelection(position);
        }
    }

    public void onItemClick(View view) {
        Category item = (Category)view.getTag();
        // A row with children opens its level, scrolled to the child findCheckedChild returns. A
        // leaf toggles its check instead.
        if (!item.getChildren().isEmpty()) {
            navigateTo(item, item.findCheckedChild());
        } else {
            OnToggleCheckedState(view);
        }
    }

    public void onUpClick(View view) {
        // Unlike Back, Up at the root only shows a toast and keeps the screen open.
        if (currentCategory != null) {
            navigateTo(currentCategory.getParent(), currentCategory);
        } else {
            Toast.makeText(this, "This is the top level.", Toast.LENGTH_SHORT).show();
        }
    }
}
