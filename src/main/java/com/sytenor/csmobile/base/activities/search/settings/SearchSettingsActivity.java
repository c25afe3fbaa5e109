/*
 * Edits one stored search campaign, which it looks up by the id that launch puts in the intent.
 * The editable fields are its name, keyword filter, flags, cities, categories, date range, page
 * count, auto-search interval and category-driven search options. onResume copies the campaign
 * into the widgets, and the refresh methods rebuild the dynamic lists from its settings. Each
 * click handler or dialog writes straight back into the campaign and then calls the matching
 * refresh, but text inputs and check boxes reach the campaign only through saveInputs, which runs
 * on pause and before a search starts. City and category pickers are separate activities whose
 * chosen ids come back through onActivityResult, and while the screen is resumed a repeating
 * runnable keeps the start button in step with the searching state.
 */
package com.sytenor.csmobile.base.activities.search.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.selectors.category.SelectCategoriesActivity;
import com.sytenor.csmobile.base.activities.search.settings.selectors.place.SelectPlaceActivity;
import com.sytenor.csmobile.base.core.Category;
import com.sytenor.csmobile.base.core.Place;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.properties.BooleanProperty;
import com.sytenor.csmobile.base.core.properties.ChoiceProperty;
import com.sytenor.csmobile.base.core.properties.MultiChoiceProperty;
import com.sytenor.csmobile.base.core.properties.NumberProperty;
import com.sytenor.csmobile.base.core.properties.PropertyBase;
import com.sytenor.csmobile.base.core.properties.PropertyGroup;
import com.sytenor.csmobile.base.core.properties.SingleChoiceProperty;
import com.sytenor.csmobile.base.core.properties.TextProperty;

import app.assertion.Preconditions;
import app.billing.BillingActivity;
import app.data.AppException;
import app.resources.AppIcons;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.ViewResIds;

import dialogs.NumberSelectionDialog;

import dialogs.DialogHelper;

import ui.UiHelper;

import app.storage.CampaignStorage;

import util.StringUtils;

import java.text.DateFormat;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every dialog opened here is shown through dialogManager, a field this class uses but does not
 * declare.
 */
public class SearchSettingsActivity extends BillingActivity {
    /**
     * The campaign being edited; it is set once in onCreate and checked non-null there, so every
     * other method dereferences it without a check.
     */
    private SearchCampaign searchCampaign;

    /**
     * Inflater used to build list rows and dialog bodies; onCreate obtains it before any refresh
     * method can run.
     */
    private LayoutInflater inflater;

    private ScrollView scrollView;
    private LinearLayout cityContainer;
    private TextView citiesLabel;
    private TextView citiesEmptyLabel;
    private LinearLayout categoryContainer;
    private TextView categoriesLabel;
    private TextView categoriesEmptyLabel;
    private EditText keywordInput;
    private EditText filterInput;
    private CheckBox imagesOnlyCheck;
    private CheckBox titlesOnlyCheck;
    private CheckBox skipIdenticalTitlesCheck;
    private Button pagesButton;
    private CheckBox daysCheck;
    private Button daysButton;
    private CheckBox dateFromCheck;
    private Button dateFromButton;
    private CheckBox dateUntilCheck;
    private Button dateUntilButton;
    private Switch autoSearchSwitch;
    private LinearLayout autoSearchContainer;
    private Button intervalButton;
    private Spinner intervalSpinner;
    private LinearLayout searchOptionsContainer;
    private LinearLayout propertiesContainer;
    private Button startButton;

    /**
     * Vertical scroll offset recorded in onPause and reapplied at the end of onResume, so
     * returning from a picker activity lands on the same part of the form.
     */
    private int scrollPosition = 0;

    /**
     * Created during construction on the main thread, so the runnables it posts touch views on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Polls every 500 ms while the activity is resumed: onResume starts it and onPause stops it
     * with removeCallbacks. Each run reposts itself, so calling run() directly also schedules a
     * further tick.
     */
    private Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            if (searchCampaign.isSearching()) {
                startButton.setCompoundDrawablesWithIntrinsicBounds(AppIcons.ic_stop, 0, 0, 0);
                startButton.setText("Stop Searching");
            } else {
                startButton.setCompoundDrawablesWithIntrinsicBounds(AppIcons.ic_start, 0, 0, 0);
                startButton.setText("Start Searching");
            }

            // These checks only ever disable; enabling happens in refreshDates and in the days
            // check listener. A button therefore greys out within half a second of its box being
            // unchecked.
            if (!daysCheck.isChecked())
                daysButton.setEnabled(false);
            if (!dateFromCheck.isChecked())
                dateFromButton.setEnabled(false);
            if (!dateUntilCheck.isChecked())
                dateUntilButton.setEnabled(false);

