// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// note editor's view. A toolbar with the title and a done button, the style box (its text, and
// when expanded the colors to pick), the list of items (the base note and its replies), each with a
// check box, its text, its review state and a menu of its actions, and a button to add a reply.
// The toolbar's primary and secondary items have no view in the stand-in.
package com.pspdfkit.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pspdfkit.framework.NoteEditorContract.EditorModel.ColorOption;
import com.pspdfkit.framework.NoteEditorContract.EditorPresenter;
import com.pspdfkit.framework.NoteEditorContract.EditorView;
import com.pspdfkit.framework.NoteEditorContract.ReviewActions.AuthorStateOption;
import com.pspdfkit.framework.NoteEditorContract.ReviewActions.ItemAction;

import java.util.ArrayList;
import java.util.List;

public class NoteEditorDialog extends LinearLayout implements EditorView {

    public interface OnDismissViewListener {
        void onDismissView();
    }

    public interface StatusBarColorCallback {
        void setStatusBarColor(int color);
    }

    private final TextView titleView;
    private final TextView doneButton;
    private final LinearLayout styleBox;
    private final TextView styleBoxHeader;
    private final LinearLayout colorPicker;
    private final LinearLayout itemsLayout;
    private final TextView addReplyButton;
    private final List<ReviewItem> items = new ArrayList<>();
    private final List<ItemRow> rows = new ArrayList<>();
    private final List<ColorOption> pickerColors = new ArrayList<>();
    private final int padding;

    private EditorPresenter presenter;
    private OnDismissViewListener onDismissViewListener;
    private StatusBarColorCallback statusBarColorCallback;
    private ColorOption selectedColor;
    private String selectedIconName;
    private boolean styleBoxExpanded;
    private boolean editing = true;

