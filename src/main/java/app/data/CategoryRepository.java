/*
 * Loads every category from the database in case-insensitive name order, then indexes them by id,
 * collects the top-level ones and links each child to its parent, so the tree can be walked from
 * getRootCategories. The getters return the live internal lists and map lookups, not copies.
 */
package app.data;

import android.annotation.SuppressLint;

import com.sytenor.csmobile.base.core.Category;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class CategoryRepository {

    private List<Category> allCategories = new ArrayList<>();
    private List<Category> rootCategories = new ArrayList<>();

    private HashMap<Integer, Category> categoriesById = new HashMap<>();

    public List<Category> getAllCategories() {
        return allCategories;
    }

    public Category getCategory(int categoryId) {
        return categoriesById.get(categoryId);
    }

    public List<Category> getRootCategories() {
        return rootCategories;
    }

    public void load(ConnectionSource connectionSource) throws SQLException {
        Dao dao = DaoManager.createDao(connectionSource, Category.class);

        // Ordering by lower(name) makes the order case-insensitive, and the root list and each
        // children list inherit it because both are filled in this order. Results are appended to
        // the existing collections, which are never cleared here.
        allCategories.addAll(dao.queryBuilder().orderByRaw("lower(name) asc").query());

        for (Category category : allCategories) {
            categoriesById.put(category.getId(), category);

            if (category.isTopLevel()) {
                rootCategories.add(category);
            }
        }

        // A second pass is needed because a child can sort before its parent, so every id must be
        // in the map before any parent is looked up.
        for (Category category : allCategories) {
            if (category.isTopLevel()) {
                continue;
            }

            Category parent = getCategory(category.getParentId());

            category.setParent(parent);
            parent.getChildren().add(category);
        }
    }

    public void uncheckAll() {
        for (Category category : allCategories) {
            category.setCheckedState(CheckState.UNCHECKED, false);
        }
    }
}
