/*
 * Runs a note editor as a dialog fragment that connects a NoteEditorDialog view to a NotePresenter
 * built over a NoteEditorModel. The presenter is created once both an annotation and a context
 * exist, which can first happen in onAttach, setAnnotation or onStart. It is bound to the view
 * only when the view exists and the presenter has no view yet. On stop, edited item contents are
 * written back to their annotations and committed unless the presenter was discarded, and the
 * presenter is released. Its style box state is kept in presenterState, so the next bind or a
 * saved bundle can restore it.
 */
package com.pspdfkit.framework;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.framework.NoteEditorContract.EditorModel;
import com.pspdfkit.framework.NoteEditorContract.EditorModel.ColorOption;
import com.pspdfkit.framework.NoteEditorContract.EditorView;
import com.pspdfkit.framework.NoteEditorContract.EditorView.ToolbarItem;
import com.pspdfkit.framework.NoteEditorContract.PresenterState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class NoteEditorFragment extends BaseNoteFragment implements NoteEditorDialog.OnDismissViewListener,
        NoteEditorDialog.StatusBarColorCallback {

    /**
     * Created in onCreateView; while it is null, bindPresenter does nothing.
     */
    @Nullable
    private NoteEditorDialog editorView;
    /**
     * Non-null from createPresenter until onStop; while it is set, createPresenter returns early.
     */
    @Nullable
    private NotePresenter presenter;

    /** Temporary storage for restoring the presenter on configuration change. */
    @Nullable
    private PresenterState presenterState;

    /**
     * Set by setAnnotation; createPresenter needs it non-null before it can build a model.
     */
    @Nullable
    private Annotation annotation;

    /**
     * Subscription to the asynchronous reply load started in bindPresenter; onStop disposes it so
     * the callback stops reaching a released presenter.
     */
    @Nullable
    private Disposable repliesDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new dialog view is made on every view creation, with this fragment registered for
        // dismissal and status bar color callbacks.
        editorView = new NoteEditorDialog(getContext());
        editorView.setOnDismissViewListener(this);
        editorView.setStatusBarColorCallback(this);

        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState; any other Parcelable type is ignored,
            // and bindPresenter applies the state later.
            final Parcelable parcelable = savedInstanceState.getParcelable("NoteEditorFragment.PresenterState");
            if (parcelable instanceof NotePresenterState) {
                presenterState = (NotePresenterState) parcelable;
            }
        }

        return editorView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Runs before onStop in this flow, so presenterState may already hold a captured state.
        super.onSaveInstanceState(outState);

        // If keyboard is open, hide it.
        Context context = getContext();
        Dialog dialog = getDialog();
        if (context != null && dialog != null && dialog.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
        }

        // State captured in onStop takes priority; the presenter is only asked when nothing is
        // pending and a view is attached, because getPresenterState throws without a view.
        if (presenterState == null && presenter != null && presenter.isViewAttached()) {
            presenterState = presenter.getPresenterState();
        }

        // After writing, the field is cleared so the bundle, not this field, carries the state to
        // the next onCreateView.
        if (presenterState instanceof NotePresenterState) {
            outState.putParcelable("NoteEditorFragment.PresenterState", (NotePresenterState) presenterState);
            presenterState = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // createPresenter returns early if a presenter exists, so bindPresenter is still called to
        // attach an existing presenter whose earlier bind was skipped because there was no view
        // yet.
        createPresenter();
        bindPresenter();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposed first so a late reply result cannot call populateView during teardown.
        if (repliesDisposable != null) {
            repliesDisposable.dispose();
            repliesDisposable = null;
        }
        if (presenter != null && presenter.isViewAttached()) {
            // Captured before the view is unlinked below, since getPresenterState needs the view.
            presenterState = presenter.getPresenterState();
            final NotePresenter boundPresenter = presenter;
            if (boundPresenter.view != null) {
                // discarded is set by deleteAnnotation; in that case nothing is written back or
                // committed.
                if (!boundPresenter.discarded) {
                    // Write the edited contents back to their annotations.
                    for (ReviewItem item : boundPresenter.view.getAnnotationContentItems()) {
                        // Items are matched to annotations by object number; an item with no match
                        // is skipped.
                        Annotation itemAnnotation = boundPresenter.findAnnotationForItem(item);
                        if (itemAnnotation != null) {
                            // Each content write is bracketed by beginChange and endChange on the
                            // presenter's tracker.
                            boundPresenter.changeTracker.beginChange();
                            itemAnnotation.setContents(item.getContents());
                            boundPresenter.changeTracker.endChange();
                        }
                    }
                    // One commit after all items are written.
                    boundPresenter.editorModel.commitChanges();
                }
                // Unlinks view and presenter in both directions; the presenter is then dropped so
                // the next onStart builds a fresh one.
                boundPresenter.view.setPresenter(null);
                boundPresenter.view = null;
                boundPresenter.discarded = false;
            }
            presenter = null;
        }
    }

    @Override
    public final void setStatusBarColor(int color) {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(color);
            }
        }
    }

    /**
     * Requires a presenter without a view and an existing editorView; the pending state is read
     * once here and cleared at the end.
     */
    private void bindPresenter() {
        if (presenter != null && !presenter.isViewAttached() && editorView != null) {
            final NotePresenter boundPresenter = presenter;
            final EditorView view = editorView;
            final PresenterState state = presenterState;
            final EditorModel model = boundPresenter.editorModel;

            boundPresenter.view = view;
            view.setPresenter(boundPresenter);

            String subject = boundPresenter.annotation.getSubject();
            // TextUtils.isEmpty covers both null and empty subjects, which fall back to the
            // generic note title.
            if (TextUtils.isEmpty(subject)) {
                view.setToolbarTitle(R.string.pspdf__annotation_type_note);
            } else {
                view.setToolbarTitle(subject);
            }

            // DONE is enabled only for editable annotations that are not free text.
            view.setToolbarItemEnabled(ToolbarItem.DONE,
                    model.canEditAnnotation() && boundPresenter.annotation.getType() != AnnotationType.FREETEXT);
            view.setToolbarItemDisplayed(ToolbarItem.PRIMARY);
            view.setToolbarItemDisplayed(ToolbarItem.SECONDARY);
            view.setStyleBoxDisplayed(model.canEditAnnotation() && model.isNoteEditable());
            view.setAddNewReplyBoxDisplayed(model.canEditAnnotation() && model.canAddReplies());
            view.setStyleBoxPickerColors(model.getColors());

            // Icon and color selection in the style box apply only to note annotations.
            if (boundPresenter.annotation instanceof NoteAnnotation) {
                String iconName = ((NoteAnnotation) boundPresenter.annotation).getIconName();
                int iconTextRes = IconUtils.getIconStringResId(iconName);
                view.setStyleBoxSelectedIcon(iconName);

                // Use the matching predefined color, or an unnamed option for any other color.
                int color = boundPresenter.annotation.getColor();
                ColorOption selectedColor = null;
                for (ColorOption option : model.getColors()) {
                    if (option.color == color) {
                        selectedColor = option;
                        break;
                    }
                }
                if (selectedColor == null) {
                    selectedColor = new ColorOption(color, 0);
                }
                view.setStyleBoxSelectedColor(selectedColor);
                view.setStyleBoxText(iconTextRes);
            }

            // model.getColor replaces a color of 0 with the default gray; not animated on the
            // initial bind.
            boundPresenter.applyColor(model.getColor(), false);

            if (model.canAddReplies()) {
                // Replies arrive asynchronously and are applied on the main thread; on error the
                // view is populated with the replies list unchanged, which is empty for a new
                // presenter.
                repliesDisposable = model.getFlattenedReplies()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<List<Annotation>>() {
                            @Override
                            public void accept(List<Annotation> replies) throws Exception {
                                boundPresenter.replies = replies;
                                boundPresenter.populateView();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                boundPresenter.populateView();
                            }
                        });
            } else {
                // Without reply support, only the base note is shown, immediately.
                boundPresenter.populateView();
            }

            // restoreState and the expanded flag apply only when state came from onStop or the
            // saved bundle.
            if (state != null) {
                view.restoreState();
                view.setStyleBoxExpanded(state.isStyleBoxExpanded());
            }
            presenterState = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        // May still create nothing if setAnnotation has not run yet.
        super.onAttach(context);
        createPresenter();
    }

    @Override
    protected final void setAnnotation(@NonNull Annotation editedAnnotation) {
        // Whichever of attach and setAnnotation comes last creates the presenter; if a presenter
        // already exists, the new annotation is stored but not used until a presenter is rebuilt
        // after onStop.
        this.annotation = editedAnnotation;
        createPresenter();
    }

    private void createPresenter() {
        // configuration, preferences, host and annotationManager are used but not declared in this
        // class.
        if (presenter != null) {
            // Presenter already created.
            return;
        }

        final Context context = getContext();
        if (annotation != null && context != null) {
            NoteEditorModel model = new NoteEditorModel(context, annotation, configuration, preferences,
                    host.getAnnotationProvider());
            presenter = new NotePresenter(model, annotationManager);
            bindPresenter();
        }
    }

}