    public NoteEditorDialog(Context context) {
        super(context);
        setOrientation(VERTICAL);
        padding = (int) (8 * context.getResources().getDisplayMetrics().density);

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        toolbar.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        doneButton = new TextView(context);
        doneButton.setText(android.R.string.ok);
        doneButton.setPadding(padding, 0, padding, 0);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onToolbarAction(ToolbarItem.DONE);
                }
            }
        });
        toolbar.addView(doneButton);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        styleBox = new LinearLayout(context);
        styleBox.setOrientation(VERTICAL);
        styleBoxHeader = new TextView(context);
        styleBoxHeader.setPadding(padding, padding, padding, padding);
        styleBoxHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setStyleBoxExpanded(!styleBoxExpanded);
            }
        });
        styleBox.addView(styleBoxHeader);
        colorPicker = new LinearLayout(context);
        colorPicker.setVisibility(GONE);
        styleBox.addView(colorPicker);
        addView(styleBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(context);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        scrollView.addView(itemsLayout);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        addReplyButton = new TextView(context);
        addReplyButton.setText("+");
        addReplyButton.setPadding(padding, padding, padding, padding);
        addReplyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.addReply();
                }
            }
        });
        addView(addReplyButton);
    }

    public void setOnDismissViewListener(OnDismissViewListener listener) {
        onDismissViewListener = listener;
    }

    public void setStatusBarColorCallback(StatusBarColorCallback callback) {
        statusBarColorCallback = callback;
    }

    @Override
    public void setPresenter(EditorPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public List<ReviewItem> getAnnotationContentItems() {
        return new ArrayList<>(items);
    }

    @Override
    public void setToolbarTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    @Override
    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setToolbarItemEnabled(int toolbarItem, boolean enabled) {
        if (toolbarItem == ToolbarItem.DONE) {
            doneButton.setEnabled(enabled);
        }
    }

    @Override
    public void setToolbarItemDisplayed(int toolbarItem) {
        if (toolbarItem == ToolbarItem.DONE) {
            doneButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setToolbarForegroundColor(int color) {
        titleView.setTextColor(color);
        doneButton.setTextColor(color);
    }

    @Override
    public void setStatusBarColor(int color) {
        if (statusBarColorCallback != null) {
            statusBarColorCallback.setStatusBarColor(color);
        }
    }

    @Override
    public void setEditorBackgroundColor(int color, boolean animated) {
        setBackgroundColor(color);
    }

    @Override
    public void setStyleBoxDisplayed(boolean displayed) {
        styleBox.setVisibility(displayed ? VISIBLE : GONE);
    }

    @Override
    public void setStyleBoxExpanded(boolean expanded) {
        styleBoxExpanded = expanded;
        colorPicker.setVisibility(expanded ? VISIBLE : GONE);
    }

    @Override
    public boolean isStyleBoxExpanded() {
        return styleBoxExpanded;
    }

    @Override
    public void showStyleBox() {
        setStyleBoxExpanded(true);
    }

    @Override
    public void hideStyleBox() {
        setStyleBoxExpanded(false);
    }

    @Override
    public void setStyleBoxColor(int color, boolean animated) {
        styleBoxHeader.setBackgroundColor(color);
    }

    @Override
    public void setStyleBoxPickerColors(List<ColorOption> colors) {
        pickerColors.clear();
        pickerColors.addAll(colors);
        colorPicker.removeAllViews();
        int size = 4 * padding;
        for (final ColorOption option : colors) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(option.color);
            if (option.labelRes != 0) {
                swatch.setContentDescription(getContext().getString(option.labelRes));
            }
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.setColor(option);
                    }
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(padding, padding, 0, padding);
            colorPicker.addView(swatch, params);
        }
        markSelectedColor();
    }

    @Override
    public void setStyleBoxSelectedColor(ColorOption color) {
        selectedColor = color;
        markSelectedColor();
    }

    /** The picked color is shown in full, the others faded. */
    private void markSelectedColor() {
        for (int i = 0; i < colorPicker.getChildCount(); i++) {
            boolean selected = selectedColor != null && pickerColors.get(i).color == selectedColor.color;
            colorPicker.getChildAt(i).setAlpha(selected ? 1f : 0.5f);
        }
    }

    @Override
    public void setStyleBoxSelectedIcon(String iconName) {
        selectedIconName = iconName;
    }

    @Override
    public void setStyleBoxText(int textRes) {
        styleBoxHeader.setText(textRes);
    }

    @Override
    public void setAddNewReplyBoxDisplayed(boolean displayed) {
        addReplyButton.setVisibility(displayed ? VISIBLE : GONE);
    }

    @Override
    public void setItems(List<ReviewItem> newItems, boolean addingSpaceForNewNote) {
        items.clear();
        rows.clear();
        itemsLayout.removeAllViews();
        for (ReviewItem item : newItems) {
            addRow(item);
        }
        if (addingSpaceForNewNote && !rows.isEmpty()) {
            rows.get(0).text.requestFocus();
        }
    }

    @Override
    public void addItem(ReviewItem item, boolean animated) {
        addRow(item).text.requestFocus();
    }

    @Override
    public void updateItem(ReviewItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            rows.get(index).bind();
        }
    }

    @Override
    public void removeItem(ReviewItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            itemsLayout.removeView(rows.remove(index).view);
        }
    }

    /** The view keeps nothing to restore: the presenter sets it up again when it binds. */
    @Override
    public void restoreState() {
    }

    @Override
    public void toggleEditMode() {
        editing = !editing;
        for (ItemRow row : rows) {
            row.bind();
        }
    }

    @Override
    public void finishEditing() {
        editing = false;
        for (ItemRow row : rows) {
            row.bind();
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        getContext().startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void showStatusPicker(final ReviewItem item) {
        final AuthorStateOption[] options = AuthorStateOption.values();
        String[] names = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            names[i] = options[i].name();
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            presenter.setAuthorState(item, options[which]);
                        }
                    }
                })
                .show();
    }

    @Override
    public void close() {
        if (onDismissViewListener != null) {
            onDismissViewListener.onDismissView();
        }
    }

    private ItemRow addRow(ReviewItem item) {
        ItemRow row = new ItemRow(item);
        items.add(item);
        rows.add(row);
        itemsLayout.addView(row.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** One item: its check box, its text, its review state and the menu of its actions. */
    private class ItemRow {

        final ReviewItem item;
        final LinearLayout view;
        final CheckBox checkBox;
        final EditText text;
        final TextView state;

        ItemRow(final ReviewItem item) {
            this.item = item;
            Context context = getContext();
            view = new LinearLayout(context);
            view.setPadding(padding, padding, padding, padding);

            checkBox = new CheckBox(context);
            checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.toggleItemState(item);
                    }
                }
            });
            view.addView(checkBox);

            text = new EditText(context);
            text.setText(item.getContents());
            text.setImeOptions(EditorInfo.IME_ACTION_DONE);
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    item.setContents(s.toString());
                }
            });
            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && presenter != null) {
                        presenter.onDone();
                        return true;
                    }
                    return false;
                }
            });
            view.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            state = new TextView(context);
            state.setPadding(padding, 0, padding, 0);
            view.addView(state);

            if (!item.getActions().isEmpty()) {
                TextView menu = new TextView(context);
                menu.setText("\u22ee");
                menu.setPadding(padding, 0, padding, 0);
                menu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActions();
                    }
                });
                view.addView(menu);
            }
            bind();
        }

        void bind() {
            checkBox.setChecked(item.isChecked());
            text.setEnabled(editing && item.isEditable());
            state.setText(item.getReviewSummary() != null && item.getReviewSummary().getCurrentUserState() != null
                    ? item.getReviewSummary().getCurrentUserState().name() : "");
        }

        void showActions() {
            final ItemAction[] actions = item.getActions().toArray(new ItemAction[0]);
            String[] names = new String[actions.length];
            for (int i = 0; i < actions.length; i++) {
                names[i] = actions[i].name();
            }
            new AlertDialog.Builder(getContext())
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (presenter != null) {
                                presenter.onItemAction(item, actions[which]);
                            }
                        }
                    })
                    .show();
        }
    }
}