            handler.postDelayed(this, 500);
        }
    };

    /**
     * Builds, but does not show, an editor dialog matched to the property's runtime type. Each
     * branch writes the chosen value into the property and then calls refreshSearchOptions, so the
     * row shows the new value and its modified styling.
     */
    private AlertDialog createOptionDialog(final PropertyBase propertyBase) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(propertyBase.getCaption());
        dialogBuilder.setCancelable(true);
        // Default Cancel for every type; the number and text branches replace it with one that
        // also hides the soft keyboard.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        if (propertyBase instanceof NumberProperty) {
            // Inflated with a null root because the builder, not a parent view here, takes
            // ownership of the view.
            View view = inflater.inflate(LayoutIds.dialog_number_input, null, false);
            view.setTag(propertyBase);

            final EditText input = view.findViewById(ViewResIds.text_value);
            // Prefills the field with the current integer value, so a value of 5 shows as "5".
            input.setText(String.valueOf(propertyBase.getIntValue()));

            dialogBuilder.setView(view);
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dialog.dismiss();
                }
            });

            // Unset restores the property's default rather than clearing it, so the row returns to
            // the unmodified, underlined style.
            dialogBuilder.setNeutralButton("Unset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    propertyBase.resetToDefault();
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });

            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String value = input.getText().toString();
                    // Empty input falls back to the property's default in string form, which then
                    // goes through the same integer parse as typed text; typing "12" stores 12.
                    if (!StringUtils.hasText(value))
                        value = propertyBase.getDefaultValue();
                    try {
                        propertyBase.setRawValue(Integer.valueOf(value));
                    } catch (NumberFormatException e) {
                        // A number too large for an int leaves the value as it was.
                    }
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });
        } else if (propertyBase instanceof BooleanProperty) {
            // Index 0 stands for both an unmodified property and a modified false value, so a
            // property set to false is shown as not set. A modified true value preselects index 1.
            dialogBuilder.setSingleChoiceItems(new String[]{PropertyBase.notSetText, "yes"},
                    !propertyBase.isModified() ? 0 : propertyBase.getBooleanValue() ? 1 : 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Row 1 stores true and row 0 stores false; the dialog closes on the
                            // first tap, so this type needs no OK button.
                            propertyBase.setRawValue(id == 1);
                            dialog.dismiss();
                            refreshSearchOptions();
                        }
                    });
        } else if (propertyBase instanceof TextProperty) {
            View view = inflater.inflate(LayoutIds.dialog_text_input, null, false);
            view.setTag(propertyBase);

            final EditText input = view.findViewById(ViewResIds.text_value);
            input.setText(propertyBase.getTextValue());

            dialogBuilder.setView(view);
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dialog.dismiss();
                }
            });

            dialogBuilder.setNeutralButton("Unset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    propertyBase.resetToDefault();
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });

            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Trimmed before storing, so "  car  " is stored as "car". An empty field
                    // stores an empty string instead of resetting to the default.
                    String value = input.getText().toString().trim();
                    propertyBase.setRawValue(value);
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });
        } else if (propertyBase instanceof MultiChoiceProperty) {
            // Both choice kinds are handled through the shared ChoiceProperty type, and the cast
            // relies on each of them being one.
            final ChoiceProperty property = (ChoiceProperty) propertyBase;
            String[] options = property.getOptionValues().toArray(new String[0]);
            // Taps only flip entries of this array, and the OK handler's setRawValue is the step
            // that hands the choices to the property.
            final boolean[] checked = property.getSelectedFlags();

            dialogBuilder.setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
            dialogBuilder.setNeutralButton("Unset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    propertyBase.resetToDefault();
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    property.setRawValue(checked);
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });
        } else if (propertyBase instanceof SingleChoiceProperty) {
            final ChoiceProperty property = (ChoiceProperty) propertyBase;
            String[] options = property.getOptionValues().toArray(new String[0]);
            // Preselects the current choice index; a tap stores the tapped index and closes the
            // dialog at once.
            dialogBuilder.setSingleChoiceItems(options, property.getChoiceIndex(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    property.setRawValue(id);
                    dialog.dismiss();
                    refreshSearchOptions();
                }
            });
        } else {
            // For any other property type an error is shown, and the builder's dialog is still
            // returned, holding only the title and Cancel.
            DialogHelper.showError(this, dialogManager, "Changing this option is not supported");
        }

        return dialogBuilder.create();
    }

    /**
     * Starts the editor for a campaign by passing only its id under "campaignId", which onCreate
     * uses to look the campaign up again. With CLEAR_TOP and SINGLE_TOP, an instance already in
     * the task has the activities above it cleared and receives the intent instead of a new one
     * being created. This class does not override onNewIntent, so such an instance keeps editing
     * the campaign it was created for.
     */
    public static void launch(Context context, SearchCampaign search) {
        Intent intent = new Intent(context, SearchSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("campaignId", search.getId());
        context.startActivity(intent);
    }

    /**
     * Rebuilds the category rows from scratch on every call. Three categories, for example, give
     * the label "Categories (3)", three rows and a hidden empty label.
     */
    private void refreshCategories() {
        List<Category> categories = searchCampaign.getSettings().getCategories();
        categoriesLabel.setText("Categories (" + categories.size() + ")");
        categoriesEmptyLabel.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        categoryContainer.removeAllViews();
        for (Category category : categories) {
            View child = inflater.inflate(LayoutIds.item_category, categoryContainer, false);
            TextView text = child.findViewById(ViewResIds.text_name);
            // Select-type categories show their parent's name in front, as "Parent - Child", so
            // this branch needs a parent to be present.
            if (category.isSelectType()) {
                text.setText(category.getParent().getName() + " - " + category.getName());
            } else {
                text.setText(category.getName());
            }
            ImageButton btn = child.findViewById(ViewResIds.btn_delete);
            // The delete button carries its category as a tag, which onBtnDeleteCategoryClick
            // reads back to know which one to remove.
            btn.setTag(category);
            categoryContainer.addView(child);
        }
    }

    /**
     * Mirrors the date-range settings into the three check boxes and buttons. A positive day count
     * checks the days box, and each non-null fixed date checks its box and enables its button.
     */
    private void refreshDates() {
        daysCheck.setChecked(searchCampaign.getSettings().getDateRangeDays() > 0);
        // With no day range the button still shows 1, the same value the days check listener
        // stores when the box is ticked.
        if (searchCampaign.getSettings().getDateRangeDays() > 0)
            daysButton.setText(String.valueOf(searchCampaign.getSettings().getDateRangeDays()));
        else
            daysButton.setText("1");

        dateFromCheck.setChecked(searchCampaign.getSettings().getDateRangeDateFrom() != null);
        if (searchCampaign.getSettings().getDateRangeDateFrom() != null) {
            DateFormat dateFormat = DateFormat.getDateInstance();
            dateFromButton.setText(dateFormat.format(searchCampaign.getSettings().getDateRangeDateFrom()));
            dateFromButton.setEnabled(true);
        } else
            dateFromButton.setText("not set");

        dateUntilCheck.setChecked(searchCampaign.getSettings().getDateRangeDateUntil() != null);
        if (searchCampaign.getSettings().getDateRangeDateUntil() != null) {
            DateFormat dateFormat = DateFormat.getDateInstance();
            dateUntilButton.setText(dateFormat.format(searchCampaign.getSettings().getDateRangeDateUntil()));
            dateUntilButton.setEnabled(true);
        } else
            dateUntilButton.setText("not set");
    }

    /**
     * Same rebuild pattern as refreshCategories, applied to places: a count in the label, the
     * empty hint, and one row per place whose delete button is tagged with that place.
     */
    private void refreshCities() {
        List<Place> places = searchCampaign.getSettings().getPlaces();
        citiesLabel.setText("Cities (" + places.size() + ")");
        citiesEmptyLabel.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);

        cityContainer.removeAllViews();
        for (Place place : places) {
            View child = inflater.inflate(LayoutIds.item_place, cityContainer, false);
            TextView text = child.findViewById(ViewResIds.text_name);
            text.setText(place.getName());
            ImageButton btn = child.findViewById(ViewResIds.btn_delete);
            btn.setTag(place);
            cityContainer.addView(child);
        }
    }

    /**
     * Renders the campaign's property groups as one flat list: an optional header row per named
     * group, then one clickable row per property.
     */
    private void refreshSearchOptions() {

        AbstractCollection<PropertyGroup> groups = searchCampaign.getSettings().getProperties();

        // When there are no groups, the old rows are left in place and the whole section is hidden
        // instead.
        if (groups.isEmpty()) {
            searchOptionsContainer.setVisibility(View.GONE);
        } else {
            propertiesContainer.removeAllViews();
            for (PropertyGroup group : groups) {

                // Groups with an empty name get no header, so their properties follow straight
                // after the previous group's rows.
                if (!group.getGroupName().isEmpty()) {
                    View groupView = inflater.inflate(LayoutIds.item_property_group, propertiesContainer, false);
                    groupView.setTag(group);
                    ((TextView) groupView.findViewById(ViewResIds.text_name)).setText(group.getGroupName());

                    propertiesContainer.addView(groupView);
                }

                for (PropertyBase property : group) {
                    View optionView = inflater.inflate(LayoutIds.item_property, propertiesContainer, false);
                    // The tag goes on the option_value view, and onSearchOptionValueClicked casts
                    // the clicked view's tag back to PropertyBase.
                    optionView.findViewById(ViewResIds.option_value).setTag(property);
                    ((TextView) optionView.findViewById(ViewResIds.text_name)).setText(property.getCaption());
                    TextView value = optionView.findViewById(ViewResIds.text_value);
                    SpannableString text = new SpannableString(property.toString());
                    // Modified values are drawn in black and unmodified ones underlined, so
                    // defaults can be told apart from the user's choices.
                    if (property.isModified()) {
                        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), 0);
                    } else {
                        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
                    }
                    // Multi-choice values can list several options, so they get a smaller 12sp
                    // text.
                    if (property instanceof MultiChoiceProperty)
                        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    value.setText(text);
                    propertiesContainer.addView(optionView);
                }
            }

            searchOptionsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the free-text and check-box widgets into the campaign: the keyword field becomes the
     * campaign name and the filter field becomes the settings keywords. Every other setting is
     * written as soon as its dialog or picker returns, so only these five need this step.
     */
    private void saveInputs() {
        searchCampaign.setName(keywordInput.getText().toString());
        searchCampaign.getSettings().setKeywords(filterInput.getText().toString());
        searchCampaign.getSettings().setOnlyPostsWithImages(imagesOnlyCheck.isChecked());
        searchCampaign.getSettings().setOnlySearchTitles(titlesOnlyCheck.isChecked());
        searchCampaign.getSettings().setSkipIdenticalTitles(skipIdenticalTitlesCheck.isChecked());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 1 and 2 match the ones passed to the place and category pickers; a cancelled
        // picker leaves the settings untouched.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the whole new selection as ids, so the old list is
                    // cleared and rebuilt from the repositories rather than merged.
                    int[] placeIds = data.getIntArrayExtra("resultObjectIds");
                    searchCampaign.getSettings().clearPlaces();
                    for (int placeId : placeIds) {
                        Place place = CsMobileApp.getInstance().getPlaceRepository().getPlace(placeId);
                        searchCampaign.getSettings().addPlace(place);
                    }
                    refreshCities();
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    int[] categoryIds = data.getIntArrayExtra("resultObjectIds");
                    searchCampaign.getSettings().clearCategories();
                    for (int categoryId : categoryIds) {
                        Category category = CsMobileApp.getInstance().getCategoryRepository().getCategory(categoryId);
                        searchCampaign.getSettings().addCategory(category);
                    }
                    // syncProperties runs after the categories change and before
                    // refreshSearchOptions, so the option list is drawn from property groups that
                    // match the new categories.
                    searchCampaign.getSettings().syncProperties();
                    refreshCategories();
                    refreshSearchOptions();
                }
                break;
            }
        }
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Back finishes the activity directly, and onPause still runs, saving the campaign.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The clicked view must be one that refreshSearchOptions tagged. The soft input mode asks for
     * the keyboard to appear when the dialog opens, which the number and text editors rely on.
     */
    public void onSearchOptionValueClicked(View view) {
        final PropertyBase propertyBase = (PropertyBase) view.getTag();
        AlertDialog dialog = createOptionDialog(propertyBase);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogManager.show(dialog);
    }

    /**
     * Opens the place picker with the current places and request code 1, and onActivityResult
     * applies its result.
     */
    public void onBtnAddLocationClick(View view) {
        SelectPlaceActivity.start(this, 1, searchCampaign.getSettings().getPlaces());
    }

    /**
     * Opens the category picker with the current categories and request code 2, and
     * onActivityResult applies its result.
     */
    public void onBtnAddCategoryClick(View view) {
        SelectCategoriesActivity.start(this, 2, searchCampaign.getSettings().getCategories());
    }

    /**
     * Asks for confirmation before removing the category tagged on the pressed button. On Yes the
     * properties are resynced and both the category list and the option list are redrawn, since
     * options depend on categories.
     */
    public void onBtnDeleteCategoryClick(View view) {
        final Category category = (Category) view.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to remove \"" + category.getName() + "\" from the categories?")
                .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                searchCampaign.getSettings().removeCategory(category);
                searchCampaign.getSettings().syncProperties();
                refreshCategories();
                refreshSearchOptions();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        dialogManager.show(alert);
    }

    /**
     * Confirms and then removes the tagged place; places do not feed the property groups, so only
     * the city list is redrawn.
     */
    public void onBtnDeletePlaceClick(View view) {
        final Place place = (Place) view.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to remove \"" + place.getName() + "\" from the cities?")
                .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                searchCampaign.getSettings().removePlace(place);
                refreshCities();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        dialogManager.show(alert);
    }

    /**
     * Picker limited to 1 through 25 pages and starting at the current count; after storing, the
     * button is redrawn from the setting.
     */
    public void onBtnPagesToSearchClick(View view) {
        NumberSelectionDialog dialog = new NumberSelectionDialog(this, "Pages to search in", 1,
                25, searchCampaign.getSettings().getPagesToSearch(), new NumberSelectionDialog.OnValueSetListener() {
            @Override
            public void onValueSet(NumberPicker numberPicker, int value) {
                searchCampaign.getSettings().setPagesToSearch(value);
                pagesButton.setText(String.valueOf(searchCampaign.getSettings().getPagesToSearch()));
            }
        });
        dialogManager.show(dialog);
    }

    /**
     * Range 1 to 365 days. The days check listener also calls this with a null view, right after
     * it stores 1. Opening the picker changes nothing; only a confirmed value is stored.
     */
    public void onBtnDaysToSearchClick(View view) {
        NumberSelectionDialog dialog = new NumberSelectionDialog(this, "Last days to search in",
                1, 365, searchCampaign.getSettings().getDateRangeDays(), new NumberSelectionDialog.OnValueSetListener() {
            @Override
            public void onValueSet(NumberPicker numberPicker, int value) {
                searchCampaign.getSettings().setDateRangeDays(value);
                refreshDates();
            }
        });
        dialogManager.show(dialog);
    }

    /**
     * With no start date set, the picker opens on today.
     */
    public void onBtnDateFromClick(View view) {
        Date date = searchCampaign.getSettings().getDateRangeDateFrom();
        if (date == null)
            date = new Date();
        DatePickerDialog dialog = new DatePickerDialog(
                this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Date's deprecated constructor takes years since 1900 and a zero-based month, the
                // same month numbering DatePicker passes, so only the year is shifted. The result
                // is local midnight of the chosen day.
                Date selectedDate = new Date(year - 1900, month, day);
                // A start later than an existing end is rejected with an error and nothing is
                // stored; an equal date passes because after is strict.
                if (searchCampaign.getSettings().getDateRangeDateUntil() != null && selectedDate.after(searchCampaign.getSettings().getDateRangeDateUntil())) {
                    DialogHelper.showError(SearchSettingsActivity.this, dialogManager, "The initial date cannot be after the final date in the range.");
                } else {
                    // Storing a fixed date drops the rolling day count, keeping days and fixed
                    // dates mutually exclusive.
                    searchCampaign.getSettings().setDateRangeDays(0);
                    searchCampaign.getSettings().setDateRangeDateFrom(selectedDate);
                    refreshDates();
                }
            }
        }, date.getYear() + 1900, date.getMonth(), date.getDate()
        );
        dialogManager.show(dialog);
    }

    /**
     * Counterpart of onBtnDateFromClick for the end date: it rejects an end earlier than the start
     * and clears the day count when a date is stored.
     */
    public void onBtnDateUntilClick(View view) {
        Date date = searchCampaign.getSettings().getDateRangeDateUntil();
        if (date == null)
            date = new Date();
        DatePickerDialog dialog = new DatePickerDialog(
                this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Date selectedDate = new Date(year - 1900, month, day);
                if (searchCampaign.getSettings().getDateRangeDateFrom() != null && selectedDate.before(searchCampaign.getSettings().getDateRangeDateFrom())) {
                    DialogHelper.showError(SearchSettingsActivity.this, dialogManager, "The final date cannot be before the initial date in the range.");
                } else {
                    searchCampaign.getSettings().setDateRangeDays(0);
                    searchCampaign.getSettings().setDateRangeDateUntil(selectedDate);
                    refreshDates();
                }
            }
        }, date.getYear() + 1900, date.getMonth(), date.getDate()
        );
        dialogManager.show(dialog);
    }

    /**
     * Reads only the switch, so onResume can call it with a null view to sync the container after
     * setting the switch.
     */
    public void onSwitchAutoSearchClick(View view) {
        searchCampaign.setAutoSearchEnabled(autoSearchSwitch.isChecked());
        if (autoSearchSwitch.isChecked())
            autoSearchContainer.setVisibility(View.VISIBLE);
        else
            autoSearchContainer.setVisibility(View.GONE);
    }

    /**
     * Shows a number picker in the unit chosen by the spinner. It converts the stored interval
     * from seconds into that unit for the starting value, and converts a confirmed value back to
     * seconds. Positions match the spinner listener: 0 seconds, 1 minutes, 2 hours, 3 days.
     */
    public void onBtnAutoSearchIntervalClick(View view) {
        NumberSelectionDialog dialog;
        boolean showDays = intervalSpinner.getSelectedItemPosition() == 3;
        boolean showHours = intervalSpinner.getSelectedItemPosition() == 2;
        boolean showMinutes = intervalSpinner.getSelectedItemPosition() == 1;
        if (showDays) {
            // The conversion truncates, so an interval under one day reads as 0 and is raised to
            // 1, the picker minimum; 7200 seconds shown in days therefore starts at 1.
            long selectedValue = TimeUnit.SECONDS.toDays(searchCampaign.getAutoSearchIntervalSeconds());
            if (selectedValue == 0L)
                selectedValue = 1L;
            dialog = new NumberSelectionDialog(this, "Auto-search interval (days)", 1, 31,
                    (int) selectedValue, new NumberSelectionDialog.OnValueSetListener() {
                @Override
                public void onValueSet(NumberPicker numberPicker, int value) {
                    // Confirming 2 days stores 172800 seconds.
                    searchCampaign.setAutoSearchIntervalSeconds(TimeUnit.DAYS.toSeconds(value));
                    intervalButton.setText(String.valueOf(value));
                }
            });
        } else if (showHours) {
            long selectedValue = TimeUnit.SECONDS.toHours(searchCampaign.getAutoSearchIntervalSeconds());
            if (selectedValue == 0L)
                selectedValue = 1L;
            dialog = new NumberSelectionDialog(this, "Auto-search interval (hours)", 1, 48,
                    (int) selectedValue, new NumberSelectionDialog.OnValueSetListener() {
                @Override
                public void onValueSet(NumberPicker numberPicker, int value) {
                    searchCampaign.setAutoSearchIntervalSeconds(TimeUnit.HOURS.toSeconds(value));
                    intervalButton.setText(String.valueOf(value));
                }
            });
        } else if (showMinutes) {
            // One day in minutes minus one, that is 1439, so the minute picker stops short of a
            // full day.
            int max = (int) TimeUnit.DAYS.toMinutes(1) - 1;
            long selectedValue = TimeUnit.SECONDS.toMinutes(searchCampaign.getAutoSearchIntervalSeconds());
            if (selectedValue == 0L)
                selectedValue = 1L;
            dialog = new NumberSelectionDialog(this, "Auto-search interval (minutes)", 1, max,
                    (int) selectedValue, new NumberSelectionDialog.OnValueSetListener() {
                @Override
                public void onValueSet(NumberPicker numberPicker, int value) {
                    searchCampaign.setAutoSearchIntervalSeconds(TimeUnit.MINUTES.toSeconds(value));
                    intervalButton.setText(String.valueOf(value));
                }
            });
        } else {
            // One minute in seconds minus one, that is 59.
            int max = (int) TimeUnit.MINUTES.toSeconds(1) - 1;
            // This branch passes the stored seconds unchanged, without the zero-to-one adjustment
            // the other units apply.
            dialog = new NumberSelectionDialog(this, "Auto-search interval (seconds)", 1, max,
                    (int) searchCampaign.getAutoSearchIntervalSeconds(),
                    new NumberSelectionDialog.OnValueSetListener() {
                        @Override
                        public void onValueSet(NumberPicker numberPicker, int value) {
                            // Unlike the other units, the button here is redrawn from the stored
                            // value rather than from the picked one.
                            searchCampaign.setAutoSearchIntervalSeconds(value);
                            intervalButton.setText(String.valueOf(searchCampaign.getAutoSearchIntervalSeconds()));
                        }
                    });
        }
        dialogManager.show(dialog);
    }

    /**
     * Toggles the search. When idle, it saves the inputs and starts a search; when already
     * searching, it cancels the search.
     */
    public void onBtnStartSearchingClick(View view) {
        if (!searchCampaign.isSearching()) {
            try {
                saveInputs();
                searchCampaign.startSearch(false);
                // Runs the status update at once so the button switches to Stop without waiting
                // for the next tick.
                statusUpdater.run();
            } catch (AppException e) {
                // A failed start shows the exception's message and leaves this screen open.
                DialogHelper.showError(this, dialogManager, e.getMessage());
            }
            // Checked again after the try so that only a search that really began leaves the
            // editor: this activity finishes and the results screen opens for the same campaign.
            if (searchCampaign.isSearching()) {
                onBackPressed();
                SearchActivity.start(this, searchCampaign, false);
            }
        } else {
            searchCampaign.cancelSearch();
        }
    }

    /**
     * Looks up the campaign and binds every view field, registering the check-box, editor and
     * spinner listeners. The widget values themselves are filled in later by onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_search_settings);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String campaignId = getIntent().getStringExtra("campaignId");
        searchCampaign = CsMobileApp.getInstance().getCampaignRepository().findById(campaignId);
        // A missing or unknown id stops here, because every other method dereferences
        // searchCampaign.
        Preconditions.requireNonNull("Search can not be 'null' in the SearchSettingsActivity.", searchCampaign);

        scrollView = findViewById(ViewResIds.scroll_view);
        // The scroll view takes focus ahead of its children, so no edit field grabs focus just
        // because the layout is shown.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        cityContainer = findViewById(ViewResIds.layout_cities);
        citiesLabel = findViewById(ViewResIds.text_cities);
        citiesEmptyLabel = findViewById(ViewResIds.text_no_cities);
        categoryContainer = findViewById(ViewResIds.layout_categories);
        categoriesLabel = findViewById(ViewResIds.text_categories);
        categoriesEmptyLabel = findViewById(ViewResIds.text_no_categories);
        keywordInput = findViewById(ViewResIds.edit_keyword);
        filterInput = findViewById(ViewResIds.edit_filter);
        // The Done key on the filter keyboard only hides the keyboard and consumes the action;
        // other actions fall through unhandled.
        filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UiHelper.hideKeyboard(SearchSettingsActivity.this);
                    return true;
                }
                return false;
            }
        });
        TextView filterHelp = findViewById(ViewResIds.text_filter_help);
        // Wraps the help label's own text in a link to the app's help URL, and LinkMovementMethod
        // is what makes the link respond to taps.
        String html = "<a href=\"" + CsMobileApp.CRAIGSLIST_HELP_URL + "\">" + filterHelp.getText() + "</a>";
        filterHelp.setText(Html.fromHtml(html));
        filterHelp.setMovementMethod(LinkMovementMethod.getInstance());
        imagesOnlyCheck = findViewById(ViewResIds.check_option1);
        titlesOnlyCheck = findViewById(ViewResIds.check_option2);
        skipIdenticalTitlesCheck = findViewById(ViewResIds.check_option3);
        pagesButton = findViewById(ViewResIds.btn_pages);
        daysCheck = findViewById(ViewResIds.check_days);
        // Ticking the days box clears both fixed dates, seeds the day count with 1 and opens the
        // days picker; unticking sets the count to 0, which refreshDates treats as no day range.
        // daysButton is read at click time, so assigning it a few lines later is early enough.
        daysCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysCheck.isChecked()) {
                    daysButton.setEnabled(true);
                    dateFromCheck.setChecked(false);
                    dateUntilCheck.setChecked(false);
                    searchCampaign.getSettings().setDateRangeDateFrom(null);
                    searchCampaign.getSettings().setDateRangeDateUntil(null);
                    searchCampaign.getSettings().setDateRangeDays(1);
                    onBtnDaysToSearchClick(null);
                } else
                    searchCampaign.getSettings().setDateRangeDays(0);
                refreshDates();
            }
        });
        daysButton = findViewById(ViewResIds.btn_days);
        dateFromCheck = findViewById(ViewResIds.check_date_from);
        dateFromCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking clears the day count and opens the start-date picker. refreshDates runs
                // before any date is picked, so with no stored date the box turns unchecked again
                // until the picker's callback stores one.
                if (dateFromCheck.isChecked()) {
                    daysCheck.setChecked(false);
                    searchCampaign.getSettings().setDateRangeDays(0);
                    onBtnDateFromClick(null);
                } else
                    searchCampaign.getSettings().setDateRangeDateFrom(null);
                refreshDates();
            }
        });
        dateFromButton = findViewById(ViewResIds.btn_date_from);
        dateUntilCheck = findViewById(ViewResIds.check_date_until);
        dateUntilCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same handling for the end date: ticking clears the day count and opens its
                // picker, and unticking clears the stored end date.
                if (dateUntilCheck.isChecked()) {
                    daysCheck.setChecked(false);
                    searchCampaign.getSettings().setDateRangeDays(0);
                    onBtnDateUntilClick(null);
                } else
                    searchCampaign.getSettings().setDateRangeDateUntil(null);
                refreshDates();
            }
        });
        dateUntilButton = findViewById(ViewResIds.btn_date_until);
        autoSearchSwitch = findViewById(ViewResIds.switch_auto_search);
        autoSearchContainer = findViewById(ViewResIds.layout_auto_search);
        intervalButton = findViewById(ViewResIds.btn_auto_search_interval);
        intervalSpinner = findViewById(ViewResIds.spinner_interval);
        // Changing the unit only redisplays the stored interval in that unit, truncated; the
        // stored seconds change only when the interval picker confirms a value. For example, 5400
        // seconds reads 90 under minutes and 1 under hours.
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) { // seconds
                    intervalButton.setText(String.valueOf(searchCampaign.getAutoSearchIntervalSeconds()));
                } else if (position == 1) { // minutes
                    long selectedValue = TimeUnit.SECONDS.toMinutes(searchCampaign.getAutoSearchIntervalSeconds());
                    intervalButton.setText(String.valueOf(selectedValue));
                } else if (position == 2) { // hours
                    long selectedValue = TimeUnit.SECONDS.toHours(searchCampaign.getAutoSearchIntervalSeconds());
                    intervalButton.setText(String.valueOf(selectedValue));
                } else if (position == 3) { // days
                    long selectedValue = TimeUnit.SECONDS.toDays(searchCampaign.getAutoSearchIntervalSeconds());
                    intervalButton.setText(String.valueOf(selectedValue));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        searchOptionsContainer = findViewById(ViewResIds.layout_search_options);
        propertiesContainer = findViewById(ViewResIds.layout_properties);
        startButton = findViewById(ViewResIds.btn_start_searching);
    }

    /**
     * Stops the status loop first, then saves the inputs and persists the campaign, so edits
     * survive leaving for a picker activity or closing the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(statusUpdater);
        saveInputs();
        CampaignStorage.save(searchCampaign);
        scrollPosition = scrollView.getScrollY();
    }

    /**
     * Fills every widget from the campaign. This runs both on first show and after returning from
     * a picker, so anything onActivityResult wrote just before is reflected too.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!searchCampaign.getName().isEmpty())
            UiHelper.hideKeyboard(this);

        keywordInput.setText(searchCampaign.getName());
        filterInput.setText(searchCampaign.getSettings().getKeywords());
        imagesOnlyCheck.setChecked(searchCampaign.getSettings().isOnlyPostsWithImages());
        titlesOnlyCheck.setChecked(searchCampaign.getSettings().isOnlySearchTitles());
        skipIdenticalTitlesCheck.setChecked(searchCampaign.getSettings().isSkipIdenticalTitles());
        pagesButton.setText(String.valueOf(searchCampaign.getSettings().getPagesToSearch()));
        refreshCities();
        refreshCategories();
        refreshDates();
        // Properties are synced with the current categories before the option list is drawn.
        searchCampaign.getSettings().syncProperties();
        refreshSearchOptions();
        autoSearchSwitch.setChecked(searchCampaign.isAutoSearchEnabled());
        onSwitchAutoSearchClick(null); // will set container visibility
        // The interval is shown in the largest unit whose truncated value is nonzero: 90000
        // seconds gives 1 day, 5400 gives 1 hour, 90 gives 1 minute, and 45 stays 45 seconds. The
        // spinner selection fixes the unit the interval picker will use next.
        long days = TimeUnit.SECONDS.toDays(searchCampaign.getAutoSearchIntervalSeconds());
        long hours = TimeUnit.SECONDS.toHours(searchCampaign.getAutoSearchIntervalSeconds());
        long minutes = TimeUnit.SECONDS.toMinutes(searchCampaign.getAutoSearchIntervalSeconds());
        if (days > 0L) {
            intervalButton.setText(String.valueOf(days));
            intervalSpinner.setSelection(3);
        } else if (hours > 0L) {
            intervalButton.setText(String.valueOf(hours));
            intervalSpinner.setSelection(2);
        } else if (minutes > 0L) {
            intervalButton.setText(String.valueOf(minutes));
            intervalSpinner.setSelection(1);
        } else {
            intervalButton.setText(String.valueOf(searchCampaign.getAutoSearchIntervalSeconds()));
            intervalSpinner.setSelection(0);
        }

        UiHelper.hideKeyboard(this);

        // Restores the offset recorded in onPause; on first creation it is 0.
        scrollView.setScrollY(scrollPosition);

        // Starts the repeating status update that onPause removes.
        statusUpdater.run();
    }
}
